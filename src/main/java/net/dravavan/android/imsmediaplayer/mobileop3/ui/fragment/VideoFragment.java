/*
 * Plays one locally stored video full screen in a VideoView and reports its lifecycle through the
 * callbacks inherited from BaseMediaFragment. It calls onStarted with the duration once the video
 * is prepared, onProgress from a background MediaObserver, and onCompletion(false) when the clip
 * ends, fails, or its local file is missing. onCreate checks the file first, and onCreateView
 * wires the prepare, completion and error listeners, starts playback and opens a
 * MediaMetadataRetriever that getPreview uses to grab the current frame. When the player config
 * enables it, a Handler chain shifts the root layout's padding every three minutes, and
 * onDestroyView stops the observer and that chain, releases the retriever and unregisters from the
 * event bus.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.dravavan.android.imsmediaplayer.common.model.PlayerConfigBackFile;
import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.common.utils.FileUtils;
import net.dravavan.android.imsmediaplayer.common.utils.Utils;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.R;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.activity.Widget;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.UIUtils;

import org.joda.time.DateTime;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * Shows a video view to the user. The VideoView takes up the whole screen.
 */
public class VideoFragment extends BaseMediaFragment {
    /**
     * Video View
     */
    private VideoView mVideoView;
    /**
     * Opened on the same URI as the video in onCreateView and read by getPreview; it is released
     * and set to null in onDestroyView.
     */
    private MediaMetadataRetriever mMediaMetadataRetriever;
    private View view;
    private View mPlaceHolderLayout;
    private RelativeLayout rootLayout;

    private WebView webView;

    /**
     * The video view current position
     */
    private int mCurrentPosition;

    /**
     * Handler used for the pixel shift to avoid the burn out effect
     */
    private final Handler mHandlerPixelShift = new Handler();
    /**
     * The same instance is passed to postDelayed and removeCallbacks, so removal in onDestroyView
     * cancels whichever shift is pending.
     */
    private final Runnable mPixelShiftRunnable = new Runnable() {

        @Override
        public void run() {
            pixelShift();
        }
    };
    /**
     * 3 × 60 × 1000 = 180,000 ms, so the padding moves every three minutes.
     */
    private final long PIXEL_SHIFT_DELAY = 3 * 60 * 1000;
    /**
     * Replaced rather than reused, because once a MediaObserver is stopped its flag is never
     * cleared.
     */
    private MediaObserver mObserver = null;

    public VideoFragment() { }

