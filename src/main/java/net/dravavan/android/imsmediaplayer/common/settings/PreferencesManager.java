/*
 * Provides one process-wide settings object for the player, backed by two stores. The typed
 * getters and setters pass each value through to the LocalPreference singleton. The generic
 * setValue/get*Value methods and the auth-token map read and write an Android SharedPreferences
 * file directly. init(Context) must run before getInstance(), because it sets both the instance
 * and the LocalPreference reference that every typed accessor uses. Reading or changing the HTTPS
 * flag also rewrites the global Constants.HTTP_PREFIX, so other code building URLs from that
 * prefix depends on isHTTPs or setHTTPs having been called.
 */
package net.dravavan.android.imsmediaplayer.common.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import net.dravavan.android.imsmediaplayer.common.model.LocalPreference;
import net.dravavan.android.imsmediaplayer.common.model.LocationServiceHoursBackFile;
import net.dravavan.android.imsmediaplayer.common.model.PlayerConfigBackFile;
import net.dravavan.android.imsmediaplayer.common.model.WeatherDataBackFile;
import net.dravavan.android.imsmediaplayer.common.utils.Constants;

/**
 * Holds no lock apart from init and getInstance. Each accessor forwards to LocalPreference or
 * SharedPreferences, so thread behaviour depends on those stores.
 */
@SuppressWarnings({"JavaDoc", "unused"})
public class PreferencesManager
{
    // Key names for the generic setValue and get*Value methods. Inside this class, only
    // KEY_AUTH_TOKENS is read or written; the other keys are used by callers.
    public static final String KEY_AUDIO_MUTE_STATE = "net.dravavan.android.imsmediaplayer.common.KEY_AUDIO_MUTE_STATE";
    public static final String KEY_AUTH_TOKEN = "net.dravavan.android.imsmediaplayer.common.KEY_AUTH_TOKEN";
    public static final String KEY_AUTH_TOKENS = "net.dravavan.android.imsmediaplayer.common.KEY_AUTH_TOKENS";
    public static final String KEY_BOOT_TIME = "net.dravavan.android.imsmediaplayer.common.KEY_BOOT_TIME";
    public static final String KEY_FIRST_RUN = "net.dravavan.android.imsmediaplayer.common.KEY_FIRST_RUN";
    public static final String KEY_GROUP_ID = "net.dravavan.android.imsmediaplayer.common.KEY_GROUP_ID";
    public static final String KEY_GROUP_MEMBER_ID = "net.dravavan.android.imsmediaplayer.common.KEY_GROUP_MEMBER_ID";
    public static final String KEY_IS_ALERT_MODE = "net.dravavan.android.imsmediaplayer.common.KEY_IS_ALERT_MODE";
    public static final String KEY_LAST_CHECK = "net.dravavan.android.imsmediaplayer.common.KEY_LAST_CHECK";
    public static final String KEY_LAST_HEARTBEAT_TIME = "net.dravavan.android.imsmediaplayer.common.KEY_LAST_HEARTBEAT_TIME";
    public static final String KEY_LAST_PLAYED_INDEX = "net.dravavan.android.imsmediaplayer.common.KEY_LAST_PLAYED_INDEX";
    public static final String KEY_LAST_VALID_DATETIME = "net.dravavan.android.imsmediaplayer.common.KEY_LAST_VALID_DATETIME";
    public static final String KEY_MACHINE_NAME = "net.dravavan.android.imsmediaplayer.common.KEY_MACHINE_NAME";
    public static final String KEY_MACHINE_VERSION = "net.dravavan.android.imsmediaplayer.common.KEY_MACHINE_VERSION";
    public static final String KEY_MEDIA_PLAY_BLOCK_ID = "net.dravavan.android.imsmediaplayer.common.KEY_MEDIA_PLAY_BLOCK_ID";
    public static final String KEY_REPORT_AFTER_REBOOT = "net.dravavan.android.imsmediaplayer.common.KEY_REPORT_AFTER_REBOOT";
    public static final String KEY_REPORT_AFTER_RESTART = "net.dravavan.android.imsmediaplayer.common.KEY_REPORT_AFTER_RESTART";
    public static final String KEY_START_TIME = "net.dravavan.android.imsmediaplayer.common.KEY_START_TIME";
    public static final String KEY_TIDAL_LOGGED_DATETIME = "net.dravavan.android.imsmediaplayer.common.KEY_TIDAL_LOGGED_DATETIME";
    public static final String KEY_ISBETA = "net.dravavan.android.imsmediaplayer.common.KEY_ISBETA";
    // Name of the SharedPreferences file opened with MODE_PRIVATE. Every generic key-value method
    // and the auth-token map read and write this one file.
    private static final String PREF_NAME = "net.dravavan.android.imsmediaplayer.common.SETTINGS";
    // Created once by init and never replaced, so every caller of getInstance shares the same
    // object.
    private static PreferencesManager sInstance;
    // Reassigned to LocalPreference.getInstance() on every init call, even when sInstance already
    // exists.
    private static LocalPreference sLocalPrefInstance;
    // Context from the first init call. Later init calls with another context do not replace it,
    // because the instance is built only once.
    private final Context mContext;

