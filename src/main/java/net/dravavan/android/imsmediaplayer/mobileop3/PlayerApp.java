package net.dravavan.android.imsmediaplayer.mobileop3;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.dravavan.android.imsmediaplayer.common.exception.NoConnectivityException;
import net.dravavan.android.imsmediaplayer.common.model.LocationServiceHoursBackFile;
import net.dravavan.android.imsmediaplayer.common.model.PlayerConfigBackFile;
import net.dravavan.android.imsmediaplayer.common.model.ScreenDesignDTO;
import net.dravavan.android.imsmediaplayer.common.model.TidalSessionBackFile;
import net.dravavan.android.imsmediaplayer.common.model.WeatherDataInfo;
import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfig;
import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.TidalFeedbackData;
import net.dravavan.android.imsmediaplayer.common.model.network.remote.MonitorInfoResult;
import net.dravavan.android.imsmediaplayer.common.model.tidal.TidalSessionResult;
import net.dravavan.android.imsmediaplayer.common.network.api.ImsContentServer;
import net.dravavan.android.imsmediaplayer.common.settings.PreferencesManager;
import net.dravavan.android.imsmediaplayer.common.utils.Constants;
import net.dravavan.android.imsmediaplayer.common.utils.FileUtils;
import net.dravavan.android.imsmediaplayer.common.utils.NetworkUtils;
import net.dravavan.android.imsmediaplayer.common.utils.parser.DotNetDateTimeAdapter;
import net.dravavan.android.imsmediaplayer.mobileop3.event.ConnectionChangeEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.MachineLocationCachedEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.ServerUrlChangeEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.TimeChangedEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.network.TidalAPI;
import net.dravavan.android.imsmediaplayer.mobileop3.network.http.DBServer;
import net.dravavan.android.imsmediaplayer.mobileop3.receiver.TurnOffReceiver;
import net.dravavan.android.imsmediaplayer.mobileop3.service.LocationServiceHoursService;
import net.dravavan.android.imsmediaplayer.mobileop3.service.MediaDownloadService;
import net.dravavan.android.imsmediaplayer.mobileop3.service.MediaPlanUpdateService;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.activity.MainActivity;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.activity.PlayerActivity;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;

import org.joda.time.DateTime;

import retrofit.Endpoint;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Client;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.client.UrlConnectionClient;
import retrofit.converter.GsonConverter;

/**
 * The application: process-wide player state, the event bus, the REST clients, the LAN control
 * server (DBServer) and the schedule of the polling services.
 */
public class PlayerApp extends Application {
    /**
     * Default SharedPreferences keys (and defaults) of the LAN server port and the TIDAL API.
     */
    public static final String KEY_DBSERVER_PORT = "dbserver_port";
    public static final int DEFAULT_DBSERVER_PORT = 8080;
    public static final String KEY_TIDAL_API_URL = "tidal_api_url";
    public static final String DEFAULT_TIDAL_API_URL = "https://api.tidalhifi.com/v1";
    private static final String TIDAL_TOKEN = "YOUR_TIDAL_TOKEN";
    private static final long RESTART_DELAY = 1000;
    private static final Class<?>[] SERVICES = {MediaPlanUpdateService.class, LocationServiceHoursService.class,
            MediaDownloadService.class};

    private static PlayerApp sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Bus mBus;
    private ImsContentServer mImsContentServer;
    private DBServer mDBServer;
    /**
     * The polling bandwidth of a fetched config that changed it; 0 until then.
     */
    private double mBandwidth;

    private final ArrayList<MediaInfo> mMediaQueue = new ArrayList<>();
    private final Object mMediaQueueLock = new Object();
    private final AtomicInteger mCurrentPlayIndex = new AtomicInteger();
    /**
     * Media IDs (as strings) still to be downloaded; written and read from several threads.
     */
    private final List<String> mRunningTasks = new CopyOnWriteArrayList<>();

