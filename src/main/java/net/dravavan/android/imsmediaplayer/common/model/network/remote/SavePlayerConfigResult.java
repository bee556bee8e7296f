/*
 * Reads the boolean under Location_PlayersSaveResult. With no constructor or setter, only parsing
 * sets it, and a missing key gives false.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.remote;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SavePlayerConfigResult implements Serializable {

    @SerializedName("Location_PlayersSaveResult")
    private boolean mPlayersSaveResult;

    public boolean isPlayersSaveResult() {
        return mPlayersSaveResult;
    }
}
