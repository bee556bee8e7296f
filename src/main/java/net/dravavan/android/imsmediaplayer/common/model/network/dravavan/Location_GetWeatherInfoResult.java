/*
 * Gson reads one WeatherDataInfo object from GetWeatherDataResult; getWeatherData returns it
 * unchanged, or null when that key is absent.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.dravavan;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import net.dravavan.android.imsmediaplayer.common.model.WeatherDataInfo;

public class Location_GetWeatherInfoResult implements Serializable {

    @SerializedName("GetWeatherDataResult")
    private WeatherDataInfo mWeatherData;

    public WeatherDataInfo getWeatherData() {
        return mWeatherData;
    }
}
