package net.dravavan.android.imsmediaplayer.common.model.network.dravavan;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PlayerChannelSaveResult implements Serializable {

    /**
     * The number of players saved; 1 or more means the channel was set.
     */
    @SerializedName("SavePlayerChannelResult")
    private int mResult;

    public int getResult() {
        return mResult;
    }
}
