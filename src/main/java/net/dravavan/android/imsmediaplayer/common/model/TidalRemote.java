/*
 * Gathers the weather, the current track, the track list, the machine's location and its asset
 * info into one object for Gson to serialize under the snake_case keys. It has setters but no
 * getters. Each part keeps its own model's JSON names, so the answer nests those shapes inside one
 * object.
 */
package net.dravavan.android.imsmediaplayer.common.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.common.model.network.WeatherData;

/**
 * DBServer's tidal_remote answer: what a TIDAL remote control shows.
 */
public class TidalRemote implements Serializable {

    @SerializedName("weather_info")
    private WeatherData mWeatherInfo;

    @SerializedName("current_track")
    private MediaInfo mCurrentTrack;

    @SerializedName("media_infos")
    private ArrayList<MediaInfo> mMediaInfos;

    @SerializedName("location")
    private DbMachineLocation mLocation;

    @SerializedName("asset_info")
    private AssetInfo mAssetInfo;

    public void setWeatherInfo(WeatherData weatherInfo) {
        mWeatherInfo = weatherInfo;
    }

    public void setCurrentTrack(MediaInfo currentTrack) {
        mCurrentTrack = currentTrack;
    }

    public void setMediaInfos(ArrayList<MediaInfo> mediaInfos) {
        mMediaInfos = mediaInfos;
    }

    public void setLocation(DbMachineLocation location) {
        mLocation = location;
    }

    /**
     * Fills mAssetInfo, which is written under the asset_info key.
     */
    public void setAssesInfo(AssetInfo assetInfo) {
        mAssetInfo = assetInfo;
    }
}
