package net.dravavan.android.imsmediaplayer.common.model.media;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A channel's media plan (GetMediaPlanForChanel): its entries, plus totals computed from them.
 */
public class MediaPlanResult implements Serializable {

    /**
     * Columns that hold this device's state of an entry (download, rating) rather than the plan.
     */
    private static final MediaInfo.Columns[] LOCAL_COLUMNS = {MediaInfo.Columns.LOCAL_FILE_PATH,
            MediaInfo.Columns.EXISTS_LOCAL, MediaInfo.Columns.MEDIA_POPULARITY, MediaInfo.Columns.IS_FIRST_CALL,
            MediaInfo.Columns.LAST_UPDATED_RATING_TIME};

    @SerializedName("GetMediaPlanForChanelResult")
    private ArrayList<MediaInfo> mMediaInfos;

    public ArrayList<MediaInfo> getMediaInfos() {
        return mMediaInfos;
    }

    /**
     * Total play time of the entries in milliseconds.
     */
    public long getDuration() {
        long duration = 0;
        if (mMediaInfos != null) {
            for (MediaInfo mediaInfo : mMediaInfos) {
                duration += mediaInfo.getDuration();
            }
        }
        return duration;
    }

    public int getFilesCount() {
        return mMediaInfos == null ? 0 : mMediaInfos.size();
    }

    /**
     * Total size of the entries' files in bytes.
     */
    public long getFilesSize() {
        long size = 0;
        if (mMediaInfos != null) {
            for (MediaInfo mediaInfo : mMediaInfos) {
                size += mediaInfo.getFileSize();
            }
        }
        return size;
    }

    /**
     * True when both are null, or both hold the same entries in the same order with the same plan
     * values. MediaInfo.equals compares the media ID only, so each entry is compared on all its
     * stored columns except those of the device's own state (local path, downloaded, rating).
     */
    public static boolean isEqual(MediaPlanResult oldPlan, MediaPlanResult newPlan) {
        if (oldPlan == null || newPlan == null) {
            return oldPlan == newPlan;
        }
        return isSamePlan(oldPlan.getMediaInfos(), newPlan.getMediaInfos());
    }

    static boolean isSamePlan(List<MediaInfo> oldInfos, List<MediaInfo> newInfos) {
        if (oldInfos == null || newInfos == null) {
            return oldInfos == newInfos;
        }
        if (oldInfos.size() != newInfos.size()) {
            return false;
        }
        for (int i = 0; i < oldInfos.size(); i++) {
            MediaInfo oldInfo = oldInfos.get(i);
            MediaInfo newInfo = newInfos.get(i);
            if (oldInfo == null || newInfo == null) {
                if (oldInfo != newInfo) {
                    return false;
                }
            } else if (!planValues(oldInfo).equals(planValues(newInfo))) {
                return false;
            }
        }
        return true;
    }

    private static ContentValues planValues(MediaInfo mediaInfo) {
        ContentValues values = mediaInfo.toContentValues();
        for (MediaInfo.Columns column : LOCAL_COLUMNS) {
            values.remove(column.getName());
        }
        return values;
    }
}
