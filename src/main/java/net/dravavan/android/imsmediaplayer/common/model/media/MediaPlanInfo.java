/*
 * Holds the reply's channel name and its list of media entries, which Gson fills from the keys
 * channel_name and media_plan. The constructor keeps both references as passed, and no getter
 * reads them back here.
 */
package net.dravavan.android.imsmediaplayer.common.model.media;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * DBServer's get_mediaplan answer: the configured channel's name and its stored plan.
 */
public class MediaPlanInfo implements Serializable {

    @SerializedName("channel_name")
    private String mChannelName;

    @SerializedName("media_plan")
    private ArrayList<MediaInfo> mMediaInfos;

    public MediaPlanInfo(String channelName, ArrayList<MediaInfo> mediaInfos) {
        mChannelName = channelName;
        mMediaInfos = mediaInfos;
    }
}
