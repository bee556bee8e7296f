/*
 * Process-wide singleton whose setters each store one value and then at once rewrite the whole
 * object to its file through Java serialization, so after a set returns the file matches memory.
 * getInstance reads the file only once. A missing file, a failed read or a file of another type
 * gives a fresh empty instance, whose strings read as "" and whose flags are false. The class
 * declares no serialVersionUID, so changing its fields changes the computed one; an older file
 * then fails to read and the instance starts empty.
 */
package net.dravavan.android.imsmediaplayer.common.model.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import net.dravavan.android.imsmediaplayer.common.utils.FileUtils;
import net.dravavan.android.imsmediaplayer.common.utils.L;

/**
 * The configuration-dialog settings (server, virtual directory, player name, beta, https), kept
 * apart from LocalPreference as the values it falls back to. The whole object is stored
 * synchronously in player_configurational_data.ser in the media internal directory on every
 * change and read back on the first getInstance(). Unset strings read as "".
 */
public class PlayerConfigurationalData implements Serializable {

    private static final String FILE_NAME = "player_configurational_data.ser";

    private static PlayerConfigurationalData sInstance;

    private String mServerUrl;
    private String mVirtualDir;
    private String mPlayerName;
    private boolean mIsBeta;
    private boolean mIsHTTPs;

    /**
     * Private, so instances come only from getInstance or from deserialization.
     */
    private PlayerConfigurationalData() {
    }

    public static synchronized PlayerConfigurationalData getInstance() {
        if (sInstance == null) {
            // read returns null both when there is no file and when reading fails; either way a
            // blank instance follows.
            sInstance = read();
            if (sInstance == null) {
                sInstance = new PlayerConfigurationalData();
            }
        }
        return sInstance;
    }

    private static PlayerConfigurationalData read() {
        File file = new File(FileUtils.getMediaInternalDirectory(), FILE_NAME);
        if (!file.exists()) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try {
                // A file that holds another type throws ClassCastException here, which the catch
                // below turns into null.
                return (PlayerConfigurationalData) in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            L.e("Player configurational data read Error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Synchronized on this instance, so two setters cannot write the file at once.
     * FileOutputStream truncates the file, so each write replaces the whole content.
     */
    private synchronized void write() {
        try {
            File file = new File(FileUtils.getMediaInternalDirectory(), FILE_NAME);
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            try {
                out.writeObject(this);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            L.e("Player configurational data write Error: " + e.getMessage());
        }
    }

    public String getServerUrl() {
        return mServerUrl == null ? "" : mServerUrl;
    }

    public void setServerUrl(String serverUrl) {
        mServerUrl = serverUrl;
        write();
    }

    public String getVirtualDir() {
        return mVirtualDir == null ? "" : mVirtualDir;
    }

    public void setVirtualDir(String virtualDir) {
        mVirtualDir = virtualDir;
        write();
    }

    public String getPlayerName() {
        return mPlayerName == null ? "" : mPlayerName;
    }

    public void setPlayerName(String playerName) {
        mPlayerName = playerName;
        write();
    }

    public boolean isBeta() {
        return mIsBeta;
    }

    public void setIsBeta(boolean isBeta) {
        mIsBeta = isBeta;
        write();
    }

    /**
     * The flag has no getter here, but it is saved with the rest.
     */
    public void setHTTPs(boolean isHTTPs) {
        mIsHTTPs = isHTTPs;
        write();
    }
}
