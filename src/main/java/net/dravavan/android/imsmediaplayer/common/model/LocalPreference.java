/*
 * Keeps the player's local settings as one JSON object in a file in the media internal directory,
 * behind a lazily created shared instance that loads the file when it is created. Every getter
 * first calls read(), which reloads all fields from disk. Every setter assigns its field and then
 * calls write(), which rewrites the whole object, so the file and the fields stay in step on each
 * call. New contents go to a .2 file first; the current file then moves to .1 and .2 takes its
 * place. If the main file is missing, read() falls back to .1, then .2, and lastly to values kept
 * in PreferencesManager. Reads and writes both lock on lockObject, and several string getters
 * supply a default from PlayerConfigurationalData or a fixed value when the stored text is empty.
 */
package net.dravavan.android.imsmediaplayer.common.model;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.concurrent.TimeUnit;

import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfigurationalData;
import net.dravavan.android.imsmediaplayer.common.settings.PreferencesManager;
import net.dravavan.android.imsmediaplayer.common.utils.Constants;
import net.dravavan.android.imsmediaplayer.common.utils.FileUtils;
import net.dravavan.android.imsmediaplayer.common.utils.L;

import org.joda.time.DateTime;

/**
 * Each field is an in-memory copy of the JSON key of the same name. A key that is absent from the
 * file, or that the reader skips, leaves its field at its previous value, which is the Java
 * default on the first load.
 */
public class LocalPreference {

    private static final String HTTP_PREFIX = "http://";
    private long mediaPlayBlockId; // live mediaplayblock id
    /**
     * isBeta is returned as true by its getter whenever PlayerConfigurationalData reports beta,
     * even if the stored value is false.
     */
    private boolean isBeta, audioMuteState;
    private String machineName;
    private long groupId, groupMemberId;
    private long lastCheck;
    private boolean isFirstRun;
    private long tidalLoggedDatetime, startTime, bootTime;
    private int lastPlayedIndex;
    private boolean isReportAfterRestart, isReportAfterReboot, isAlertMode;
    /**
     * lastWritten and lastRead hold epoch milliseconds from DateTime.now(). Each is set only after
     * a write or a parse has finished without an exception.
     */
    private long lastHeartbeatTime, lastValidDatetime, lastWritten, lastRead;
    /**
     * Kept as a double because it is written with JsonWriter.value(double) and read back with
     * nextDouble().
     */
    private double authToken;
    private String machineVersion;
    private int lastChannelPlayedId;
    private boolean isRGImplemented, isDisableScreenSaver;

    private boolean isReportVersion, isReportChannel, isAutoStart, isLocalSave, isReport, is24_7, isLocalServer, isLocalPlay;
    /**
     * Any of these strings may be null in memory. The getters and writeLocalSettings map null or
     * empty to "" or to a default, except localPlayblock, which its setter normalises instead.
     */
    private String audioDevice, serverUrl, localPlayblock, virtualDir, restartCommand, rebootCommand, betaCommand, productionCommand, liveOverrideCommand, screenshotCommand, channelChangeCommand;

    private int timeout, audioLevel;
    private boolean isActual24_7;
    private boolean isHTTPs;

    /**
     * Created on the first getInstance() call and shared by every caller afterwards.
     */
    private static LocalPreference sInstance;

    /**
     * Serialises file access. read() holds this monitor when it calls write() during migration;
     * Java monitors are reentrant, so that nested write re-enters without blocking.
     */
    private final Object lockObject = new Object();

    /**
     * Base file name. The ".2" suffix marks freshly written contents and ".1" the previous copy
     * kept during rotation.
     */
    private String PREFERENCE_FILE = "local_preference.txt";

    /**
     * Builds the instance and loads the file only on the first call; later calls return the same
     * object without reading here, since each getter reads on its own.
     */
    public static LocalPreference getInstance() {

        if (sInstance == null) {

            sInstance = new LocalPreference();
            sInstance.read();
        }

        return sInstance;
    }

    /**
     * Like every getter in this class, this reparses the whole preference file before returning,
     * so each call costs a full file read and JSON parse.
     */
    public boolean isHTTPs() {

        read();
        return isHTTPs;
    }

    /**
     * Like every setter in this class, this changes one field and then rewrites all fields, so any
     * in-memory values not yet in the file are saved too.
     */
    public void setHTTPs(boolean https) {

        this.isHTTPs = https;
        write();
    }

    public boolean isActual24_7() {

        read();
        return isActual24_7;
    }

    public void setActual24_7(boolean actual24_7) {

        this.isActual24_7 = actual24_7;
        write();
    }

