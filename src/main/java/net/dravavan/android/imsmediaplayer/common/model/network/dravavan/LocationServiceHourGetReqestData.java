/*
 * Request body of a double token and an int location ID, written under authToken and locationId;
 * both are fixed at construction and have no getters.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.dravavan;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LocationServiceHourGetReqestData implements Serializable {

    @SerializedName("authToken")
    private double mAuthToken;

    @SerializedName("locationId")
    private int mLocationId;

    public LocationServiceHourGetReqestData(double authToken, int locationId) {
        mAuthToken = authToken;
        mLocationId = locationId;
    }
}
