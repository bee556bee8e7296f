/*
 * Request body of a double token with the machine application and channel IDs, all fixed in the
 * constructor. Both IDs are int here, whereas other requests hold the machine application ID as
 * long, so callers must narrow it.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.dravavan;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PlayerChannelSaveRequest implements Serializable {

    @SerializedName("authToken")
    private double mAuthToken;

    @SerializedName("machineApplicationId")
    private int mMachineApplicationId;

    @SerializedName("channelId")
    private int mChannelId;

    public PlayerChannelSaveRequest(double authToken, int machineApplicationId, int channelId) {
        mAuthToken = authToken;
        mMachineApplicationId = machineApplicationId;
        mChannelId = channelId;
    }
}