    /**
     * Null and empty are both returned as "", so callers never receive null. The other command
     * getters follow the same pattern.
     */
    public String getLiveOverrideCommand() {

        read();
        return TextUtils.isEmpty(liveOverrideCommand) ? "" : liveOverrideCommand;
    }

    public void setLiveOverrideCommand(String liveOverrideCommand) {

        this.liveOverrideCommand = liveOverrideCommand;
        write();
    }

    public String getRestartCommand() {

        read();
        return TextUtils.isEmpty(restartCommand) ? "" : restartCommand;
    }

    public void setRestartCommand(String restartCommand) {

        this.restartCommand = restartCommand;
        write();
    }

    public String getRebootCommand() {

        read();
        return TextUtils.isEmpty(rebootCommand) ? "" : rebootCommand;
    }

    public void setRebootCommand(String rebootCommand) {

        this.rebootCommand = rebootCommand;
        write();
    }

    public String getChannelChangeCommand() {

        read();
        return TextUtils.isEmpty(channelChangeCommand) ? "" : channelChangeCommand;
    }

    public void setChannelChangeCommand(String channelChangeCommand) {

        this.channelChangeCommand = channelChangeCommand;
        write();
    }


    public String getScreenshotCommand() {

        read();
        return TextUtils.isEmpty(screenshotCommand) ? "" : screenshotCommand;
    }

    public void setScreenshotCommand(String screenshotCommand) {

        this.screenshotCommand = screenshotCommand;
        write();
    }

    public String getBetaCommand() {

        read();
        return TextUtils.isEmpty(betaCommand) ? "" : betaCommand;
    }

    public void setBetaCommand(String betaCommand) {

        this.betaCommand = betaCommand;
        write();
    }

    public String getProductionCommand() {

        read();
        return TextUtils.isEmpty(productionCommand) ? "" : productionCommand;
    }

    public void setProductionCommand(String productionCommand) {

        this.productionCommand = productionCommand;
        write();
    }

    /**
     * An empty stored value is not written back. Instead, each call returns
     * PlayerConfigurationalData's virtual directory, so that config value shows through until a
     * non-empty one is set here.
     */
    public String getVirtualDir() {

        read();
        return TextUtils.isEmpty(virtualDir) ? PlayerConfigurationalData.getInstance().getVirtualDir() : virtualDir;
    }

    public void setVirtualDir(String virtualDir) {

        this.virtualDir = virtualDir;
        write();
    }

    public String getLocalPlayblock() {

        read();
        return TextUtils.isEmpty(localPlayblock) ? "" : localPlayblock;
    }

    /**
     * Normalised here because writeLocalSettings writes this field without its own empty check.
     */
    public void setLocalPlayblock(String localPlayblock) {

        this.localPlayblock = TextUtils.isEmpty(localPlayblock) ? "" : localPlayblock;
        write();
    }

    public boolean isLocalPlay() {

        read();
        return isLocalPlay;
    }

    public void setLocalPlay(boolean localPlay) {

        this.isLocalPlay = localPlay;
        write();
    }

    public boolean isLocalServer() {

        read();
        return isLocalServer;
    }

    public void setLocalServer(boolean localServer) {

        this.isLocalServer = localServer;
        write();
    }

    /**
     * Same fallback as getVirtualDir. For example, after setServerUrl("") the stored value is ""
     * and this returns PlayerConfigurationalData's server URL.
     */
    public String getServerUrl() {

        read();
        return TextUtils.isEmpty(serverUrl) ? PlayerConfigurationalData.getInstance().getServerUrl() : serverUrl;
    }

    /**
     * Non-empty input is stored as Constants.HTTP_PREFIX plus the text, and getServerUrl returns
     * that joined string. A value that already starts with a scheme gets the prefix added again.
     */
    public void setServerUrl(String url) {

        this.serverUrl = TextUtils.isEmpty(url) ? "" : Constants.HTTP_PREFIX + url;
        write();
    }

    /**
     * "1" is the default in three places: this getter, the setter and writeLocalSettings. Null or
     * empty therefore never reaches callers or the file.
     */
    public String getAudioDevice() {

        read();
        return TextUtils.isEmpty(audioDevice) ? "1" : audioDevice;
    }

    public void setAudioDevice(String audioDevice) {

        this.audioDevice = TextUtils.isEmpty(audioDevice) ? "1" : audioDevice;
        write();
    }

    /**
     * The level is stored and returned as given; no range is enforced here.
     */
    public int getAudioLevel() {

        read();
        return audioLevel;
    }

