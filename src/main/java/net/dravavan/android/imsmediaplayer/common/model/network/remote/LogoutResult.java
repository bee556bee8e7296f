/*
 * Wraps the boolean under result. Code can build one with the constructor, and a parsed body that
 * lacks the key leaves false.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.remote;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LogoutResult implements Serializable {

    @SerializedName("result")
    private boolean mResult;

    public LogoutResult(boolean logoutResult) {
        mResult = logoutResult;
    }

    public boolean getResult() {
        return mResult;
    }
}
