/*
 * Asks by channel ID alone, a long written under channelId and set only in the constructor.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.dravavan;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ScreenDesignsGetRequestData implements Serializable {

    @SerializedName("channelId")
    private long mChannelId;

    public ScreenDesignsGetRequestData(long channelId) {
        mChannelId = channelId;
    }
}
