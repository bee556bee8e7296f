/*
 * Request body of five values, all fixed in the constructor: a double token and four int IDs. The
 * constructor takes them in field order, with locationId before channelId before groupId. All four
 * are ints, so passing -1 in the wrong slot still compiles and widens the wrong filter.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.dravavan;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Asks for a location's channels. -1 for the channel or group id means any.
 */
public class LocationGetChannelsRequestData implements Serializable {

    @SerializedName("authToken")
    private double mAuthToken;

    @SerializedName("locationId")
    private int mLocationId;

    @SerializedName("channelId")
    private int mChannelId;

    @SerializedName("groupId")
    private int mGroupId;

    @SerializedName("customerId")
    private int mCustomerId;

    public LocationGetChannelsRequestData(double authToken, int locationId, int channelId, int groupId, int customerId) {
        mAuthToken = authToken;
        mLocationId = locationId;
        mChannelId = channelId;
        mGroupId = groupId;
        mCustomerId = customerId;
    }
}
