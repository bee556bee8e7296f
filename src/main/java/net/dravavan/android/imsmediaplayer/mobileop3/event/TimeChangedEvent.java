package net.dravavan.android.imsmediaplayer.mobileop3.event;

/**
 * This event broadcast when time changed.
 */
public class TimeChangedEvent {

}
