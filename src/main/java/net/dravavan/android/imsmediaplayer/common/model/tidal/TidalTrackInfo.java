package net.dravavan.android.imsmediaplayer.common.model.tidal;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A TIDAL track of a playlist page. Duration is in seconds.
 */
public class TidalTrackInfo implements Serializable {

    @SerializedName("id")
    private long mId;

    @SerializedName("title")
    private String mTitle;

    @SerializedName("duration")
    private int mDuration;

    @SerializedName("url")
    private String mUrl;

    @SerializedName("explicit")
    private boolean mExplicit;

    @SerializedName("peak")
    private double mPeak;

    @SerializedName("replayGain")
    private double mReplayGain;

    @SerializedName("album")
    private Album mAlbum;

    @SerializedName("artist")
    private Artist mArtist;

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getDuration() {
        return mDuration;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean isExplicit() {
        return mExplicit;
    }

    public double getPeak() {
        return mPeak;
    }

    public double getReplayGain() {
        return mReplayGain;
    }

    public Album getAlbum() {
        return mAlbum;
    }

    public Artist getArtist() {
        return mArtist;
    }

    public static class Album implements Serializable {

        @SerializedName("id")
        private long mId;

        @SerializedName("title")
        private String mTitle;

        @SerializedName("cover")
        private String mCover;

        public long getId() {
            return mId;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getCover() {
            return mCover;
        }
    }

    public static class Artist implements Serializable {

        @SerializedName("name")
        private String mName;

        public String getName() {
            return mName;
        }
    }
}
