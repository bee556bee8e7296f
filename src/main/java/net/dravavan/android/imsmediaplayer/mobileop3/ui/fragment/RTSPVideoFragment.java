/*
 * Plays a network stream in a VideoView as one item of the media sequence and ends the item when
 * the stream finishes, fails or stops moving. onCreateView parses the item's file name as a URI
 * and starts playback; onPrepared sizes the view by stretch mode, reports the duration and starts
 * a MediaObserver thread that reports the position each POSITION_INCREMENT_MS. Every end path
 * stops the observer, drops the 15-second stall check on mHandler and calls onCompletion(false).
 * onPause stores the position and onResume seeks back to it, reschedules the stall check and
 * starts a fresh observer, while getPreview grabs a frame near the current position.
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

import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.common.utils.FileUtils;
import net.dravavan.android.imsmediaplayer.common.utils.Utils;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.R;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.activity.Widget;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.UIUtils;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * the video player fragment
 */
public class RTSPVideoFragment extends BaseMediaFragment {

    /**
     * Replaced on every prepare and resume; the old one is stopped first, so its thread leaves the
     * loop at its next check.
     */
    private MediaObserver mObserver = null;

    /**
     * Opened on the same URI after playback starts; stays null if setDataSource throws, and
     * getPreview then returns null.
     */
    private MediaMetadataRetriever mMediaMetadataRetriever;

    /**
     * Video view
     */
    private VideoView mVideoView;

    /**
     * Position in ms saved by onPause and sought to by onResume; it is 0 before the first pause,
     * so the first resume seeks to the start.
     */
    private int mCurrentPosition;

    private View mPlaceHolderLayout;

    private RelativeLayout mainLayout;
    private WebView webView;
    private View view;

    /**
     * Constructor
     */
    public RTSPVideoFragment() {
    }

