/*
 * Has no fields, so posting an instance is the entire message.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.event;

public class StreamingLiveEvent {

}
