/*
 * Set wholly by the constructor and never changed or read here, so its Gson output is its only
 * use. The Joda DateTime references are kept as given. The IDs mix long, for the machine
 * application and the media, with int, for the blocks and the channel.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.dravavan;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * One play of a media file on a machine, from start to end. Kept in MediaPlayedStatusBackFile,
 * and the body of the TIDAL play report.
 */
public class MediaFileStatus implements Serializable {

    @SerializedName("MachineApplicationID")
    private long mMachineApplicationId;

    @SerializedName("MediaID")
    private long mMediaId;

    @SerializedName("ExistsLocal")
    private boolean mExistsLocal;

    @SerializedName("EndTime")
    private DateTime mEndTime;

    @SerializedName("Played")
    private boolean mPlayed;

    @SerializedName("StartTime")
    private DateTime mStartTime;

    @SerializedName("MediaBlockID")
    private int mMediaBlockId;

    @SerializedName("PlayBlockID")
    private int mPlayBlockId;

    @SerializedName("ChannelID")
    private int mChannelId;

    /**
     * Arguments follow the field order, so the end time is the fourth argument and the start time
     * the sixth; both are DateTime, so swapping them still compiles.
     */
    public MediaFileStatus(long machineApplicationId, long mediaId, boolean existsLocal, DateTime endTime,
            boolean played, DateTime startTime, int mediaBlockId, int playBlockId, int channelId) {
        mMachineApplicationId = machineApplicationId;
        mMediaId = mediaId;
        mExistsLocal = existsLocal;
        mEndTime = endTime;
        mPlayed = played;
        mStartTime = startTime;
        mMediaBlockId = mediaBlockId;
        mPlayBlockId = playBlockId;
        mChannelId = channelId;
    }
}
