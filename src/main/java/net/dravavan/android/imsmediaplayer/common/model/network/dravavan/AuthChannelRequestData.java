/*
 * Pairs a channel ID with a password under the JSON keys channelId and password; both are set only
 * by the constructor, and nothing reads them back here.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.dravavan;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AuthChannelRequestData implements Serializable {

    @SerializedName("channelId")
    private long mChannelId;

    @SerializedName("password")
    private String mPassword;

    public AuthChannelRequestData(long channelId, String password) {
        mChannelId = channelId;
        mPassword = password;
    }
}
