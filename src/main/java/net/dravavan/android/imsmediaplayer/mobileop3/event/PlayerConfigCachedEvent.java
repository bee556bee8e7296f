package net.dravavan.android.imsmediaplayer.mobileop3.event;

/**
 * This event broadcast when player cofig cached.
 */
public class PlayerConfigCachedEvent {

}
