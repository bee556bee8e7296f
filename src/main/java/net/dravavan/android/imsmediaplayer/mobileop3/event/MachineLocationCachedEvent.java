package net.dravavan.android.imsmediaplayer.mobileop3.event;

/**
 * This event broadcast when Machine location got cached.
 */
public class MachineLocationCachedEvent {

}
