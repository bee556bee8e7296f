package net.dravavan.android.imsmediaplayer.mobileop3;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import net.dravavan.android.imsmediaplayer.common.Singletons;
import net.dravavan.android.imsmediaplayer.common.model.LocalPreference;
import net.dravavan.android.imsmediaplayer.common.model.LocationServiceHoursBackFile;
import net.dravavan.android.imsmediaplayer.common.model.MachineDbLocationBackFile;
import net.dravavan.android.imsmediaplayer.common.model.MediaPlayedStatusBackFile;
import net.dravavan.android.imsmediaplayer.common.model.PlayStatusInfo;
import net.dravavan.android.imsmediaplayer.common.model.PlayerConfigBackFile;
import net.dravavan.android.imsmediaplayer.common.model.TidalSessionBackFile;
import net.dravavan.android.imsmediaplayer.common.model.WeatherDataBackFile;
import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfig;
import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfigurationalData;
import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.common.settings.PreferencesManager;
import net.dravavan.android.imsmediaplayer.common.utils.FileUtils;
import net.dravavan.android.imsmediaplayer.mobileop3.db.table.MediaPlanTable;
import net.dravavan.android.imsmediaplayer.mobileop3.event.ServerUrlChangeEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.service.MediaDownloadService;
import net.dravavan.android.imsmediaplayer.mobileop3.service.MediaPlanUpdateService;
import net.dravavan.android.imsmediaplayer.mobileop3.service.SignalRService;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.activity.PlayerActivity;

import org.joda.time.DateTime;

import org.robolectric.Robolectric;

import standin.StandInServer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test set-up: the stand-in server (stubs/standin, sample data) in this JVM on a free
 * loopback port, the app pointed at it as the configured player STANDIN-PLAYER, and a bounded wait
 * that runs the main looper meanwhile (Retrofit callbacks and bus posts arrive there).
 */
public final class TestSupport {
    public static final String MACHINE_NAME = "STANDIN-PLAYER";
    private static final long WAIT_MS = 20000;
    private static int sStandInPort;

