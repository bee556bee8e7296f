/*
 * Plays one YouTube video in a fragment and reports start, progress and completion to the base
 * class. onCreateView builds a YouTubePlayerView. The player loads the video id once it reports
 * successful initialization. A background MediaObserver thread polls the player's current time and
 * passes it to onProgress; it is replaced on resume and on load, and every path that reports
 * completion stops it first. A handler-posted runnable forces completion if the player stays
 * paused, stopped or buffering for 15 seconds, and is cancelled when playback resumes or buffering
 * ends.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.concurrent.atomic.AtomicBoolean;

import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;

public class YoutubeFragment extends BaseMediaFragment implements YouTubePlayer.OnInitializedListener, YouTubePlayer.PlayerStateChangeListener, YouTubePlayer.PlaybackEventListener {


    /**
     * Thumbnail URL template; getPreview fills %s with the video id.
     */
    private static final String YOU_TUBE_PREVIEW_URL = "http://img.youtube.com/vi/%s/maxresdefault.jpg";
    /**
     * 15 * 1000 = 15000 ms between a pause, stop or buffering start and the forced completion.
     */
    private static final long TIMEOUT_DELAY = 15 * 1000;

    /**
     * The polling runnable currently running. Its stop flag never resets, so a stopped observer is
     * replaced with a new one rather than restarted.
     */
    private MediaObserver mObserver = null;
    private YouTubePlayerView mYouTubePlayerView;
    private YouTubePlayer mYouTubePlayer;
    /**
     * Only the forced-completion runnable is posted here, so removeCallbacks on this handler is
     * enough to cancel it.
     */
    private final Handler mHandler = new Handler();

    /**
     * Fallback ending: stops polling and reports completion as though the video had finished,
     * unless onPlaying or onBuffering(false) cancels it first.
     */
    private final Runnable mForceCompleteRunnable = new Runnable() {

        @Override
        public void run() {
            if (mObserver != null) {
                mObserver.stop();
            }
            onCompletion(false);
        }
    };

    /**
     * Passes the media info through the fragment arguments, which the framework keeps when it
     * recreates the fragment.
     */
    public static YoutubeFragment newInstance(MediaInfo mediaInfo) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("EXTRA_KEY_MEDIA_INFO", mediaInfo);

        YoutubeFragment fragment = new YoutubeFragment();
        fragment.setArguments(bundle);
        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // mMediaInfo is dereferenced here, so it must already be set when the view is created.
        L.d("YouTube video id: " + mMediaInfo.getYouTubeVideoId());
        L.d("duration: " + mMediaInfo.getDuration());

        // Playback start is reported before the player exists; the duration only follows later,
        // through onStarted in onLoaded.
        onMediaPlaybackStarted(mMediaInfo);

        try {
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);

            relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            mYouTubePlayerView = new YouTubePlayerView(getActivity());
            mYouTubePlayerView.setLayoutParams(relativeParams);
            // Initialization is asynchronous; its result arrives in onInitializationSuccess or
            // onInitializationFailure on this fragment.
            mYouTubePlayerView.initialize("YOUR_YOUTUBE_API_KEY", this);
            // Tapping the player asks the host for the info screen, but only when a listener has
            // been set.
            mYouTubePlayerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mInfoScreenListener != null) {
                        mInfoScreenListener.showInfoScreen();
                    }
                }
            });

            return mYouTubePlayerView;

        } catch (Exception ex) {

            // If building the view fails, playback is reported as finished and no view is
            // returned, which also makes onResume skip the delayed play.
            L.e("Error", ex);
            if (mObserver != null) {
                mObserver.stop();
            }
            onCompletion(false);

            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Waits 1000 ms before playing. If the player is not initialized yet, this does nothing,
        // and loadVideo starts playback instead. Without a view (its setup failed) there is
        // nothing to play.
        if (mYouTubePlayerView != null) {
            mYouTubePlayerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mYouTubePlayer != null) {
                        mYouTubePlayer.play();
                    }
                }
            }, 1000);
        }

        // Stopping the old observer first keeps a single thread polling the player.
        if (mObserver != null) {
            mObserver.stop();
            mObserver = null;
        }
        // Polling can start before the player is ready, because each pass skips onProgress while
        // mYouTubePlayer is null.
        mObserver = new MediaObserver();
        new Thread(mObserver).start();


    }


    @Override
    public void onDestroy() {

        // Free the player and drop a pending forced completion before the base class tears the
        // fragment down.
        if (mYouTubePlayer != null) {
            mYouTubePlayer.release();
        }
        mHandler.removeCallbacks(mForceCompleteRunnable);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mYouTubePlayer != null) {
            mYouTubePlayer.pause();
        }
        // The observer is only stopped here, not cleared; onResume replaces it.
        if (mObserver != null) {
            mObserver.stop();
        }
    }


    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // Kept for play, pause and release, and read by the polling thread.
        mYouTubePlayer = player;
        player.setPlayerStateChangeListener(this);
        player.setShowFullscreenButton(false);
        player.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
        player.setPlaybackEventListener(this);

        // A restored player keeps its previous video, so the video is loaded only on a fresh
        // initialization.
        if (!wasRestored) {
            player.loadVideo(mMediaInfo.getYouTubeVideoId());
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        // Any initialization failure ends playback at once.
        L.d("onInitializationFailure: " + result.name());
        if (mObserver != null) {
            mObserver.stop();
        }
        onCompletion(false);
    }

    @Override
    public void onLoading() {
        L.d("onLoading");
    }

    @Override
    public void onLoaded(String videoId) {
        L.d("onLoaded");

        // The duration is known only after loading, so onStarted is called here rather than in
        // onCreateView, and polling restarts with it.
        onStarted(mYouTubePlayer.getDurationMillis());

        if (mObserver != null) {
            mObserver.stop();
            mObserver = null;
        }
        mObserver = new MediaObserver();
        new Thread(mObserver).start();
    }

    @Override
    public void onAdStarted() {

    }

    @Override
    public void onVideoStarted() {
        L.d("onVideoStarted");
    }

    /**
     * Normal end of the video: polling stops and completion is reported.
     */
    @Override
    public void onVideoEnded() {
        if (mObserver != null) {
            mObserver.stop();
            mObserver = null;
        }
        onCompletion(false);
    }

    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason) {
        if (mObserver != null) {
            mObserver.stop();
        }
        L.v("errorReason:" + errorReason);
        onCompletion(false);
    }


    @Override
    public void onPlaying() {
        L.d("onPlaying");
        // Playback resumed, so a pending forced completion is dropped.
        mHandler.removeCallbacks(mForceCompleteRunnable);

    }

    /**
     * Example: buffering starts at 0 s, which schedules completion at 15 s; a pause at 5 s removes
     * that and reschedules it for 20 s, and onPlaying before then cancels it.
     */
    @Override
    public void onPaused() {
        L.d("onPaused");

        //borro el proximo force porque si estaba algun otro corriendo se retrasa
        mHandler.removeCallbacks(mForceCompleteRunnable);

        //pero a los 15 seg, llamo yo a onCompletion por las dudas
        mHandler.postDelayed(mForceCompleteRunnable, TIMEOUT_DELAY);

    }

    @Override
    public void onStopped() {
        L.d("onStopped");

        //borro el proximo force porque si estaba algun otro corriendo se retrasa
        mHandler.removeCallbacks(mForceCompleteRunnable);

        //pero a los 15 seg, llamo yo a onCompletion por las dudas
        mHandler.postDelayed(mForceCompleteRunnable, TIMEOUT_DELAY);

    }

    @Override
    public void onBuffering(boolean isBuffering) {
        L.d("onBuffering: " + isBuffering);
        // Each buffering start posts another runnable. A single onBuffering(false), onPlaying,
        // pause or stop removes every pending copy.
        if (isBuffering) {
            //si empezó a bufferear, llamo yo a onCompletion por las dudas y se resetea la accion si entre medio llamo a onPlaying o onPause
            mHandler.postDelayed(mForceCompleteRunnable, TIMEOUT_DELAY);
        } else {
            //si llama onbuffering(false) remuevo el postDelayed del forcecomplete
            mHandler.removeCallbacks(mForceCompleteRunnable);
        }
    }

    @Override
    public void onSeekTo(int newPositionMillis) {
        L.d("onSeekTo: " + newPositionMillis);
    }

    @Override
    public Bitmap getPreview() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // loadImageSync blocks the calling thread until the thumbnail is fetched and decoded.
        return imageLoader.loadImageSync(String.format(YOU_TUBE_PREVIEW_URL, mMediaInfo.getYouTubeVideoId()));
    }

    /**
     * Worker loop that reports the player position until stop() is called from another thread.
     */
    private class MediaObserver implements Runnable {
        private AtomicBoolean stop = new AtomicBoolean(false);

        public void stop() {
            stop.set(true);
        }

        @Override
        public void run() {
            // The AtomicBoolean makes a stop() called on another thread visible to this loop.
            while (!stop.get()) {
                try {
                    if (mYouTubePlayer != null) {
                        onProgress(mYouTubePlayer.getCurrentTimeMillis());
                    }
                    // POSITION_INCREMENT_MS sets the polling interval. An exception in one pass is
                    // ignored, so only stop() ends the loop.
                    Thread.sleep(POSITION_INCREMENT_MS);
                } catch (Exception pEx) {
                }
            }
        }


    }



}
