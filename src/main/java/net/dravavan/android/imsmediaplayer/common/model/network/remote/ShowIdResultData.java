/*
 * Holds the boolean under result. It is built through the constructor or parsed, and it stays
 * false when the key is missing.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.remote;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ShowIdResultData implements Serializable {

    @SerializedName("result")
    private boolean mResult;

    public ShowIdResultData(boolean showIdResult) {
        mResult = showIdResult;
    }

    public boolean getResult() {
        return mResult;
    }
}