    /**
     * Media info goes into the arguments Bundle as a Serializable under the same key PdfFragment
     * uses.
     */
    public static RTSPVideoFragment newInstance( MediaInfo mediaInfo ) {
        Bundle args = new Bundle();
        args.putSerializable( "EXTRA_KEY_MEDIA_INFO", mediaInfo );
        RTSPVideoFragment fragment = new RTSPVideoFragment();
        fragment.setArguments( args );
        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        // Inflate the layout for this fragment
        view = inflater.inflate(
            R.layout.fragment_video, container,
            false );

        // A tap anywhere on the root opens the info screen when a listener is set.
        view.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v ) {

                if ( mInfoScreenListener != null ) {
                    mInfoScreenListener.showInfoScreen();
                }
            }
        } );

        // Registered on creation and unregistered in onDestroyView.
        PlayerApp.getInstance().getBus().register( this );

        mPlaceHolderLayout = view.findViewById( R.id.placeHolderLayout );
        mPlaceHolderLayout.setVisibility( View.INVISIBLE );

        TextView trackTextView = (TextView) view.findViewById( R.id.trackTextView );
        trackTextView.setText( mMediaInfo.getMediaTitle() );

        onMediaPlaybackStarted( mMediaInfo );

        // Here the file name holds the stream address; it is parsed as a URI rather than resolved
        // as a local file.
        String url = mMediaInfo.getFileName();

        L.d( "Url: " + url );
        L.d( "duration: " + mMediaInfo.getDuration() );

        Uri uri = Uri.parse( url );

        try {
            mVideoView = (VideoView) view.findViewById( R.id.videoView );
            mVideoView.setOnPreparedListener( new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared( MediaPlayer mp ) {

                    L.d( "onPrepared" );
                    RelativeLayout.LayoutParams layoutParams;

                    // KEEP fits the video inside the screen with its aspect ratio kept; any other
                    // mode fills the parent.
                    switch ( mMediaInfo.getStretchMode() ) {
                        case KEEP:
                            layoutParams = getLayoutParamsForKeep( mp );
                            break;
                        default:
                            layoutParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
                            break;
                    }

                    layoutParams.addRule( RelativeLayout.CENTER_IN_PARENT );
                    mVideoView.setLayoutParams( layoutParams );

                    // Reports the VideoView's duration in ms to the base class once the stream is
                    // ready.
                    onStarted( mVideoView.getDuration() );

                    // Without this, a second prepare would leave the previous observer thread
                    // reporting beside the new one.
                    if ( mObserver != null ) {

                        mObserver.stop();
                        mObserver = null;

                    }
                    mObserver = new MediaObserver();
                    new Thread( mObserver ).start();
                }
            } );
            mVideoView.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion( MediaPlayer mp ) {

                    L.d( "onCompletion" );

                    // Stops the observer and the pending stall check before ending, so neither
                    // reports progress nor fires after the item ends.
                    if ( mObserver != null ) {
                        mObserver.stop();
                    }

                    if ( mHandler != null ) {
                        mHandler.removeCallbacks( mCheckProgressRunnable );
                    }

                    RTSPVideoFragment.this.onCompletion( false );
                }
            } );
            mVideoView.setOnInfoListener( new MediaPlayer.OnInfoListener() {

                @Override
                public boolean onInfo( MediaPlayer mp, int what, int extra ) {
                    // Returning false leaves info events unhandled.
                    return false;
                }
            } );
            mVideoView.setOnErrorListener( new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError( MediaPlayer mp, int what, int extra ) {

                    L.w( "onError: " + what + ", extra: " + extra );

                    if ( mObserver != null ) {
                        mObserver.stop();
                    }

                    if ( mHandler != null ) {
                        mHandler.removeCallbacks( mCheckProgressRunnable );
                    }

                    RTSPVideoFragment.this.onCompletion( false );

                    // Returning true marks the error handled, so MediaPlayer does not also call
                    // the completion listener and the item ends once, from here.
                    return true;
                }
            } );
            mVideoView.setVideoURI( uri );
            mVideoView.requestFocus();
            // start is called at once; onPrepared above runs later, once the stream is ready.
            mVideoView.start();

            // Only getPreview uses this retriever; it reads frames from the same stream.
            try {
                mMediaMetadataRetriever = new MediaMetadataRetriever();
                // A failure here is only logged: playback goes on and getPreview returns null.
                mMediaMetadataRetriever.setDataSource( getActivity(), uri );
            } catch ( Exception ee ) {
                L.w( "Can't create media metadata retriever", ee );
            }

        } catch ( Exception e ) {
            // A setup failure ends the item the same way as a playback error; the view is still
            // returned.
            L.e( "Error", e );

            if ( mObserver != null ) {
                mObserver.stop();
            }

            if ( mHandler != null ) {
                mHandler.removeCallbacks( mCheckProgressRunnable );
            }

            this.onCompletion( false );

        }
        // Same cleanup of the previous WebView as in PdfFragment: only while attached and only
        // when isSDAvailable is false, with the stored reference cleared so it is not cleaned
        // twice.
        if ( isAdded() ) {
            WebView mWebView = PlayerApp.getInstance()
                .getPreviousWebview();

            if ( mWebView != null ) {

                if ( !PlayerApp.getInstance().isSDAvailable() ) {

                    mWebView.getSettings().setJavaScriptEnabled( false );
                    Widget.clearCache( getActivity(), 0 );
                    getActivity().deleteDatabase( "webview.db" );
                    getActivity().deleteDatabase( "webviewCache.db" );
                    mWebView.loadUrl( "about:blank" );
                    UIUtils.setWebViewClick( mWebView, mInfoScreenListener );
                    PlayerApp.getInstance().setPreviousWebView( null );
                }
            }
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        if ( mObserver != null ) {
            mObserver.stop();
        }

        // A paused stream does not move; onResume schedules the stall check again.
        if ( mHandler != null ) {
            mHandler.removeCallbacks( mCheckProgressRunnable );
        }

        // Position is read after pausing, so the stored value matches where playback stopped.
        mVideoView.pause();
        mCurrentPosition = mVideoView.getCurrentPosition();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Removing first keeps one pending stall check; the first check runs 15 s after each
        // resume.
        if ( mHandler != null ) {
            mHandler.removeCallbacks( mCheckProgressRunnable );
            mHandler.postDelayed( mCheckProgressRunnable, 15000L );
        }

        mVideoView.seekTo( mCurrentPosition );
        mVideoView.start();

        if ( mObserver != null ) {
            mObserver.stop();
            mObserver = null;
        }
        // A new observer each resume, because onPause stopped the old one and its stop flag never
        // resets.
        mObserver = new MediaObserver();
        new Thread( mObserver ).start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops the observer thread before the view goes away.
        if ( mObserver != null ) {
            mObserver.stop();
            mObserver = null;
        }

        // Release errors are ignored; the field is nulled so getPreview returns null from here on.
        if ( mMediaMetadataRetriever != null ) {
            try {
                mMediaMetadataRetriever.release();
            } catch ( Exception e ) {
                // already released
            }
            mMediaMetadataRetriever = null;
        }

        PlayerApp.getInstance().getBus().unregister( this );
    }

    @Override
    public Bitmap getPreview() {
        Bitmap bitmap = null;
        // Returns null unless both the video view and the shared retriever exist, even on the path
        // that opens its own retriever.
        if ( ( mVideoView != null ) && ( mMediaMetadataRetriever != null ) ) {
            int currentPositionMillis = mVideoView.getCurrentPosition();
            // Retrievers take microseconds: 12345 ms becomes 12345000 µs; the long multiply keeps
            // positions past about 35 minutes from overflowing an int.
            long currentPositionMicroSec = currentPositionMillis * 1000L;

            // When isAppRunInAmazonFS is true, a new FFmpegMediaMetadataRetriever is opened per
            // call on the local file path rather than the stream URI, takes the closest sync
            // frame, and is released in finally even if reading throws.
            if ( PlayerApp.getInstance().isAppRunInAmazonFS() ) {
                FFmpegMediaMetadataRetriever mediaMetadataRetriever = new FFmpegMediaMetadataRetriever();
                try {
                    mediaMetadataRetriever.setDataSource( mMediaInfo.getLocalFile().toString(), new HashMap<String,
                        String>() );
                    bitmap = mediaMetadataRetriever.getFrameAtTime( currentPositionMicroSec, FFmpegMediaMetadataRetriever
                        .OPTION_CLOSEST_SYNC );
                } finally {
                    mediaMetadataRetriever.release();
                }
            } else {
                // OPTION_CLOSEST decodes to the exact time rather than the nearest key frame; if
                // no frame comes back, a screen capture is used instead, chosen by
                // isAppRunInPhilips.
                bitmap = mMediaMetadataRetriever.getFrameAtTime( currentPositionMicroSec,
                    MediaMetadataRetriever.OPTION_CLOSEST );

                if ( bitmap == null ) {
                    if ( PlayerApp.getInstance().isAppRunInPhilips() ) {
                        bitmap = UIUtils.getScreenCapPhilips();
                    } else {
                        bitmap = FileUtils.getScreenCap();
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Returns layout parameters for [KEEP] mode according to the ratio of the
     * video and screen
     *
     * @param mp the Media Player
     * @return the layout parameters
     */
    private RelativeLayout.LayoutParams getLayoutParamsForKeep( MediaPlayer mp ) {
        RelativeLayout.LayoutParams result;

        int videoWidth = mp.getVideoWidth();
        int videoHeight = mp.getVideoHeight();
        // A zero video height gives Infinity or NaN here; the comparison below then yields a zero
        // height or a zero width.
        float videoProportion = (float) videoWidth / (float) videoHeight;

        // Get the width of the screen
        Point size = Utils.getScreenSize( getActivity() );
        int screenWidth = size.x;
        int screenHeight = size.y;
        float screenProportion = (float) screenWidth / (float) screenHeight;

        // Wider than the screen fills the width: 1920x1080 video on a 1280x1024 screen gives
        // 1280x720; otherwise it fills the height: 640x480 on 1920x1080 gives 1440x1080.
        if ( videoProportion > screenProportion ) {
            result = new RelativeLayout.LayoutParams( screenWidth, (int) ( (float) screenWidth / videoProportion ) );
        } else {
            result = new RelativeLayout.LayoutParams( (int) ( videoProportion * (float) screenHeight ), screenHeight );
        }

        return result;
    }

    /**
     * Reports the playback progress every second until stopped
     */
    private class MediaObserver implements Runnable {
        /**
         * Set from the main thread and read by the observer thread, hence atomic; once true it
         * never resets.
         */
        private AtomicBoolean stop = new AtomicBoolean( false );

        /**
         * Stops observing
         */
        public void stop() {
            stop.set( true );
        }

        @Override
        public void run() {

            int millis;
            while ( !stop.get() ) {
                try {

                    // Runs off the main thread; any exception, an interrupted sleep included, is
                    // swallowed and the loop goes on until stop is set.
                    millis = mVideoView.getCurrentPosition();
                    RTSPVideoFragment.this.onProgress( millis );
                    Thread.sleep( POSITION_INCREMENT_MS );
                } catch ( Exception ex ) {
                    // do nothing
                }
            }
        }
    }

    /**
     * The stored the last progress of the media playback
     */
    private int mProgress = 0;

    /**
     * The handler for checking the progress of the media playback. The check
     * interval is 15 seconds.
     */
    private Handler mHandler = new Handler();

    /**
     * The runnable for checking the progress of the media playback. The check
     * interval is 15 seconds.
     */
    private Runnable mCheckProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // Scheduled by onResume and then by itself every 15 s while the position keeps
            // changing.
            checkMediaStreamProgress();
        }
    };

    /**
     * Checks whether media stream is going or not
     */
    private void checkMediaStreamProgress() {
        // Compares the position with the one saved at the last check, starting from 0: 42000
        // against 27000 gives a delta of 15000, so the position is saved and the check reposted;
        // an unchanged position gives 0 and ends the item, as does a stream still at 0 at the
        // first check. Math.abs lets a backward jump count as movement.
        int current = mVideoView.getCurrentPosition();
        int delta = Math.abs( mProgress - current );

        if ( delta == 0 ) {
            mHandler.removeCallbacks( mCheckProgressRunnable );
            if ( mObserver != null ) {
                mObserver.stop();
            }
            RTSPVideoFragment.this.onCompletion( false );
        } else if ( mHandler != null ) {
            mProgress = mVideoView.getCurrentPosition();
            mHandler.removeCallbacks( mCheckProgressRunnable );
            mHandler.postDelayed( mCheckProgressRunnable, 15000L );
        }
    }

}
