package net.dravavan.android.imsmediaplayer.mobileop3.ui.popupwindow;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.common.io.Files;
import com.google.gson.Gson;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dravavan.android.imsmediaplayer.common.model.PlayerConfigBackFile;
import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.PostitData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.TidalFeedbackDataGetRequestData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.config.GetPlayerConfigRequestData;
import net.dravavan.android.imsmediaplayer.common.settings.PreferencesManager;
import net.dravavan.android.imsmediaplayer.common.utils.FileUtils;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.R;
import net.dravavan.android.imsmediaplayer.mobileop3.TestSupport;
import net.dravavan.android.imsmediaplayer.mobileop3.db.table.MediaPlanTable;
import net.dravavan.android.imsmediaplayer.mobileop3.event.PostitWindowShowEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.service.LocationServiceHoursService;
import net.dravavan.android.imsmediaplayer.mobileop3.service.MediaPlanUpdateService;
import net.dravavan.android.imsmediaplayer.mobileop3.service.SignalRService;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.activity.CircularSeekBar;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.activity.MainActivity;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.activity.PlayerActivity;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment.ExoAudioFragment;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.PlayerConfigGet;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The popups of the player screen, opened from their triggers in the running app (PlayerActivity
 * against the stand-in), and the keys and remote buttons that lead to them.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupsTest {
    /**
     * The raw key code passed to key for the info and feedback button; its release opens the media
     * info popup in these tests.
     */
    private static final int KEYCODE_INFO_FEEDBACK = 264;

    private final PlayerApp app = PlayerApp.getInstance();
    /**
     * Read for the music stream's maximum, level and mute state.
     */
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private PlayerActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // these tests change what the stand-in keeps for its players
        TestSupport.newStandIn();
        TestSupport.configure();
    }

    @Test
    public void mediaInfoOpensOnItsKeyAndOnADoubleTap() throws Exception {
        startPlayer();
        key(KeyEvent.ACTION_UP, KEYCODE_INFO_FEEDBACK);
        PopupWindow byKey = popup();
        assertTrue(byKey.isShowing());
        assertEquals("Stand-in mixed", text(R.id.channelName));
        assertTrue(text(R.id.locationTextView).startsWith("Stand-in Cafe"));
        // Back pressed inside the popup closes it and clears the app's visible flag.
        popupKey(KeyEvent.KEYCODE_BACK);
        assertFalse(byKey.isShowing() || app.isMediaInfoVisible());

        View root = mActivity.findViewById(R.id.rootView);
        // A single click is not enough; the second click right after opens the media info.
        root.performClick();
        assertFalse(app.isMediaInfoVisible());
        root.performClick();
        // The double tap opens a new popup, not the one closed by back.
        assertNotSame(byKey, popup());
        assertTrue(popup().isShowing() && app.isMediaInfoVisible());
    }

    @Test
    public void channelChosenFromTheListWithItsPasswordBecomesThePlayersChannel() throws Exception {
        startPlayer();
        key(KeyEvent.ACTION_UP, KEYCODE_INFO_FEEDBACK);
        popup().getContentView().findViewById(R.id.showChannel).performClick();
        ListView list = channelList();
        // Item 1 of the channel list sorted by name is the protected channel.
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals("Stand-in protected", text(R.id.channelNameTextView));
        popup().getContentView().findViewById(R.id.channelSave).performClick();

        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.passwordEditText)).setText("0000");
        password.findViewById(R.id.nextTextView).performClick();
        assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());
        ((EditText) password.findViewById(R.id.passwordEditText)).setText("1234");
        password.findViewById(R.id.nextTextView).performClick();

        TestSupport.waitFor("the new channel", () -> PlayerConfigBackFile.getInstance().getPlayerConfig().getChannelId() == 102);
        // A second of looper time after the save closes the popup.
        idle(1000);
        assertFalse(popup().isShowing());
        assertEquals(102, PreferencesManager.getInstance().getLastChannelPlayedId());
        // The plan update service is started with its related-service extra set to true.
        assertTrue(TestSupport.lastStarted(MediaPlanUpdateService.class).getBooleanExtra("INTENT_IS_RELATED_SERVICE_INVOKED", false));
    }

    @Test
    public void channelListWaitsForItsTokenWithTheMainThreadFree() throws Exception {
        startPlayer();
        // A token of -1 makes the channel list fetch a new one first.
        PreferencesManager.getInstance().setAuthToken(-1);
        key(KeyEvent.ACTION_UP, KEYCODE_INFO_FEEDBACK);
        // takes the request and never answers
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            PreferencesManager.getInstance().setServerUrl("127.0.0.1:" + silent.getLocalPort());
            popup().getContentView().findViewById(R.id.showChannel).performClick();
            // The progress dialog is up while the token request waits, and performClick has
            // returned, so the main thread was not held.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
        // the closed server fails the request; its end must not reach the next test
        TestSupport.waitFor("the token request to end", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void mediaInfoConfigureDropsTheConfigAndOpensTheStartActivity() throws Exception {
        startPlayer();
        key(KeyEvent.ACTION_UP, KEYCODE_INFO_FEEDBACK);
        popup().getContentView().findViewById(R.id.configure).performClick();
        // The config is dropped at once; the start activity follows after 2 s.
        assertNull(PlayerConfigBackFile.getInstance().getPlayerConfig());
        idle(2000);
        assertEquals(MainActivity.class.getName(), lastStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mediaInfoExitLeavesForTheHomeScreen() throws Exception {
        startPlayer();
        key(KeyEvent.ACTION_UP, KEYCODE_INFO_FEEDBACK);
        popup().getContentView().findViewById(R.id.exit).performClick();
        assertTrue(mActivity.isFinishing());
        // Exit starts the home screen's intent.
        assertTrue(lastStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void mediaInfoResetRestartsThePlayerOnceConfirmed() throws Exception {
        startPlayer();
        key(KeyEvent.ACTION_UP, KEYCODE_INFO_FEEDBACK);
        popup().getContentView().findViewById(R.id.resetTextView).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the confirm's posted work.
        idle(0);
        assertTrue(mActivity.isFinishing());
        // The restart is an alarm whose PendingIntent opens MainActivity.
        Intent restart = shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void postitShownOnItsEventClosesAfterItsDuration() throws Exception {
        startPlayer();
        // Duration is 5 and the popup closes after 5000 ms of looper time.
        app.getBus().post(new PostitWindowShowEvent(new Gson().fromJson(
                "{\"Title\":\"Note\",\"Message\":\"Coffee at ten\",\"Duration\":5}", PostitData.class)));
        PopupWindow postit = popup();
        assertTrue(postit.isShowing());
        assertEquals("Coffee at ten", text(R.id.postitMessageTextView));
        idle(5000);
        assertFalse(postit.isShowing());
    }

    @Test
    public void volumeSetOnTheCircularBarChangesTheStreamAndIsSavedWhenThePopupCloses() throws Exception {
        ExoAudioFragment track = playTidalTrack();
        // Gets the auth token that the volume report below needs.
        authorize();
        track.getView().findViewById(R.id.muteUnmuteIconImageView).performClick();
        CircularSeekBar bar = popup().getContentView().findViewById(R.id.circular_seekbar);
        // a touch right of the centre: a quarter turn clockwise from the top
        float x = bar.getWidth() / 2f + 10, y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // A touch a quarter turn clockwise sets 25 of 100.
        assertEquals(25, bar.getProgress());
        // Integer division: with a maximum of 15, 15 * 25 / 100 = 3.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 25 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Four seconds without touch close the popup, and the level is saved to the server.
        idle(4000);
        assertFalse(popup().isShowing());
        TestSupport.waitFor("the volume on the server", () -> serverAudioLevel("STANDIN-TIDAL") == 25);
    }

    @Test
    public void ratingSavedFromTheFeedbackFormOfItsRemoteButton() throws Exception {
        ExoAudioFragment track = playTidalTrack();
        key(KeyEvent.ACTION_DOWN, KEYCODE_INFO_FEEDBACK);
        // its release would open the media info, but not over a TIDAL track that plays
        key(KeyEvent.ACTION_UP, KEYCODE_INFO_FEEDBACK);
        // No media info over a playing TIDAL track; the press opened the feedback form instead.
        assertFalse(app.isMediaInfoVisible());
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) ((ViewGroup) shadowOf(form).getView()).getChildAt(0)).setRating(4);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        RatingBar stars = track.getView().findViewById(R.id.trackstar);
        // The track screen's stars show the saved rating.
        TestSupport.waitFor("the rating", () -> stars.getRating() == 4);
        assertEquals(4, app.getImsContentServer().getTidalTrackFeedback(new TidalFeedbackDataGetRequestData(0, 0, "TIDAL",
                true, "70001", DateTime.now(), "tidal@example.com")).getTidalFeedbackDatas().get(0).getRating());
    }

    @Test
    public void volumeKeysOfATidalPlayerGoToTheTrackScreenAndItsPopup() throws Exception {
        playTidalTrack();
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // 60 (the player's level) + one step of 7
        assertEquals(67, PlayerConfigBackFile.getInstance().getPlayerConfig().getAudioLevel());
        // 67 % of the maximum, by integer division.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 67 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(popup().isShowing());

        // Mute pressed in the volume popup mutes both the setting and the stream.
        popupKey(KeyEvent.KEYCODE_VOLUME_MUTE);
        assertTrue(PreferencesManager.getInstance().isAudioMute() && audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void volumeKeysOfOtherPlayersMoveTheStreamAndReportItTwoSecondsLater() throws Exception {
        startPlayer();
        authorize();
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // started at the player's 50 %, rounded to a step
        assertEquals(Math.round(max * 0.5f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // The level reported after one step up, in percent: with a maximum of 15, round(7.5) = 8,
        // one step gives 9, and 9 * 100 / 15 = 60.
        int level = (Math.round(max * 0.5f) + 1) * 100 / max;
        // The report is sent two seconds after the key.
        idle(2000);
        TestSupport.waitFor("the volume on the server", () -> serverAudioLevel(TestSupport.MACHINE_NAME) == level);

        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE);
        assertTrue(PreferencesManager.getInstance().isAudioMute() && audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // A second mute key unmutes.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE);
        assertFalse(PreferencesManager.getInstance().isAudioMute() || audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void volumeSetFromTheHubSetsTheMusicStreamOfTheMixedChannel() throws Exception {
        startPlayer();
        ServiceController<SignalRService> hub = Robolectric.buildService(SignalRService.class).create();
        try {
            HttpURLConnection send = (HttpURLConnection) new URL(TestSupport.standInUrl()
                    + "/omnihub/send?machineName=" + TestSupport.MACHINE_NAME).openConnection();
            send.setDoOutput(true);
            try (OutputStream out = send.getOutputStream()) {
                // A remote button call with volume_set and 40 for this machine.
                out.write("{\"Method\":\"RemoteButton\",\"Args\":[\"volume_set\",40]}".getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(200, send.getResponseCode());
            int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // 40 % of the maximum, by integer division.
            TestSupport.waitFor("the volume", () -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == max * 40 / 100);
        } finally {
            // Ends the service even when an assert fails, so it does not outlive the test.
            hub.destroy();
        }
    }

    @Test
    public void playPauseAndNextKeysOnTheTrackScreen() throws Exception {
        ExoAudioFragment track = playTidalTrack();
        // Play/pause toggles the paused flag on each press.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(app.isMediaPaused());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(app.isMediaPaused());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        // Fast forward replaces the track fragment with another audio fragment.
        TestSupport.waitFor("the next track", () -> shown() instanceof ExoAudioFragment && shown() != track);
    }

    @Test
    public void resetSequenceOnAFireTvAsksThenDropsTheConfig() throws Exception {
        // A manufacturer and model that take the activity's device-specific key handling tested
        // here.
        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setModel("AFTMM");
        startPlayer();
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN);
        // Down alone asks nothing; up then down opens the confirm.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the confirm's work, which drops the config; a second later the start activity is
        // opened.
        idle(0);
        assertNull(PlayerConfigBackFile.getInstance().getPlayerConfig());
        idle(1000);
        assertEquals(MainActivity.class.getName(), lastStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuKeyOnAFireTvOpensTheChannelList() throws Exception {
        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setModel("AFTMM");
        startPlayer();
        // The menu key opens the channel popup, and channelList waits for its list.
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
        channelList();
    }

    /**
     * The list of the channel popup once the location's channels are in: those of the player's
     * kind (not TIDAL), by name.
     */
    private ListView channelList() throws Exception {
        ListView list = popup().getContentView().findViewById(R.id.channel_list);
        // The adapter is set once the location's channels arrive.
        TestSupport.waitFor("the location's channels", () -> list.getAdapter() != null);
        // Two channels of the player's kind.
        assertEquals(2, list.getAdapter().getCount());
        return list;
    }

    /**
     * PlayerActivity started as configured (STANDIN-PLAYER, plan fetched), 1.5 s on: its first plan
     * check has run.
     */
    private void startPlayer() throws Exception {
        // The plan is in place before the activity's first plan check.
        TestSupport.fetchPlan();
        start();
        idle(1500);
    }

    /**
     * STANDIN-TIDAL playing one TIDAL track from the local store (as MediaDownloadService leaves it,
     * head encrypted), long enough to last the test.
     */
    private ExoAudioFragment playTidalTrack() throws Exception {
        PreferencesManager.getInstance().setMachineName("STANDIN-TIDAL");
        new PlayerConfigGet().execute().get();
        // Both run to completion here, so config and session exist before the activity starts.
        new PlayerApp.TidalSession().execute().get();
        // Duration 300 s, which the progress bar shows as 300000 ms; every weekday is on and
        // MFToTime is the last second of the day.
        MediaInfo track = new Gson().fromJson("{\"MediaID\":70001,\"MediaTypeID\":10,\"FileName\":\"70001\",\"Duration\":300,"
                + "\"MediaTitle\":\"Tone one\",\"PlayBlockId\":1,\"MFToTime\":86399,\"Monday\":true,\"Tuesday\":true,"
                + "\"Wednesday\":true,\"Thursday\":true,\"Friday\":true,\"Saturday\":true,\"Sunday\":true}", MediaInfo.class);
        track.setLocalFilePath(FileUtils.getMediaStorageDirectory().getPath());
        // Released yesterday and expiring tomorrow, so the dates keep it in schedule.
        track.setReleaseDate(DateTime.now().minusDays(1));
        track.setExpirationDate(DateTime.now().plusDays(1));
        byte[] tone = Files.toByteArray(new File("stubs/standin/sample/files/tone.wav"));
        try (FileOutputStream out = new FileOutputStream(track.getLocalFile())) {
            // Only the first 512 bytes are encrypted; the rest of the tone follows as is, then
            // 4,000,000 zero bytes lengthen the file.
            out.write(FileUtils.encrypt(Arrays.copyOf(tone, 512)));
            out.write(tone, 512, tone.length - 512);
            out.write(new byte[4000000]);
        }
        // The entry goes straight into the plan table instead of through a plan fetch.
        app.getContentResolver().bulkInsert(MediaPlanTable.CONTENT_URI, new ContentValues[]{track.toContentValues()});
        start();
        // playing: its progress bar has the track's length
        TestSupport.waitFor("the track", () -> {
            // Moves the looper on between checks, so the poll lets the player progress.
            idle(100);
            return shown() instanceof ExoAudioFragment
                    && ((ProgressBar) shown().getView().findViewById(R.id.progressBar)).getMax() == 300000;
        });
        return (ExoAudioFragment) shown();
    }

    private void start() throws Exception {
        // bindService for SignalRService connects to the binder of a newly built service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SignalRService.class),
                Robolectric.buildService(SignalRService.class).get().onBind(null));
        mActivity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
    }

    /**
     * Runs the service-hours service the player started, which gets the auth token that reports
     * need.
     */
    private static void authorize() throws Exception {
        LocationServiceHoursService service = TestSupport.runStartedService(LocationServiceHoursService.class);
        // The service stops itself with start id 1 once it is done.
        TestSupport.waitFor("the service-hours service", () -> shadowOf(service).getStopSelfId() == 1);
    }

    private Fragment shown() {
        // The media fragment currently at the content view.
        return mActivity.getFragmentManager().findFragmentById(R.id.mediaContentView);
    }

    private void key(int action, int keyCode) {
        mActivity.dispatchKeyEvent(new KeyEvent(action, keyCode));
    }

    /**
     * A key pressed while the latest popup has the focus (as it takes it when shown, once laid out).
     */
    private void popupKey(int keyCode) {
        // Gives the popup time to lay out and take focus, as it does when shown.
        idle(100);
        View content = popup().getContentView();
        content.requestFocus();
        // Down then up go to the popup window's root view, where the popup's key handling sees
        // them.
        content.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        content.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private PopupWindow popup() {
        // The latest popup window shown anywhere in the app.
        return shadowOf(app).getLatestPopupWindow();
    }

    private String text(int id) {
        return ((TextView) popup().getContentView().findViewById(id)).getText().toString();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Intent lastStartedActivity() {
        List<Intent> started = new ArrayList<>();
        // Drains every started-activity intent, so later calls see only newer ones; an empty queue
        // makes get(-1) throw.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(intent);
        }
        return started.get(started.size() - 1);
    }

    private int serverAudioLevel(String machineName) {
        return app.getImsContentServer().getPlayerConfig(new GetPlayerConfigRequestData(machineName, ""))
                .getConfigs().get(0).getAudioLevel();
    }
}
