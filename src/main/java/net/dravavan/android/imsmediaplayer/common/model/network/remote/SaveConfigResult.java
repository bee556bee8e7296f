/*
 * Wraps the boolean under result, set by the constructor or by parsing. A body that lacks the key
 * leaves false.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.remote;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SaveConfigResult implements Serializable {

    @SerializedName("result")
    private boolean mResult;

    public SaveConfigResult(boolean saveConfigResult) {
        mResult = saveConfigResult;
    }

    public boolean getResult() {
        return mResult;
    }
}
