/*
 * Gson reads the address string from GetWeatherUrlResult; getUrl returns it unchanged, or null
 * when the reply lacks that key.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.dravavan;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WeatherUrlResult implements Serializable {

    /**
     * Address of the location's weather forecast XML.
     */
    @SerializedName("GetWeatherUrlResult")
    private String mUrl;

    public String getUrl() {
        return mUrl;
    }
}
