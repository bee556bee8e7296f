/*
 * Holds one duration, fixed at construction and read back through the getter. No unit or range is
 * enforced here.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.event;

public class DisableMonitorEvent {

    private final long mDuration;

    public DisableMonitorEvent(long duration) {
        mDuration = duration;
    }

    public long getDuration() {
        return mDuration;
    }

}
