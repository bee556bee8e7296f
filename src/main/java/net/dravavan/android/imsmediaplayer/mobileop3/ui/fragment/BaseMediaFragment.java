/*
 * Base class for media playback fragments. In onCreate it reads a serialized MediaInfo from the
 * fragment arguments, and it turns subclass playback callbacks into MediaListener notifications.
 * Subclasses call onMediaPlaybackStarted to stamp the start time and post a bus event, then
 * onStarted with the duration, onProgress with positions, and onCompletion at the end. The start
 * time and duration kept by those calls are passed back to the listener later. getPreview captures
 * a scaled screenshot of the hosting window.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.db.table.MediaPlanTable;
import net.dravavan.android.imsmediaplayer.mobileop3.event.NewMediaPlayedEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.listener.InfoScreenListener;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.UIUtils;

import org.joda.time.DateTime;

/**
 * Base class for all the [media] fragments
 *
 */
public abstract class BaseMediaFragment extends Fragment
{
    /**
     * Argument key for the serialized MediaInfo. onCreate throws IllegalArgumentException when the
     * arguments or this key are missing.
     */
    protected static final String EXTRA_KEY_MEDIA_INFO = "EXTRA_KEY_MEDIA_INFO";

    protected static final int POSITION_INCREMENT_MS = 1000;

    protected MediaInfo mMediaInfo;

    /**
     * Set by onStarted and reused in every onProgress notification. It stays 0 until onStarted
     * runs.
     */
    protected long mDuration;

    /**
     * Latches on the first onCompletion so the listener hears about completion at most once.
     * Nothing here resets it, so each fragment instance reports one completion.
     */
    protected boolean mOnCompletionCalled = false;

    /**
     * Set by onMediaPlaybackStarted and handed to the listener as the start of the play. It is
     * null if completion arrives before playback was started.
     */
    protected DateTime mStartTime;

    protected InfoScreenListener mInfoScreenListener;

    private MediaListener mMediaListener;
    Bitmap bitmap;
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() == null || !getArguments().containsKey(EXTRA_KEY_MEDIA_INFO)) {
            throw new IllegalArgumentException("Use "+VideoFragment.class.getSimpleName()+".newInstance method.");
        }

        // Retrieve media info from the fragment arguments
        mMediaInfo = (MediaInfo) getArguments().getSerializable(EXTRA_KEY_MEDIA_INFO);
    }

    protected void onMediaPlaybackStarted(MediaInfo mediaInfo) {
        mStartTime = DateTime.now();
        PlayerApp.getInstance().getBus().post(new NewMediaPlayedEvent(mediaInfo));
    }

    protected void onStarted(final long mediaDuration) {
        mDuration = mediaDuration;

        if (mMediaListener != null) {
            mMediaListener.onStarted(DateTime.now(), mDuration, mMediaInfo);
        }
    }

    protected void onProgress(long currentPosition) {
        if (mMediaListener != null) {
            mMediaListener.onProgress(currentPosition, mDuration, mMediaInfo);
        }
    }

    protected void onCompletion(boolean isTrackSelectedPlay) {
        // Later calls are ignored even when isTrackSelectedPlay differs from the first call.
        if (!mOnCompletionCalled) {
            mOnCompletionCalled = true;

            if (mMediaListener != null) {
                mMediaListener.onCompletion(mStartTime, DateTime.now(), mMediaInfo, isTrackSelectedPlay);
            }
        }
    }

    protected void updateMediaInfoLocalCache(final MediaInfo mediaInfo) {
        // Appends the media ID to the table URI, so ID 42 gives CONTENT_URI/42 and the update
        // touches only that media's row.
        final Uri uri = ContentUris.withAppendedId(MediaPlanTable.CONTENT_URI, mediaInfo.getMediaID());

        final int updatedRowsCount = getActivity().getContentResolver().update(uri, mediaInfo.toContentValues(), null, null);

        L.d("Updated " + updatedRowsCount + " rows.");
    }

    /**
     * Returns null when there is no activity, window or decor view. The result is also kept in the
     * bitmap field.
     */
    public Bitmap getPreview() {
        bitmap = null;
        Activity activity = getActivity();
        if (activity == null) {
            L.w("Activity not found");
            return bitmap;
        }
        final Window window = activity.getWindow();
        if (window == null) {
            L.w("Window not found");
            return bitmap;
        }
        final View decorView = window.getDecorView();
        if (decorView == null) {
            L.w("Decor view not found");
            return bitmap;
        }
        bitmap = UIUtils.generateScaledScreenshot(decorView, 0, Bitmap.Config.ARGB_8888);

        return bitmap;
    }

    public void setMediaListener(MediaListener listener) {
        mMediaListener = listener;
    }

    public void setInfoScreenListener(InfoScreenListener listener) {
        mInfoScreenListener = listener;
    }

    public interface MediaListener {
        void onStarted(DateTime startTime, long duration, MediaInfo mediaInfo);

        void onProgress(long currentPosition, long duration, MediaInfo mediaInfo);

        void onCompletion(DateTime startTime, DateTime endTime, MediaInfo mediaInfo, boolean isTrackSelectedPlay);
    }
}
