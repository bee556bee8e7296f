/*
 * Robolectric tests that store a player config, sometimes a plan, start PlayerActivity through
 * TestSupport and run it until a given fragment or screen message is up, then check what was
 * shown, asked for or returned. mShown collects the names of the fragments shown, in order, and is
 * read by the polling conditions and the asserts. message returns the fragment at rootView only
 * when it is a ScreenMessageFragment, so polls on it wait for a message screen.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.squareup.otto.Subscribe;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.R;
import net.dravavan.android.imsmediaplayer.mobileop3.TestSupport;
import net.dravavan.android.imsmediaplayer.mobileop3.event.FileDownloadProgressEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.FileDownloadedEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.PlayMediaEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.activity.PlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The media fragments as PlayerActivity shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentsTest {
    /**
     * Left without its closing brace so a test can append fields before adding "}".
     */
    private static final String TIDAL_CONFIG = "{\"MachineName\":\"STANDIN-TIDAL\",\"ChannelID\":103,\"ContentType\":\"A\"";

    /**
     * Synchronized because the login thread of the streamed-track test reads it while the player
     * adds to it.
     */
    private final List<String> mShown = Collections.synchronizedList(new ArrayList<>());
    private PlayerActivity mActivity;

    @Before
    public void setUp() throws Exception {
        TestSupport.configure();
    }

    @Test
    public void downloadProgressOnTheTidalLoadingScreen() throws Exception {
        TestSupport.storeConfig(TIDAL_CONFIG + "}");
        mActivity = TestSupport.startPlayer(mShown);
        // A TIDAL player with no plan reaches the loading screen.
        TestSupport.runPlayerUntil("the loading screen", () -> mShown.contains("DownloadingFragment"));

        PlayerApp.getInstance().getBus().post(new FileDownloadProgressEvent("70001", 2000, 1000, 50, 70001, "Track"));

        // The progress event updates the loading screen in place, so no other fragment is shown.
        assertEquals(Collections.singletonList("DownloadingFragment"), mShown);
    }

    /**
     * The stand-in refuses the login, so each plan check shows the message again in place of the
     * last one; only the message on screen asks for playback after 15 minutes.
     */
    @Test
    public void replacedScreenMessageAsksForPlaybackOnce() throws Exception {
        TestSupport.storeConfig(TIDAL_CONFIG + ",\"LicenceUserName\":\"tidal@example.com\",\"LicencePassword\":\"other\"}");
        TestSupport.insertPlan(TestSupport.planEntry("\"MediaID\":70001,\"MediaTypeID\":10,\"FileName\":\"70001\""));
        final List<PlayMediaEvent> asked = new ArrayList<>();
        // Records every PlayMediaEvent posted on the bus from here on.
        PlayerApp.getInstance().getBus().register(new Object() {
            @Subscribe
            public void onPlayMedia(PlayMediaEvent event) {
                asked.add(event);
            }
        });
        mActivity = TestSupport.startPlayer(mShown);
        TestSupport.runPlayerUntil("the screen message", () -> message() != null);
        // Kept to tell a new message fragment from this one by identity.
        Fragment first = message();

        // Leads to another plan check, which puts a new message fragment in place of the first.
        PlayerApp.getInstance().getBus().post(new FileDownloadedEvent());
        TestSupport.runPlayerUntil("the next screen message", () -> message() != null && message() != first);
        // Fifteen minutes of looper time, so any playback request from the replaced message would
        // have been posted too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));

        // Only the message on screen asked.
        assertEquals(1, asked.size());
    }

    /**
     * Nothing serves the stream here, so its position stays where it is, as when paused.
     */
    @Test
    public void pausedRtspStreamKeepsPlayingAndGivesItsFrameAsPreview() throws Exception {
        String url = "rtsp://127.0.0.1:8554/live";
        TestSupport.storeConfig("{\"MachineName\":\"STANDIN-PLAYER\",\"ChannelID\":101,\"ContentType\":\"V\"}");
        TestSupport.insertPlan(TestSupport.planEntry("\"MediaID\":7,\"FileName\":\"" + url + "\",\"Duration\":600"));
        // A 4x4 red frame registered for the stream URL at time 0, so the preview can be compared
        // pixel for pixel with sameAs.
        Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        ShadowMediaMetadataRetriever.addFrame(PlayerApp.getInstance(), Uri.parse(url), 0, frame);
        mActivity = TestSupport.startPlayer(mShown);
        TestSupport.runPlayerUntil("the stream", () -> mShown.contains("RTSPVideoFragment 7"));

        // Runs the activity's pause through its internal method.
        ReflectionHelpers.callInstanceMethod(Activity.class, mActivity, "performPause");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

        // After pause and 20 s, the stream fragment is still the only one shown.
        assertEquals(Collections.singletonList("RTSPVideoFragment 7"), mShown);
        assertTrue(frame.sameAs(mActivity.getPreview()));
    }

    /**
     * The track's file goes once its fragment is created, so the fragment streams it; the TIDAL API
     * holds the login answer until the track is on screen (at most 5 s).
     */
    @Test
    public void streamedTrackWithoutSessionIsShownWhileTheLoginRuns() throws Exception {
        TestSupport.storeConfig("{\"MachineName\":\"STANDIN-PLAYER\",\"ChannelID\":101,\"ContentType\":\"V\"}");
        MediaInfo track = TestSupport.planEntry("\"MediaID\":70001,\"MediaTypeID\":10,\"FileName\":\"70001\",\"Duration\":30");
        // An empty local file exists before the plan is inserted; createNewFile returning true
        // shows there was none before.
        assertTrue(track.getLocalFile().createNewFile());
        TestSupport.insertPlan(track);
        // A local socket standing in for the TIDAL API, with the app's TIDAL URL pointed at it.
        ServerSocket tidal = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        PreferenceManager.getDefaultSharedPreferences(PlayerApp.getInstance()).edit()
                .putString(PlayerApp.KEY_TIDAL_API_URL, "http://127.0.0.1:" + tidal.getLocalPort() + "/tidal/v1").commit();
        final boolean[] shownFirst = new boolean[1];
        // Takes the login request, waits up to 250 x 20 ms = 5 s for the track fragment, records
        // whether it was up, then answers 401 with an empty body.
        Thread login = new Thread(() -> {
            try (Socket socket = tidal.accept()) {
                for (int i = 0; i < 250 && !mShown.contains("ExoAudioFragment 70001"); i++) {
                    Thread.sleep(20);
                }
                shownFirst[0] = mShown.contains("ExoAudioFragment 70001");
                socket.getOutputStream().write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\n\r\n".getBytes());
            } catch (Exception e) {
                // Rethrowing ends only this thread; shownFirst stays false and the final assert
                // fails.
                throw new RuntimeException(e);
            }
        });
        login.start();
        mActivity = TestSupport.startPlayer(mShown);
        // Registered after the start, not for child fragments; the first fragment created deletes
        // the track file, so the fragment must stream it.
        mActivity.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                track.getLocalFile().delete();
            }
        }, false);
        TestSupport.runPlayerUntil("the track", () -> mShown.contains("ExoAudioFragment 70001"));
        // join makes the thread's write to shownFirst visible here before it is read.
        login.join();

        assertTrue(shownFirst[0]);
    }

    private Fragment message() {
        Fragment fragment = mActivity.getFragmentManager().findFragmentById(R.id.rootView);
        return fragment instanceof ScreenMessageFragment ? fragment : null;
    }
}
