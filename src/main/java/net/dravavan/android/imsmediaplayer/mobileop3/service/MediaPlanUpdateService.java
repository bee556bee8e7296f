/*
 * Keeps the player's local media plan in step with the content server. Each handled intent stamps
 * the check time, then starts asynchronous requests for the player config and the machine
 * location. The config reply picks a plain or a Tidal plan request. The location reply leads on to
 * weather requests and a system clock update. Plan replies go to one shared single-thread
 * executor, which deletes local files no longer in the plan, rewrites every MediaPlanTable row,
 * reports file counts and starts MediaDownloadService. Results reach the rest of the app through
 * PlayerApp's event bus, posted on the main thread through a Handler, and through the
 * IPrepareMediaPlan callback.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.service;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.mobprofs.retrofit.converters.SimpleXmlConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.dravavan.android.imsmediaplayer.common.model.DbMachineLocation;
import net.dravavan.android.imsmediaplayer.common.model.LocationServiceHours;
import net.dravavan.android.imsmediaplayer.common.model.LocationServiceHoursBackFile;
import net.dravavan.android.imsmediaplayer.common.model.MachineDbLocationBackFile;
import net.dravavan.android.imsmediaplayer.common.model.PlayerConfigBackFile;
import net.dravavan.android.imsmediaplayer.common.model.TidalSessionBackFile;
import net.dravavan.android.imsmediaplayer.common.model.WeatherDataBackFile;
import net.dravavan.android.imsmediaplayer.common.model.WeatherDataInfo;
import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfig;
import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.common.model.media.MediaPlanRequestData;
import net.dravavan.android.imsmediaplayer.common.model.media.MediaPlanResult;
import net.dravavan.android.imsmediaplayer.common.model.media.TidalMediaPlanResult;
import net.dravavan.android.imsmediaplayer.common.model.network.WeatherData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.Location_GetWeatherInfoRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.Location_GetWeatherInfoResult;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.MachineLocationResult;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.MediaPlanFilesStatusRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.TidalFeedbackData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.TidalFeedbackDataGetRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.TidalFeedbackGetResult;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.WeatherUrlRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.WeatherUrlResult;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.config.GetPlayerConfigRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.config.GetPlayerConfigResult;
import net.dravavan.android.imsmediaplayer.common.model.tidal.TidalPlaylistTracks;
import net.dravavan.android.imsmediaplayer.common.model.tidal.TidalSessionResult;
import net.dravavan.android.imsmediaplayer.common.model.tidal.TidalTrackInfo;
import net.dravavan.android.imsmediaplayer.common.network.api.ImsContentServer;
import net.dravavan.android.imsmediaplayer.common.network.api.WeatherServer;
import net.dravavan.android.imsmediaplayer.common.settings.PreferencesManager;
import net.dravavan.android.imsmediaplayer.common.utils.Constants;
import net.dravavan.android.imsmediaplayer.common.utils.FileUtils;
import net.dravavan.android.imsmediaplayer.common.utils.NetworkUtils;
import net.dravavan.android.imsmediaplayer.common.utils.Utils;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.db.table.MediaPlanTable;
import net.dravavan.android.imsmediaplayer.mobileop3.event.CurrentWeatherDataEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.MachineLocationCachedEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.MediaInfoCachedEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.PlayMediaEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.PlayerConfigCachedEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.UpdateTidalRatingEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.WeatherDataCachedEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.activity.PlayerActivity;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.MediaPlanUtils;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.UIUtils;

import org.joda.time.DateTime;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * An IntentService, so onHandleIntent runs on its worker thread one intent at a time; it only
 * starts the network calls and returns, and the work carries on in the request callbacks and on
 * mediaPlanExecutorService.
 */
public class MediaPlanUpdateService extends IntentService {
    private final Object mTidalSession = new Object();

    /**
     * Static and created lazily with a single thread on the first plan reply, so plan updates from
     * every instance of this service run one after another in the order they were queued. The
     * blocking Tidal calls in getTidalPlaylistTracks also run on this thread.
     */
    public static ExecutorService mediaPlanExecutorService;

    /**
     * Last plain plan recorded; static so it outlives the service instance that fetched it.
     * updateLocalMediaPlan compares each new reply with it and skips all local work when
     * MediaPlanResult.isEqual reports them equal.
     */
    public static MediaPlanResult mOldMediaPlan;
    /**
     * Same role for the Tidal path, but it holds the plan after its playlists have been expanded
     * into tracks, so the comparison is made on track lists.
     */
    public static TidalMediaPlanResult mOldTidalMediaPlan;
    private ImsContentServer mImsContentServer;
    /**
     * Set from the current activity in onHandleIntent; when no activity is shown it keeps the
     * value from an earlier intent.
     */
    private IPrepareMediaPlan mIPrepareMediaPlan;
    private ExecutorService mExecutorService;

    /**
     * Boolean extra; when true, a successful config reply also starts ScreenDesignsGetService and
     * LocationServiceHoursService.
     */
    public static final String INTENT_IS_RELATED_SERVICE_INVOKED = "INTENT_IS_RELATED_SERVICE_INVOKED";
    /**
     * Fifteen minutes, that is 900000 ms.
     */
    public static final long REPEAT_DELAY = TimeUnit.MINUTES.toMillis(15);

    /**
     * Copied from the current intent's extra and read later inside the asynchronous config
     * callback.
     */
    private boolean isRelatedServiceInvoked;
    /**
     * Set true when a new plain plan differs from mOldMediaPlan and false when it matches; the
     * main-thread runnable in updateLocalMediaPlan reads it when it runs to choose the
     * PlayMediaEvent flag.
     */
    private boolean isMediaPlanChanged;

