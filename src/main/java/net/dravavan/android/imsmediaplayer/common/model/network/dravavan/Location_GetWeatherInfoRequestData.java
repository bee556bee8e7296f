/*
 * Names a place by country and zip, both as text under the keys country and zip; the constructor
 * takes country first.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.dravavan;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Location_GetWeatherInfoRequestData implements Serializable {

    @SerializedName("country")
    private String mCountry;

    @SerializedName("zip")
    private String mZip;

    public Location_GetWeatherInfoRequestData(String country, String zip) {
        mCountry = country;
        mZip = zip;
    }
}
