package net.dravavan.android.imsmediaplayer.mobileop3.event;

/**
 * This event broadcast when Media info got cached.
 */
public class MediaInfoCachedEvent {

}