    // Each setter writes its value here and to LocalPreference, but each getter reads
    // LocalPreference, so these fields do not determine what the getters return.
    private boolean isFirstRun;
    private boolean isAlertMode;
    private boolean is24_7;
    private boolean isActual24_7;
    private boolean isRGImplemented;
    private boolean isLocalSave;
    private boolean isLocalPlay;
    private boolean isLocalServer;
    private boolean isHTTPs;
    private boolean isReportAfterRestart;
    private boolean isReportAfterReboot;
    private boolean isReportVersion;
    private boolean isReportChannel;
    private int lastChannelPlayedId;
    private int lastPlayedIndex;
    private String machineName;
    private boolean audioMuteState;
    private String audioDevice;
    private long groupId;
    private long groupMemberId;
    private boolean isAutoStart;
    private int audioLevel;
    private boolean isReport;
    private long lastCheck;
    private int timeout;
    private long startTime;
    private long bootTime;
    private long tidalLoggedDatetime;
    private long mediaPlayBlockId;
    private long lastHeartbeatTime;
    private long lastValidDatetime;
    // Kept as a double, and getAuthToken reads it back from LocalPreference. The token map below
    // uses Double keys for the same kind of value.
    private double authToken;
    private boolean isDisableScreenSaver;
    private boolean isBeta;
    private String machineVersion;

    private String restartCommand;
    private String rebootCommand;
    private String channelChangeCommand;
    private String screenshotCommand;
    private String betaCommand;
    private String productionCommand;
    private String liveOverrideCommand;
    private String countryTimeZone;
    private String serverUrl;
    private String virtualDir;
    private String localPlayblock;

    // Private so that instances are created only through init.
    private PreferencesManager(Context context)
    {
        mContext = context;
    }

    /**
     * Initialize instance.
     */
    public static synchronized void init(Context context)
    {
        // Only the first call creates the instance. A repeated init keeps the original context but
        // still runs the steps below.
        if (sInstance == null)
            sInstance = new PreferencesManager(context);

        // Must be set before the isHTTPs call below, since isHTTPs reads through
        // getLocalPreferences().
        sLocalPrefInstance = LocalPreference.getInstance();

        // Calls the getInstance method of the three back-file singletons in this order during
        // init, so that work happens at startup rather than on first use elsewhere.
        PlayerConfigBackFile.getInstance();
        WeatherDataBackFile.getInstance();
        LocationServiceHoursBackFile.getInstance();

        // Called for its side effect, which sets Constants.HTTP_PREFIX from the stored flag and
        // server URL before any other code builds a URL.
        sInstance.isHTTPs();

    }

