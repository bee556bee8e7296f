package net.dravavan.android.imsmediaplayer.common.model.network;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import org.joda.time.LocalDateTime;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * A location's weather forecast, read from the weather XML:
 * weatherdata/forecast/tabular/time (from, to: local ISO times) each with symbol (name),
 * precipitation (value, mm) and temperature (value, Celsius). Other content is ignored.
 */
@Root(name = "weatherdata", strict = false)
public class WeatherData implements Serializable {

    /**
     * What getCurrentTemperature returns when the forecast holds no temperature.
     */
    private static final int NO_TEMPERATURE = -9999;

    @SerializedName("times")
    @Path("forecast/tabular")
    @ElementList(inline = true, entry = "time", required = false)
    private ArrayList<Time> mTimes;

    /**
     * Degrees Celsius now, rounded; NO_TEMPERATURE when there is none.
     */
    public int getCurrentTemperature() {
        Time time = getCurrentTime();
        if (time == null || time.mTemperature == null) {
            return NO_TEMPERATURE;
        }
        return (int) Math.round(time.mTemperature.mValue);
    }

    /**
     * True when precipitation is forecast for now.
     */
    public boolean isRainingNow() {
        Time time = getCurrentTime();
        return time != null && time.mPrecipitation != null && time.mPrecipitation.mValue > 0;
    }

    /**
     * The period that holds the present moment, else the first one; null when there is none.
     */
    private Time getCurrentTime() {
        if (mTimes == null || mTimes.isEmpty()) {
            return null;
        }
        LocalDateTime now = LocalDateTime.now();
        for (Time time : mTimes) {
            if (time.contains(now)) {
                return time;
            }
        }
        return mTimes.get(0);
    }

    @Root(strict = false)
    public static class Time implements Serializable {

        @SerializedName("from")
        @Attribute(name = "from", required = false)
        private String mFrom;

        @SerializedName("to")
        @Attribute(name = "to", required = false)
        private String mTo;

        @SerializedName("symbol")
        @Element(name = "symbol", required = false)
        private Symbol mSymbol;

        @SerializedName("precipitation")
        @Element(name = "precipitation", required = false)
        private Value mPrecipitation;

        @SerializedName("temperature")
        @Element(name = "temperature", required = false)
        private Value mTemperature;

        private boolean contains(LocalDateTime moment) {
            try {
                return !moment.isBefore(LocalDateTime.parse(mFrom)) && moment.isBefore(LocalDateTime.parse(mTo));
            } catch (RuntimeException e) {
                return false;
            }
        }
    }

    @Root(strict = false)
    public static class Symbol implements Serializable {

        @SerializedName("name")
        @Attribute(name = "name", required = false)
        private String mName;
    }

    @Root(strict = false)
    public static class Value implements Serializable {

        @SerializedName("value")
        @Attribute(name = "value", required = false)
        private double mValue;
    }
}
