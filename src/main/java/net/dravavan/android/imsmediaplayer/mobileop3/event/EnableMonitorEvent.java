/*
 * Holds one final flag, fixed at construction, that tells receivers whether to play next.
 * isPlayNext returns it unchanged.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.event;

public class EnableMonitorEvent {

    private final boolean mIsPlayNext;

    public EnableMonitorEvent(boolean playNext) {
        mIsPlayNext = playNext;
    }

    public boolean isPlayNext() {
        return mIsPlayNext;
    }

}