    public static synchronized PreferencesManager getInstance()
    {
        // Fails fast with IllegalStateException when init has not yet run, instead of returning
        // null.
        if (sInstance == null)
            throw new IllegalStateException(PreferencesManager.class.getSimpleName() +
                    " is not initialized, call init(..) method first.");

        return sInstance;
    }

    // Returns the reference set by init. Every typed accessor goes through this, so none of them
    // can be used before init.
    private static LocalPreference getLocalPreferences()
    {
        return sLocalPrefInstance;
    }

    // Looked up on each call, not cached. Android returns the same underlying object for the same
    // name, so edits from different methods stay consistent.
    private SharedPreferences getSharedPreferences()
    {
        return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // Like the other typed getters, this reads from LocalPreference rather than from the
    // mediaPlayBlockId field.
    public long getMediaPlayBlockId()
    {
        return getLocalPreferences().getMediaPlayBlockId();
    }

    /**
     * @param mediaPlayBlockId value to set.
     */
    public void setMediaPlayBlockId(long mediaPlayBlockId)
    {
        // Writes the field and then persists the value through LocalPreference. The remaining
        // typed setters follow the same two-step pattern.
        this.mediaPlayBlockId = mediaPlayBlockId;
        getLocalPreferences().setMediaPlayBlockId(mediaPlayBlockId);
    }

    /**
     * @return whether HTTPs is enabled.
     */
    public boolean isHTTPs()
    {
        // Refreshes the field from LocalPreference each time, so the result follows the stored
        // flag even when another path changed it.
        this.isHTTPs = getLocalPreferences().isHTTPs();

        // getServerUrl reads LocalPreference; the contains checks below need it to be non-null.
        String serviceURL = getServerUrl();
        // After substring(4), currentService is "mediahub.example". Any server URL containing it
        // is matched, whatever its scheme or subdomain.
        String currentService = "www.mediahub.example".substring(4); // Drops the "www." prefix
        if(serviceURL.contains(currentService) || serviceURL.contains(currentService))
        {
            // The default service always uses HTTPS
            Constants.HTTP_PREFIX = "https://";
        }
        else if(this.isHTTPs)
            Constants.HTTP_PREFIX = "https://";

        else
            Constants.HTTP_PREFIX = "http://";

        return this.isHTTPs;
    }

    /**
     * @param isHTTPs indicates whether HTTPs is enabled.
     */
    public void setHTTPs(boolean isHTTPs)
    {
        // Uses the argument rather than the stored flag, so the prefix reflects the new value
        // before it is persisted below.
        this.isHTTPs = isHTTPs;

        String serviceURL = getServerUrl();
        String currentService = "www.mediahub.example".substring(4); // Drops the "www." prefix
        if(serviceURL.contains(currentService) || serviceURL.contains(currentService))
        {
            // The default service always uses HTTPS
            Constants.HTTP_PREFIX = "https://";
        }
        else if(isHTTPs)
            Constants.HTTP_PREFIX = "https://";

        else
            Constants.HTTP_PREFIX = "http://";

        // Persisted only after Constants.HTTP_PREFIX has been updated. A later isHTTPs call will
        // recompute the same prefix from the stored flag.
        getLocalPreferences().setHTTPs(isHTTPs);
    }

    /**
     * @return whether beta test is enabled.
     */
    public boolean isBeta()
    {
        return getLocalPreferences().isBeta();
    }

    /**
     * @param isBeta indicates whether beta test is enabled.
     */
    public void setIsBeta(boolean isBeta)
    {
        this.isBeta = isBeta;
        getLocalPreferences().setIsBeta(isBeta);
    }

    /**
     * @return whether the actual 24/7 mode is enabled.
     */
    public boolean isActual24_7()
    {
        return getLocalPreferences().isActual24_7();
    }

    /**
     * @param isActual24_7 indicates whether the actual 24/7 mode is enabled.
     */
    public void setActual24_7(boolean isActual24_7)
    {
        this.isActual24_7 = isActual24_7;
        getLocalPreferences().setActual24_7(isActual24_7);
    }

    public boolean isRGImplemented()
    {
        return getLocalPreferences().isRGImplemented();
    }

    public void setIsRGImplemented(boolean isRGImplemented)
    {
        this.isRGImplemented = isRGImplemented;
        getLocalPreferences().setIsRGImplemented(isRGImplemented);
    }

    public boolean isLocalSave()
    {
        return getLocalPreferences().isLocalSave();
    }

    public void setLocalSave(boolean isLocalSave)
    {
        this.isLocalSave = isLocalSave;
        getLocalPreferences().setLocalSave(isLocalSave);
    }

    public boolean isReport()
    {
        return getLocalPreferences().isReport();
    }

    public void setReport(boolean isReport)
    {
        this.isReport = isReport;
        getLocalPreferences().setReport(isReport);
    }

    public boolean is24_7()
    {
        return getLocalPreferences().is24_7();
    }

    public void set24_7(boolean is24_7)
    {
        this.is24_7 = is24_7;
        getLocalPreferences().set24_7(is24_7);
    }

    public boolean isLocalPlay()
    {
        return getLocalPreferences().isLocalPlay();
    }

    public void setLocalPlay(boolean isLocalPlay)
    {
        this.isLocalPlay = isLocalPlay;
        getLocalPreferences().setLocalPlay(isLocalPlay);
    }

    public boolean isLocalServer()
    {
        return getLocalPreferences().isLocalServer();
    }

    public void setLocalServer(boolean isLocalServer)
    {
        this.isLocalServer = isLocalServer;
        getLocalPreferences().setLocalServer(isLocalServer);
    }

    // Read by isHTTPs and setHTTPs when choosing the prefix.
    public String getServerUrl()
    {
        return getLocalPreferences().getServerUrl();
    }

    // Changing the URL does not recompute Constants.HTTP_PREFIX. Call isHTTPs or setHTTPs
    // afterwards when the new URL may switch between the matched service and another host.
    public void setServerUrl(String serverUrl)
    {
        this.serverUrl = serverUrl;
        getLocalPreferences().setServerUrl(serverUrl);
    }

    public String getRestartCommand()
    {
        return getLocalPreferences().getRestartCommand();
    }

    public void setRestartCommand(String restartCommand)
    {
        this.restartCommand = restartCommand;
        getLocalPreferences().setRestartCommand(restartCommand);
    }

    public String getRebootCommand()
    {
        return getLocalPreferences().getRebootCommand();
    }

    public void setRebootCommand(String rebootCommand)
    {
        this.rebootCommand = rebootCommand;
        getLocalPreferences().setRebootCommand(rebootCommand);
    }

    public String getChannelChangeCommand()
    {
        return getLocalPreferences().getChannelChangeCommand();
    }

    public void setChannelChangeCommand(String channelChangeCommand)
    {
        this.channelChangeCommand = channelChangeCommand;
        getLocalPreferences().setChannelChangeCommand(channelChangeCommand);
    }

    public String getScreenshotCommand()
    {
        return getLocalPreferences().getScreenshotCommand();
    }

    public void setScreenshotCommand(String screenshotCommand)
    {
        this.screenshotCommand = screenshotCommand;
        getLocalPreferences().setScreenshotCommand(screenshotCommand);
    }

    public String getBetaCommand()
    {
        return getLocalPreferences().getBetaCommand();
    }

    public void setBetaCommand(String betaCommand)
    {
        this.betaCommand = betaCommand;
        getLocalPreferences().setBetaCommand(betaCommand);
    }

    public String getProductionCommand()
    {
        return getLocalPreferences().getProductionCommand();
    }

    public void setProductionCommand(String productionCommand)
    {
        this.productionCommand = productionCommand;
        getLocalPreferences().setProductionCommand(productionCommand);
    }

    public String getLiveOverrideCommand()
    {
        return getLocalPreferences().getLiveOverrideCommand();
    }

    public void setLiveOverrideCommand(String liveOverrideCommand)
    {
        this.liveOverrideCommand = liveOverrideCommand;
        getLocalPreferences().setLiveOverrideCommand(liveOverrideCommand);
    }

    public String getVirtualDir()
    {
        return getLocalPreferences().getVirtualDir();
    }

    public void setVirtualDir(String virtualDir)
    {
        this.virtualDir = virtualDir;
        getLocalPreferences().setVirtualDir(virtualDir);
    }

    public String getLocalPlayblock()
    {
        return getLocalPreferences().getLocalPlayblock();
    }

    public void setLocalPlayblock(String localPlayblock)
    {
        this.localPlayblock = localPlayblock;
        getLocalPreferences().setLocalPlayblock(localPlayblock);
    }

    public boolean isAudioMute()
    {
        return getLocalPreferences().isAudioMute();
    }

    // Persists through LocalPreference.setAudioMuteState, and isAudioMute reads the same state
    // back.
    public void setAudioMute(boolean audioMuteState)
    {
        this.audioMuteState = audioMuteState;
        getLocalPreferences().setAudioMuteState(audioMuteState);
    }

    public String getAudioDevice()
    {
        return getLocalPreferences().getAudioDevice();
    }

    public void setAudioDevice(String audioDevice)
    {
        this.audioDevice = audioDevice;
        getLocalPreferences().setAudioDevice(audioDevice);
    }

    public boolean isAutoStart()
    {
        return getLocalPreferences().isAutoStart();
    }

    public void setAutoStart(boolean isAutoStart)
    {
        this.isAutoStart = isAutoStart;
        getLocalPreferences().setAutoStart(isAutoStart);
    }

    public String getMachineName()
    {
        return getLocalPreferences().getMachineName();
    }

    public void setMachineName(String machineName)
    {
        this.machineName = machineName;
        getLocalPreferences().setMachineName(machineName);
    }

    public long getGroupId()
    {
        return getLocalPreferences().getGroupId();
    }

    public void setGroupId(long groupId)
    {
        this.groupId = groupId;
        getLocalPreferences().setGroupId(groupId);
    }

    public int getTimeout()
    {
        return getLocalPreferences().getTimeout();
    }

    // The value is passed through without range checks, so zero or negative values are stored as
    // given.
    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
        getLocalPreferences().setTimeout(timeout);
    }

