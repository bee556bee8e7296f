package net.dravavan.android.imsmediaplayer.mobileop3.event;

/**
 * this event broadcast when machine's weather got cached.
 */
public class WeatherDataCachedEvent {

}
