/*
 * Has no fields, so constructing and posting one is the whole signal.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.event;

public class HeartbeatSentEvent {
    
    public HeartbeatSentEvent(){
    }

}
