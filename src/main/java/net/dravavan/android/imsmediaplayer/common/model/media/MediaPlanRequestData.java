/*
 * Request body naming a channel by numeric ID and an application by text ID, written by Gson as
 * channelId and applicationId. Both values are fixed in the constructor and have no getters.
 */
package net.dravavan.android.imsmediaplayer.common.model.media;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MediaPlanRequestData implements Serializable {

    @SerializedName("channelId")
    private long mChannelId;

    @SerializedName("applicationId")
    private String mApplicationId;

    public MediaPlanRequestData(long channelId, String applicationId) {
        mChannelId = channelId;
        mApplicationId = applicationId;
    }
}
