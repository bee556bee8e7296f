/*
 * Plays a stream link through an ExoPlayer pipeline: an HTTP extractor sample source feeds one
 * video and one audio MediaCodec renderer, and the video is drawn on a SurfaceView. On the first
 * DRM item of a run, the Conax add-device call goes first; its result comes back through mHandler
 * and sets a static flag, and the player then starts only if the view still exists. When
 * playWhenReady is first committed, the item reports its duration from the media info and starts
 * an end timer, progress polling and the pixel shifter. Stream end, a player error, a video crypto
 * error, the timer or a setup exception all end the item through finish, which releases and
 * reports. onDestroyView releases without reporting.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment;

import android.media.MediaCodec;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import ashtbit.net.conax.conax.device.DrmDeviceInformation;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultHttpDataSource;

import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.mobileop3.R;
import net.dravavan.android.imsmediaplayer.mobileop3.conax.ConaxOTTAccountAdaptor;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;

/**
 * Plays a DRM protected stream link (.isml, .mpd) through ExoPlayer. Before the first DRM item of
 * a run the device is added to the Conax OTT account; the licence itself is the stream's DRM
 * system's to grant, so playback starts after that attempt whatever its outcome. The item ends at
 * the stream's end, on an error, or once the media duration has passed.
 */
public class ExoDRMVideoFragment extends BaseMediaFragment {

    /**
     * With the segment count, the sample source buffers 64 segments of 64 KiB, i.e. 4 MiB.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 64;
    /**
     * User agent sent by the HTTP data source.
     */
    private static final String USER_AGENT = "Android";

    /**
     * Set once the device is in the Conax account, so later DRM items skip the portal.
     */
    private static boolean sDeviceAdded;

    /**
     * Also passed to both renderers as their event handler, so listener callbacks arrive on this
     * handler's thread; release clears everything posted to it.
     */
    private final Handler mHandler = new Handler();

