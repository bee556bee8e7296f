/*
 * Carries a show flag and a duration, both set once by the constructor and read through getters.
 * No unit or range is enforced.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.event;

public class ShowIdEvent {

    private boolean mShowId;
    private long mDuration;

    public ShowIdEvent(boolean showId, long duration) {
        mShowId = showId;
        mDuration = duration;
    }

    public boolean isShowId() {
        return mShowId;
    }

    public long getDuration() {
        return mDuration;
    }

}