    public void setAudioLevel(int audioLevel) {

        this.audioLevel = audioLevel;
        write();
    }

    public boolean isReport() {

        read();
        return isReport;
    }

    public void setReport(boolean report) {

        this.isReport = report;
        write();
    }

    public boolean is24_7() {

        read();
        return is24_7;
    }

    public void set24_7(boolean is24_7) {

        this.is24_7 = is24_7;
        write();
    }

    public boolean isLocalSave() {

        read();
        return isLocalSave;
    }

    public void setLocalSave(boolean isLocalSave) {

        this.isLocalSave = isLocalSave;
        write();
    }

    public int getTimeout() {

        read();
        return timeout;
    }

    public void setTimeout(int timeout) {

        this.timeout = timeout;
        write();
    }

    public boolean isAutoStart() {

        read();
        return isAutoStart;
    }

    public void setAutoStart(boolean isAutoStart) {

        this.isAutoStart = isAutoStart;
        write();
    }

    public boolean isRGImplemented() {

        read();
        return isRGImplemented;
    }

    public void setIsRGImplemented(boolean isRGImplemented) {

        this.isRGImplemented = isRGImplemented;
        write();
    }

    public boolean isDisableScreenSaver() {

        read();
        return isDisableScreenSaver;
    }

    public void setIsDisableScreenSaver(boolean isDisableScreenSaver) {

        this.isDisableScreenSaver = isDisableScreenSaver;
        write();
    }

    public int getLastChannelPlayedId() {

        read();
        return lastChannelPlayedId;
    }

    public void setLastChannelPlayedId(int lastChannelPlayed) {

        this.lastChannelPlayedId = lastChannelPlayed;
        write();
    }

    public boolean isReportVersion() {

        read();
        return isReportVersion;
    }

    public void setIsReportVersion(boolean isReportVersion) {

        this.isReportVersion = isReportVersion;
        write();
    }

    public boolean isReportChannel() {

        read();
        return isReportChannel;
    }

    public void setReportChannel(boolean isReportChannel) {

        this.isReportChannel = isReportChannel;
        write();
    }

    public long getMediaPlayBlockId() {

        read();
        return mediaPlayBlockId;
    }

    public void setMediaPlayBlockId(long mediaPlayBlockId) {

        this.mediaPlayBlockId = mediaPlayBlockId;
        write();
    }

    /**
     * When the stored flag is false, the config flag is copied into the field. If the config
     * reports beta, the next write of any setting persists true even though setIsBeta was never
     * called.
     */
    public boolean isBeta() {

        read();

        if (!isBeta) {
            isBeta = PlayerConfigurationalData.getInstance().isBeta();
        }

        return isBeta;
    }

    public void setIsBeta(boolean beta) {

        if (!beta) {
            this.isBeta = PlayerConfigurationalData.getInstance().isBeta();
        }

        this.isBeta = beta;
        write();
    }

    public boolean isAudioMute() {

        read();
        return audioMuteState;
    }

    public void setAudioMuteState(boolean audioMuteState) {

        this.audioMuteState = audioMuteState;
        write();
    }

    /**
     * Fills an empty name in steps. It first tries PlayerConfigurationalData's player name. If
     * that is also empty and PlayerConfigBackFile has a config with a non-empty machine name, it
     * uses that name and also pushes it into PlayerConfigurationalData.
     */
    public String getMachineName() {

        read();

        if (TextUtils.isEmpty(machineName)) {
            machineName = PlayerConfigurationalData.getInstance().getPlayerName();

            if (TextUtils.isEmpty(machineName) && PlayerConfigBackFile.getInstance().getPlayerConfig() != null && !TextUtils.isEmpty(PlayerConfigBackFile.getInstance().getPlayerConfig().getMachineName())) {
                machineName = PlayerConfigBackFile.getInstance().getPlayerConfig().getMachineName();
                L.v("Player name is fetched from config");
                PlayerConfigurationalData.getInstance().setPlayerName(machineName);
            }

            // Persists whatever was found, including an empty result. When the name is empty,
            // every call to this getter therefore rewrites the file.
            write();
        }

        // The field can still be null when no source had a name, so null is mapped to "" here.
        return TextUtils.isEmpty(machineName) ? "" : machineName;
    }

    public void setMachineName(String machineName) {

        // Null input is stored as "", which makes the next getMachineName call look up the
        // fallback sources again.
        this.machineName = TextUtils.isEmpty(machineName) ? "" : machineName;
        write();
    }

    public long getGroupId() {

        read();
        return groupId;
    }