    public int getAudioLevel()
    {
        return getLocalPreferences().getAudioLevel();
    }

    public void setAudioLevel(int audioLevel)
    {
        this.audioLevel = audioLevel;
        getLocalPreferences().setAudioLevel(audioLevel);
    }

    public long getGroupMemberId()
    {
        return getLocalPreferences().getGroupMemberId();
    }

    public void setGroupMemberId(long groupMemberId)
    {
        this.groupMemberId = groupMemberId;
        getLocalPreferences().setGroupMemberId(groupMemberId);
    }

    public long getLastCheck()
    {
        return getLocalPreferences().getLastCheck();
    }

    public void setLastCheck(long lastCheck)
    {
        this.lastCheck = lastCheck;
        getLocalPreferences().setLastCheck(lastCheck);
    }

    public boolean isFirstRun()
    {
        return getLocalPreferences().isFirstRun();
    }

    public void setIsFirstRun(boolean isFirstRun)
    {
        this.isFirstRun = isFirstRun;
        getLocalPreferences().setIsFirstRun(isFirstRun);
    }

    public boolean isDisableScreenSaver()
    {
        return getLocalPreferences().isDisableScreenSaver();
    }

    public void setIsDisableScreenSaver(boolean isDisableScreenSaver)
    {
        this.isDisableScreenSaver = isDisableScreenSaver;
        getLocalPreferences().setIsDisableScreenSaver(isDisableScreenSaver);
    }

