/*
 * Asks by location ID alone, a long under locationId that is set only in the constructor.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.dravavan;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WeatherUrlRequestData implements Serializable {

    @SerializedName("locationId")
    private long mLocationId;

    public WeatherUrlRequestData(long locationId) {
        mLocationId = locationId;
    }
}
