package net.dravavan.android.imsmediaplayer.common.model.network.dravavan;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AuthChannelResult implements Serializable {

    /**
     * True when the password matches the channel's subscriber password.
     */
    @SerializedName("AuthenticateChannelResult")
    private boolean mResult;

    public boolean isResult() {
        return mResult;
    }
}