    public long getTidalLoggedDatetime()
    {
        return getLocalPreferences().getTidalLoggedDatetime();
    }

    public void setTidalLoggedDatetime(long tidalLoggedDatetime)
    {
        this.tidalLoggedDatetime = tidalLoggedDatetime;
        getLocalPreferences().setTidalLoggedDatetime(tidalLoggedDatetime);
    }

    public long getStartTime()
    {
        return getLocalPreferences().getStartTime();
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
        getLocalPreferences().setStartTime(startTime);
    }

    public long getBootTime()
    {
        return getLocalPreferences().getBootTime();
    }

    public void setBootTime(long bootTime)
    {
        this.bootTime = bootTime;
        getLocalPreferences().setBootTime(bootTime);
    }

    public int getLastPlayedIndex()
    {
        return getLocalPreferences().getLastPlayedIndex();
    }

    public void setLastPlayedIndex(int lastPlayedIndex)
    {
        this.lastPlayedIndex = lastPlayedIndex;
        getLocalPreferences().setLastPlayedIndex(lastPlayedIndex);
    }

    public boolean isReportAfterRestart()
    {
        return getLocalPreferences().isReportAfterRestart();
    }

    public void setIsReportAfterRestart(boolean isReportAfterRestart)
    {
        this.isReportAfterRestart = isReportAfterRestart;
        getLocalPreferences().setIsReportAfterRestart(isReportAfterRestart);
    }

