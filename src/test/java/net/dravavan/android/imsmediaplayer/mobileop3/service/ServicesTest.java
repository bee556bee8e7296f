/*
 * Exercises the app's polling services under Robolectric, from the plan fetch through the file
 * downloads. Each test configures the app with TestSupport, triggers a poll, and then runs
 * whichever service that step started, polling shared state until it settles. Results are read
 * back from the media plan content provider through rows() and row(), from the singleton back-file
 * stores, and from the app's queue of running task IDs. Download completions are counted by
 * registering the test itself on the app's event bus, so a test that waits on mDownloadedEvents
 * must register before it starts the download service.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.service;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.google.common.io.Files;
import com.google.common.primitives.Bytes;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.dravavan.android.imsmediaplayer.common.model.LocationServiceHours;
import net.dravavan.android.imsmediaplayer.common.model.LocationServiceHoursBackFile;
import net.dravavan.android.imsmediaplayer.common.model.MachineDbLocationBackFile;
import net.dravavan.android.imsmediaplayer.common.model.PlayerConfigBackFile;
import net.dravavan.android.imsmediaplayer.common.model.TidalSessionBackFile;
import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfig;
import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.common.settings.PreferencesManager;
import net.dravavan.android.imsmediaplayer.common.utils.FileUtils;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.TestSupport;
import net.dravavan.android.imsmediaplayer.mobileop3.db.table.MediaPlanTable;
import net.dravavan.android.imsmediaplayer.mobileop3.event.FileDownloadedEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The polling services as PlayerApp starts them, against the stand-in's sample (player
 * STANDIN-PLAYER, channel 101 with ten entries, four of them files to download).
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * Sample files that are served for download; tests compare the downloaded bytes with them and
     * copy them into the media folder to act as earlier downloads.
     */
    private static final File SAMPLE_FILES = new File("stubs/standin/sample/files");
    /**
     * Media IDs of the plan entries that are files, held as strings because the running-task queue
     * holds IDs as strings; the other six of the ten entries are never queued.
     */
    private static final List<String> FILE_MEDIA = Arrays.asList("1001", "1002", "1003", "1005");

    private PlayerApp mApp;
    /**
     * Counted by onFileDownloaded and zero at the start of each test, because JUnit creates a new
     * instance for every test method.
     */
    private int mDownloadedEvents;

    @Before
    public void setUp() throws Exception {
        mApp = TestSupport.configure();
    }

    @Test
    public void planServiceStoresConfigLocationAndPlan() throws Exception {
        // fetchPlan returns once the plan is stored, so the config, location and rows below can be
        // read without waiting.
        TestSupport.fetchPlan();

        PlayerConfig config = PlayerConfigBackFile.getInstance().getPlayerConfig();
        assertEquals("STANDIN-PLAYER", config.getMachineName());
        assertEquals(101, config.getChannelId());
        assertEquals("Stand-in mixed", config.getChannelName());
        assertEquals(1, MachineDbLocationBackFile.getInstance().getDbMachineLocation().getLocationID());
        List<MediaInfo> rows = rows();
        assertEquals(10, rows.size());
        MediaInfo picture = row(rows, 1001);
        assertEquals(306, picture.getFileSize());
        assertEquals(8000, picture.getDuration()); // ms
        assertTrue(picture.isExistsOnServer());
        assertFalse(picture.isExistsLocal());
        // Before any download, the stored local path is the media storage directory itself rather
        // than a file inside it.
        assertEquals(FileUtils.getMediaStorageDirectory().getPath(), picture.getLocalFilePath());
        assertTrue(row(rows, 1002).getDuration() > 0); // read off the AVI by the stand-in
        // only the files are queued: links, streams, YouTube and DRM are not downloaded
        assertEquals(new HashSet<>(FILE_MEDIA), new HashSet<>(mApp.getRunningTasks()));
        // The plan fetch both queues the file IDs and starts the download service; lastStarted
        // returns the intent recorded for that service class.
        assertEquals(MediaDownloadService.ACTION_DOWNLOAD, TestSupport.lastStarted(MediaDownloadService.class).getAction());
        // the start asks for the channel's screen designs too
        TestSupport.runStartedService(ScreenDesignsGetService.class);
        // The screen designs arrive asynchronously after their service runs, so their presence is
        // polled rather than read at once.
        TestSupport.waitFor("the screen designs", () -> mApp.getScreenDesignDTOs() != null);
        assertEquals(1500, mApp.getScreenDesignDTOs().get(0).getPositionX());
    }

    @Test
    public void downloadServiceWritesTheServedFilesAndMarksThemLocal() throws Exception {
        TestSupport.fetchPlan();
        // Registering before the download service starts means every FileDownloadedEvent reaches
        // onFileDownloaded.
        mApp.getBus().register(this);

        TestSupport.runStartedService(MediaDownloadService.class);
        // The wait ends only when downloading has stopped and one event has arrived for each of
        // the four FILE_MEDIA entries.
        TestSupport.waitFor("the downloads", () -> !mApp.isDownloading() && mDownloadedEvents == 4);

        for (MediaInfo media : rows()) {
            // getMediaID is numeric, so it is turned into a string to match FILE_MEDIA.
            if (FILE_MEDIA.contains(String.valueOf(media.getMediaID()))) {
                assertTrue(media.isExistsLocal());
                // A byte-for-byte match against the sample file of the same name shows that the
                // served content was written unchanged.
                assertTrue(Arrays.equals(Files.toByteArray(new File(SAMPLE_FILES, media.getFileName())),
                        Files.toByteArray(media.getLocalFile())));
            } else {
                assertFalse(media.isExistsLocal());
            }
        }
    }

    @Test
    public void serviceHoursAreFetchedOnceTheLocationIsCached() throws Exception {
        // a poll of the alarm (no related services asked for) that caches the first location
        Robolectric.buildService(MediaPlanUpdateService.class, new Intent(mApp, MediaPlanUpdateService.class)).create().startCommand(0, 1);
        TestSupport.waitFor("the service hours' start", () -> TestSupport.lastStarted(LocationServiceHoursService.class) != null);

        // Runs the hours service that the update poll started, so it must follow the wait above.
        TestSupport.runStartedService(LocationServiceHoursService.class);
        TestSupport.waitFor("the service hours", () -> LocationServiceHoursBackFile.getInstance().getLocationServiceHours() != null);

        assertTrue(PreferencesManager.getInstance().getAuthToken() > 0);
        LocationServiceHours hours = LocationServiceHoursBackFile.getInstance().getLocationServiceHours();
        assertEquals(1, hours.getServiceHourID());
        assertTrue(hours.isMonday());
        // The close time is an ISO-8601 duration: PT24H is twenty-four hours.
        assertEquals("PT24H", hours.getSunCloseTime());
    }

    @Test
    public void completeLocalFilesAreKeptAndOthersDeleted() throws Exception {
        // The files are placed in the media folder before fetchPlan, so the plan fetch finds them
        // already present.
        File dir = FileUtils.getMediaStorageDirectory();
        // An exact copy of the sample picture, so its length matches the planned size of entry
        // 1001.
        Files.copy(new File(SAMPLE_FILES, "picture.png"), new File(dir, "picture.png"));
        Files.write(new byte[10], new File(dir, "clip.avi")); // partly downloaded
        Files.write(new byte[10], new File(dir, "old.png")); // not in the plan

        TestSupport.fetchPlan();

        // The complete picture is marked local and left out of the queue, while the truncated clip
        // and the unplanned file are deleted; that leaves only 1002, 1003 and 1005 queued.
        assertTrue(row(rows(), 1001).isExistsLocal());
        assertFalse(new File(dir, "clip.avi").exists());
        assertFalse(new File(dir, "old.png").exists());
        assertEquals(new HashSet<>(Arrays.asList("1002", "1003", "1005")), new HashSet<>(mApp.getRunningTasks()));
    }

    @Test
    public void unknownMachineDropsTheStoredConfigAndFetchesNoPlan() throws Exception {
        // An empty config is stored first so the poll has a config to drop; startServices then
        // polls with the unknown machine name.
        PlayerConfigBackFile.getInstance().setPlayerConfig(new PlayerConfig());
        PreferencesManager.getInstance().setMachineName("NO-SUCH-PLAYER");
        mApp.startServices();

        TestSupport.runStartedService(MediaPlanUpdateService.class);
        // The wait ends when the stored config has been cleared to null.
        TestSupport.waitFor("the config to be dropped", () -> PlayerConfigBackFile.getInstance().getPlayerConfig() == null);

        assertTrue(rows().isEmpty());
        // No rows and no start of the download service show that the flow stopped before storing
        // any plan.
        assertNull(TestSupport.lastStarted(MediaDownloadService.class));
    }

    @Test
    public void aFileOfAnotherLengthThanPlannedIsNotKept() throws Exception {
        TestSupport.fetchPlan();
        ContentValues values = new ContentValues();
        // Sets the planned size of entry 1001 to 999, so it no longer matches the 306 bytes that
        // the first test shows is served.
        values.put(MediaInfo.Columns.FILE_SIZE.getName(), 999);
        mApp.getContentResolver().update(MediaPlanTable.CONTENT_URI, values, MediaInfo.Columns.MEDIA_ID.getName() + " = ?", new String[]{"1001"});
        // Trims the queue to entry 1001 alone, so the download handles only the file whose size no
        // longer matches.
        mApp.getRunningTasks().retainAll(Arrays.asList("1001"));

        TestSupport.runStartedService(MediaDownloadService.class);
        // No event count here: the wait ends as soon as downloading stops.
        TestSupport.waitFor("the download", () -> !mApp.isDownloading());

        // Neither the final file nor a partial ".part" file may remain, and the row stays not
        // local.
        assertFalse(row(rows(), 1001).isExistsLocal());
        assertFalse(new File(FileUtils.getMediaStorageDirectory(), "picture.png").exists());
        assertFalse(new File(FileUtils.getMediaStorageDirectory(), "picture.png.part").exists());
    }

    @Test
    public void tidalPlanStoresThePlaylistTracksAndDownloadsThemWithTheHeadEncrypted() throws Exception {
        // This machine name gives a plan of three tracks, IDs 70001 to 70003, as the asserts below
        // check.
        PreferencesManager.getInstance().setMachineName("STANDIN-TIDAL");
        mApp.getBus().register(this);
        // the first poll logs in while it expands the plan (empty if the login is not done yet); the
        // next poll, here the one the changed bandwidth asks for at once, expands it
        mApp.startServices();
        TestSupport.runStartedService(MediaPlanUpdateService.class);
        // The login stores a session; the second fetch below needs it in place to expand the plan.
        TestSupport.waitFor("the TIDAL login", () -> TidalSessionBackFile.getInstance().getTidalSession() != null);
        TestSupport.fetchPlan();
        // the stored tracks know their folder before any of them is downloaded
        assertEquals(FileUtils.getMediaStorageDirectory().getPath(), row(rows(), 70001).getLocalFilePath());
        TestSupport.runStartedService(MediaDownloadService.class);
        // Three events, one per track, must arrive before the files are checked.
        TestSupport.waitFor("the TIDAL downloads", () -> !mApp.isDownloading() && mDownloadedEvents == 3);

        List<MediaInfo> rows = rows();
        assertEquals(3, rows.size());
        byte[] tone = Files.toByteArray(new File(SAMPLE_FILES, "tone.wav"));
        for (long trackId : new long[]{70001, 70002, 70003}) {
            MediaInfo track = row(rows, trackId);
            assertEquals(MediaInfo.MediaType.TIDAL, track.getMediaType());
            assertTrue(track.isExistsLocal());
            byte[] file = Files.toByteArray(track.getLocalFile());
            // The first 528 bytes of each stored file decrypt to the sample's first 512 bytes, so
            // the encrypted head is 16 bytes longer than the plain one.
            byte[] head = FileUtils.decrypt(Arrays.copyOf(file, 528)); // 512 bytes encrypted
            // The decrypted head, joined to the plain bytes from offset 528 to the end, must equal
            // the sample tone exactly.
            assertArrayEquals(tone, Bytes.concat(head, Arrays.copyOfRange(file, 528, file.length)));
        }
    }

    @Subscribe
    public void onFileDownloaded(FileDownloadedEvent event) {
        mDownloadedEvents++;
    }

    /**
     * Reads every row of the media plan table, in cursor order, into MediaInfo objects; an empty
     * table gives an empty list, and try-with-resources closes the cursor.
     */
    private List<MediaInfo> rows() {
        List<MediaInfo> rows = new ArrayList<>();
        try (Cursor cursor = mApp.getContentResolver().query(MediaPlanTable.CONTENT_URI, null, null, null, null)) {
            while (cursor.moveToNext()) {
                rows.add(new MediaInfo(cursor));
            }
        }
        return rows;
    }

    /**
     * Linear search by media ID; throwing an AssertionError rather than returning null fails the
     * test with the missing ID in its message.
     */
    private static MediaInfo row(List<MediaInfo> rows, long mediaId) {
        for (MediaInfo media : rows) {
            if (media.getMediaID() == mediaId) {
                return media;
            }
        }
        throw new AssertionError("No row " + mediaId);
    }
}
