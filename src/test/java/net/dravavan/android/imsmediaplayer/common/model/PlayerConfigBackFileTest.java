/*
 * Tests the file-backed caches by dropping the singleton, so that getInstance builds a new
 * instance the way a restarted process would, and then checking what that instance reads from its
 * backing file. Writes run on AsyncTask's serial executor, so a test waits for them before reading
 * back. The last test runs background work inline and checks that a value set on a fresh instance
 * survives when that instance's preload later reports the old file contents.
 */
package net.dravavan.android.imsmediaplayer.common.model;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

import net.dravavan.android.imsmediaplayer.common.Singletons;
import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfig;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.MediaFileStatus;
import net.dravavan.android.imsmediaplayer.common.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The file-backed cache pattern shared by PlayerConfigBackFile and its siblings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerConfigBackFileTest {

    @Before
    public void setUp() throws Exception {
        // The context is set before any cache is touched, because the caches keep their files in
        // FileUtils' directories.
        FileUtils.setContext(RuntimeEnvironment.getApplication(), false);
        // Drops any instance left over from an earlier test.
        Singletons.reset(PlayerConfigBackFile.class);
    }

    @Test
    public void configWrittenIsReadBackByAFreshInstanceAndClearedByNull() throws Exception {
        // A config with two distinct fields, so the read-back shows the whole object came back
        // from the file.
        PlayerConfig config = new Gson().fromJson("{\"MachineName\":\"PLAYER-1\",\"ChannelID\":7}", PlayerConfig.class);
        freshInstance().setPlayerConfig(config);
        // Without this wait the next instance could read the file before the write has finished.
        awaitBackgroundWrites();

        PlayerConfig readBack = freshInstance().getPlayerConfig();
        assertEquals("PLAYER-1", readBack.getMachineName());
        assertEquals(7, readBack.getChannelId());

        // Setting null must also clear the stored copy, so that a later instance reads nothing.
        freshInstance().setPlayerConfig(null);
        awaitBackgroundWrites();
        assertNull(freshInstance().getPlayerConfig());
    }

    @Test
    public void unreadableBackupReadsAsNoConfig() throws Exception {
        // Writes bytes that are not a serialized object under the backup's file name; a fresh
        // instance must treat them as no config rather than fail.
        FileOutputStream out = new FileOutputStream(new File(FileUtils.getMediaInternalDirectory(), "player_config_backup.ser"));
        out.write("not a serialized object".getBytes("UTF-8"));
        out.close();

        assertNull(freshInstance().getPlayerConfig());
    }

    @Test
    public void valueSetBeforeThePreloadReportsIsKept() throws Exception {
        // Reads and writes run at once; only the preload's report waits on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The two values differ only in the 24/7 flag, so the final assertion tells which one was
        // kept.
        LocationServiceHours oldHours = new LocationServiceHours();
        LocationServiceHours newHours = new LocationServiceHours();
        newHours.set24_7(true);
        // First round: stores the old values to their files, and idling the looper lets those
        // preloads report.
        Singletons.reset(LocationServiceHoursBackFile.class, MediaPlayedStatusBackFile.class);
        LocationServiceHoursBackFile.getInstance().setLocationServiceHours(oldHours);
        MediaPlayedStatusBackFile.getInstance().setMediaPlayedStatusList(Collections.<MediaFileStatus>emptyList());
        shadowOf(Looper.getMainLooper()).idle();

        // Second round: each fresh instance's preload reads the old values, and the new values are
        // set before its report is delivered on idle.
        Singletons.reset(LocationServiceHoursBackFile.class, MediaPlayedStatusBackFile.class);
        LocationServiceHoursBackFile.getInstance().setLocationServiceHours(newHours);
        // A one-element list against the empty list stored earlier, so the size shows which one
        // won.
        List<MediaFileStatus> statuses = Collections.singletonList(new MediaFileStatus(1, 5, true, null, true, null, 2, 3, 4));
        MediaPlayedStatusBackFile.getInstance().setMediaPlayedStatusList(statuses);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(LocationServiceHoursBackFile.getInstance().getLocationServiceHours().is24_7());
        assertEquals(1, MediaPlayedStatusBackFile.getInstance().getMediaPlayedStatusList().size());
    }

    /**
     * A new instance as after a restart. Its preload reports on the main looper, which the test
     * never runs, so only the blocking read fills it.
     */
    private static PlayerConfigBackFile freshInstance() throws Exception {
        Singletons.reset(PlayerConfigBackFile.class);
        return PlayerConfigBackFile.getInstance();
    }

    /**
     * Writes run on AsyncTask's serial executor; a task queued behind them ends after them.
     */
    private static void awaitBackgroundWrites() throws Exception {
        // get() blocks until the marker has run, which on a serial executor comes after every
        // write queued before it.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get();
    }
}