    /**
     * Bound to the main looper, so runnables posted from the executor thread deliver bus events on
     * the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());


    public MediaPlanUpdateService() {
        super(MediaPlanUpdateService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        L.v(MediaPlanUpdateService.class.getSimpleName() + " created.");
        // Fetched once per service instance; every server request here goes through it, except the
        // weather feed and Tidal track paging.
        mImsContentServer = PlayerApp.getInstance().getImsContentServer();
    }

    /**
     * Stamps the check time, then starts the config and location requests side by side; neither
     * waits for the other, and their replies can arrive in either order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        L.v("onHandleIntent: " + intent);
        if (PlayerApp.getInstance().getActivity() != null) {
            mIPrepareMediaPlan = (PlayerActivity) PlayerApp.getInstance().getActivity();
        }
        // A null intent or a missing extra counts as false.
        if (intent != null && intent.getBooleanExtra(INTENT_IS_RELATED_SERVICE_INVOKED, false)) {
            isRelatedServiceInvoked = true;
        } else {
            isRelatedServiceInvoked = false;
        }
        // Stamped on every intent, whether or not the requests that follow succeed.
        PreferencesManager.getInstance().setLastCheck(System.currentTimeMillis());
        getPlayerConfig();
        getMachineLocation();
    }

    /**
     * Asks the server for this machine's config, identified by its stored machine name plus a
     * string of network identifiers. The reply applies the last config in the list: a bandwidth
     * change, a channel change, a plan request chosen by content type, stored preferences and the
     * related services. With no machine name stored, nothing is requested.
     */
    private void getPlayerConfig() {
        final String machineName = PreferencesManager.getInstance().getMachineName();
        if (TextUtils.isEmpty(machineName)) {
            L.w("Machine name not found!");
        } else {
            String deviceIp = NetworkUtils.getIPAddress(true);
            String macWifi = NetworkUtils.getMACAddress("wlan0");
            String macLan = NetworkUtils.getMACAddress("eth0");
            // Four fields joined by single spaces, the last prefixed with sn_. An IP, a Wi-Fi MAC,
            // a LAN MAC and serial X give "IP WIFI LAN sn_X".
            String macIP = deviceIp + " " + macWifi + " " + macLan + " " + "sn_" + Build.SERIAL;

            GetPlayerConfigRequestData configRequestData = new GetPlayerConfigRequestData(machineName, macIP);
            mImsContentServer.getPlayerConfig(configRequestData, new Callback<GetPlayerConfigResult>() {
                @Override
                public void success(GetPlayerConfigResult playerConfigResult, Response response) {
                    L.d("success: " + playerConfigResult);
                    // Used only in the empty-config branch below, where it is deleted.
                    File playerConfigFile = new File(FileUtils.getMediaInternalDirectory(), "player_config_backup.ser");

                    // The previous config is read before setPlayerConfig replaces it, so the
                    // bandwidth and channel comparisons see the old values. With no previous
                    // config, the bandwidth baseline is Constants.DEFAULT_BANDWIDTH.
                    PlayerConfig oldPlayerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
                    double oldBandwidth = (oldPlayerConfig != null) ?
                            oldPlayerConfig.getPollingBandwidth() : Constants.DEFAULT_BANDWIDTH;
                    if (playerConfigResult != null &&
                            playerConfigResult.getConfigs() != null &&
                            !playerConfigResult.getConfigs().isEmpty()) {
                        // Only the last entry is used; with three configs, the one at index 2 is
                        // applied.
                        int lastIndex = playerConfigResult.getConfigs().size() - 1;
                        PlayerConfig playerConfig = playerConfigResult.getConfigs().get(lastIndex);
                        final double newBandwidth = playerConfig.getPollingBandwidth();
                        // An exact double comparison: any change restarts the services, unless the
                        // player is in bypass mode.
                        if (newBandwidth != oldBandwidth && !PlayerApp.getInstance().isByPassMediaPlan()) {
                            L.v("Restart services due to new bandwidth.");
                            PlayerApp.getInstance().setBandwidth(newBandwidth);
                            PlayerApp.getInstance().restartServices();
                        }

                        // Stored before the plan request is made, so the later plan update reads
                        // this config through PlayerConfigBackFile for its service-hours check.
                        PlayerConfigBackFile.getInstance().setPlayerConfig(playerConfig);

                        // Only a channel change from a known previous config clears the download
                        // tasks; the first config ever stored does not. MediaInfoCachedEvent is
                        // posted before MediaDownloadService receives ACTION_CLEAR_TASKS.
                        if (oldPlayerConfig != null && oldPlayerConfig.getChannelId() !=
                                playerConfig.getChannelId()) {
                            Intent intent = new Intent(getApplicationContext(), MediaDownloadService.class);
                            intent.setAction("ACTION_CLEAR_TASKS");
                            PlayerApp.getInstance().getBus().post(new MediaInfoCachedEvent());
                            startService(intent);
                        }
                        // Content type "A", in any case, starts a Tidal session task and requests
                        // the Tidal plan. Any other non-null type requests the plain plan, and a
                        // null type requests none. getTidalPlaylistTracks later reads the session
                        // from TidalSessionBackFile and treats a missing one as an empty plan.
                        if (playerConfig.getContentType() != null) {
                            if (playerConfig.getContentType().equalsIgnoreCase("A")) {
                                new PlayerApp.TidalSession().execute();
                                getTidalMediaPlan(playerConfig);
                            } else {
                                getMediaPlan(playerConfig);
                            }
                        }

                        // The channel ID is a long, narrowed to int here.
                        PreferencesManager.getInstance().setLastChannelPlayedId((int) playerConfig.getChannelId());
                        PreferencesManager.getInstance().setAudioDevice(playerConfig.getAudioDevice());

                        // Posted after the new config is stored, so listeners reading
                        // PlayerConfigBackFile see it.
                        PlayerApp.getInstance().getBus().post(new PlayerConfigCachedEvent());

                        if (isRelatedServiceInvoked) {
                            startService(new Intent(MediaPlanUpdateService.this, ScreenDesignsGetService.class));
                            startService(new Intent(MediaPlanUpdateService.this, LocationServiceHoursService.class));
                        }
                    } else {
                        // An empty or missing config list clears both the backup file and the
                        // in-memory config. Later reads of PlayerConfigBackFile then return null,
                        // and reportMediaPlanFilesStatus sends nothing.
                        FileUtils.deleteFile(playerConfigFile);
                        PlayerConfigBackFile.getInstance().setPlayerConfig(null);
                        L.w("No player config found!");
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // A failed config request ends the load for the activity, so it is not left
                    // waiting for a plan request that never starts.
                    L.w("getPlayerConfig: " + error.getMessage(), error);
                    if (mIPrepareMediaPlan != null) {
                        mIPrepareMediaPlan.onLoadMediaPlanFinished();
                    }
                }
            });

        }
    }

    /**
     * Fetches the machine's location by machine name alone, then chains three steps from it:
     * weather info by country and zip, the system clock from the reply date, and the weather feed
     * URL by location ID.
     */
    private void getMachineLocation() {
        final String machineName = PreferencesManager.getInstance().getMachineName();
        if (TextUtils.isEmpty(machineName)) {
            L.w("Machine name not found!");
        } else {
            GetPlayerConfigRequestData playerConfigRequestData = new GetPlayerConfigRequestData(machineName, null);
            mImsContentServer.getMachineLocation(playerConfigRequestData, new Callback<MachineLocationResult>() {
                @Override
                public void success(MachineLocationResult machineLocationResult, Response response) {
                    L.d("success");
                    DbMachineLocation machineLocation = machineLocationResult.getMachineLocation();
                    if (machineLocation != null) {
                        // The location is stored before MachineLocationCachedEvent is posted, so
                        // listeners can read it back.
                        MachineDbLocationBackFile.getInstance().setDbMachineLocation(machineLocation);
                        getWeatherInfo(machineLocation.getCountry(), machineLocation.getZip());
                        PlayerApp.getInstance().getBus().post(new MachineLocationCachedEvent());
                        DbMachineLocation.TimeInfoDTO timeInfoDTO = machineLocation.getTimeInfo();
                        // The clock is set only when the reply yields a date and the location has
                        // a time zone ID. The date from Utils.getDatetimeFromApi is converted to
                        // that zone before Utils.setSystemTime.
                        String apiDatetime = Utils.getDatetimeFromApi(response);
                        if (!TextUtils.isEmpty(apiDatetime) && timeInfoDTO != null && timeInfoDTO.getTimeZoneID() != null) {
                            DateTime dateTime = Utils.getDatetimeByTimeZone(apiDatetime, timeInfoDTO.getTimeZoneID());
                            Utils.setSystemTime(dateTime);
                        }
                        getWeatherUrl(machineLocation.getLocationID());
                    } else {
                        L.w("Machine location not found!");
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    L.w("getMachineLocation: " + error.getMessage(), error);
                }
            });
        }
    }

    /**
     * Requests current weather by country and zip, and hands it to PlayerApp and to a
     * CurrentWeatherDataEvent. An empty country or zip skips the request.
     */
    private void getWeatherInfo(String country, String zip) {
        if (TextUtils.isEmpty(country) || TextUtils.isEmpty(zip)) {
            L.w("Machine name not found!");
        } else {
            Location_GetWeatherInfoRequestData location_getWeatherInfoRequestData
                    = new Location_GetWeatherInfoRequestData(country, zip);
            mImsContentServer.getWeatherData(location_getWeatherInfoRequestData, new Callback<Location_GetWeatherInfoResult>() {
                @Override
                public void success(Location_GetWeatherInfoResult weatherResult, Response response) {
                    L.d("success");
                    WeatherDataInfo weatherDataInfo = weatherResult.getWeatherData();
                    if (weatherDataInfo != null) {
                        PlayerApp.getInstance().setWeatherDataInfo(weatherDataInfo);
                        PlayerApp.getInstance().getBus().post(new CurrentWeatherDataEvent(weatherDataInfo));
                    } else {
                        L.w("Weather data not found!");
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    L.w("getWeatherInfo: " + error.getMessage(), error);
                }
            });
        }
    }

    /**
     * Asks the server for a location's weather feed URL and passes it to getWeatherData, which
     * handles an empty URL.
     */
    private void getWeatherUrl(long locationId) {
        WeatherUrlRequestData requestData = new WeatherUrlRequestData(locationId);
        mImsContentServer.getWeatherUrl(requestData, new Callback<WeatherUrlResult>() {
            @Override
            public void success(WeatherUrlResult weatherUrlResult, Response response) {
                getWeatherData(weatherUrlResult.getUrl());
            }

            @Override
            public void failure(RetrofitError error) {
                L.w("getWeatherUrl: " + error.getMessage(), error);
            }
        });
    }

    /**
     * Fetches and parses an XML weather feed by building a one-off RestAdapter for the URL's host,
     * since that host is taken from the server reply rather than from ImsContentServer.
     */
    private void getWeatherData(String url) {
        if (TextUtils.isEmpty(url)) {
            L.w("Weather url not found.");
        } else {
            L.v("Url: " + url);
            Uri uri = Uri.parse(url);
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setConverter(new SimpleXmlConverter())
                    .setEndpoint(String.format("%s://%s", uri.getScheme(), uri.getAuthority()))
                    .build();
            WeatherServer apiService = restAdapter.create(WeatherServer.class);
            apiService.getWeatherData(uri.getPath().replaceFirst("^/", ""), new Callback<WeatherData>() {
                @Override
                public void success(WeatherData weatherData, Response response) {
                    L.v("Temperature: " + weatherData.getCurrentTemperature());
                    // Stored before WeatherDataCachedEvent is posted, so listeners can read it.
                    WeatherDataBackFile.getInstance().setWeatherData(weatherData);
                    PlayerApp.getInstance().getBus().post(new WeatherDataCachedEvent());
                }

                @Override
                public void failure(RetrofitError error) {
                    L.w("getWeatherData: " + error.getMessage(), error);
                }
            });
        }
    }

    /**
     * Requests the Tidal plan for the config's channel and application ID. A reply with a track
     * list is queued on mediaPlanExecutorService; a null reply or null list is dropped without
     * notifying the activity.
     */
    private void getTidalMediaPlan(PlayerConfig playerConfig) {
        if (playerConfig == null) {
            L.w("Player config not found!");
        } else {
            long channelId = playerConfig.getChannelId();
            L.v("Getting media plan with id: " + channelId);
            MediaPlanRequestData mediaPlanRequestData = new MediaPlanRequestData(channelId, playerConfig.getApplicationId());
            mImsContentServer.getTidalMediaPlanForChannel(mediaPlanRequestData, new Callback<TidalMediaPlanResult>() {
                @Override
                public void success(TidalMediaPlanResult tidalMediaPlanResult, Response response) {
                    L.d("success");
                    if (tidalMediaPlanResult != null && tidalMediaPlanResult.getMediaInfos() != null) {
                        // Created on first use, then shared by every later plan reply, Tidal or
                        // plain.
                        if (mediaPlanExecutorService == null) {
                            mediaPlanExecutorService = Executors.newFixedThreadPool(1);
                        }
                        mediaPlanExecutorService.execute(new TidalMediaPlanUpdateRunnable(tidalMediaPlanResult));
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // A failure ends the load for the activity, so it does not wait for a plan
                    // that will not come.
                    L.w("getMediaPlan: " + error.getMessage(), error);
                    if (mIPrepareMediaPlan != null) {
                        mIPrepareMediaPlan.onLoadMediaPlanFinished();
                    }
                }
            });
        }
    }

    /**
     * Same request for a plain plan. Here the reply is queued even when null, and a failure only
     * logs, without calling onLoadMediaPlanFinished.
     */
    private void getMediaPlan(PlayerConfig playerConfig) {
        if (playerConfig == null) {
            L.w("Player config not found!");
        } else {
            long channelId = playerConfig.getChannelId();
            L.v("Getting media plan with id: " + channelId);
            MediaPlanRequestData mediaPlanRequestData = new MediaPlanRequestData(channelId, playerConfig.getApplicationId());
            mImsContentServer.getMediaPlanForChanel(mediaPlanRequestData, new Callback<MediaPlanResult>() {
                @Override
                public void success(MediaPlanResult mediaPlanResult, Response response) {
                    L.d("success");
                    if (mediaPlanExecutorService == null) {
                        mediaPlanExecutorService = Executors.newFixedThreadPool(1);
                    }
                    mediaPlanExecutorService.execute(new MediaPlanUpdateRunnable(mediaPlanResult));
                }

                @Override
                public void failure(RetrofitError error) {
                    L.w("getMediaPlan: " + error.getMessage(), error);
                }
            });
        }
    }

    /**
     * Matches a local file against plan entries. For Tidal media, the file name must be "wimp_"
     * plus the media ID plus ".m4a", and size is not checked, so media ID 42 matches
     * "wimp_42.m4a". Otherwise, the entry's file name must equal the file's, and its size must
     * equal the file length, so a 1000-byte "a.mp4" does not match an entry listing 1001 bytes.
     */
    private Predicate<MediaInfo> mediaEquals(final String fileName, final long fileSize, final boolean isTidalMedia) {
        return new Predicate<MediaInfo>() {
            @Override
            public boolean apply(MediaInfo m) {
                return ((isTidalMedia ? "wimp_" + Long.toString(m.getMediaID()) + ".m4a" : m.getFileName()).equals(fileName)
                        && (isTidalMedia || m.getFileSize() == fileSize));

            }
        };
    }

    /**
     * Matches entries by media ID; used to carry popularity and ratings across lists.
     */
    private Predicate<MediaInfo> mediaEquals(final long mediaID) {
        return new Predicate<MediaInfo>() {
            @Override
            public boolean apply(MediaInfo m) {
                return m.getMediaID() == mediaID;
            }
        };
    }

    /**
     * Walks the plain files in the storage directory and looks for a matching plan entry for each.
     * A match marks the first matching entry as present locally, with the file's folder as its
     * path. A file with no match is deleted. The entries are changed in place in
     * currentMediaInfos, so the flags carry into the caller's later steps.
     */
    private void deleteFilesNotInMP(File mediaStorageDIR, List<MediaInfo> currentMediaInfos, boolean isTidalMedia) {
        List<File> localFiles = getListFiles(mediaStorageDIR);
        for (File file : localFiles) {
            if (file != null && file.getName() != null) {
                if (file.exists()) {
                    Collection<MediaInfo> mediaInfoCollection =
                            Collections2.filter(currentMediaInfos, mediaEquals(file.getName(), file.length(), isTidalMedia));
                    List<MediaInfo> mediaInfos = new ArrayList<>(mediaInfoCollection);
                    if (mediaInfos.size() > 0) {
                        L.v("file [" + file.getName() + "] exists in current media plan");
                        // Only the first match gets the local path and flag; with duplicate names,
                        // the others keep their values.
                        mediaInfos.get(0).setLocalFilePath(file.getParent());
                        mediaInfos.get(0).setExistsLocal(true);
                        currentMediaInfos.set(currentMediaInfos.indexOf(mediaInfos.get(0)), mediaInfos.get(0));
                        continue;
                    }
                    L.v("file [" + file.getName() + "] does not exist in current media plan, going to delete from local");
                    FileUtils.deleteFile(file);
                }
            }
        }
    }

    /**
     * Applies a plain plan reply when it differs from the last one recorded. It deletes unlisted
     * files, sorts the plan, replaces every MediaPlanTable row, works out which files still need
     * downloading, posts PlayMediaEvent, reports file counts and, unless service hours block it,
     * starts MediaDownloadService. An unchanged plan only reports file counts. Any exception ends
     * the load for the activity.
     */
    private void updateLocalMediaPlan(MediaPlanResult mediaPlanResult) {
        try {
            if (!MediaPlanResult.isEqual(mOldMediaPlan, mediaPlanResult)) {
                // The new plan is recorded before the bypass check. In bypass mode it is recorded
                // but not applied, and a later identical reply takes the unchanged branch.
                mOldMediaPlan = mediaPlanResult;
                isMediaPlanChanged = true;
                if (PlayerApp.getInstance().isByPassMediaPlan()) {
                    L.v("return due to reset, need to be configured again");
                    return;
                }
                List<MediaInfo> currentMediaInfos = new ArrayList<>();
                if (mediaPlanResult != null && mediaPlanResult.getMediaInfos() != null) {
                    currentMediaInfos = mediaPlanResult.getMediaInfos();
                }
                File directory = FileUtils.getMediaStorageDirectory();
                deleteFilesNotInMP(directory, currentMediaInfos, false);
                // MediaPlanUtils.sortMediaPlan gets an empty map as its second argument.
                ArrayList<MediaInfo> newMediaPlan = MediaPlanUtils.sortMediaPlan(mediaPlanResult.getMediaInfos(),
                        new HashMap<>());
                for (MediaInfo newMediaInfo : newMediaPlan) {
                    // Entries not matched to a local file get the storage directory as their path,
                    // so every entry carries a directory before its row is written.
                    if (newMediaInfo != null && TextUtils.isEmpty(newMediaInfo.getLocalFilePath())) {
                        newMediaInfo.setLocalFilePath(directory.getPath());
                    }
                }

                // Values are built before the table is cleared, so the delete and bulkInsert below
                // run back to back and replace the whole table; no row of the old plan survives.
                ContentValues contentValues[] = new ContentValues[newMediaPlan.size()];
                int i = 0;
                for (MediaInfo mediaInfo : newMediaPlan) {
                    if (mediaInfo != null) {
                        contentValues[i++] = mediaInfo.toContentValues();
                    }
                }
                // delete all existing records
                int deleteCount = getContentResolver().delete(MediaPlanTable.CONTENT_URI, null, null);
                L.d("Deleted " + deleteCount + " rows.");

                // insert new records
                int insertCount = getContentResolver().bulkInsert(MediaPlanTable.CONTENT_URI, contentValues);
                L.d("Inserted " + insertCount + " rows.");

                // check if all files are downloaded
                final ArrayList<MediaInfo> toBeDownloaded = new ArrayList<>();
                // An entry needs downloading when it is on the server, is not a link, is not ISM
                // or DRM, and has no local file of exactly its listed size. For a 5000-byte entry,
                // a 4096-byte partial file still counts as missing. Entries found complete are
                // flagged and their row updated. Entries outside the filter set PlayerApp's
                // downloaded flag instead.
                for (MediaInfo mediaInfo : newMediaPlan) {
                    if (mediaInfo != null && mediaInfo.isExistsOnServer() && !mediaInfo.isLink() &&
                            mediaInfo.getMediaType() != MediaInfo.MediaType.ISM && mediaInfo.getMediaType() != MediaInfo.MediaType.DRM) {
                        File file = mediaInfo.getLocalFile();
                        if (file != null && file.exists() && file.length() == mediaInfo.getFileSize()) {
                            if (!mediaInfo.isExistsLocal()) {
                                mediaInfo.setExistsLocal(true);
                                updateMediaInfoLocalCache(mediaInfo);
                            }
                            continue;
                        }
                        toBeDownloaded.add(mediaInfo);
                    } else {
                        PlayerApp.getInstance().setFileDownloaded(true);
                    }
                }

                // Runs on the main thread. The flag is true only when the media queue is non-empty
                // and the plan was marked changed; otherwise PlayMediaEvent(false) is posted.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (PlayerApp.getInstance().getMediaQueue().size() != 0 && isMediaPlanChanged) {
                            PlayerApp.getInstance().getBus().post(new PlayMediaEvent(true));
                        } else {
                            PlayerApp.getInstance().getBus().post(new PlayMediaEvent(false));
                        }
                    }
                });

                // Counts are read back from the table just written, so they include the local
                // flags set above.
                reportMediaPlanFilesStatus();

                // skip downloading inside service hours unless the config allows it
                boolean doDownload = true;
                // Downloads are skipped only when all four hold: service hours are stored, the
                // current time is inside them, a config is stored, and that config disallows
                // downloads in service hours. Missing hours or a missing config means download.
                LocationServiceHours sh = LocationServiceHoursBackFile.getInstance().getLocationServiceHours();
                if (sh != null) {
                    boolean insideSH = UIUtils.isWithinServiceHours(sh);
                    PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
                    if (insideSH && playerConfig != null && !playerConfig.isDownloadInServiceHours()) {
                        doDownload = false;
                    }
                }
                if (doDownload) {
                    // Sorted by size first, so IDs enter PlayerApp's running tasks in that order,
                    // each as a string and at most once. MediaDownloadService is started with
                    // ACTION_DOWNLOAD whether or not anything was added.
                    ArrayList<MediaInfo> toBeDownloadedSorted = MediaPlanUtils.sortMediaPlanBySize(toBeDownloaded);
                    if (toBeDownloadedSorted.size() > 0) {
                        for (MediaInfo mediaInfo : toBeDownloadedSorted) {
                            if (!PlayerApp.getInstance().getRunningTasks().contains(String.valueOf(mediaInfo.getMediaID()))) {
                                PlayerApp.getInstance().getRunningTasks().add(String.valueOf(mediaInfo.getMediaID()));
                            }
                        }
                    }
                    Intent intent = new Intent(getApplicationContext(), MediaDownloadService.class);
                    intent.setAction("ACTION_DOWNLOAD");
                    startService(intent);
                }
                if (mIPrepareMediaPlan != null) {
                    mIPrepareMediaPlan.onLoadMediaPlanFinished();
                }
            } else {
                // Even an unchanged plan reports file counts, so the server still hears from the
                // player on each round.
                reportMediaPlanFilesStatus();
                isMediaPlanChanged = false;
                L.v("Both mediaplans are same.");
            }
        } catch (Exception e) {
            // Any exception in the steps above lands here and ends the load for the activity. Work
            // done before it, such as deleted files or a cleared table, stays done.
            L.v("error in preparing media plan");
            if (mIPrepareMediaPlan != null) {
                mIPrepareMediaPlan.onLoadMediaPlanFinished();
            }
        }
    }

