/*
 * Wraps one WeatherDataInfo in a final field set by the constructor. The getter returns that same
 * reference, so every receiver shares one object.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.event;

import net.dravavan.android.imsmediaplayer.common.model.WeatherDataInfo;

public class CurrentWeatherDataEvent {
    private final WeatherDataInfo mWeatherDataInfo;

    public CurrentWeatherDataEvent(WeatherDataInfo weatherDataInfo) {
        mWeatherDataInfo = weatherDataInfo;
    }

    public WeatherDataInfo getWeatherDataInfo() {
        return mWeatherDataInfo;
    }

}
