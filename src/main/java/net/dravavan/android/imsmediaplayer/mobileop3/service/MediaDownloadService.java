/*
 * Downloads media files for queued media IDs on one background thread, one file at a time.
 * onStartCommand either empties the shared running-task collection in PlayerApp and stops the
 * executor, or queues a DownloadTask on a one-thread executor that it creates when none exists.
 * Each DownloadTask walks a snapshot of the running tasks and reads each media's row from the
 * media plan content provider. It writes the download to a ".part" file and renames that into
 * place, then flags the row as local. Events reach the bus on the main thread through a
 * main-looper Handler.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.common.utils.FileUtils;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.db.table.MediaPlanTable;
import net.dravavan.android.imsmediaplayer.mobileop3.event.FileDownloadProgressEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.FileDownloadedEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.UIUtils;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.WiMPUrlLoadTask;

/**
 * ACTION_DOWNLOAD downloads the file of every running task (media IDs queued in PlayerApp by
 * MediaPlanUpdateService) one after another, marks it local in the media plan table and posts
 * FileDownloadProgressEvent / FileDownloadedEvent. ACTION_CLEAR_TASKS drops the queue and stops the
 * download in progress.
 */
public class MediaDownloadService extends Service {
    public static final String ACTION_DOWNLOAD = "ACTION_DOWNLOAD";
    public static final String ACTION_CLEAR_TASKS = "ACTION_CLEAR_TASKS";
    /**
     * Media files of the content server, by media ID (a format for MediaInfo.getMediaUrl).
     */
    public static final String MEDIA_URL_FORMAT = "/GetMediaFile.ashx?ID=%d";
    /**
     * A TIDAL file keeps these first bytes encrypted (528 bytes on disk), as DBServer's /wimp
     * handler decrypts them.
     */
    private static final int WIMP_HEAD_SIZE = 512;

    /**
     * One thread, so files download one at a time; others stop it with shutdownNow and null it.
     */
    public static ExecutorService mExecutorService;