    private Activity mActivity;
    private PlayerInfoProvider mPlayerInfoProvider;
    private MediaInfo mCurrentMediaInfo;
    private MediaInfo mLastTidalMediaInfo;
    private MediaInfo mTrackSelected;
    private int mTrackSelectedIndex;
    private long mLastRequestedMediaID;
    private Typeface mFont;
    private Typeface mFontItalic;
    private Typeface mFontLight;
    private WebView mPreviousWebView;
    private WebView mLastWebPageView;
    private ArrayList<ScreenDesignDTO> mScreenDesignDTOs;
    private ArrayList<TidalFeedbackData> mTidalFeedbackDatas;
    private WeatherDataInfo mWeatherDataInfo;
    private String mWiMPPath;

    private boolean isByPassMediaPlan;
    private boolean isChannelChanged;
    private boolean isDeviceLocked;
    private boolean isDialogConfigOpen;
    private boolean isFileDownloaded;
    private boolean isGPApplicationUpdateAvailable;
    private boolean isLiveOverride;
    private boolean isMediaInfoVisible;
    private boolean isMediaPaused;
    private boolean isOutOfServeiceFragmentAttached;
    private boolean isPlayingTidal;
    private boolean isSelectedPlay;
    private boolean isTidalMediaPlanLoading;
    private boolean isVolMuteByConfig;

    /**
     * What the player screen gives the LAN server (DBServer).
     */
    public interface PlayerInfoProvider {
        Bitmap getPreview();

        MonitorInfoResult getMonitorInfo();

        void finishActivity();
    }

    /**
     * Logs in to TIDAL with the licence of the stored player config and stores the session
     * (with those credentials) in TidalSessionBackFile. Returns null when there is no config or
     * the login fails.
     */
    public static class TidalSession extends AsyncTask<Void, Void, TidalSessionResult> {
        @Override
        protected TidalSessionResult doInBackground(Void... params) {
            PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
            if (playerConfig == null) {
                return null;
            }
            try {
                TidalSessionResult session = getInstance().getTidalAPI().login(playerConfig.getLicenceUserName(),
                        playerConfig.getLicencePassword(), TIDAL_TOKEN);
                session.setUsername(playerConfig.getLicenceUserName());
                session.setPassword(playerConfig.getLicencePassword());
                TidalSessionBackFile.getInstance().setTidalSession(session);
                PreferencesManager.getInstance().setTidalLoggedDatetime(System.currentTimeMillis());
                return session;
            } catch (RetrofitError e) {
                L.w("TIDAL login failed: " + e.getMessage());
                return null;
            }
        }
    }

    /**
     * Delivers every post on the main thread, whichever thread posts it.
     */
    private static class MainThreadBus extends Bus {
        private final Handler mHandler;

