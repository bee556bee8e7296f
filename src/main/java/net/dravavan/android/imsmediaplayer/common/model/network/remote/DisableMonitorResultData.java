/*
 * Single boolean under result, set at construction or by parsing. If the key is missing the value
 * stays false.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.remote;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DisableMonitorResultData implements Serializable {

    @SerializedName("result")
    private boolean mResult;

    public DisableMonitorResultData(boolean result) {
        mResult = result;
    }

    public boolean isResult() {
        return mResult;
    }
}
