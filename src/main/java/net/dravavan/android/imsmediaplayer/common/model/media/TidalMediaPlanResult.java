package net.dravavan.android.imsmediaplayer.common.model.media;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A TIDAL channel's media plan (GetTidalMediaPlanForChannel). The server sends one entry per
 * playlist; the player replaces them with the playlists' tracks.
 */
public class TidalMediaPlanResult implements Serializable {

    @SerializedName("GetTidalMediaPlanForChannelResult")
    private ArrayList<MediaInfo> mMediaInfos;

    public ArrayList<MediaInfo> getMediaInfos() {
        return mMediaInfos;
    }

    public void setMediaInfos(ArrayList<MediaInfo> mediaInfos) {
        mMediaInfos = mediaInfos;
    }

    /**
     * Same comparison as MediaPlanResult.isEqual.
     */
    public static boolean isEqual(TidalMediaPlanResult oldPlan, TidalMediaPlanResult newPlan) {
        if (oldPlan == null || newPlan == null) {
            return oldPlan == newPlan;
        }
        return MediaPlanResult.isSamePlan(oldPlan.getMediaInfos(), newPlan.getMediaInfos());
    }
}