    public boolean isReportVersion()
    {
        return getLocalPreferences().isReportVersion();
    }

    public void setIsReportVersion(boolean isReportVersion)
    {
        this.isReportVersion = isReportVersion;
        getLocalPreferences().setIsReportVersion(isReportVersion);
    }

    public boolean isReportChannel()
    {
        return getLocalPreferences().isReportChannel();
    }

    public void setReportChannel(boolean isReportChannel)
    {
        this.isReportChannel = isReportChannel;
        getLocalPreferences().setReportChannel(isReportChannel);
    }

    public boolean isReportAfterReboot()
    {
        return getLocalPreferences().isReportAfterReboot();
    }

    public void setIsReportAfterReboot(boolean isReportAfterReboot)
    {
        this.isReportAfterReboot = isReportAfterReboot;
        getLocalPreferences().setIsReportAfterReboot(isReportAfterReboot);
    }

    public boolean isAlertMode()
    {
        return getLocalPreferences().isAlertMode();
    }

    public void setIsAlertMode(boolean isAlertMode)
    {
        this.isAlertMode = isAlertMode;
        getLocalPreferences().setIsAlertMode(isAlertMode);
    }

    public long getLastHeartbeatTime()
    {
        return getLocalPreferences().getLastHeartbeatTime();
    }

    public void setLastHeartbeatTime(long lastHeartbeatTime)
    {
        this.lastHeartbeatTime = lastHeartbeatTime;
        getLocalPreferences().setLastHeartbeatTime(lastHeartbeatTime);
    }

    public long getLastValidDatetime()
    {
        return getLocalPreferences().getLastValidDatetime();
    }

    public void setLastValidDatetime(long lastValidDatetime)
    {
        this.lastValidDatetime = lastValidDatetime;
        getLocalPreferences().setLastValidDatetime(lastValidDatetime);
    }

    // Returned as a double from LocalPreference. The map of several tokens is kept separately
    // under KEY_AUTH_TOKENS in SharedPreferences.
    public double getAuthToken()
    {
        return getLocalPreferences().getAuthToken();
    }

    public void setAuthToken(double authToken)
    {
        this.authToken = authToken;
        getLocalPreferences().setAuthToken(authToken);
    }

    public int getLastChannelPlayedId()
    {
        return getLocalPreferences().getLastChannelPlayedId();
    }

    public void setLastChannelPlayedId(int lastChannelPlayedId)
    {
        this.lastChannelPlayedId = lastChannelPlayedId;
        getLocalPreferences().setLastChannelPlayedId(lastChannelPlayedId);
    }

    public String getMachineVersion()
    {
        return getLocalPreferences().getMachineVersion();
    }

    public void setMachineVersion(String machineVersion)
    {
        this.machineVersion = machineVersion;
        getLocalPreferences().setMachineVersion(machineVersion);
    }