    /**
     * Collects the plain files directly inside a directory, leaving out statusplay.txt in any
     * case. Subdirectories are never returned; the three named ones are matched only to skip them.
     * If listFiles returns null, as it does for a path that is not a directory or on an I/O error,
     * the loop throws and an empty list is returned.
     */
    private List<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<>();
        try {
            File[] files = parentDir.listFiles();
            for (File file : files) {
                if ((file.isDirectory() && file.getName().equalsIgnoreCase("youtube_app")) ||
                        (file.isDirectory() && file.getName().equalsIgnoreCase("update")) ||
                        (file.isDirectory() && file.getName().equalsIgnoreCase("tidal_images"))) {
                    // app folders are skipped
                } else {
                    if (!file.isDirectory() && !file.getName().equalsIgnoreCase("statusplay.txt")) {
                        inFiles.add(file);
                    }
                }
            }
            L.v(inFiles.size() + " files has been found in local.");
        } catch (Exception e) {
            L.v("Error in getting local media");
        }
        return inFiles;
    }

    /**
     * Tidal counterpart of updateLocalMediaPlan. Playlists are first expanded into tracks, and
     * only a track list that differs from mOldTidalMediaPlan is applied. Popularity is carried
     * over from existing rows by media ID, and every row is marked as a first call. Downloads are
     * also skipped inside service hours when a TIDAL entry is found. An empty or null track list
     * clears the loading flag and posts PlayMediaEvent(true).
     */
    private void updateLocalTidalMediaPlan(TidalMediaPlanResult tidalMediaPlanResult) {
        try {
            ArrayList<MediaInfo> tidalMediaInfoList = getTidalPlaylistTracks(tidalMediaPlanResult.getMediaInfos());
            if (tidalMediaInfoList != null && tidalMediaInfoList.size() != 0) {

                // The expanded tracks replace the playlist entries in the result itself, so
                // mOldTidalMediaPlan stores the track list.
                tidalMediaPlanResult.setMediaInfos(tidalMediaInfoList);
                if (!TidalMediaPlanResult.isEqual(mOldTidalMediaPlan, tidalMediaPlanResult)) {
                    mOldTidalMediaPlan = tidalMediaPlanResult;

                    if (PlayerApp.getInstance().isByPassMediaPlan()) {
                        L.v("return due to reset, need to be configured again");
                        return;
                    }
                    List<MediaInfo> currentMediaInfos = new ArrayList<>();
                    if (tidalMediaPlanResult.getMediaInfos() != null) {
                        currentMediaInfos = tidalMediaPlanResult.getMediaInfos();
                    }
                    File directory = FileUtils.getMediaStorageDirectory();
                    // True selects the wimp_ name rule and ignores file size.
                    deleteFilesNotInMP(directory, currentMediaInfos, true);
                    ArrayList<MediaInfo> newMediaPlan = MediaPlanUtils.sortMediaPlan(tidalMediaPlanResult.getMediaInfos(),
                            new HashMap<>());
                    // Becomes true once any existing row, or below any new entry, has media type
                    // TIDAL, and then stays true; the else branch only runs while it is still
                    // false.
                    boolean isTidalChannel = false;
                    Cursor cursor = getContentResolver().query(MediaPlanTable.CONTENT_URI, null, null, null, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            MediaInfo localMediaInfo = new MediaInfo(cursor);
                            if (!isTidalChannel) {
                                if (localMediaInfo.getMediaType() == MediaInfo.MediaType.TIDAL) {
                                    isTidalChannel = true;
                                } else {
                                    isTidalChannel = false;
                                }
                            }
                            // Copies the stored popularity from the existing row to each new entry
                            // with the same media ID. This replaces the popularity that
                            // getTidalPlaylistTracks set from ratings.
                            Collection<MediaInfo> mediaInfoCollection =
                                    Collections2.filter(newMediaPlan, mediaEquals(localMediaInfo.getMediaID()));
                            if (mediaInfoCollection != null) {

                                List<MediaInfo> mediaInfos = new ArrayList<>(mediaInfoCollection);
                                if (mediaInfos != null) {
                                    for (MediaInfo mediaInfo : mediaInfos) {
                                        if (mediaInfo != null) {
                                            mediaInfo.setTrackPopularity(localMediaInfo.getTrackPopularity());
                                        }
                                    }
                                }
                            }

                        }
                        // Closed before the table is cleared below.
                        cursor.close();
                    }


                    ContentValues contentValues[] = new ContentValues[newMediaPlan.size()];
                    int i = 0;
                    for (MediaInfo mediaInfo : newMediaPlan) {
                        if (mediaInfo != null) {
                            if (!isTidalChannel) {
                                if (mediaInfo.getMediaType() == MediaInfo.MediaType.TIDAL) {
                                    isTidalChannel = true;
                                } else {
                                    isTidalChannel = false;
                                }
                            }
                            // Every entry is marked as a first call again; TidalFeedback clears
                            // the mark once it has fetched ratings for that entry.
                            mediaInfo.setIsFirstCall(true);
                            if (TextUtils.isEmpty(mediaInfo.getLocalFilePath())) {
                                mediaInfo.setLocalFilePath(directory.getPath());
                            }
                            contentValues[i++] = mediaInfo.toContentValues();
                        }
                    }
                    // delete all existing records
                    int deleteCount = getContentResolver().delete(MediaPlanTable.CONTENT_URI, null, null);
                    L.d("Deleted " + deleteCount + " rows.");

                    // insert new records
                    int insertCount = getContentResolver().bulkInsert(MediaPlanTable.CONTENT_URI, contentValues);
                    L.d("Inserted " + insertCount + " rows.");

                    // check if all files are downloaded
                    final ArrayList<MediaInfo> toBeDownloaded = new ArrayList<>();
                    // A Tidal entry needs downloading when it is on the server and no local file
                    // exists. Size is not compared, since getTidalPlaylistTracks sets it to 0.
                    for (MediaInfo mediaInfo : newMediaPlan) {
                        if (mediaInfo != null && mediaInfo.isExistsOnServer()) {
                            File file = mediaInfo.getLocalFile();
                            if (file != null && file.exists()) {
                                if (!mediaInfo.isExistsLocal()) {
                                    mediaInfo.setExistsLocal(true);
                                    updateMediaInfoLocalCache(mediaInfo);
                                }
                                continue;
                            }
                            toBeDownloaded.add(mediaInfo);
                        } else {
                            PlayerApp.getInstance().setFileDownloaded(true);
                        }
                    }
                    // The loading flag is cleared before PlayMediaEvent is posted on the main
                    // thread.
                    PlayerApp.getInstance().setTidalMediaPlanLoading(false);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            PlayerApp.getInstance().getBus().post(new PlayMediaEvent());
                        }
                    });

                    reportMediaPlanFilesStatus();
                    // skip downloading inside service hours unless the config allows it and it is not a tidal channel
                    boolean doDownload = true;
                    LocationServiceHours sh = LocationServiceHoursBackFile.getInstance().getLocationServiceHours();
                    if (sh != null) {
                        boolean insideSH = UIUtils.isWithinServiceHours(sh);
                        PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
                        // Inside service hours, a stored config blocks downloads either when it
                        // disallows them or when the plan was found to hold TIDAL entries.
                        if (insideSH && playerConfig != null && (!playerConfig.isDownloadInServiceHours() || isTidalChannel)) {
                            doDownload = false;
                        }
                    }
                    if (doDownload) {
                        ArrayList<MediaInfo> toBeDownloadedSorted = MediaPlanUtils.sortMediaPlanBySize(toBeDownloaded);
                        if (toBeDownloadedSorted.size() > 0) {
                            for (MediaInfo mediaInfo : toBeDownloadedSorted) {
                                if (!PlayerApp.getInstance().getRunningTasks().contains(String.valueOf(mediaInfo.getMediaID()))) {
                                    PlayerApp.getInstance().getRunningTasks().add(String.valueOf(mediaInfo.getMediaID()));
                                }
                            }
                        }
                        Intent intent = new Intent(getApplicationContext(), MediaDownloadService.class);
                        intent.setAction("ACTION_DOWNLOAD");
                        startService(intent);
                    }
                    if (mIPrepareMediaPlan != null) {
                        mIPrepareMediaPlan.onLoadMediaPlanFinished();
                    }

                } else {
                    L.v("Both mediaplans are same.");
                }
            } else {
                // Also reached when getTidalPlaylistTracks returns null in bypass mode, with no
                // stored session, or after a failed track request.
                L.v("Tidal media plan is empty");
                PlayerApp.getInstance().setTidalMediaPlanLoading(false);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        PlayerApp.getInstance().getBus().post(new PlayMediaEvent(true));
                    }
                });
            }
        } catch (Exception e) {
            L.v("error in preparing tidal media plan");
            if (mIPrepareMediaPlan != null) {
                mIPrepareMediaPlan.onLoadMediaPlanFinished();
            }
        }

    }

    /**
     * A linear scan that returns the first non-null entry with the given media ID, or null when
     * none matches or the list is empty.
     */
    private MediaInfo getMediaInfoFromNewMediaPlan(long mediaId, ArrayList<MediaInfo> mediaPlan) {
        for (MediaInfo newMediaInfo : mediaPlan) {
            if (newMediaInfo != null) {
                if (newMediaInfo.getMediaID() == mediaId) {
                    return newMediaInfo;
                }
            }
        }
        return null;
    }

    /**
     * Rewrites all values of the single row addressed by the media ID. The logged count is 0 when
     * no row has that ID.
     */
    private void updateMediaInfoLocalCache(MediaInfo mediaInfo) {
        Uri uri = ContentUris.withAppendedId(MediaPlanTable.CONTENT_URI, mediaInfo.getMediaID());
        int updateCount = getContentResolver().update(uri, mediaInfo.toContentValues(), null, null);
        L.d("Updated " + updateCount + " rows.");
    }

    /**
     * Counts the rows of MediaPlanTable and those still missing locally, and sends both with the
     * config's machine application ID. Nothing is sent without a stored config or when the query
     * returns no cursor.
     */
    private void reportMediaPlanFilesStatus() {
        PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
        if (playerConfig == null) {
            L.w("Player config not found");
        } else {
            int totalFilesCount = 0;
            int missingFilesCount = 0;
            Cursor missingFilesCountCursor = getContentResolver().query(MediaPlanTable.CONTENT_URI, null, null, null, null);
            if (missingFilesCountCursor != null) {
                while (missingFilesCountCursor.moveToNext()) {
                    totalFilesCount++;
                    MediaInfo mediaInfo = new MediaInfo(missingFilesCountCursor);
                    // A row counts as missing when it is on the server, is not a link, is not ISM
                    // and is not flagged local. With 10 rows of which 3 match, the report carries
                    // 10 and 3. Every row that is not missing sets PlayerApp's downloaded flag.
                    if (mediaInfo.isExistsOnServer() && !mediaInfo.isLink() && mediaInfo.getMediaType() != MediaInfo.MediaType.ISM
                            && !mediaInfo.isExistsLocal()) {
                        missingFilesCount++;
                    } else {
                        PlayerApp.getInstance().setFileDownloaded(true);
                    }
                }
                missingFilesCountCursor.close();
                MediaPlanFilesStatusRequestData requestData = new MediaPlanFilesStatusRequestData(
                        playerConfig.getMachineApplicationId(),
                        true,
                        totalFilesCount,
                        missingFilesCount);
                mImsContentServer.reportMediaPlanFilesStatus(requestData, new Callback<Response>() {
                    @Override
                    public void success(Response result, Response response) {
                        L.v("Media plan files status updated");
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        L.w("reportMediaPlanFilesStatus: " + error.getMessage(), error);
                    }
                });
            }
        }
    }

    /**
     * Expands each Tidal plan entry, whose file name holds a playlist identifier, into one entry
     * per track, then applies server ratings as popularity. It returns null with no stored
     * session, in bypass mode at entry, or when any track request throws. A failed rating request
     * only logs, and the tracks are still returned. All calls here are synchronous and run on the
     * calling executor thread.
     */
    private ArrayList<MediaInfo> getTidalPlaylistTracks(ArrayList<MediaInfo> mediaInfos) {

        if (PlayerApp.getInstance().isByPassMediaPlan()) {
            L.v("return due to reset, need to be configured again");
            return null;
        }
        TidalSessionBackFile tidalSessionBackFile = TidalSessionBackFile.getInstance();
        TidalSessionResult tidalSession = tidalSessionBackFile.getTidalSession();
        if (tidalSession != null) {
            ArrayList<MediaInfo> tidalMediaInfos = new ArrayList<>();
            try {

                // Bypass mode is checked before each playlist, so a reset stops expansion between
                // playlists and returns the tracks gathered so far.
                for (int j = 0; j < mediaInfos.size(); j++) {
                    if (PlayerApp.getInstance().isByPassMediaPlan()) {
                        L.v("interrupted getting tracks from tidal due to player reset..");
                        break;
                    }
                    // Offset into the current playlist, restarted at 0 for each one.
                    int i = 0;
                    // page through the playlist, 50 tracks at a time
                    while (true) {

                        // An empty session ID is sent as an empty string and an empty country code
                        // as "NO". Tracks are requested in INDEX order, ascending, 50 at a time
                        // from offset i.
                        TidalPlaylistTracks tidalPlaylistTracks = PlayerApp.getInstance().getTidalAPI().getPlaylistTracks(
                                TextUtils.isEmpty(tidalSession.getSessionId()) ? "" : tidalSession.getSessionId(),
                                mediaInfos.get(j).getFileName(),
                                "YOUR_TIDAL_TOKEN",
                                TextUtils.isEmpty(PlayerApp.getInstance().getCountryCode()) ? "NO" : PlayerApp.getInstance().getCountryCode(),
                                "INDEX",
                                "ASC",
                                i,
                                50);
                        // A null page ends this playlist only; the next playlist is still fetched.
                        if (tidalPlaylistTracks == null) {
                            break;
                        }
                        if (tidalPlaylistTracks.getTrackInfos() != null) {
                            for (int k = 0; k < tidalPlaylistTracks.getTrackInfos().size(); k++) {
                                // This break leaves only the loop over the current page. Paging
                                // carries on until the total is reached, and the check at the top
                                // of the outer loop then stops further playlists.
                                if (PlayerApp.getInstance().isByPassMediaPlan()) {
                                    L.v("interrupted getting tracks from tidal due to player reset..");
                                    break;
                                }
                                TidalTrackInfo tidalTrackInfo = tidalPlaylistTracks.getTrackInfos().get(k);
                                // Each track starts as a clone of its playlist entry, so fields
                                // not set below keep the playlist's values. The file name becomes
                                // the track URL, size becomes 0, the media ID becomes the track
                                // ID, the block ID becomes the album ID, and popularity is "0"
                                // until ratings are applied.
                                MediaInfo mediaInfo = (MediaInfo) mediaInfos.get(j).clone();
                                mediaInfo.setIsExplicit(tidalTrackInfo.isExplicit());
                                mediaInfo.setDuration(tidalTrackInfo.getDuration());
                                mediaInfo.setFileName(tidalTrackInfo.getUrl());
                                mediaInfo.setFileSize(0);
                                mediaInfo.setMediaBlockId(tidalTrackInfo.getAlbum().getId());
                                mediaInfo.setMediaID(tidalTrackInfo.getId());
                                mediaInfo.setMediaTitle(tidalTrackInfo.getTitle());
                                mediaInfo.setTrackAlbum(tidalTrackInfo.getAlbum().getTitle());
                                mediaInfo.setTrackCover(tidalTrackInfo.getAlbum().getCover());
                                mediaInfo.setTrackArtist(tidalTrackInfo.getArtist().getName());
                                mediaInfo.setTrackPeak(tidalTrackInfo.getPeak());
                                mediaInfo.setTrackPopularity(String.valueOf(0));
                                mediaInfo.setTrackReplayGain(tidalTrackInfo.getReplayGain());
                                tidalMediaInfos.add(mediaInfo);
                            }
                        }
                        // For a playlist of 120 tracks, the offsets are 0, 50 and 100; after the
                        // third page i is 150, not below 120, so paging stops. A reported total of
                        // 0 still costs one request.
                        i = i + 50;
                        if (i >= tidalPlaylistTracks.getTotalNumberOfItems()) {

                            break;

                        }

                    }

                }
            } catch (Exception e) {
                L.v("Error:" + e.getMessage());
                return null;
            }
            try {
                String licenseUserName = "";
                PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
                if (playerConfig != null && playerConfig.getLicenceUserName() != null) {
                    licenseUserName = playerConfig.getLicenceUserName();
                }

                // One rating request covers all expanded tracks, sent as their comma-separated
                // media IDs.
                TidalFeedbackDataGetRequestData feedbackRequestData = new TidalFeedbackDataGetRequestData(
                        0, 0, "TIDAL", true, UIUtils.getCommaSeparatedMediaIDs(tidalMediaInfos), DateTime.now(), licenseUserName);
                TidalFeedbackGetResult tidalFeedbackGetResult = PlayerApp.getInstance().getImsContentServer().getTidalTrackFeedback(feedbackRequestData);
                if (tidalFeedbackGetResult != null &&
                        tidalFeedbackGetResult.getTidalFeedbackDatas() != null && tidalFeedbackGetResult.getTidalFeedbackDatas().size() > 0) {

                    for (final TidalFeedbackData tidalFeedbackData : tidalFeedbackGetResult.getTidalFeedbackDatas()) {
                        Collection<MediaInfo> mediaInfoCollection =
                                Collections2.filter(tidalMediaInfos, mediaEquals(tidalFeedbackData.getTrackId()));
                        List<MediaInfo> matchingMediaInfos = new ArrayList<>(mediaInfoCollection);
                        for (MediaInfo mediaInfo : matchingMediaInfos) {
                            if (mediaInfo != null) {
                                L.v("Before rating update : " + tidalFeedbackData.getTrackId() + " rating: " + mediaInfo.getTrackPopularity());
                                // A rating is multiplied by 20 to give popularity, so rating 4
                                // becomes "80". Every track with the rated ID is updated, since
                                // one track can appear in several playlists.
                                mediaInfo.setTrackPopularity(String.valueOf(tidalFeedbackData.getRating() * 20));
                                L.v("After rating update : " + mediaInfo.getMediaID() + " rating: " + mediaInfo.getTrackPopularity());
                                // When the rated track is the one playing, the rating is posted to
                                // the bus on the main thread.
                                if (PlayerApp.getInstance().getCurrentMediaInfo() != null
                                        && mediaInfo.getMediaID() == PlayerApp.getInstance().getCurrentMediaInfo().getMediaID()) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            PlayerApp.getInstance().getBus().post(new UpdateTidalRatingEvent(tidalFeedbackData.getRating()));
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                L.v("Error in getting tidal feedback data:" + e.getMessage());
            }

            return tidalMediaInfos;
        } else {
            return null;
        }


    }

    /**
     * Implemented by PlayerActivity, to which the current activity is cast. Called when a changed
     * plan has been applied, when a config or Tidal plan request fails, and when a plan update
     * throws. Not called when a plan is unchanged, when bypass mode stops an update, or when a
     * Tidal plan is empty.
     */
    public interface IPrepareMediaPlan {
        void onLoadMediaPlanFinished();
    }

    /**
     * Fetches ratings for up to nine of the given entries through an asynchronous request. It then
     * stamps those entries as rated and writes each returned rating, times 20, into the matching
     * table row and the media queue, and posts a bus event for the playing track.
     */
    private class TidalFeedback implements Runnable {
        ArrayList<MediaInfo> mMediaInfos = new ArrayList<>();
        ArrayList<Long> mMediaIDs = new ArrayList<>();

        TidalFeedback(ArrayList<MediaInfo> mediaInfos) {
            mMediaInfos = mediaInfos;
        }

        @Override
        public void run() {
            String licenseUserName = "";
            PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
            if (playerConfig != null && playerConfig.getLicenceUserName() != null) {
                licenseUserName = playerConfig.getLicenceUserName();
            }
            // at most 9 tracks per request
            final List<MediaInfo> mediaInfos = new ArrayList<>(mMediaInfos.subList(0, mMediaInfos.size() <= 9 ? mMediaInfos.size() : 9));
            try {
                TidalFeedbackDataGetRequestData feedbackRequestData = new TidalFeedbackDataGetRequestData(
                        0, 0, "TIDAL", true, UIUtils.getCommaSeparatedMediaIDs(mediaInfos), DateTime.now(), licenseUserName);
                PlayerApp.getInstance().getImsContentServer().getTidalFeedback(feedbackRequestData, new Callback<TidalFeedbackGetResult>() {
                    @Override
                    public void success(TidalFeedbackGetResult tidalFeedbackGetResult, Response response) {
                        L.d("getTidalFeedback success");
                        for (MediaInfo mediaInfo : mediaInfos) {
                            // Every sent entry is stamped with the current time and loses the
                            // first-call mark, whether or not the server returned a rating for it,
                            // and its row is rewritten from this object.
                            mediaInfo.setLastUpdatedRatingTime(DateTime.now());
                            mediaInfo.setIsFirstCall(false);
                            Uri uri = ContentUris.withAppendedId(MediaPlanTable.CONTENT_URI, mediaInfo.getMediaID());
                            getContentResolver().update(uri, mediaInfo.toContentValues(), null, null);
                        }
                        if (tidalFeedbackGetResult != null &&
                                tidalFeedbackGetResult.getTidalFeedbackDatas() != null) {
                            // The full returned list is kept in PlayerApp before any rows are
                            // updated.
                            PlayerApp.getInstance().setTidalFeedbackDatas(tidalFeedbackGetResult.getTidalFeedbackDatas());
                            for (final TidalFeedbackData tidalFeedbackData : tidalFeedbackGetResult.getTidalFeedbackDatas()) {
                                if (tidalFeedbackData != null) {
                                    Uri uri = ContentUris.withAppendedId(MediaPlanTable.CONTENT_URI, tidalFeedbackData.getTrackId());
                                    // The row is looked up by the returned track ID and read
                                    // fresh, so the update keeps the stored values apart from
                                    // popularity.
                                    Cursor cur = getContentResolver().query(uri, null, null, null, null);
                                    if (cur != null && cur.getCount() > 0 && cur.moveToNext()) {
                                        MediaInfo mediaInfo = new MediaInfo(cur);
                                        mediaInfo.setTrackPopularity(String.valueOf(tidalFeedbackData.getRating() * 20));
                                        uri = ContentUris.withAppendedId(MediaPlanTable.CONTENT_URI, mediaInfo.getMediaID());
                                        int updateCount = getContentResolver().update(uri, mediaInfo.toContentValues(), null, null);
                                        List<MediaInfo> mediaInfoQueueList = PlayerApp.getInstance().getMediaQueue();
                                        L.v("Before rating update : " + tidalFeedbackData.getTrackId() + " rating: " + tidalFeedbackData.getRating() * 20);
                                        if (mediaInfoQueueList != null && mediaInfoQueueList.size() > 0) {
                                            // Queue entries are matched with contains and indexOf,
                                            // that is by MediaInfo.equals, and the matched entry
                                            // is swapped for the one just read.
                                            if (mediaInfoQueueList.contains(mediaInfo)) {
                                                mediaInfoQueueList.set(mediaInfoQueueList.indexOf(mediaInfo), mediaInfo);

                                            }
                                        }
                                        L.d("Updated " + updateCount + " rows.");
                                        if (PlayerApp.getInstance().getCurrentMediaInfo() != null
                                                && mediaInfo.getMediaID() == PlayerApp.getInstance().getCurrentMediaInfo().getMediaID()) {
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    PlayerApp.getInstance().getBus().post(new UpdateTidalRatingEvent(tidalFeedbackData.getRating()));
                                                }
                                            });
                                        }
                                    }
                                    cur.close();
                                }
                            }

                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        L.w("getTidalFeedback: " + error.getMessage(), error);

                    }
                });
            } catch (Exception e) {
                L.v("Error:" + e.getMessage());
            }
        }


    }

    /**
     * Carries a Tidal plan reply onto mediaPlanExecutorService; run performs all of
     * updateLocalTidalMediaPlan, including its blocking track requests, on that thread.
     */
    private class TidalMediaPlanUpdateRunnable implements Runnable {

        private final TidalMediaPlanResult mTidalMediaPlanResult;

        private TidalMediaPlanUpdateRunnable(TidalMediaPlanResult tidalMediaPlanResult) {
            mTidalMediaPlanResult = tidalMediaPlanResult;
        }

        @Override
        public void run() {
            updateLocalTidalMediaPlan(mTidalMediaPlanResult);
        }
    }

    /**
     * Carries a plain plan reply onto mediaPlanExecutorService, so table rewrites and file
     * deletion run off the callback, one plan at a time.
     */
    private class MediaPlanUpdateRunnable implements Runnable {

        private final MediaPlanResult mMediaPlanResult;

        private MediaPlanUpdateRunnable(MediaPlanResult mediaPlanResult) {
            mMediaPlanResult = mediaPlanResult;
        }

        @Override
        public void run() {
            updateLocalMediaPlan(mMediaPlanResult);
        }
    }
}
