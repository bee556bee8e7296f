/*
 * Gson model for the settings a remote client sends. The client's machine, channel and group
 * values are read back only through the two group getters. The setters let the receiver overwrite
 * the audio device, auto-position, model and position rectangle before the object is passed on.
 * Keys the client omits keep Java defaults.
 */
package net.dravavan.android.imsmediaplayer.common.model.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The player settings a remote client saves through DBServer's save_config. DBServer fills in the
 * device's own values and passes it on to the content server (Location_PlayersSave).
 */
public class PlayerConfigDTO implements Serializable {

    @SerializedName("MachineName")
    private String mMachineName;

    @SerializedName("ChannelID")
    private long mChannelId;

    @SerializedName("GroupID")
    private long mGroupId;

    @SerializedName("GroupMemberID")
    private long mGroupMemberId;

    @SerializedName("AudioDevice")
    private String mAudioDevice;

    @SerializedName("AutoPosition")
    private boolean mAutoPosition;

    @SerializedName("Model")
    private String mModel;

    @SerializedName("PositionX")
    private int mPositionX;

    @SerializedName("PositionY")
    private int mPositionY;

    @SerializedName("PositionW")
    private int mPositionW;

    @SerializedName("PositionH")
    private int mPositionH;

    /**
     * Returns 0 when the client sent no GroupID.
     */
    public long getGroupId() {
        return mGroupId;
    }

    public long getGroupMemberId() {
        return mGroupMemberId;
    }

    public void setAudioDevice(String audioDevice) {
        mAudioDevice = audioDevice;
    }

    /**
     * Stored apart from the rectangle below; nothing here ties the flag to the position values,
     * and both are sent as set.
     */
    public void setAutoPosition(boolean autoPosition) {
        mAutoPosition = autoPosition;
    }

    public void setModel(String model) {
        mModel = model;
    }

    public void setPositionX(int positionX) {
        mPositionX = positionX;
    }

    public void setPositionY(int positionY) {
        mPositionY = positionY;
    }

    public void setPositionW(int positionW) {
        mPositionW = positionW;
    }

    public void setPositionH(int positionH) {
        mPositionH = positionH;
    }
}
