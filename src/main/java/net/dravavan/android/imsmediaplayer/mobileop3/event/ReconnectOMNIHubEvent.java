package net.dravavan.android.imsmediaplayer.mobileop3.event;

/**
 * This event to make OMNI hub connection reconnect.
 */

public class ReconnectOMNIHubEvent {


}
