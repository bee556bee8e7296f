/*
 * Boolean reply under the key result, set only through the constructor or by deserialization. An
 * absent key reads as false.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.remote;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CrashResult implements Serializable {

    @SerializedName("result")
    private boolean mResult;

    public CrashResult(boolean result) {
        mResult = result;
    }

    public boolean getResult() {
        return mResult;
    }
}
