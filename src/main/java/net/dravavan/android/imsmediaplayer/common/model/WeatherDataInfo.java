/*
 * Gson target for a nested weather reply: the outer object holds one CurrentWeatherInfo, which
 * holds a temperature part and a symbol part. A reader walks
 * getCurrentWeatherInfo().getTemperatureWeatherInfo().getTempValue(). Any level missing from the
 * JSON stays null, so each step can return null.
 */
package net.dravavan.android.imsmediaplayer.common.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The current weather at a location as the content server returns it (GetWeatherData).
 */
public class WeatherDataInfo implements Serializable {

    @SerializedName("CurrentWeatherInfo")
    private CurrentWeatherInfo mCurrentWeatherInfo;

    public CurrentWeatherInfo getCurrentWeatherInfo() {
        return mCurrentWeatherInfo;
    }

    /**
     * Static, so Gson and Java serialization can create it without an outer instance. Every level
     * is Serializable, so the whole tree can be written out in one piece.
     */
    public static class CurrentWeatherInfo implements Serializable {

        @SerializedName("TemperatureWeatherInfo")
        private TemperatureWeatherInfo mTemperatureWeatherInfo;

        @SerializedName("SymbolWeatherInfo")
        private SymbolWeatherInfo mSymbolWeatherInfo;

        public TemperatureWeatherInfo getTemperatureWeatherInfo() {
            return mTemperatureWeatherInfo;
        }

        public SymbolWeatherInfo getSymbolWeatherInfo() {
            return mSymbolWeatherInfo;
        }
    }

    /**
     * Gson reads TempValue as an int, so the reply must carry a whole number here. A value like
     * 12.5 fails to parse.
     */
    public static class TemperatureWeatherInfo implements Serializable {

        /**
         * Degrees Celsius.
         */
        @SerializedName("TempValue")
        private int mTempValue;

        public int getTempValue() {
            return mTempValue;
        }
    }

    public static class SymbolWeatherInfo implements Serializable {

        /**
         * The weather's name, e.g. "Partly cloudy".
         */
        @SerializedName("File")
        private String mFile;

        /**
         * Address of the weather symbol's image.
         */
        @SerializedName("FileUrl")
        private String mFileUrl;

        public String getFile() {
            return mFile;
        }

        public String getFileUrl() {
            return mFileUrl;
        }
    }
}