    // apply() updates the in-memory preferences at once and writes to disk asynchronously, so a
    // following getStringValue on the same key already sees the value.
    @SuppressLint("CommitPrefEdits")
    public void setValue(String key, String value)
    {
        getSharedPreferences().edit().putString(key, value).apply();
    }

    public String getStringValue(String key)
    {
        // A missing key yields an empty string rather than null, so callers cannot tell "unset"
        // from a stored "".
        return getSharedPreferences().getString(key, "");
    }

    @SuppressLint("CommitPrefEdits")
    public void setValue(String key, boolean value)
    {
        // A key written here must be read with getBooleanValue. Android's SharedPreferences throws
        // ClassCastException when a key is read as a different type than it was stored.
        getSharedPreferences().edit().putBoolean(key, value).apply();
    }

    @SuppressLint("CommitPrefEdits")
    public void setValue(String key, double value)
    {
        // SharedPreferences has no double type, so the 64 raw IEEE bits are stored as a long. For
        // example, setValue(key, 2.5) stores doubleToRawLongBits(2.5), and getDoubleValue(key)
        // turns those bits back into 2.5.
        getSharedPreferences().edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    @SuppressLint("CommitPrefEdits")
    public void setValue(String key, long value)
    {
        // Shares the long storage type with the double overload. getLongValue on a key written as
        // a double returns the raw bit pattern, not the numeric value.
        getSharedPreferences().edit().putLong(key, value).apply();
    }

    @SuppressLint("CommitPrefEdits")
    public void setValue(String key, int value)
    {
        // Stored as an int, so reading this key with getLongValue throws ClassCastException
        // instead of widening the value.
        getSharedPreferences().edit().putInt(key, value).apply();
    }

    public boolean getBooleanValue(String key)
    {
        // A missing key reads as false, the same as a stored false.
        return getSharedPreferences().getBoolean(key, false);
    }

    public double getDoubleValue(String key)
    {
        // The default is the bit pattern of -1.0, so a missing key decodes to -1.0, the same
        // result as a stored -1.0.
        return Double.longBitsToDouble(getSharedPreferences().getLong(key, Double.doubleToLongBits(-1)));
    }

    public long getLongValue(String key)
    {
        // A missing key returns -1, which cannot be told apart from a stored -1.
        return getSharedPreferences().getLong(key, -1);
    }

    public int getIntValue(String key)
    {
        // A missing key returns -1. Keys written with the long or double overload of setValue
        // cannot be read here.
        return getSharedPreferences().getInt(key, -1);
    }

    @SuppressLint("CommitPrefEdits")
    public void remove(String key)
    {
        // Removing the key makes the get*Value methods return their defaults again: "", false, -1
        // or -1.0.
        getSharedPreferences().edit().remove(key).apply();
    }

    // Reads the JSON string saved by setAuthTokens and parses it back into a map from token to
    // long.
    public Map<Double, Long> getAuthTokens()
    {
        // When nothing has been saved, the value is the empty string.
        final String value = getSharedPreferences().getString(KEY_AUTH_TOKENS, "");
        // The anonymous subclass keeps the generic types Double and Long at runtime, so Gson
        // parses the JSON object's string keys into Double and its values into Long.
        final Type type = new TypeToken<Map<Double, Long>>()
        {
        }.getType();
        // Gson returns null for an empty string, so callers get null, not an empty map, when no
        // tokens were ever saved.
        return new Gson().fromJson(value, type);
    }

    @SuppressLint("CommitPrefEdits")
    public void setAuthTokens(Map<Double, Long> authTokens)
    {
        // Gson writes the map as a JSON object whose keys are the Double values as strings, which
        // getAuthTokens turns back into Doubles. A null map serialises to "null", which reads back
        // as null.
        String value = new Gson().toJson(authTokens);
        // The whole map replaces the previous value under KEY_AUTH_TOKENS. To add one token, read
        // the map, change it and save it again.
        getSharedPreferences().edit().putString(KEY_AUTH_TOKENS, value).apply();
    }
}