        MainThreadBus(Handler handler) {
            super(ThreadEnforcer.ANY);
            mHandler = handler;
        }

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainThreadBus.super.post(event);
                    }
                });
            }
        }
    }

    public static PlayerApp getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Remix OS' storage layout is not used by this app.
        FileUtils.setContext(this, false);
        PreferencesManager.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        mBus = new MainThreadBus(mHandler);
        mBus.register(this);
        buildImsContentServer();

        mDBServer = new DBServer(this, PreferenceManager.getDefaultSharedPreferences(this)
                .getInt(KEY_DBSERVER_PORT, DEFAULT_DBSERVER_PORT));
        try {
            mDBServer.start();
        } catch (IOException e) {
            L.e("DBServer not started", e);
        }

        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBus.post(new ConnectionChangeEvent());
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        IntentFilter timeFilter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        timeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBus.post(new TimeChangedEvent());
            }
        }, timeFilter);
    }

    /**
     * Rebuilds the content-server client on the stored server address and virtual directory.
     */
    @Subscribe
    public void onServerUrlChange(ServerUrlChangeEvent event) {
        buildImsContentServer();
    }

    private void buildImsContentServer() {
        Gson gson = new GsonBuilder().registerTypeAdapter(DateTime.class, new DotNetDateTimeAdapter()).create();
        final Client client = new UrlConnectionClient();
        mImsContentServer = new RestAdapter.Builder()
                // Read on every request, so a client kept from before a server change (DBServer's) follows it.
                .setEndpoint(new Endpoint() {
                    @Override
                    public String getUrl() {
                        // The stored address normally carries its scheme already (LocalPreference adds it).
                        String url = PreferencesManager.getInstance().getServerUrl();
                        url = url == null ? "" : url;
                        if (!url.contains("://")) {
                            url = Constants.HTTP_PREFIX + url;
                        }
                        String virtualDir = PreferencesManager.getInstance().getVirtualDir();
                        return url + (virtualDir == null ? "" : virtualDir);
                    }

                    @Override
                    public String getName() {
                        return "ImsContentServer";
                    }
                })
                .setConverter(new GsonConverter(gson))
                .setClient(new Client() {
                    @Override
                    public Response execute(Request request) throws IOException {
                        if (!NetworkUtils.isConnected(PlayerApp.this)) {
                            throw new NoConnectivityException();
                        }
                        return client.execute(request);
                    }
                })
                .build()
                .create(ImsContentServer.class);
    }

    /**
     * A client of the TIDAL API at the "tidal_api_url" setting.
     */
    public TidalAPI getTidalAPI() {
        return new RestAdapter.Builder()
                .setEndpoint(PreferenceManager.getDefaultSharedPreferences(this)
                        .getString(KEY_TIDAL_API_URL, DEFAULT_TIDAL_API_URL))
                .build()
                .create(TidalAPI.class);
    }

    /**
     * The country of the stored TIDAL session, or null without one.
     */
    public String getCountryCode() {
        TidalSessionResult session = TidalSessionBackFile.getInstance().getTidalSession();
        return session == null ? null : session.getCountryCode();
    }

    /**
     * Starts the plan update (asking it for the screen designs and service hours too) and the
     * service-hours update now, and schedules them to repeat; each call starts them again and
     * replaces the alarms. The plan interval is MediaPlanUpdateService.REPEAT_DELAY at the default
     * bandwidth and shrinks as the bandwidth grows (a fetched config's, else the stored config's).
     */
    public void startServices() {
        PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
        double bandwidth = mBandwidth > 0 ? mBandwidth : playerConfig != null && playerConfig.getPollingBandwidth() > 0
                ? playerConfig.getPollingBandwidth() : Constants.DEFAULT_BANDWIDTH;
        startService(new Intent(this, MediaPlanUpdateService.class)
                .putExtra(MediaPlanUpdateService.INTENT_IS_RELATED_SERVICE_INVOKED, true));
        scheduleService(MediaPlanUpdateService.class,
                Math.round(MediaPlanUpdateService.REPEAT_DELAY * Constants.DEFAULT_BANDWIDTH / bandwidth));
        startService(new Intent(this, LocationServiceHoursService.class));
        scheduleService(LocationServiceHoursService.class, LocationServiceHoursService.REPEAT_DELAY);
    }

    /**
     * The service-hours update that starts with the plan finds no location on a first start: it
     * runs again once the location is cached, while no hours are.
     */
    @Subscribe
    public void onMachineLocationCached(MachineLocationCachedEvent event) {
        if (LocationServiceHoursBackFile.getInstance().getLocationServiceHours() == null) {
            startService(new Intent(this, LocationServiceHoursService.class));
        }
    }

    private void scheduleService(Class<?> service, long interval) {
        ((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + interval, interval, getServicePendingIntent(service));
    }

    private PendingIntent getServicePendingIntent(Class<?> service) {
        return PendingIntent.getService(this, 0, new Intent(this, service),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public void stopAllServices() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        for (Class<?> service : SERVICES) {
            alarmManager.cancel(getServicePendingIntent(service));
            stopService(new Intent(this, service));
        }
    }

    public void restartServices() {
        stopAllServices();
        startServices();
    }

    /**
     * Starts the start activity again one second after the process is killed.
     */
    public void restartPlayer(boolean reportAfterRestart) {
        PreferencesManager.getInstance().setIsReportAfterRestart(reportAfterRestart);
        Intent intent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC,
                System.currentTimeMillis() + RESTART_DELAY, pendingIntent);
        killApp();
    }

    public void killApp() {
        stopAllServices();
        mDBServer.stop();
        if (mPlayerInfoProvider != null) {
            mPlayerInfoProvider.finishActivity();
        }
        Process.killProcess(Process.myPid());
    }

    /**
     * Opens the start activity, which shows the config dialog when no config is stored.
     */
    public void launchHome() {
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    public void launchHomeActivity() {
        startActivity(new Intent(this, PlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public boolean isAdminActive() {
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.isAdminActive(new ComponentName(this, TurnOffReceiver.class));
    }

    public boolean isSDAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public boolean isAppRunInAmazonFS() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER) && String.valueOf(Build.MODEL).startsWith("AFT");
    }

    public boolean isAppRunInPhilips() {
        return String.valueOf(Build.MANUFACTURER).toLowerCase(Locale.US).contains("philips");
    }

    public boolean isDownloading() {
        return !mRunningTasks.isEmpty();
    }

    public void setBandwidth(double bandwidth) {
        mBandwidth = bandwidth;
    }

    public Bus getBus() {
        return mBus;
    }

    public ImsContentServer getImsContentServer() {
        return mImsContentServer;
    }

    public ArrayList<MediaInfo> getMediaQueue() {
        return mMediaQueue;
    }

    public Object getMediaQueueLock() {
        return mMediaQueueLock;
    }

    /**
     * Index of the next entry to play in the media queue.
     */
    public AtomicInteger getCurrentPlayIndex() {
        return mCurrentPlayIndex;
    }

    /**
     * A copy of up to count queue entries from the next one to play.
     */
    public ArrayList<MediaInfo> getMediaQueueList(int count) {
        synchronized (mMediaQueueLock) {
            int from = Math.min(Math.max(mCurrentPlayIndex.get(), 0), mMediaQueue.size());
            return new ArrayList<>(mMediaQueue.subList(from, Math.min(from + count, mMediaQueue.size())));
        }
    }

    public List<String> getRunningTasks() {
        return mRunningTasks;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public PlayerInfoProvider getPlayerInfoProvider() {
        return mPlayerInfoProvider;
    }

    public void setPlayerInfoProvider(PlayerInfoProvider playerInfoProvider) {
        mPlayerInfoProvider = playerInfoProvider;
    }

    public MediaInfo getCurrentMediaInfo() {
        return mCurrentMediaInfo;
    }

    public void setCurrentMediaInfo(MediaInfo currentMediaInfo) {
        mCurrentMediaInfo = currentMediaInfo;
    }

    public MediaInfo getLastTidalMediaInfo() {
        return mLastTidalMediaInfo;
    }

    public void setLastTidalMediaInfo(MediaInfo lastTidalMediaInfo) {
        mLastTidalMediaInfo = lastTidalMediaInfo;
    }

    public MediaInfo getTrackSelected() {
        return mTrackSelected;
    }

    public void setTrackSelected(MediaInfo trackSelected) {
        mTrackSelected = trackSelected;
    }

    public int getTrackSelectedIndex() {
        return mTrackSelectedIndex;
    }

    public void setTrackSelectedIndex(int trackSelectedIndex) {
        mTrackSelectedIndex = trackSelectedIndex;
    }

    public long getLastRequestedMediaID() {
        return mLastRequestedMediaID;
    }

    public void setLastRequestedMediaID(long lastRequestedMediaID) {
        mLastRequestedMediaID = lastRequestedMediaID;
    }

    public Typeface getFont() {
        return mFont;
    }

    public void setFont(Typeface font) {
        mFont = font;
    }

    public Typeface getFontItalic() {
        return mFontItalic;
    }

    public void setFontItalic(Typeface fontItalic) {
        mFontItalic = fontItalic;
    }

    public void setFontLight(Typeface fontLight) {
        mFontLight = fontLight;
    }

    public WebView getPreviousWebview() {
        return mPreviousWebView;
    }

    public void setPreviousWebView(WebView previousWebView) {
        mPreviousWebView = previousWebView;
    }

    public WebView getLastWebPageView() {
        return mLastWebPageView;
    }

    public void setLastWebPageView(WebView lastWebPageView) {
        mLastWebPageView = lastWebPageView;
    }

    public ArrayList<ScreenDesignDTO> getScreenDesignDTOs() {
        return mScreenDesignDTOs;
    }

    public void setScreenDesignDTOs(ArrayList<ScreenDesignDTO> screenDesignDTOs) {
        mScreenDesignDTOs = screenDesignDTOs;
    }

    public ArrayList<TidalFeedbackData> getTidalFeedbackDatas() {
        return mTidalFeedbackDatas;
    }

    public void setTidalFeedbackDatas(List<TidalFeedbackData> tidalFeedbackDatas) {
        mTidalFeedbackDatas = tidalFeedbackDatas == null ? null : new ArrayList<>(tidalFeedbackDatas);
    }

    public WeatherDataInfo getWeatherDataInfo() {
        return mWeatherDataInfo;
    }

    public void setWeatherDataInfo(WeatherDataInfo weatherDataInfo) {
        mWeatherDataInfo = weatherDataInfo;
    }

    /**
     * Path of the TIDAL file DBServer's /wimp streams to the local player.
     */
    public String getWiMPPath() {
        return mWiMPPath;
    }

    public void setWiMPPath(String wiMPPath) {
        mWiMPPath = wiMPPath;
    }

    public boolean isByPassMediaPlan() {
        return isByPassMediaPlan;
    }

    public void setByPassMediaPlan(boolean byPassMediaPlan) {
        isByPassMediaPlan = byPassMediaPlan;
    }

    public void setChannelChanged(boolean channelChanged) {
        isChannelChanged = channelChanged;
    }

    public boolean isDeviceLocked() {
        return isDeviceLocked;
    }

    public void setIsDeviceLocked(boolean deviceLocked) {
        isDeviceLocked = deviceLocked;
    }

    public void setIsDialogConfigOpen(boolean dialogConfigOpen) {
        isDialogConfigOpen = dialogConfigOpen;
    }

    public void setFileDownloaded(boolean fileDownloaded) {
        isFileDownloaded = fileDownloaded;
    }

    public boolean isGPApplicationUpdateAvailable() {
        return isGPApplicationUpdateAvailable;
    }

    public void setIsGPApplicationUpdateAvailable(boolean available) {
        isGPApplicationUpdateAvailable = available;
    }

    public boolean isLiveOverride() {
        return isLiveOverride;
    }

    public void setLiveOverride(boolean liveOverride) {
        isLiveOverride = liveOverride;
    }

    public boolean isMediaInfoVisible() {
        return isMediaInfoVisible;
    }

    public void setMediaInfoVisible(boolean mediaInfoVisible) {
        isMediaInfoVisible = mediaInfoVisible;
    }

    public boolean isMediaPaused() {
        return isMediaPaused;
    }

    public void setMediaPaused(boolean mediaPaused) {
        isMediaPaused = mediaPaused;
    }

    public boolean isOutOfServeiceFragmentAttached() {
        return isOutOfServeiceFragmentAttached;
    }

    public void setIsOutOfServeiceFragmentAttached(boolean attached) {
        isOutOfServeiceFragmentAttached = attached;
    }

    public void setIsPlayingTidal(boolean playingTidal) {
        isPlayingTidal = playingTidal;
    }

    public boolean isSelectedPlay() {
        return isSelectedPlay;
    }

    public void setSelectedPlay(boolean selectedPlay) {
        isSelectedPlay = selectedPlay;
    }

    public boolean isTidalMediaPlanLoading() {
        return isTidalMediaPlanLoading;
    }

    public void setTidalMediaPlanLoading(boolean tidalMediaPlanLoading) {
        isTidalMediaPlanLoading = tidalMediaPlanLoading;
    }

    /**
     * True while the player itself has muted the stream for the playing entry.
     */
    public boolean isVolMuteByConfig() {
        return isVolMuteByConfig;
    }

    public void setVolMuteByConfig(boolean volMuteByConfig) {
        isVolMuteByConfig = volMuteByConfig;
    }
}