    /**
     * Null before startPlayer and after release; the progress runnable stops once it is null.
     */
    private ExoPlayer mPlayer;
    private SurfaceView mSurfaceView;
    private ProgressBar mProgressBar;
    /**
     * Created with the view, started on the first commit and stopped in release.
     */
    private MediaFragmentHelper.PixelShifter mPixelShifter;

    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mPlayer != null) {
                onProgress(mPlayer.getCurrentPosition());
                // Polls the position every POSITION_INCREMENT_MS until the player is released.
                mHandler.postDelayed(this, POSITION_INCREMENT_MS);
            }
        }
    };

    /**
     * End timer: stops the item once the media's configured duration has elapsed, even if the
     * stream is still running.
     */
    private final Runnable mPlayNextMediaRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    private final ExoPlayer.Listener mPlayerListener = new ExoPlayer.Listener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            L.d("onPlayerStateChanged: " + playWhenReady + ", " + playbackState);
            // The spinner is visible only while preparing or buffering.
            mProgressBar.setVisibility(playbackState == ExoPlayer.STATE_PREPARING
                    || playbackState == ExoPlayer.STATE_BUFFERING ? View.VISIBLE : View.GONE);
            // The stream's own end finishes the item before the timer does.
            if (playbackState == ExoPlayer.STATE_ENDED) {
                finish();
            }
        }

        @Override
        public void onPlayWhenReadyCommitted() {
            // This callback can fire more than once; the start sequence runs only while mDuration
            // is still 0, and the timer uses whatever mDuration holds after onStarted.
            if (mDuration == 0) {
                onStarted(mMediaInfo.getDuration());
                // For example, a media duration of 30000 ends the item 30 s after the first
                // commit.
                mHandler.postDelayed(mPlayNextMediaRunnable, mDuration);
                mHandler.postDelayed(mProgressRunnable, POSITION_INCREMENT_MS);
                mPixelShifter.start();
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            L.w("Error: " + error.getMessage());
            finish();
        }
    };

    private final MediaCodecVideoTrackRenderer.EventListener mVideoListener = new MediaCodecVideoTrackRenderer.EventListener() {
        @Override
        public void onDroppedFrames(int count, long elapsed) {
            L.v("onDroppedFrames: " + count);
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            // The display width is scaled by the pixel aspect ratio; for example, 720×576 at 1.42
            // gives 1022×576 for the stretch calculation.
            mSurfaceView.setLayoutParams(MediaFragmentHelper.stretchParams(getActivity(), mMediaInfo.getStretchMode(),
                    (int) (width * pixelWidthHeightRatio), height));
        }

        @Override
        public void onDrawnToSurface(Surface surface) {
            L.v("onDrawnToSurface");
        }

        @Override
        public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
            // Only logged; the item then ends through a player error, the stream's end or the
            // timer.
            L.e("onDecoderInitializationError: " + e.getMessage());
        }

        /**
         * No keys for the content: the stream can't be shown.
         */
        @Override
        public void onCryptoError(MediaCodec.CryptoException e) {
            L.e("onCryptoError: " + e.getMessage());
            // Unlike the audio renderer's crypto error, this one ends the item.
            finish();
        }

        @Override
        public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
            L.v("onDecoderInitialized: " + decoderName);
        }
    };

    private final MediaCodecAudioTrackRenderer.EventListener mAudioListener = new MediaCodecAudioTrackRenderer.EventListener() {
        @Override
        public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
            // Audio failures are only logged, so video can continue without sound.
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
            L.v("onDecoderInitialized: " + decoderName);
        }
    };

    public ExoDRMVideoFragment() { }

    public static ExoDRMVideoFragment newInstance(MediaInfo mediaInfo) {
        Bundle args = new Bundle();
        args.putSerializable("EXTRA_KEY_MEDIA_INFO", mediaInfo);
        ExoDRMVideoFragment fragment = new ExoDRMVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rtsp_exo_video, container, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInfoScreenListener != null) {
                    mInfoScreenListener.showInfoScreen();
                }
            }
        });
        mSurfaceView = (SurfaceView) view.findViewById(R.id.videoSurfaceView);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mPixelShifter = new MediaFragmentHelper.PixelShifter(view.findViewById(R.id.mainLayout));
        MediaFragmentHelper.releasePreviousWebView(this);
        onMediaPlaybackStarted(mMediaInfo);
        // Skips the Conax portal once an earlier attempt has succeeded.
        if (sDeviceAdded) {
            startPlayer();
        } else {
            new ConaxOTTAccountAdaptor.Builder().setDrmDeviceInfo(new DrmDeviceInformation()).build()
                    .doLoginAddDeviceToConax(new ConaxOTTAccountAdaptor.ConaxOTTListener() {
                        @Override
                        public void onAddedDeviceToConax(final boolean successful) {
                            // Hands the result to mHandler so the flag and player setup run on the
                            // handler's thread; release drops this post if it hasn't run yet.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    L.i("Device added to Conax: " + successful);
                                    // OR keeps the flag true once set; a failure leaves it false,
                                    // so the next DRM item retries, but this item plays either
                                    // way.
                                    sDeviceAdded |= successful;
                                    // A missing view means the fragment was torn down while
                                    // waiting, so no player is started.
                                    if (getView() != null) {
                                        startPlayer();
                                    }
                                }
                            });
                        }
                    });
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        release();
    }

    private void startPlayer() {
        try {
            L.d("Url: " + mMediaInfo.getFileName() + ", duration: " + mMediaInfo.getDuration());
            // Two renderers, playback starts after 2500 ms of buffered media, and resumes after a
            // rebuffer at 5000 ms.
            mPlayer = ExoPlayer.Factory.newInstance(2, 2500, 5000);
            mPlayer.addListener(mPlayerListener);
            ExtractorSampleSource sampleSource = new ExtractorSampleSource(Uri.parse(mMediaInfo.getFileName()),
                    new DefaultHttpDataSource(USER_AGENT, null), new DefaultAllocator(BUFFER_SEGMENT_SIZE),
                    BUFFER_SEGMENT_SIZE * BUFFER_SEGMENT_COUNT, new Extractor[0]);
            // No DRM session manager is passed, and clear samples may play before keys exist;
            // scale to fit, 5000 ms allowed joining time, dropped frames reported in batches of
            // 50.
            MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(sampleSource, null, true,
                    MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000, null, mHandler, mVideoListener, 50);
            MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, null, true,
                    mHandler, mAudioListener);
            // The renderer count must match the 2 given to the factory.
            mPlayer.prepare(new TrackRenderer[]{videoRenderer, audioRenderer});
            // Sent after prepare; the player delivers the surface to the video renderer.
            mPlayer.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE,
                    mSurfaceView.getHolder().getSurface());
            // Committing this triggers onPlayWhenReadyCommitted, which starts the timers.
            mPlayer.setPlayWhenReady(true);
        } catch (Exception e) {
            L.e("Error", e);
            // Setup failure ends the item immediately.
            finish();
        }
    }

    private void release() {
        // Clears the end timer, progress polling and any pending Conax result in one call.
        mHandler.removeCallbacksAndMessages(null);
        if (mPixelShifter != null) {
            mPixelShifter.stop();
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void finish() {
        release();
        // Release comes first, so no timer or listener can end the item a second time after it has
        // been reported.
        onCompletion(false);
    }
}
