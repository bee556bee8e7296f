/*
 * Plain holder that Gson serializes into a JSON request body, writing each field under its
 * @SerializedName key. The class offers only setters, because it is filled in and then sent.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Properties;

/**
 * One batch of logcat lines with the player that produced them (LogService → LogServer).
 */
public class LogsInfo implements Serializable {
    @SerializedName("playerName")
    private String mPlayerName;
    @SerializedName("playerModel")
    private String mPlayerModel;
    @SerializedName("fingerPrint")
    private String mFingerPrint;
    /**
     * Each entry is one logcat line, written as a JSON array of strings.
     */
    @SerializedName("logs")
    private List<String> mLogs;
    @SerializedName("systemProps")
    private Properties mSystemProps;

    public void setPlayerName(String playerName) {
        mPlayerName = playerName;
    }

    public void setPlayerModel(String playerModel) {
        mPlayerModel = playerModel;
    }

    public void setFingerPrint(String fingerPrint) {
        mFingerPrint = fingerPrint;
    }

    public void setLogs(List<String> logs) {
        mLogs = logs;
    }

    public void setSystemProps(Properties systemProps) {
        mSystemProps = systemProps;
    }
}
