/*
 * Token request with a show_id flag and a long duration. Unlike its sibling request types, this
 * one lets the duration change after construction.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.remote;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ShowIdRequestData extends TokenRequestData implements Serializable {

    @SerializedName("show_id")
    private boolean mShowId;

    @SerializedName("duration")
    private long mDuration;

    public ShowIdRequestData(double authToken, boolean showId, long duration) {
        super(authToken);

        mShowId = showId;
        mDuration = duration;
    }

    public boolean getShowId() {
        return mShowId;
    }

    public long getDuration() {
        return mDuration;
    }

    /**
     * Lets a caller adjust the duration on an existing request before it is serialized. The
     * show_id flag stays as constructed.
     */
    public void setDuration(long duration) {
        mDuration = duration;
    }
}