    public void setGroupId(long groupId) {

        this.groupId = groupId;
        write();
    }

    public long getGroupMemberId() {

        read();
        return groupMemberId;
    }

    public void setGroupMemberId(long groupMemberId) {

        this.groupMemberId = groupMemberId;
        write();
    }

    public long getLastCheck() {

        read();
        return lastCheck;
    }

    public void setLastCheck(long lastCheck) {

        this.lastCheck = lastCheck;
        write();
    }

    public boolean isFirstRun() {

        read();
        return isFirstRun;
    }

    public void setIsFirstRun(boolean isFirstRun) {

        this.isFirstRun = isFirstRun;
        write();
    }

    public long getTidalLoggedDatetime() {

        read();
        return tidalLoggedDatetime;
    }

    public void setTidalLoggedDatetime(long tidalLoggedDatetime) {

        this.tidalLoggedDatetime = tidalLoggedDatetime;
        write();
    }

    public long getStartTime() {

        read();
        return startTime;
    }

    public void setStartTime(long startTime) {

        this.startTime = startTime;
        write();
    }

    public long getBootTime() {

        read();
        return bootTime;
    }

    public void setBootTime(long bootTime) {

        this.bootTime = bootTime;
        write();
    }

    public int getLastPlayedIndex() {

        read();
        return lastPlayedIndex;
    }

    public void setLastPlayedIndex(int lastPlayedIndex) {

        this.lastPlayedIndex = lastPlayedIndex;
        write();
    }

    public boolean isReportAfterRestart() {

        read();
        return isReportAfterRestart;
    }

    public void setIsReportAfterRestart(boolean isReportAfterRestart) {

        this.isReportAfterRestart = isReportAfterRestart;
        write();
    }

    public boolean isReportAfterReboot() {

        read();
        return isReportAfterReboot;
    }

    public void setIsReportAfterReboot(boolean isReportAfterReboot) {

        this.isReportAfterReboot = isReportAfterReboot;
        write();
    }

    public boolean isAlertMode() {

        read();
        return isAlertMode;
    }

    public void setIsAlertMode(boolean isAlertMode) {

        this.isAlertMode = isAlertMode;
        write();
    }

    public long getLastHeartbeatTime() {

        read();
        return lastHeartbeatTime;
    }

    public void setLastHeartbeatTime(long lastHeartbeatTime) {

        this.lastHeartbeatTime = lastHeartbeatTime;
        write();
    }

    public long getLastValidDatetime() {

        read();
        return lastValidDatetime;
    }

    public void setLastValidDatetime(long lastValidDatetime) {

        this.lastValidDatetime = lastValidDatetime;
        write();
    }

    /**
     * Returns 0.0 when the key has never been stored, because that is the double field's default.
     */
    public double getAuthToken() {

        read();
        return authToken;
    }

    public void setAuthToken(double authToken) {

        this.authToken = authToken;
        write();
    }

    public String getMachineVersion() {

        read();
        return TextUtils.isEmpty(machineVersion) ? "" : machineVersion;
    }

    public void setMachineVersion(String machineVersion) {

        this.machineVersion = TextUtils.isEmpty(machineVersion) ? "" : machineVersion;
        write();
    }

    private boolean thirtySecondsElapsedReading() {
        return DateTime.now().getMillis() - lastRead > TimeUnit.SECONDS.toMillis(30);
    }

    private boolean thirtySecondsElapsedWriting() {
        return DateTime.now().getMillis() - lastWritten > TimeUnit.SECONDS.toMillis(30);
    }

    /**
     * Delegates to the public writer, so internal setters and outside callers share one locked
     * code path.
     */
    private void write() {
        writeLocalSettings();
    }