    private TestSupport() {
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * Base URL of the stand-in ("http://127.0.0.1:port"), started on the first call.
     */
    public static synchronized String standInUrl() throws IOException {
        if (sStandInPort == 0) {
            sStandInPort = freePort();
            StandInServer.main(new String[]{new File("stubs/standin/sample").getAbsolutePath(), String.valueOf(sStandInPort)});
        }
        return "http://127.0.0.1:" + sStandInPort;
    }

    /**
     * Makes the next configure() start a stand-in of its own: for a test that changes what the
     * stand-in keeps (a player's saved channel or volume), so that no later test sees it.
     */
    public static synchronized void newStandIn() {
        sStandInPort = 0;
    }

    /**
     * Drops the process-wide caches and the plan service's last plan (as a new process would) and
     * points the running app at the stand-in: server address (plain http), no virtual dir, machine
     * name, TIDAL API; the content-server client is rebuilt. Call it from @Before.
     */
    public static PlayerApp configure() throws Exception {
        PlayerApp app = PlayerApp.getInstance();
        Singletons.reset(PreferencesManager.class, LocalPreference.class, PlayerConfigurationalData.class,
                PlayerConfigBackFile.class, MachineDbLocationBackFile.class, LocationServiceHoursBackFile.class,
                WeatherDataBackFile.class, TidalSessionBackFile.class, MediaPlayedStatusBackFile.class, PlayStatusInfo.class);
        MediaPlanUpdateService.mOldMediaPlan = null;
        MediaPlanUpdateService.mOldTidalMediaPlan = null;
        PreferencesManager.init(app);
        String url = standInUrl();
        PreferencesManager.getInstance().setHTTPs(false);
        PreferencesManager.getInstance().setServerUrl(url.substring("http://".length()));
        PreferencesManager.getInstance().setVirtualDir("");
        PreferencesManager.getInstance().setMachineName(MACHINE_NAME);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(PlayerApp.KEY_TIDAL_API_URL, url + "/tidal/v1").commit();
        app.getBus().post(new ServerUrlChangeEvent());
        return app;
    }

    /**
     * Runs the main looper until the condition holds; fails after 20 s.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The last start of the service that the app asked for (Robolectric only records startService), or null.
     */
    public static Intent lastStarted(Class<? extends Service> service) {
        Intent intent = null;
        for (Intent started : shadowOf(PlayerApp.getInstance()).getAllStartedServices()) {
            if (started.getComponent() != null && service.getName().equals(started.getComponent().getClassName())) {
                intent = started;
            }
        }
        return intent;
    }

    /**
     * Runs the last start of the service that the app asked for as the system would: created, then
     * given the intent. Fails when none was asked for.
     */
    public static <T extends Service> T runStartedService(Class<T> service) {
        Intent intent = lastStarted(service);
        assertNotNull(service.getSimpleName() + " was not started", intent);
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
    }

    /**
     * Starts the app's services and runs the plan service; returns once it has stored the config,
     * the location and the plan and asked for the downloads (running those is left to the caller).
     */
    public static void fetchPlan() throws Exception {
        PlayerApp.getInstance().startServices();
        runStartedService(MediaPlanUpdateService.class);
        waitFor("the media plan", () -> lastStarted(MediaDownloadService.class) != null
                && MachineDbLocationBackFile.getInstance().getDbMachineLocation() != null);
    }

    /**
     * The file-backed caches write on AsyncTask's serial executor; returns once those writes are
     * done, so a cache whose preload reports "nothing" afterwards reads the file back.
     */
    public static void awaitFileWrites() throws Exception {
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get();
    }

    /**
     * Stores a player config given as the content server sends it (PascalCase JSON keys).
     */
    public static void storeConfig(String json) throws Exception {
        PlayerConfigBackFile.getInstance().setPlayerConfig(new Gson().fromJson(json, PlayerConfig.class));
        awaitFileWrites();
    }

    /**
     * A plan entry from the content server's JSON keys (e.g. "\"MediaID\":1,\"FileName\":\"a.png\""),
     * playable every day, all day, from yesterday to tomorrow unless the JSON says otherwise, its
     * file in the media storage directory as the plan service sets it.
     */
    public static MediaInfo planEntry(String json) {
        MediaInfo entry = new Gson().fromJson("{\"Monday\":true,\"Tuesday\":true,\"Wednesday\":true,\"Thursday\":true,"
                + "\"Friday\":true,\"Saturday\":true,\"Sunday\":true,\"MFToTime\":86399,\"PlayBlockId\":1," + json + "}",
                MediaInfo.class);
        entry.setLocalFilePath(FileUtils.getMediaStorageDirectory().getPath());
        entry.setReleaseDate(DateTime.now().minusDays(1));
        entry.setExpirationDate(DateTime.now().plusDays(1));
        return entry;
    }

    /**
     * Adds the entries to the plan table as the plan service does (one bulk insert).
     */
    public static void insertPlan(MediaInfo... entries) {
        ContentValues[] values = new ContentValues[entries.length];
        for (int i = 0; i < entries.length; i++) {
            values[i] = entries[i].toContentValues();
        }
        PlayerApp.getInstance().getContentResolver().bulkInsert(MediaPlanTable.CONTENT_URI, values);
    }

    /**
     * Starts PlayerActivity (its OMNIhub binding answered with SignalRService's binder, as the
     * system would); from then on each fragment that gets a view in mediaContentView is added to
     * shown as "ClassName mediaID" (the class name alone for fragments without a media entry).
     */
    public static PlayerActivity startPlayer(final List<String> shown) {
        PlayerApp app = PlayerApp.getInstance();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SignalRService.class),
                Robolectric.buildService(SignalRService.class).get().onBind(null));
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        activity.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                if (f.getId() == R.id.mediaContentView) {
                    MediaInfo media = f.getArguments() == null ? null
                            : (MediaInfo) f.getArguments().getSerializable("EXTRA_KEY_MEDIA_INFO");
                    shown.add(f.getClass().getSimpleName() + (media == null ? "" : " " + media.getMediaID()));
                }
            }
        }, false);
        return activity;
    }

    /**
     * Runs the main looper's clock, 100 ms per 10 ms of real time (so background loads and players
     * keep pace), until the condition holds; fails after 5 minutes of player time.
     */
    public static void runPlayerUntil(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            if (i == 3000) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
