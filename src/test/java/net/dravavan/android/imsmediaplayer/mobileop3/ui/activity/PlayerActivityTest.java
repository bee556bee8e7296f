/*
 * Drives PlayerActivity under Robolectric and records the label of each fragment it shows in
 * mShown, as "ClassName mediaId" for media or the class name alone for the other screens. Each
 * test stores a config, plan rows and media files through TestSupport, starts the player, and then
 * steps the main looper with runPlayerUntil until the expected label appears. Where only a device
 * would end an entry, the test fires that end itself through the Robolectric shadows of VideoView
 * and WebView. The helpers at the end read the current media fragment and the app's chosen entry
 * between looper steps.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.ui.activity;

import android.app.Fragment;
import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.VideoView;

import com.google.common.io.Files;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.dravavan.android.imsmediaplayer.common.model.LocationServiceHours;
import net.dravavan.android.imsmediaplayer.common.model.LocationServiceHoursBackFile;
import net.dravavan.android.imsmediaplayer.common.model.TidalSessionBackFile;
import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.common.utils.FileUtils;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.R;
import net.dravavan.android.imsmediaplayer.mobileop3.TestSupport;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment.ScreenMessageFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player screen as the app runs it: the plan from the table, one fragment per media type in
 * mediaContentView, and the screens shown instead of media.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Config shared by several tests, with machine, channel 101, content type "V" and audio device
     * "1"; the empty-plan test stores the same fields without ContentType.
     */
    static final String CONFIG = "{\"MachineName\":\"STANDIN-PLAYER\",\"ChannelID\":101,\"ContentType\":\"V\",\"AudioDevice\":\"1\"}";
    private static final File SAMPLE_FILES = new File("stubs/standin/sample/files");

    /**
     * Fragment labels in the order shown, filled by the player that TestSupport.startPlayer
     * starts.
     */
    private final List<String> mShown = new ArrayList<>();
    /**
     * Kept only by tests that inspect the activity's fragments after starting it.
     */
    private PlayerActivity mActivity;

    @Before
    public void setUp() throws Exception {
        TestSupport.configure();
    }

    /**
     * The stand-in's mixed plan (image, video, audio, web page, PDF, YouTube, RTSP, UDP, ISM, DRM)
     * plus a downloaded TIDAL track. Where only a device would end an entry (a video decoder, a
     * page load), the test reports that end.
     */
    @Test
    public void planOfEveryMediaTypePlaysEachEntryInItsOwnFragmentInTurn() throws Exception {
        TestSupport.fetchPlan();
        File dir = FileUtils.getMediaStorageDirectory();
        // Copies every sample file, so the entries of all types find their local files.
        for (File file : SAMPLE_FILES.listFiles()) {
            Files.copy(file, new File(dir, file.getName()));
        }
        // Gives ShadowMediaPlayer a 2000 ms duration and zero preparation delay for the tone
        // file's data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(dir, "tone.wav").getPath()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        MediaInfo track = TestSupport.planEntry("\"MediaID\":70001,\"MediaTypeID\":10,\"FileName\":\"70001\",\"Duration\":30");
        // stored as MediaDownloadService stores a TIDAL file: its head encrypted
        byte[] tone = Files.toByteArray(new File(SAMPLE_FILES, "tone.wav"));
        // The file holds the encrypted first 512 bytes of the tone, then the remaining bytes from
        // offset 512 unchanged; for a tone of N bytes, that is N - 512 plain bytes after the
        // encrypted head.
        try (FileOutputStream out = new FileOutputStream(track.getLocalFile())) {
            out.write(FileUtils.encrypt(Arrays.copyOf(tone, 512)));
            out.write(tone, 512, tone.length - 512);
        }
        TestSupport.insertPlan(track);

        mActivity = TestSupport.startPlayer(mShown);
        awaitShown("VideoFragment 1002");
        VideoView video = current().getView().findViewById(R.id.videoView);
        // Calling the registered completion listener ends the video as a decoder would, which
        // moves the player on.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        awaitShown("WebFragment 1004");
        WebView web = current().getView().findViewById(R.id.webView);
        // Reports the page load as finished for the URL the view loaded last.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        awaitShown("StreamVideoFragment 1009");
        VideoView stream = current().getView().findViewById(R.id.videoView);
        // Calling onPrepared with a new MediaPlayer marks the stream as prepared.
        shadowOf(stream).getOnPreparedListener().onPrepared(new MediaPlayer());
        // Twelve labels means all eleven entries were shown and the first came round again, which
        // is why only the first eleven are compared.
        TestSupport.runPlayerUntil("the plan to start over", () -> mShown.size() == 12);

        assertEquals(Arrays.asList("ImageFragment 1001", "VideoFragment 1002", "AudioFragment 1003", "WebFragment 1004",
                "PdfFragment 1005", "YoutubeFragment 1006", "ExoAudioFragment 70001", "RTSPVideoFragment 1007",
                "ExoUdpStreamFragment 1008", "StreamVideoFragment 1009", "ExoDRMVideoFragment 1010"), mShown.subList(0, 11));
    }

    @Test
    public void emptyPlanShowsTheDownloadingScreen() throws Exception {
        // a config without a content type
        TestSupport.storeConfig("{\"MachineName\":\"STANDIN-PLAYER\",\"ChannelID\":101,\"AudioDevice\":\"1\"}");

        // With no content type in the config, the player shows only the downloading screen.
        TestSupport.startPlayer(mShown);
        awaitShown("DownloadingFragment");

        // A singleton list shows that nothing was shown before or after that screen.
        assertEquals(Collections.singletonList("DownloadingFragment"), mShown);
    }

    @Test
    public void outsideServiceHoursShowsNoLocationServiceHoursInsteadOfThePlan() throws Exception {
        TestSupport.storeConfig(CONFIG);
        // Only Is24_7 is given, so every other field keeps its Gson default.
        LocationServiceHoursBackFile.getInstance().setLocationServiceHours(
                new Gson().fromJson("{\"Is24_7\":false}", LocationServiceHours.class));
        // Waits for TestSupport's pending file writes, so the stored hours are in place before the
        // player starts.
        TestSupport.awaitFileWrites();
        Files.copy(new File(SAMPLE_FILES, "picture.png"), new File(FileUtils.getMediaStorageDirectory(), "picture.png"));
        TestSupport.insertPlan(TestSupport.planEntry("\"MediaID\":1,\"FileName\":\"picture.png\""));

        TestSupport.startPlayer(mShown);
        awaitShown("NoLocationServiceHoursFragment");

        // Only the hours screen appears; the picture entry is never shown.
        assertEquals(Collections.singletonList("NoLocationServiceHoursFragment"), mShown);
    }

    /**
     * Entry 2 has no file; the files of entries 1 and 3 go (as when a plan update deletes them)
     * after the player chose them and before their fragments start.
     */
    @Test
    public void entriesWithoutTheirLocalFileAreSkipped() throws Exception {
        TestSupport.storeConfig(CONFIG);
        File dir = FileUtils.getMediaStorageDirectory();
        // missing.png is never copied, so entry 2 has no file from the start.
        for (String name : new String[]{"clip.avi", "document.pdf", "picture.png"}) {
            Files.copy(new File(SAMPLE_FILES, name), new File(dir, name));
        }
        TestSupport.insertPlan(TestSupport.planEntry("\"MediaID\":1,\"FileName\":\"clip.avi\""),
                TestSupport.planEntry("\"MediaID\":2,\"FileName\":\"missing.png\""),
                TestSupport.planEntry("\"MediaID\":3,\"FileName\":\"document.pdf\""),
                TestSupport.planEntry("\"MediaID\":4,\"FileName\":\"picture.png\""));

        TestSupport.startPlayer(mShown);
        // Deletions go in plan order, because entry 1 is chosen before entry 3; each runs between
        // the choice and that entry's fragment transaction.
        deleteOnceChosen(1, new File(dir, "clip.avi"));
        deleteOnceChosen(3, new File(dir, "document.pdf"));
        awaitShown("ImageFragment 4");

        // Entry 4 still plays after the three skipped entries.
        assertEquals("ImageFragment 4", mShown.get(mShown.size() - 1));
        assertFalse(mShown.contains("ImageFragment 2"));
        assertFalse(mShown.contains("PdfFragment 3"));
    }

    @Test
    public void tidalChannelWithoutSessionShowsTheScreenMessageAndLogsIn() throws Exception {
        TestSupport.storeConfig("{\"MachineName\":\"STANDIN-TIDAL\",\"ChannelID\":103,\"ContentType\":\"A\","
                + "\"LicenceUserName\":\"tidal@example.com\",\"LicencePassword\":\"tidal-pass\"}");
        // One track entry, with no local file written.
        TestSupport.insertPlan(TestSupport.planEntry("\"MediaID\":70001,\"MediaTypeID\":10,\"FileName\":\"70001\""));

        mActivity = TestSupport.startPlayer(mShown);
        // The screen message is placed in rootView, not in mediaContentView, so the fragment
        // manager is queried by that ID.
        TestSupport.runPlayerUntil("the screen message",
                () -> mActivity.getFragmentManager().findFragmentById(R.id.rootView) instanceof ScreenMessageFragment);
        TestSupport.waitFor("the TIDAL session", () -> TidalSessionBackFile.getInstance().getTidalSession() != null);

        // The country code comes from the session that the login stored.
        assertEquals("NO", TidalSessionBackFile.getInstance().getTidalSession().getCountryCode());
        // No media fragment is shown while the screen message is up.
        assertTrue(mShown.isEmpty());
    }

    private Fragment current() {
        // The media fragment now in mediaContentView, or null if none is attached.
        return mActivity.getFragmentManager().findFragmentById(R.id.mediaContentView);
    }

    private void awaitShown(String fragment) throws Exception {
        // The label also serves as the description of the wait.
        TestSupport.runPlayerUntil(fragment, () -> mShown.contains(fragment));
    }

    /**
     * Runs the main looper one task at a time until the player has chosen the entry, then deletes
     * its file, before the fragment transaction that shows it runs.
     */
    private static void deleteOnceChosen(long mediaId, File file) {
        // At most 1000 single tasks; the assert after the loop fails the test if the entry was not
        // chosen within that bound.
        for (int i = 0; i < 1000 && !isChosen(mediaId); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(isChosen(mediaId));
        // The delete must succeed, which shows that the file still existed when the entry was
        // chosen.
        assertTrue(file.delete());
    }

    private static boolean isChosen(long mediaId) {
        // Null until the player chooses an entry, and then false is returned.
        MediaInfo current = PlayerApp.getInstance().getCurrentMediaInfo();
        return current != null && current.getMediaID() == mediaId;
    }
}