    /**
     * Serialises every field into the .2 file, then rotates files under lockObject. If anything
     * throws, the main file keeps its old contents and the in-memory fields keep the new ones
     * until the next successful write.
     */
    public void writeLocalSettings() {

        synchronized (lockObject) {
            FileOutputStream outStream = null;
            try {

                // The new contents go to a separate file so that a failure part-way through never
                // truncates the main file. FileOutputStream truncates any stale .2 left from an
                // earlier run.
                File oPrefFileNew = new File(FileUtils.getMediaInternalDirectory(), (PREFERENCE_FILE + ".2"));

                if (!oPrefFileNew.exists()) {
                    oPrefFileNew.createNewFile();
                }

                outStream = new FileOutputStream(oPrefFileNew);

                // UTF-8 is used on this side to match the InputStreamReader in readLocalSettings.
                JsonWriter writer = new JsonWriter(new OutputStreamWriter(outStream, "UTF-8"));

                writer.beginObject();

                writer.name("mediaPlayBlockId").value(mediaPlayBlockId);
                writer.name("isBeta").value(isBeta);
                writer.name("audioMuteState").value(audioMuteState);
                // Null or empty strings are written as "", so the reader finds a string token for
                // this key and its peek check passes.
                writer.name("machineName").value(!TextUtils.isEmpty(machineName) ? machineName : "");
                writer.name("groupId").value(groupId);
                writer.name("groupMemberId").value(groupMemberId);
                writer.name("lastCheck").value(lastCheck);
                writer.name("isFirstRun").value(isFirstRun);
                writer.name("tidalLoggedDatetime").value(tidalLoggedDatetime);
                writer.name("startTime").value(startTime);
                writer.name("bootTime").value(bootTime);
                writer.name("lastPlayedIndex").value(lastPlayedIndex);
                writer.name("isReportVersion").value(isReportVersion);
                writer.name("isReportChannel").value(isReportChannel);
                writer.name("isReportAfterRestart").value(isReportAfterRestart);
                writer.name("isReportAfterReboot").value(isReportAfterReboot);
                writer.name("isAlertMode").value(isAlertMode);
                writer.name("lastHeartbeatTime").value(lastHeartbeatTime);
                writer.name("lastValidDatetime").value(lastValidDatetime);
                // Android's JsonWriter rejects NaN and infinite doubles unless it is lenient. Such
                // a token would throw here, and the catch would then leave the main file
                // untouched.
                writer.name("authToken").value(authToken);
                writer.name("machineVersion").value(!TextUtils.isEmpty(machineVersion) ? machineVersion : "");
                writer.name("lastChannelPlayedId").value(lastChannelPlayedId);
                writer.name("isRGImplemented").value(isRGImplemented);
                writer.name("isDisableScreenSaver").value(isDisableScreenSaver);
                writer.name("isAutoStart").value(isAutoStart);
                writer.name("timeout").value(timeout);
                writer.name("isLocalSave").value(isLocalSave);
                writer.name("isReport").value(isReport);
                writer.name("audioLevel").value(audioLevel);
                writer.name("is24_7").value(is24_7);
                // Writes "1" for an empty device, matching the getter's default.
                writer.name("audioDevice").value(!TextUtils.isEmpty(audioDevice) ? audioDevice : "1");
                writer.name("isLocalServer").value(isLocalServer);
                writer.name("serverUrl").value(!TextUtils.isEmpty(serverUrl) ? serverUrl : "");
                writer.name("isLocalPlay").value(isLocalPlay);
                // Written without a fallback. A null field becomes JSON null through
                // value(String), and readLocalSettings then skips it with its peek check.
                writer.name("localPlayblock").value(localPlayblock);
                writer.name("virtualDir").value(!TextUtils.isEmpty(virtualDir) ? virtualDir : "");
                writer.name("restartCommand").value(!TextUtils.isEmpty(restartCommand) ? restartCommand : "");
                writer.name("rebootCommand").value(!TextUtils.isEmpty(rebootCommand) ? rebootCommand : "");
                writer.name("channelChangeCommand").value(!TextUtils.isEmpty(channelChangeCommand) ? channelChangeCommand : "");
                writer.name("screenshotCommand").value(!TextUtils.isEmpty(screenshotCommand) ? screenshotCommand : "");
                writer.name("betaCommand").value(!TextUtils.isEmpty(betaCommand) ? betaCommand : "");
                writer.name("productionCommand").value(!TextUtils.isEmpty(productionCommand) ? productionCommand : "");
                writer.name("liveOverrideCommand").value(!TextUtils.isEmpty(liveOverrideCommand) ? liveOverrideCommand : "");
                writer.name("isActual24_7").value(isActual24_7);
                writer.name("isHTTPs").value(isHTTPs);
                writer.endObject();

                // Closing flushes the buffered JSON to disk. It must finish before the renames, or
                // a truncated file could become the main file.
                writer.close();

                // The rotation removes the old .1, moves the current file to .1, then moves .2
                // into place. Between the last two renames the main file is briefly absent, and a
                // read at that moment would promote .1.
                File savedPrefFile = new File(FileUtils.getMediaInternalDirectory(), PREFERENCE_FILE + ".1");

                if (savedPrefFile.exists()) {
                    FileUtils.deleteFile(savedPrefFile);
                }

                File oPrefFile = new File(FileUtils.getMediaInternalDirectory(), PREFERENCE_FILE);

                if (oPrefFile.exists()) {
                    oPrefFile.renameTo(savedPrefFile);
                }

                oPrefFileNew.renameTo(oPrefFile);

                // Updated only after the rotation has run without an exception.
                lastWritten = DateTime.now().getMillis();
            } catch (Exception e) {
                // Any I/O or JSON failure ends up here and is only logged. The caller is not told,
                // and its setter has already changed the in-memory field.
                L.e("LocalPreference write Error: " + e.getMessage());
            } finally {
                // Closes the file when a failure skipped writer.close(); closing again is harmless.
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        // nothing more to release
                    }
                }
            }
        }
    }

    /**
     * Chooses one source in order: the main file, then .1, then .2. A backup file is renamed to
     * the main name before parsing, so later reads take the main path directly. With no file at
     * all, values come from PreferencesManager.
     */
    private synchronized void read() {

        synchronized (lockObject) {
            try {

                File oPrefFile = new File(FileUtils.getMediaInternalDirectory(), PREFERENCE_FILE);

                // Condition 1: If local_preference.txt is not available
                if (!oPrefFile.exists()) {

                    // if local_preference.txt.1 file is available then use it
                    File savedPrefFile = new File(FileUtils.getMediaInternalDirectory(), PREFERENCE_FILE + ".1");

                    if (!savedPrefFile.exists()) {

                        // if local_preference.txt.2 file is available then use it
                        File savedPrefFileNew = new File(FileUtils.getMediaInternalDirectory(), PREFERENCE_FILE + ".2");

                        // Reached only when none of the three files exist, as on a first run with
                        // this storage. The settings are migrated from shared preferences.
                        if (!savedPrefFileNew.exists()) {

                            // If none of the files exist, fall back to the values kept in shared preferences
                            mediaPlayBlockId = PreferencesManager.getInstance().getLongValue("net.dravavan.android.imsmediaplayer.common.KEY_MEDIA_PLAY_BLOCK_ID");
                            // Only the fields assigned below are migrated. The rest keep their
                            // current in-memory values, which are the Java defaults on a first
                            // load.
                            isBeta = PreferencesManager.getInstance().getBooleanValue("net.dravavan.android.imsmediaplayer.common.KEY_ISBETA");
                            audioMuteState = PreferencesManager.getInstance().getBooleanValue("net.dravavan.android.imsmediaplayer.common.KEY_AUDIO_MUTE_STATE");
                            machineName = PreferencesManager.getInstance().getStringValue(TextUtils.isEmpty("net.dravavan.android.imsmediaplayer.common.KEY_MACHINE_NAME") ? "" : "net.dravavan.android.imsmediaplayer.common.KEY_MACHINE_NAME");
                            groupId = PreferencesManager.getInstance().getLongValue("net.dravavan.android.imsmediaplayer.common.KEY_GROUP_ID");
                            groupMemberId = PreferencesManager.getInstance().getLongValue("net.dravavan.android.imsmediaplayer.common.KEY_GROUP_MEMBER_ID");
                            lastCheck = PreferencesManager.getInstance().getLongValue("net.dravavan.android.imsmediaplayer.common.KEY_LAST_CHECK");
                            isFirstRun = PreferencesManager.getInstance().getBooleanValue("net.dravavan.android.imsmediaplayer.common.KEY_FIRST_RUN");
                            tidalLoggedDatetime = PreferencesManager.getInstance().getLongValue("net.dravavan.android.imsmediaplayer.common.KEY_TIDAL_LOGGED_DATETIME");
                            startTime = PreferencesManager.getInstance().getLongValue("net.dravavan.android.imsmediaplayer.common.KEY_START_TIME");
                            bootTime = PreferencesManager.getInstance().getLongValue("net.dravavan.android.imsmediaplayer.common.KEY_BOOT_TIME");
                            lastPlayedIndex = PreferencesManager.getInstance().getIntValue("net.dravavan.android.imsmediaplayer.common.KEY_LAST_PLAYED_INDEX");
                            isReportAfterRestart = PreferencesManager.getInstance().getBooleanValue("net.dravavan.android.imsmediaplayer.common.KEY_REPORT_AFTER_RESTART");
                            isReportAfterReboot = PreferencesManager.getInstance().getBooleanValue("net.dravavan.android.imsmediaplayer.common.KEY_REPORT_AFTER_REBOOT");
                            isAlertMode = PreferencesManager.getInstance().getBooleanValue("net.dravavan.android.imsmediaplayer.common.KEY_IS_ALERT_MODE");
                            lastHeartbeatTime = PreferencesManager.getInstance().getLongValue("net.dravavan.android.imsmediaplayer.common.KEY_LAST_HEARTBEAT_TIME");
                            lastValidDatetime = PreferencesManager.getInstance().getLongValue("net.dravavan.android.imsmediaplayer.common.KEY_LAST_VALID_DATETIME");
                            authToken = PreferencesManager.getInstance().getDoubleValue("net.dravavan.android.imsmediaplayer.common.KEY_AUTH_TOKEN");
                            machineVersion = PreferencesManager.getInstance().getStringValue("net.dravavan.android.imsmediaplayer.common.KEY_MACHINE_VERSION");

                            // Creates the main file from the migrated values, so every later read
                            // takes the file path instead of shared preferences again.
                            write();
                        } else {
                            // Reached only when both the main file and .1 are missing. The .2 file
                            // becomes the main file and is then parsed normally.
                            savedPrefFileNew.renameTo(oPrefFile);

                            readLocalSettings(oPrefFile);
                        }
                    } else {
                        // .1 is preferred over .2. If a write stopped after moving the main file
                        // to .1 but before moving .2, the older .1 contents are loaded; the stale
                        // .2 is truncated by the next write.
                        savedPrefFile.renameTo(oPrefFile);

                        readLocalSettings(oPrefFile);
                    }
                } else {
                    // Fetching from local_preference.txt
                    readLocalSettings(oPrefFile);
                }
            } catch (Exception e) {
                // Failures from file lookups or renames are logged, and the fields keep their
                // previous values.
                L.e("Local Perference read Error: " + e.getMessage());
            }
        }
    }

    /**
     * Reads the object key by key, so key order in the file does not matter and unknown keys are
     * skipped. Each string key first checks the token type, so a null value leaves its field
     * unchanged rather than failing.
     */
    private void readLocalSettings(File readFile) {

        FileInputStream inputStream = null;
        try {

            inputStream = new FileInputStream(readFile);
            JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
            reader.beginObject();

            while (reader.hasNext()) {

                String name = reader.nextName();

                if (name.equals("mediaPlayBlockId")) {
                    // Boolean and number keys have no type guard. A mismatched value throws, which
                    // ends the loop with earlier keys already applied and later ones left at their
                    // previous values. Android's nextLong and nextInt also accept numeric strings.
                    mediaPlayBlockId = reader.nextLong();
                } else if (name.equals("isBeta")) {
                    isBeta = reader.nextBoolean();
                } else if (name.equals("audioMuteState")) {
                    audioMuteState = reader.nextBoolean();
                } else if (name.equals("machineName")) {
                    // A null or any other non-string value is consumed with skipValue(), so the
                    // reader stays aligned. continue then moves on to the next key, and the field
                    // keeps its prior value.
                    if (reader.peek() != JsonToken.STRING) {
                        reader.skipValue();
                        continue;
                    }

                    machineName = reader.nextString();
                } else if (name.equals("groupId")) {
                    groupId = reader.nextLong();
                } else if (name.equals("groupMemberId")) {
                    groupMemberId = reader.nextLong();
                } else if (name.equals("lastCheck")) {
                    lastCheck = reader.nextLong();
                } else if (name.equals("isFirstRun")) {
                    isFirstRun = reader.nextBoolean();
                } else if (name.equals("tidalLoggedDatetime")) {
                    tidalLoggedDatetime = reader.nextLong();
                } else if (name.equals("startTime")) {
                    startTime = reader.nextLong();
                } else if (name.equals("bootTime")) {
                    bootTime = reader.nextLong();
                } else if (name.equals("lastPlayedIndex")) {
                    // nextInt throws if the number has a fraction or does not fit in an int, which
                    // sends the whole read to the catch below.
                    lastPlayedIndex = reader.nextInt();
                } else if (name.equals("isReportVersion")) {
                    isReportVersion = reader.nextBoolean();
                } else if (name.equals("isReportChannel")) {
                    isReportChannel = reader.nextBoolean();
                } else if (name.equals("isReportAfterRestart")) {
                    isReportAfterRestart = reader.nextBoolean();
                } else if (name.equals("isReportAfterReboot")) {
                    isReportAfterReboot = reader.nextBoolean();
                } else if (name.equals("isAlertMode")) {
                    isAlertMode = reader.nextBoolean();
                } else if (name.equals("lastHeartbeatTime")) {
                    lastHeartbeatTime = reader.nextLong();
                } else if (name.equals("lastValidDatetime")) {
                    lastValidDatetime = reader.nextLong();
                } else if (name.equals("authToken")) {
                    // Accepts any JSON number, matching the double written by writeLocalSettings.
                    authToken = reader.nextDouble();
                } else if (name.equals("machineVersion")) {
                    if (reader.peek() != JsonToken.STRING) {
                        reader.skipValue();
                        continue;
                    }

                    machineVersion = reader.nextString();
                } else if (name.equals("lastChannelPlayedId")) {
                    lastChannelPlayedId = reader.nextInt();
                } else if (name.equals("isRGImplemented")) {
                    isRGImplemented = reader.nextBoolean();
                } else if (name.equals("isDisableScreenSaver")) {
                    isDisableScreenSaver = reader.nextBoolean();
                } else if (name.equals("isAutoStart")) {
                    isAutoStart = reader.nextBoolean();
                } else if (name.equals("timeout")) {
                    timeout = reader.nextInt();
                } else if (name.equals("isLocalSave")) {
                    isLocalSave = reader.nextBoolean();
                } else if (name.equals("isReport")) {
                    isReport = reader.nextBoolean();
                } else if (name.equals("audioLevel")) {
                    audioLevel = reader.nextInt();
                } else if (name.equals("is24_7")) {
                    is24_7 = reader.nextBoolean();
                } else if (name.equals("audioDevice")) {
                    if (reader.peek() != JsonToken.STRING) {
                        reader.skipValue();
                        continue;
                    }

                    audioDevice = reader.nextString();
                } else if (name.equals("isLocalServer")) {
                    isLocalServer = reader.nextBoolean();
                } else if (name.equals("serverUrl")) {
                    if (reader.peek() != JsonToken.STRING) {
                        reader.skipValue();
                        continue;
                    }

                    serverUrl = reader.nextString();
                } else if (name.equals("isLocalPlay")) {
                    isLocalPlay = reader.nextBoolean();
                } else if (name.equals("localPlayblock")) {
                    if (reader.peek() != JsonToken.STRING) {
                        reader.skipValue();
                        continue;
                    }

                    localPlayblock = reader.nextString();
                } else if (name.equals("virtualDir")) {
                    if (reader.peek() != JsonToken.STRING) {
                        reader.skipValue();
                        continue;
                    }

                    virtualDir = reader.nextString();
                } else if (name.equals("restartCommand")) {
                    if (reader.peek() != JsonToken.STRING) {
                        reader.skipValue();
                        continue;
                    }

                    restartCommand = reader.nextString();
                } else if (name.equals("rebootCommand")) {
                    if (reader.peek() != JsonToken.STRING) {
                        reader.skipValue();
                        continue;
                    }

                    rebootCommand = reader.nextString();
                } else if (name.equals("screenshotCommand")) {
                    if (reader.peek() != JsonToken.STRING) {
                        reader.skipValue();
                        continue;
                    }

                    screenshotCommand = reader.nextString();
                } else if (name.equals("betaCommand")) {
                    if (reader.peek() != JsonToken.STRING) {
                        reader.skipValue();
                        continue;
                    }

                    betaCommand = reader.nextString();
                } else if (name.equals("productionCommand")) {
                    if (reader.peek() != JsonToken.STRING) {
                        reader.skipValue();
                        continue;
                    }

                    productionCommand = reader.nextString();
                } else if (name.equals("liveOverrideCommand")) {
                    if (reader.peek() != JsonToken.STRING) {
                        reader.skipValue();
                        continue;
                    }

                    liveOverrideCommand = reader.nextString();
                } else if (name.equals("channelChangeCommand")) {
                    if (reader.peek() != JsonToken.STRING) {
                        reader.skipValue();
                        continue;
                    }

                    channelChangeCommand = reader.nextString();
                } else if (name.equals("isActual24_7")) {
                    isActual24_7 = reader.nextBoolean();
                } else if (name.equals("isHTTPs")) {
                    isHTTPs = reader.nextBoolean();
                } else {
                    // unknown keys are skipped
                    reader.skipValue();
                }
            }

            // Confirms the closing brace. Trailing garbage after it is not checked here.
            reader.endObject();
            reader.close();
            // Set only after the whole object has parsed, so a partial read leaves lastRead at its
            // earlier value.
            lastRead = DateTime.now().getMillis();

        } catch (Exception e) {
            // The same message is logged as in read(). Any fields assigned before the failure keep
            // their new values, since the fields are not restored.
            L.e("Local Perference read Error: " + e.getMessage());
        } finally {
            // Closes the file when a failure skipped reader.close(); closing again is harmless.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // nothing more to release
                }
            }
        }
    }
}
