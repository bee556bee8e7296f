/*
 * Carries one flag that marks an empty media plan.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.event;

public class PlayMediaEvent {

    private boolean isEmptyMediaPlan;

    /**
     * With this form the flag keeps Java's default of false.
     */
    public PlayMediaEvent() { }

    public PlayMediaEvent(boolean isEmptyMediaPlan) {
        this.isEmptyMediaPlan =isEmptyMediaPlan;
    }

    public boolean isEmptyMediaPlan() {
        return isEmptyMediaPlan;
    }
}