    /**
     * Bound to the main looper, so bus events are delivered on the main thread even though they
     * are produced on the download thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        L.v("onStartCommand: " + intent);
        // A null intent gives a null action, which matches neither branch, so nothing happens.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_CLEAR_TASKS.equals(action)) {
            // Emptying the collection first makes a DownloadTask that is still running skip its
            // remaining IDs through its contains check.
            PlayerApp.getInstance().getRunningTasks().clear();
            if (mExecutorService != null) {
                // shutdownNow interrupts the running download, so its read loop throws
                // InterruptedIOException and its ".part" file is deleted. Setting the field to
                // null makes the next ACTION_DOWNLOAD create a fresh executor.
                mExecutorService.shutdownNow();
                mExecutorService = null;
            }
        } else if (ACTION_DOWNLOAD.equals(action)) {
            if (mExecutorService == null) {
                mExecutorService = Executors.newFixedThreadPool(1);
            }
            // Each ACTION_DOWNLOAD queues another task, and the tasks run one after another. A
            // later task snapshots only the IDs still left in the collection, so IDs an earlier
            // task already removed are not attempted again.
            mExecutorService.execute(new DownloadTask());
        }
        // Not restarted by the system after being killed; downloading resumes only on a new
        // ACTION_DOWNLOAD.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Hands the event to the main-thread Handler instead of posting it to the bus directly from
     * the worker thread.
     */
    private void post(final Object event) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                PlayerApp.getInstance().getBus().post(event);
            }
        });
    }

    private class DownloadTask implements Runnable {

        @Override
        public void run() {
            // A copy is iterated because the loop removes entries from the live collection as it
            // goes, and ACTION_CLEAR_TASKS may empty it meanwhile.
            for (String mediaId : new ArrayList<>(PlayerApp.getInstance().getRunningTasks())) {
                // Set by shutdownNow; ends the task between two files.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                // a task cleared meanwhile is skipped
                if (!PlayerApp.getInstance().getRunningTasks().contains(mediaId)) {
                    continue;
                }
                try {
                    MediaInfo mediaInfo = getMediaInfo(mediaId);
                    // download also returns true for a file already complete on disk, so such
                    // media are marked local and announced as well.
                    if (mediaInfo != null && download(mediaInfo)) {
                        markLocal(mediaInfo);
                        PlayerApp.getInstance().setFileDownloaded(true);
                        post(new FileDownloadedEvent());
                    }
                } catch (Exception e) {
                    // A failure for one media is logged and the loop goes on with the next ID.
                    L.w("Download of media " + mediaId + " failed: " + e.getMessage(), e);
                }
                // Removed after every attempt, successful or not, so this task never retries a
                // failed ID.
                PlayerApp.getInstance().getRunningTasks().remove(mediaId);
            }
        }

        /**
         * Takes the first media plan row whose media ID column equals the ID. Returns null when
         * the cursor is null or empty, and closes the cursor in both cases.
         */
        private MediaInfo getMediaInfo(String mediaId) {
            MediaInfo mediaInfo = null;
            Cursor cursor = getContentResolver().query(MediaPlanTable.CONTENT_URI, null,
                    MediaInfo.Columns.MEDIA_ID.getName() + " = ?", new String[]{mediaId}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    mediaInfo = new MediaInfo(cursor);
                }
                cursor.close();
            }
            return mediaInfo;
        }

        /**
         * Downloads to a ".part" file that replaces the local file only when complete: a regular
         * file must be getFileSize long; a TIDAL file (size 0 in the plan) as long as the server
         * said.
         */
        private boolean download(MediaInfo mediaInfo) throws IOException {
            boolean tidal = mediaInfo.getMediaType() == MediaInfo.MediaType.TIDAL;
            // With no local path set, the media storage directory is used before the local file is
            // resolved.
            if (TextUtils.isEmpty(mediaInfo.getLocalFilePath())) {
                mediaInfo.setLocalFilePath(FileUtils.getMediaStorageDirectory().getPath());
            }
            File file = mediaInfo.getLocalFile();
            // A TIDAL file counts as present whatever its length; a regular file only when its
            // length equals the planned size. For example, a 1000-byte file with a planned size of
            // 2048 is downloaded again.
            if (file.exists() && (tidal || file.length() == mediaInfo.getFileSize())) {
                return true;
            }
            // The TIDAL URL is looked up by the media ID narrowed to int; other media get a URL
            // built from the service URL plus MEDIA_URL_FORMAT.
            String url = tidal ? WiMPUrlLoadTask.getTidalUrl((int) mediaInfo.getMediaID())
                    : mediaInfo.getMediaUrl(UIUtils.getServiceUrl(true) + MEDIA_URL_FORMAT);
            if (TextUtils.isEmpty(url)) {
                L.w("No url for media " + mediaInfo.getMediaID());
                return false;
            }
            L.v("Downloading " + url + " to " + file);
            File partFile = new File(file.getPath() + ".part");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // For TIDAL the expected length comes from the Content-Length header, which
            // HttpURLConnection reports as -1 when the server sends none.
            long total = tidal ? connection.getContentLengthLong() : mediaInfo.getFileSize();
            long downloaded = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int count;
                if (tidal) {
                    // ByteStreams.read returns fewer than WIMP_HEAD_SIZE bytes only at end of
                    // stream. downloaded counts the bytes read from the network, not the encrypted
                    // length written, so the final check against total compares network bytes.
                    count = ByteStreams.read(in, buffer, 0, WIMP_HEAD_SIZE);
                    out.write(FileUtils.encrypt(Arrays.copyOf(buffer, count)));
                    downloaded = count;
                }
                // Starting at -1 makes the first chunk always post a progress event, even at 0%.
                int progress = -1;
                while ((count = in.read(buffer)) != -1) {
                    // Checked once per chunk; the thrown exception goes through the catch below,
                    // which removes the partial file.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("Download cancelled");
                    }
                    out.write(buffer, 0, count);
                    downloaded += count;
                    // Computed in long before narrowing: 3000 of 12000 bytes gives 25. When total
                    // is unknown (0 or less), progress stays 0, so only the first progress event
                    // is posted.
                    int newProgress = total > 0 ? (int) (downloaded * 100 / total) : 0;
                    if (newProgress != progress) {
                        progress = newProgress;
                        post(new FileDownloadProgressEvent(file.getName(), total, downloaded, progress,
                                mediaInfo.getMediaID(), mediaInfo.getMediaTitle()));
                    }
                }
            } catch (IOException e) {
                // Any I/O failure deletes the partial file and rethrows to run, which logs it; the
                // existing target file is left as it was.
                FileUtils.deleteFile(partFile);
                throw e;
            } finally {
                // Runs after try-with-resources has already closed both streams.
                connection.disconnect();
            }
            // TIDAL accepts an unknown length (total below 0) or an exact byte match; a regular
            // file must have exactly the planned size on disk.
            boolean complete = tidal ? (total < 0 || downloaded == total) : partFile.length() == mediaInfo.getFileSize();
            // The old file must be gone before the rename. If deleting it or the rename fails, the
            // result falls through to the incomplete path below.
            if (complete && (!file.exists() || file.delete()) && partFile.renameTo(file)) {
                return true;
            }
            L.w("Incomplete download of " + file.getName() + ": " + downloaded + " of " + total);
            FileUtils.deleteFile(partFile);
            return false;
        }

        /**
         * Sets EXISTS_LOCAL to 1 and stores the local path on every row carrying the media ID. The
         * number of updated rows is only logged, so zero rows is not treated as an error.
         */
        private void markLocal(MediaInfo mediaInfo) {
            ContentValues values = new ContentValues();
            values.put(MediaInfo.Columns.EXISTS_LOCAL.getName(), 1);
            values.put(MediaInfo.Columns.LOCAL_FILE_PATH.getName(), mediaInfo.getLocalFilePath());
            int updateCount = getContentResolver().update(MediaPlanTable.CONTENT_URI, values,
                    MediaInfo.Columns.MEDIA_ID.getName() + " = ?", new String[]{String.valueOf(mediaInfo.getMediaID())});
            L.d("Updated " + updateCount + " rows.");
        }
    }
}
