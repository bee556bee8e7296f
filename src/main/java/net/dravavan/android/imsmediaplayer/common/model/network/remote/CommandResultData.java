/*
 * Holds the boolean under result. The constructor builds one directly, and when Gson parses a body
 * that lacks the key the value stays false.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.remote;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CommandResultData implements Serializable {

    @SerializedName("result")
    private boolean mResult;

    public CommandResultData(boolean sendCommandResult) {
        mResult = sendCommandResult;
    }

    public boolean isResult() {
        return mResult;
    }
}
