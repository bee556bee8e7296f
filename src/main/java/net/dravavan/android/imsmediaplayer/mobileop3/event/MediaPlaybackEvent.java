/*
 * Pairs an action string with a string that names where the request came from. Both are final and
 * set once by the constructor.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.event;

public class MediaPlaybackEvent {

    public MediaPlaybackEvent(String action, String isFromWhere) {
        this.action = action;
        this.isFromWhere = isFromWhere;
    }

    private final String action;
    private final String isFromWhere;

    public String getAction() {
        return action;
    }

    public String getIsFromWhere() {
        return isFromWhere;
    }
}
