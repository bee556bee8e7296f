/*
 * Has no fields, so the instance alone tells receivers the event happened.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.event;

public class ServerUrlChangeEvent {


    public ServerUrlChangeEvent() {
    }
}
