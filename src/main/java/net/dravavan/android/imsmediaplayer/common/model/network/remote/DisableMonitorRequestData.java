/*
 * Token request that adds a long under duration. The unit is not fixed here, so callers and the
 * receiving side must agree on it.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.remote;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DisableMonitorRequestData extends TokenRequestData implements Serializable {

    @SerializedName("duration")
    private long mDuration;

    public DisableMonitorRequestData(double authToken, long duration) {
        super(authToken);
        mDuration = duration;
    }

    public long getDuration() {
        return mDuration;
    }
}
