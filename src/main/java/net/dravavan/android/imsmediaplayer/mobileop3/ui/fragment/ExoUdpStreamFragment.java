/*
 * Plays one UDP media stream in a fragment with ExoPlayer: onCreateView builds a UdpDataSource
 * feeding one ExtractorSampleSource, shares it between a video and an audio renderer, and draws
 * video onto a SurfaceView. Once the player commits to playing, a timer set to the media duration
 * plus five seconds ends playback. A one-minute check ends it early if the position stops moving.
 * Player end, player errors, dropped frames and video crypto errors also end it, each through
 * releasePlayerAndCloseDataSource followed by onCompletion(false). mPlayer, dataSource, mObserver
 * and the handlers are the shared state, and onDestroyView tears them down.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.TransferListener;
import com.google.android.exoplayer.upstream.UdpDataSource;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.dravavan.android.imsmediaplayer.common.model.PlayerConfigBackFile;
import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfig;
import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.R;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;

public class ExoUdpStreamFragment extends BaseMediaFragment {

    /**
     * Used both as the allocator's segment size and as the unit of the sample source buffer: 64
     * segments of 65,536 bytes give 4,194,304 bytes (4 MiB).
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;

    private static final int BUFFER_SEGMENT_COUNT = 64;

    private static final String RAW_RES_FOLDER = "raw";

    /**
     * A Handler created with no Looper binds to the thread that constructs the fragment; it runs
     * the stall check and the next-media timer.
     */
    private final Handler mHandler = new Handler();

    /**
     * Passed to both renderers, so their event listener callbacks are delivered through this
     * handler.
     */
    private final Handler mHandlerPlayer = new Handler();

    private final Handler mHandlerPixelShift = new Handler();

    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    /**
     * Delay in milliseconds between layout shifts: 180,000 ms is three minutes.
     */
    private final long PIXEL_SHIFT_DELAY = 180000;

    private MediaObserver mObserver = null;

    private SurfaceView surfaceView;

    WifiManager.MulticastLock multicastLock;

    private RelativeLayout rootLayout;

    private static final String USER_AGENT = "Android";

    /**
     * pixelShift re-posts this runnable itself, so once started it repeats every
     * PIXEL_SHIFT_DELAY.
     */
    private final Runnable mPixelShiftRunnable = new Runnable() {
        public void run() {
            pixelShift();
        }
    };

    /**
     * Last position in ms seen by checkMediaStreamProgress; starting at 0 means a stream still at
     * position 0 one minute after the check is armed counts as stalled.
     */
    private int mProgress = 0;

    // compare progress every minute to detect a stalled stream
    private Runnable mCheckProgressRunnable = new Runnable() {
        @Override
        public void run() {
            checkMediaStreamProgress();
        }
    };

    /**
     * Posted by onPlayWhenReadyCommitted to fire at duration plus 5000 ms; for a 60,000 ms media
     * item it runs 65,000 ms after the commit.
     */
    private final Runnable mPlayNextMediaRunnable = new Runnable() {
        @Override
        public void run() {
            if (mObserver != null) {
                mObserver.stop();
            }
            releasePlayerAndCloseDataSource();
            onCompletion(false);
        }
    };


        /**
         * Video renderer events: dropped frames and crypto errors end playback, while the other
         * callbacks only log.
         */
        MediaCodecVideoTrackRenderer.EventListener mMediaCodecVideoTrackRendererEventListener = new MediaCodecVideoTrackRenderer.EventListener() {
        @Override
        public void onDroppedFrames(int count, long elapsed) {
            // The renderer is built with 50 as its dropped-frame count to notify at, so this fires
            // after frames start dropping in bulk.
            L.v("onDroppedFrames");
            releasePlayerAndCloseDataSource();
            onCompletion(false);
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            L.v("onVideoSizeChanged");
        }

        @Override
        public void onDrawnToSurface(Surface surface) {
            L.v("onDrawnToSurface");
        }

        @Override
        public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
            L.v("onDecoderInitializationError: " + e.getMessage());
        }

        @Override
        public void onCryptoError(MediaCodec.CryptoException e) {
            L.v("onCryptoError: " + e.getMessage());
            releasePlayerAndCloseDataSource();
            onCompletion(false);
        }

        @Override
        public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
            L.v("onDecoderInitialized: " + decoderName);
        }
    };

    /**
     * Each onPlayWhenReadyCommitted call appends the same next-media runnable, so the list can
     * hold it more than once.
     */
    private ArrayList<Runnable> mRunnableArrayList = new ArrayList<Runnable>();

    // seek position to apply once playback starts, -1 if none
    private int mSavedSeekTo = -1;

    /**
     * Maps ExoPlayer state ints to names for logging; capacity 5 matches the five entries put in
     * the static block.
     */
    private static final SparseArray<String> EXO_PLAYER_STATES = new SparseArray<String>(5);

    // ExoPlayer state and error listener
    private ExoPlayer.Listener mExoPlayerListener = new ExoPlayer.Listener() {


        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // A state missing from EXO_PLAYER_STATES logs as null rather than failing.
            L.d("onPlayerStateChanged: " + playWhenReady + ": " + EXO_PLAYER_STATES.get(playbackState));


            // Every transition to READY hides the spinner and restarts the one-minute stall check,
            // so the first comparison happens a full minute after the latest READY.
            if (playbackState == ExoPlayer.STATE_READY) {
                progressBar.setVisibility(View.GONE);
                if (mHandler != null){
                    mHandler.removeCallbacks(mCheckProgressRunnable);
                    mHandler.postDelayed(mCheckProgressRunnable, 60000);
                }
            } else if (playbackState == ExoPlayer.STATE_PREPARING) {
                // The spinner gets a fixed tint through MULTIPLY before it is shown while the
                // source prepares.
                progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FEC93C"), PorterDuff.Mode.MULTIPLY);
                progressBar.setVisibility(View.VISIBLE);
            }
            // ENDED stops the observer thread before releasing, the same order used by the error
            // paths.
            if (playbackState == ExoPlayer.STATE_ENDED) {
                progressBar.setVisibility(View.GONE);

                if (mObserver != null) {
                    mObserver.stop();
                }
                releasePlayerAndCloseDataSource();
                onCompletion(false);
            }

        }



        @Override
        public void onPlayWhenReadyCommitted() {

            // A seek happens only when mSavedSeekTo holds a position of zero or more; -1 skips it.
            if (mSavedSeekTo >= 0){
                L.v("onPrepared: " + mSavedSeekTo);
                mPlayer.seekTo(mSavedSeekTo);
            }

            L.v("Before getting getDuration");
            // Duration in ms from the media info, used both for the end timer and for onStarted.
            long duration = mMediaInfo.getDuration();
            // Removing first keeps a single pending end timer if this callback runs more than
            // once.
            mHandler.removeCallbacks(mPlayNextMediaRunnable);
            int additionalWaitTime = 5000; // wait for 5 seconds
            mHandler.postDelayed(mPlayNextMediaRunnable, duration + additionalWaitTime);
            // save, for further destroy
            mRunnableArrayList.add(mPlayNextMediaRunnable);

            onStarted(duration);
            // create observer
            if (mObserver != null) {
                // The old observer is flagged to stop so its thread leaves its loop before a
                // replacement thread starts.
                mObserver.stop();
                mObserver = null;
            }

            mObserver = new MediaObserver();
            // The observer runs on its own thread, sleeping in one-second steps until stop is
            // called.
            new Thread(mObserver).start();
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Any playback error ends the item the same way as a normal end.
            L.w("Error: " + error.getMessage());
            if (mObserver != null) {
                mObserver.stop();
            }
            releasePlayerAndCloseDataSource();
            onCompletion(false);
        }

    };


    private ExoPlayer mPlayer;

    private ProgressBar progressBar;
    private PlayerConfig playerConfig;
    private AudioManager audioManager;

    // --------------------------- start udp specific area -----------------------

    private static final String EXTRA_KEY_CURRENT_POSITION = "EXTRA_KEY_CURRENT_POSITION";

    /**
     * Audio renderer events only log, so audio errors never end playback, unlike the video crypto
     * and dropped-frame cases.
     */
    private MediaCodecAudioTrackRenderer.EventListener mMediaCodecAudioTrackRendererEventListener = new MediaCodecAudioTrackRenderer.EventListener() {
        @Override
        public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
            L.e("onAudioTrackInitializationError: " + e.getMessage());
        }

        @Override
        public void onAudioTrackWriteError(AudioTrack.WriteException e) {
            L.e("onAudioTrackWriteError: " + e.getMessage());
        }

        @Override
        public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
            L.e("onDecoderInitializationError: " + e.getMessage());
        }

        @Override
        public void onCryptoError(MediaCodec.CryptoException e) {
            L.e("onCryptoError: " + e.getMessage());
        }

        @Override
        public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
            L.d(String.format("onDecoderInitialized %s, %d, %d", decoderName, elapsedRealtimeMs, initializationDurationMs));
        }
    };


    /**
     * Closed by releasePlayerAndCloseDataSource; an IOException on close is printed and ignored.
     */
    DataSource dataSource;

    /**
     * Stores the MediaInfo as a Serializable fragment argument under EXTRA_KEY_MEDIA_INFO, so it
     * stays with the fragment's arguments across re-creation.
     */
    public static ExoUdpStreamFragment newInstance(MediaInfo mediaInfo) {
        Bundle args = new Bundle();
        args.putSerializable("EXTRA_KEY_MEDIA_INFO", mediaInfo);
        ExoUdpStreamFragment fragment = new ExoUdpStreamFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // --------------------------- end udp specific area -------------------------

    public ExoUdpStreamFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rtsp_exo_video, container, false);

        // A tap anywhere on the root view opens the info screen if a listener is set.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInfoScreenListener != null) {
                    mInfoScreenListener.showInfoScreen();
                }
            }
        });


        // The stall check is armed before the player exists; if the player is built but never
        // moves off position 0 within a minute, that check ends playback.
        if (mHandler != null){
            mHandler.removeCallbacks(mCheckProgressRunnable);
            mHandler.postDelayed(mCheckProgressRunnable, 60000);
        }

        // get config
        playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // register to bus
        PlayerApp.getInstance().getBus().register(this);
        // notify app about playback
        onMediaPlaybackStarted(mMediaInfo);

        // save current playback
        PlayerApp.getInstance().setCurrentMediaInfo(mMediaInfo);

        try {


            rootLayout = ((RelativeLayout) view.findViewById(R.id.mainLayout));

            surfaceView = (SurfaceView) view.findViewById(R.id.videoSurfaceView);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

            // Audio output properties are read only for logging.
            L.v("PROPERTY_OUTPUT_FRAMES_PER_BUFFER: " + audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
            // 1. Instantiate the player.
            int rendererCount = 2;
            // The player buffers 2.5 s before starting and 5 s after a rebuffer; rendererCount 2
            // matches the two renderers passed to prepare.
            int minBufferMs = 2500;
            int minRebufferMs = 5000;

            mPlayer = ExoPlayer.Factory.newInstance(rendererCount, minBufferMs, minRebufferMs);
            mPlayer.addListener(mExoPlayerListener);


            L.v("PROPERTY_OUTPUT_SAMPLE_RATE: " + audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
            try {
                // The media file name is parsed directly as the stream URI that the UDP source
                // opens.
                String uri = mMediaInfo.getFileName();
                L.d("Uri: " + uri);
                L.d("duration: " + mMediaInfo.getDuration());

                // for udp

                Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
                // The transfer listener callbacks are empty; 2000 is passed as the maximum UDP
                // packet size in bytes.
                dataSource = new UdpDataSource(new TransferListener() {
                    @Override
                    public void onTransferStart() {

                    }

                    @Override
                    public void onBytesTransferred(int bytesTransferred) {

                    }

                    @Override
                    public void onTransferEnd() {

                    }
                }, 2000);


                // 2. Construct renderers.

                ExtractorSampleSource sampleSource = new ExtractorSampleSource(Uri.parse(uri), dataSource, allocator, BUFFER_SEGMENT_SIZE * BUFFER_SEGMENT_COUNT, new Extractor[0]);
                // The audio renderer reads from the same sample source as video, with no DRM
                // session manager and clear samples allowed to play.
                MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, null, true, mHandlerPlayer, mMediaCodecAudioTrackRendererEventListener);

                // The video renderer scales to fit, allows 5000 ms of joining time, and reports
                // dropped frames in batches of 50 to the video listener.
                MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(sampleSource,
                        null, true, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000, null, mHandlerPlayer, mMediaCodecVideoTrackRendererEventListener, 50);

                // Index order here is the renderer order the player uses: video first, audio
                // second.
                TrackRenderer[] renderers = new TrackRenderer[] {videoRenderer, audioRenderer};

                // 3. Connect the player to the renderers.
                mPlayer.prepare(renderers);
                // Both messages go to the player after prepare: full volume for audio, and the
                // SurfaceView's surface as the video output.
                mPlayer.sendMessage(audioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, 1.0f);
                mPlayer.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surfaceView.getHolder().getSurface());

                mPlayer.setPlayWhenReady(true);
            } catch (Exception e) {
                // A failure while building the source or renderers releases whatever was created
                // and ends the item immediately.
                L.e("Error", e);
                if (mObserver != null) {
                    mObserver.stop();
                }
                releasePlayerAndCloseDataSource();
                onCompletion(false);
            }

        } catch (Exception e) {
            // The outer catch covers view lookups, casts and player creation that run before the
            // inner try.
            L.e("Error", e);
            if (mObserver != null) {
                mObserver.stop();
            }
            releasePlayerAndCloseDataSource();
            onCompletion(false);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPlayer != null) {
            // Position is stored as int milliseconds, so the cast wraps positions past
            // Integer.MAX_VALUE (about 24.8 days).
            outState.putInt(EXTRA_KEY_CURRENT_POSITION, (int) mPlayer.getCurrentPosition());
        }
    }

    @Override
    public void onDestroyView() {
        // The observer thread is stopped and the player released and nulled before the pending
        // timers are cancelled.
        super.onDestroyView();
        if (mObserver != null) {
            mObserver.stop();
            mObserver = null;
        }

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        if (mHandler != null) {
            mHandler.removeCallbacks(mPlayNextMediaRunnable);
        }
        if (mHandlerPixelShift != null) {
            mHandlerPixelShift.removeCallbacks(mPixelShiftRunnable);
        }
        // unregister from bus
        PlayerApp.getInstance().getBus().unregister(this);
    }

    // move layout to prevent image burning on screen
    private void pixelShift() {

        // Without a layout yet, the shift is only re-scheduled, so it retries three minutes later.
        if (rootLayout == null) {
            mHandlerPixelShift.postDelayed(mPixelShiftRunnable, PIXEL_SHIFT_DELAY);
            return;
        }
        // The padding steps through a cycle of 2-pixel offsets: from none to left, then right
        // (start in left-to-right layouts), then top, then bottom, and back to left, moving one
        // step per call.
        if (rootLayout.getPaddingBottom() > 0) {
            rootLayout.setPadding(2, 0, 0, 0);
        } else if (rootLayout.getPaddingTop() > 0) {
            rootLayout.setPadding(0, 0, 0, 2);
        } else if (rootLayout.getPaddingStart() > 0) {
            rootLayout.setPadding(0, 0, 2, 0);
        } else if (rootLayout.getPaddingEnd() > 0) {
            rootLayout.setPadding(0, 2, 0, 0);
        } else {
            rootLayout.setPadding(2, 0, 0, 0);
        }
        mHandlerPixelShift.postDelayed(mPixelShiftRunnable, PIXEL_SHIFT_DELAY);
    }

    // check progress of media, finish playback if the position has not moved
    private void checkMediaStreamProgress() {
        if (mPlayer != null) {
            // Both values are positions in ms; mProgress holds the position seen one minute
            // earlier.
            long progressDiff = Math.abs(mProgress - mPlayer.getCurrentPosition());

            // An unchanged position after a minute is treated as a stalled stream and ends the
            // item.
            if (progressDiff == 0){
                mHandler.removeCallbacks(mCheckProgressRunnable);
                if (mObserver != null) {
                    mObserver.stop();
                }
                releasePlayerAndCloseDataSource();
                onCompletion(false);
            }else if (mHandler != null){
                // The stream is moving, so the current position becomes the new baseline and the
                // check is re-armed for another minute.
                mProgress = (int) mPlayer.getCurrentPosition();
                mHandler.removeCallbacks(mCheckProgressRunnable);
                mHandler.postDelayed(mCheckProgressRunnable, 60000);
            }
        }
    }

    private void releasePlayerAndCloseDataSource() {
        // Cleanup order: hide the spinner, cancel the stall check, release the player, then close
        // the UDP source.
        if (progressBar != null){
            progressBar.setVisibility(View.GONE);
        }
        if (mHandler != null){
            mHandler.removeCallbacks(mCheckProgressRunnable);
        }
        if (mPlayer != null) {
            mPlayer.release();
        }
        if (dataSource != null){
            try {
                dataSource.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void acquireMulticastLockOverWifi(){
        // Android filters incoming multicast packets over Wi-Fi unless a multicast lock is held,
        // which UDP multicast streams rely on.
        Context context = getActivity().getApplicationContext();
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        multicastLock = wm.createMulticastLock("multicastLock");
        // Reference counting means each acquire needs its own release before the lock is actually
        // dropped.
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();
    }

    private void releaseMulticastLockOverWifi(){
        if (multicastLock != null){
            // Nulling after release makes a second call do nothing instead of releasing again.
            multicastLock.release();
            multicastLock = null;
        }
    }

    /**
     * Runs a loop that wakes each second and exits once the stop flag is set; the AtomicBoolean
     * lets the main thread stop it safely across threads.
     */
    private class MediaObserver implements Runnable {

        private AtomicBoolean stop = new AtomicBoolean(false);

        public void stop() {
            stop.set(true);
        }

        public AtomicBoolean getStop() {
            return stop;
        }

        @Override
        public void run() {
            // After stop is called the loop ends within about one second, at the next wake-up.
            while (!stop.get()) {
                try {
                    // Interruptions and other exceptions from sleep are swallowed, so only the
                    // stop flag ends the loop.
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
            }
        }
    }

    static {
        // Fills the state-name table used by onPlayerStateChanged logging.
        EXO_PLAYER_STATES.put(ExoPlayer.STATE_BUFFERING, "STATE_BUFFERING");
        EXO_PLAYER_STATES.put(ExoPlayer.STATE_ENDED, "STATE_ENDED");
        EXO_PLAYER_STATES.put(ExoPlayer.STATE_IDLE, "STATE_IDLE");
        EXO_PLAYER_STATES.put(ExoPlayer.STATE_PREPARING, "STATE_PREPARING");
        EXO_PLAYER_STATES.put(ExoPlayer.STATE_READY, "STATE_READY");
    }
}
