/*
 * Gson target for one player's configuration, also written to disk through Java serialization.
 * Every value comes from the server reply and is read through getters, and setAudioLevel is the
 * only setter. Keys missing from the reply leave Java defaults: null, 0, 0.0 or false. X, Y, W and
 * H give the player's rectangle. Gson can fill mProductionSince only if it has a way to parse a
 * Joda DateTime; DateTime is Serializable, so the object still writes to disk whole.
 */
package net.dravavan.android.imsmediaplayer.common.model.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * A player's configuration as the content server returns it (DB_GetPlayerConfigsByMachine).
 * Kept in PlayerConfigBackFile. Only the audio level is changed locally.
 */
public class PlayerConfig implements Serializable {

    @SerializedName("MachineName")
    private String mMachineName;

    @SerializedName("ApplicationID")
    private String mApplicationId;

    @SerializedName("MachineApplicationID")
    private long mMachineApplicationId;

    @SerializedName("ChannelID")
    private long mChannelId;

    @SerializedName("ChannelName")
    private String mChannelName;

    /**
     * "A" (any case) marks a TIDAL music channel; anything else is a regular media channel.
     */
    @SerializedName("ContentType")
    private String mContentType;

    @SerializedName("ChannelProtected")
    private boolean mChannelProtected;

    /**
     * The only field that changes locally. A new level stays in this object until it is stored
     * again, for example through PlayerConfigBackFile.setPlayerConfig.
     */
    @SerializedName("AudioLevel")
    private int mAudioLevel;

    @SerializedName("AudioDevice")
    private String mAudioDevice;

    /**
     * Read as a count of played files between status reports, and as the download bandwidth.
     */
    @SerializedName("PollingBandwidth")
    private double mPollingBandwidth;

    @SerializedName("PositionX")
    private int mPositionX;

    @SerializedName("PositionY")
    private int mPositionY;

    @SerializedName("PositionW")
    private int mPositionW;

    @SerializedName("PositionH")
    private int mPositionH;

    @SerializedName("ProductionSince")
    private DateTime mProductionSince;

    @SerializedName("LicenceUserName")
    private String mLicenceUserName;

    /**
     * Stored and serialized along with the other fields whenever this object is written out.
     */
    @SerializedName("LicencePassword")
    private String mLicencePassword;

    @SerializedName("DownloadInServiceHours")
    private boolean mDownloadInServiceHours;

    @SerializedName("Explicit")
    private boolean mExplicit;

    @SerializedName("PixelShift")
    private boolean mPixelShift;

    @SerializedName("Portrait")
    private boolean mPortrait;

    @SerializedName("ScreenControl")
    private boolean mScreenControl;

    public String getMachineName() {
        return mMachineName;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public long getMachineApplicationId() {
        return mMachineApplicationId;
    }

    public long getChannelId() {
        return mChannelId;
    }

    public String getChannelName() {
        return mChannelName;
    }

    /**
     * Returns the raw value, so callers must make the "A" test ignore case themselves. It is null
     * when the reply leaves the key out.
     */
    public String getContentType() {
        return mContentType;
    }

    public boolean isChannelProtected() {
        return mChannelProtected;
    }

    public int getAudioLevel() {
        return mAudioLevel;
    }

    /**
     * Nothing checks the range; any int is stored, including negative ones.
     */
    public void setAudioLevel(int audioLevel) {
        mAudioLevel = audioLevel;
    }

    public String getAudioDevice() {
        return mAudioDevice;
    }

    /**
     * The one double serves both readings described on the field and is not rounded here, so a
     * caller that wants a count must convert it, for example 3.0 to 3.
     */
    public double getPollingBandwidth() {
        return mPollingBandwidth;
    }

    public int getPositionX() {
        return mPositionX;
    }

    public int getPositionY() {
        return mPositionY;
    }

    public int getPositionW() {
        return mPositionW;
    }

    public int getPositionH() {
        return mPositionH;
    }

    public DateTime getProductionSince() {
        return mProductionSince;
    }

    public String getLicenceUserName() {
        return mLicenceUserName;
    }

    public String getLicencePassword() {
        return mLicencePassword;
    }

    public boolean isDownloadInServiceHours() {
        return mDownloadInServiceHours;
    }

    public boolean isExplicit() {
        return mExplicit;
    }

    public boolean isPixelShift() {
        return mPixelShift;
    }

    public boolean isPortrait() {
        return mPortrait;
    }

    public boolean isScreenControl() {
        return mScreenControl;
    }
}