    /**
     * Returns a new instance of this fragment for the given media.
     */
    public static VideoFragment newInstance(MediaInfo mediaInfo) {
        // Video data
        Bundle args = new Bundle();
        args.putSerializable("EXTRA_KEY_MEDIA_INFO", mediaInfo);

        // Video Fragment
        VideoFragment fragment = new VideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before any view exists. A missing local file clears the cached existsLocal flag,
        // only when it was set, and ends the item at once with onCompletion(false). mStartTime is
        // stamped with now first, since playback never starts for this item.
        if (mMediaInfo.getLocalFile() == null || !mMediaInfo.getLocalFile().exists()) {
            L.w("Local file not found: " + mMediaInfo.getFileName());
            if (mMediaInfo.isExistsLocal()) {
                mMediaInfo.setExistsLocal(false);
                updateMediaInfoLocalCache(mMediaInfo);
            }
            mStartTime = DateTime.now();
            onCompletion(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_video, container, false);
        // Clicks anywhere on the fragment open the info screen. The listener may be null, so it is
        // checked on each click.
        view.setOnClickListener(v -> {
            if (mInfoScreenListener != null) {
                mInfoScreenListener.showInfoScreen();
            }
        });
        // Paired with the unregister call in onDestroyView.
        PlayerApp.getInstance().getBus().register(this);
        mPlaceHolderLayout = view.findViewById(R.id.placeHolderLayout);
        mPlaceHolderLayout.setVisibility(View.INVISIBLE);
        TextView trackTextView = view.findViewById(R.id.trackTextView);

        trackTextView.setText(mMediaInfo.getMediaTitle());
        onMediaPlaybackStarted(mMediaInfo);
        final String url = mMediaInfo.getLocalFile().toString();

        L.d("Url: " + url);
        L.d("duration: " + mMediaInfo.getDuration());
        Uri uri = Uri.parse(url);
        try {
            rootLayout = view.findViewById(R.id.mainLayout);
            mVideoView = view.findViewById(R.id.videoView);
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    L.d("onPrepared");
                    RelativeLayout.LayoutParams params;
                    // KEEP fits the video inside the screen without changing its aspect ratio.
                    // Every other stretch mode gives the view the whole parent.
                    switch (mMediaInfo.getStretchMode()) {
                        case KEEP:
                            params = getLayoutParamsForKeep(mp);
                            break;
                        default:
                            params = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.MATCH_PARENT);
                            break;
                    }
                    // Centering matters for KEEP, where the view is smaller than the screen on one
                    // axis.
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    mVideoView.setLayoutParams(params);

                    // Pixel shift starts only after the video is prepared, and only when a player
                    // config exists and enables it. A pending shift is dropped first, so a second
                    // prepare keeps one chain.
                    if(PlayerConfigBackFile.getInstance().getPlayerConfig() != null && PlayerConfigBackFile.getInstance().getPlayerConfig().isPixelShift()) {
                        mHandlerPixelShift.removeCallbacks(mPixelShiftRunnable);
                        mHandlerPixelShift.postDelayed(mPixelShiftRunnable, PIXEL_SHIFT_DELAY);
                    }
                    // The duration comes from the prepared player, in milliseconds.
                    onStarted(mVideoView.getDuration());

                    // onPrepared can run more than once, so the earlier observer is told to stop
                    // before a new thread starts polling.
                    if (mObserver != null) {
                        mObserver.stop();
                        mObserver = null;
                    }
                    mObserver = new MediaObserver();
                    new Thread(mObserver).start();
                }

            });
            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    L.d("onCompletion");
                    if (mObserver != null) {
                        mObserver.stop();
                    }
                    // The qualifier is required: inside this listener, the name onCompletion
                    // resolves to the listener's own onCompletion(MediaPlayer), which hides the
                    // fragment's method.
                    VideoFragment.this.onCompletion(false);
                }

            });
            mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    L.w("onError: " + what + ", extra: " + extra);

                    if (mObserver != null) {
                        mObserver.stop();
                    }

                    onCompletion(false);
                    // Returning true marks the error as handled, so the VideoView does not also
                    // call the completion listener, which would end the item a second time.
                    return true;
                }

            });
            // All three listeners are attached before the URI is set and playback starts.
            mVideoView.setVideoURI(uri);
            mVideoView.requestFocus();
            mVideoView.start();

            //Check if media metadata retriver can be created
            try {
                // A retriever failure is only logged, and playback goes on.
                mMediaMetadataRetriever = new MediaMetadataRetriever();
                mMediaMetadataRetriever.setDataSource(getActivity(), uri);
            } catch (Exception ee) {
                L.w("Can't create media metadata retriever", ee);
            }
        } catch (Exception e) {
            // Any setup failure stops the observer and ends the item through onCompletion(false).
            L.e("Error", e);
            if (mObserver != null) {
                mObserver.stop();
            }
            onCompletion(false);
        }
        // A WebView that PlayerApp kept from an earlier web item is wound down here when
        // isSDAvailable reports false. Scripts are turned off, caches and WebView databases are
        // removed and the page is blanked. The reference is then cleared, so this cleanup runs
        // once for each kept WebView.
        if (isAdded()) {
            WebView mWebView = PlayerApp.getInstance().getPreviousWebview();
            if (mWebView != null) {
                if (!PlayerApp.getInstance().isSDAvailable()) {
                    mWebView.getSettings().setJavaScriptEnabled(false);
                    Widget.clearCache(getActivity(), 0);
                    getActivity().deleteDatabase("webview.db");
                    getActivity().deleteDatabase("webviewCache.db");
                    mWebView.loadUrl("about:blank");
                    // click to show information screen
                    UIUtils.setWebViewClick(mWebView, mInfoScreenListener);
                    PlayerApp.getInstance().setPreviousWebView(null);
                }
            }
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mObserver != null) {
            mObserver.stop();
        }

        // Pausing before reading the position saves where playback actually stopped, and onResume
        // seeks back to it. The pixel-shift chain keeps running while paused.
        mVideoView.pause();
        mCurrentPosition = mVideoView.getCurrentPosition();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first resume mCurrentPosition is still 0, so this seeks to the start. Later
        // resumes return to the position saved in onPause.
        mVideoView.seekTo(mCurrentPosition);
        mVideoView.start();

        if (mObserver != null) {
            mObserver.stop();
            mObserver = null;
        }
        mObserver = new MediaObserver();
        new Thread(mObserver).start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mObserver != null) {
            mObserver.stop();
            mObserver = null;
        }

        if (mHandlerPixelShift != null) {
            mHandlerPixelShift.removeCallbacks(mPixelShiftRunnable);
        }

        // release may throw if the retriever was already released. The exception is ignored and
        // the field set to null, so getPreview returns null from then on.
        if (mMediaMetadataRetriever != null) {
            try {
                mMediaMetadataRetriever.release();
            } catch (Exception e) {
                // already released
            }
            mMediaMetadataRetriever = null;
        }

        PlayerApp.getInstance().getBus().unregister(this);
    }

    @Override
    public Bitmap getPreview() {
        // Stays null when either the view or the retriever is missing, for example after
        // onDestroyView.
        Bitmap image = null;
        if (mVideoView != null && mMediaMetadataRetriever != null) {
            long currentPosition = mVideoView.getCurrentPosition();
            // getFrameAtTime takes microseconds, so 12,345 ms becomes 12,345,000 µs.
            currentPosition *= 1000 ; //convert to microseconds for compatibility

            // When isAppRunInAmazonFS is true, a separate FFmpegMediaMetadataRetriever is opened
            // on the file path for each call and released after one frame. It asks for the nearest
            // sync frame, and no screen-capture fallback applies if it returns null.
            if (PlayerApp.getInstance().isAppRunInAmazonFS()) {
                L.v("App is running in Amazon Fire Stick, screenshot is taken via FFmpeg Media Metadata Retriever");
                FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
                retriever.setDataSource(mMediaInfo.getLocalFile().toString(), new HashMap<>());
                image = retriever.getFrameAtTime(currentPosition, FFmpegMediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                retriever.release();
            } else {
                // OPTION_CLOSEST returns the frame nearest the position, not only the nearest key
                // frame.
                image = mMediaMetadataRetriever.getFrameAtTime(currentPosition, MediaMetadataRetriever.OPTION_CLOSEST);

                if (image == null) {
                    //fallback to the cap screen if the MediaMetadataRetriever fails
                    if (PlayerApp.getInstance().isAppRunInPhilips()) {
                        image = UIUtils.getScreenCapPhilips();
                    } else {
                        image = FileUtils.getScreenCap();
                    }
                }
            }
        }
        return image;
    }

    /**
     * Fits the video inside the screen by comparing sar (video width/height) with dar (screen
     * width/height). Example: a 1600×800 video (sar 2.0) on a 1280×1024 screen (dar 1.25) is
     * wider, so it gets 1280×640. An 800×1600 video (sar 0.5) on a 1920×1080 screen gets 540×1080.
     * A zero video height makes sar Infinity or NaN, which yields 0 on one axis.
     */
    private RelativeLayout.LayoutParams getLayoutParamsForKeep(MediaPlayer mp) {
        RelativeLayout.LayoutParams result;

        int vw = mp.getVideoWidth();
        int vh = mp.getVideoHeight();
        float sar = (float) vw / (float) vh;

        Point point = Utils.getScreenSize(getActivity());
        int dw = point.x;
        int dh = point.y;

        float dar = (float) dw / (float) dh;
        if (sar > dar) {
            result = new RelativeLayout.LayoutParams(dw, (int) (dw / sar));
        } else {
            result = new RelativeLayout.LayoutParams((int) (dh * sar), dh);
        }

        return result;
    }

    /**
     * Moves a 2 pixel padding to the next side of the root layout, then schedules itself again after
     * PIXEL_SHIFT_DELAY.
     */
    private void pixelShift() {
        // Until rootLayout is set, no padding changes, but the chain keeps rescheduling itself.
        if (rootLayout == null) {
            mHandlerPixelShift.postDelayed(mPixelShiftRunnable, PIXEL_SHIFT_DELAY);
        } else {
            // In left-to-right layouts the cycle is none → left → right → top → bottom → left, one
            // 2 px side at a time. Each branch tests the side set last; for example, left padding
            // makes getPaddingStart positive, so right comes next.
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
            // Rescheduling from inside the task keeps the chain alive until onDestroyView removes
            // the pending callback.
            mHandlerPixelShift.postDelayed(mPixelShiftRunnable, PIXEL_SHIFT_DELAY);
        }
    }

    /**
     * Track the progress of the media playing
     */
    private class MediaObserver implements Runnable {

        /**
         * An AtomicBoolean, because the flag is set on the main thread and read by the polling
         * thread.
         */
        private AtomicBoolean stop = new AtomicBoolean(false);

        public void stop() {
            stop.set(true);
        }

        @Override
        public void run() {
            // Only the stop flag ends the loop. Any exception, including InterruptedException from
            // the sleep, is swallowed. onProgress is called on this background thread, not the
            // main thread.
            while (!stop.get()) {
                try {
                    onProgress(mVideoView.getCurrentPosition());
                    //wait 1 sec before the next update call
                    Thread.sleep(POSITION_INCREMENT_MS);
                } catch (Exception e) {

                }
            }
        }
    };
}
