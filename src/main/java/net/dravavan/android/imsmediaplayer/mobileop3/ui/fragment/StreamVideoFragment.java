/*
 * Plays a stream URL in a VideoView, with the fragment as its prepared, completion and error
 * listener. onCreateView wires up the view. The first onPrepared starts the duration cap, the
 * pixel shifter and the progress ticker, all on one Handler. onPause saves the playback position
 * and onResume seeks back to it. Every way the item ends goes through finish, which clears the
 * Handler, stops the shifter and playback, and only then reports completion.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.mobileop3.R;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;

/**
 * Plays a Smooth Streaming (.ism) link on a VideoView, as the RTSP sibling plays its link. The
 * item ends when the stream ends or fails, or once the media duration has passed (a live stream
 * has no end of its own).
 */
public class StreamVideoFragment extends BaseMediaFragment implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private final Handler mHandler = new Handler();

    private VideoView mVideoView;

    private MediaFragmentHelper.PixelShifter mPixelShifter;

    private int mCurrentPosition;

    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // The position is read from the VideoView on each tick.
            onProgress(mVideoView.getCurrentPosition());
            mHandler.postDelayed(this, POSITION_INCREMENT_MS);
        }
    };

    /**
     * This is the duration cap. It ends the item even when the stream never completes.
     */
    private final Runnable mPlayNextMediaRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    public StreamVideoFragment() { }

    public static StreamVideoFragment newInstance(MediaInfo mediaInfo) {
        Bundle args = new Bundle();
        args.putSerializable("EXTRA_KEY_MEDIA_INFO", mediaInfo);
        StreamVideoFragment fragment = new StreamVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInfoScreenListener != null) {
                    mInfoScreenListener.showInfoScreen();
                }
            }
        });
        // The placeholder is hidden because a stream has no local cover to show.
        view.findViewById(R.id.placeHolderLayout).setVisibility(View.INVISIBLE);
        ((TextView) view.findViewById(R.id.trackTextView)).setText(mMediaInfo.getMediaTitle());
        onMediaPlaybackStarted(mMediaInfo);
        L.d("Url: " + mMediaInfo.getFileName() + ", duration: " + mMediaInfo.getDuration());
        try {
            mVideoView = (VideoView) view.findViewById(R.id.videoView);
            mVideoView.setOnPreparedListener(this);
            mVideoView.setOnCompletionListener(this);
            mVideoView.setOnErrorListener(this);
            // The item's file name is used directly as the stream URL.
            mVideoView.setVideoURI(Uri.parse(mMediaInfo.getFileName()));
            mVideoView.requestFocus();
        } catch (Exception e) {
            L.e("Error", e);
            // After a setup failure the item is finished, but the view is still returned and the
            // shifter is still created.
            finish();
        }
        MediaFragmentHelper.releasePreviousWebView(this);
        // The shifter is only created here and is started on the first preparation.
        mPixelShifter = new MediaFragmentHelper.PixelShifter(view.findViewById(R.id.mainLayout));
        return view;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        L.d("onPrepared");
        // In KEEP mode, the video's reported size sets the view to fit the screen at the video's
        // ratio.
        mVideoView.setLayoutParams(MediaFragmentHelper.stretchParams(getActivity(), mMediaInfo.getStretchMode(),
                mp.getVideoWidth(), mp.getVideoHeight()));
        if (mDuration == 0) {
            // First preparation only: a resume prepares again.
            onStarted(mMediaInfo.getDuration());
            mHandler.postDelayed(mPlayNextMediaRunnable, mDuration);
            mPixelShifter.start();
        }
        // The old ticker is removed before a new one is posted, so a second preparation after
        // resume leaves only one ticker running.
        mHandler.removeCallbacks(mProgressRunnable);
        mHandler.postDelayed(mProgressRunnable, POSITION_INCREMENT_MS);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        L.d("onCompletion");
        finish();
    }

    /**
     * Handled, so the VideoView doesn't also report completion; the item ends once.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        L.w("onError: " + what + ", extra: " + extra);
        finish();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mVideoView != null) {
            // On the first resume the saved position is 0. Before the stream is prepared,
            // VideoView holds the start request until preparation finishes.
            mVideoView.seekTo(mCurrentPosition);
            mVideoView.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoView != null) {
            mHandler.removeCallbacks(mProgressRunnable);
            mVideoView.pause();
            // The position is read after pausing, so the saved value matches where playback
            // stopped.
            mCurrentPosition = mVideoView.getCurrentPosition();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stop();
    }

    private void stop() {
        // Passing null removes every pending runnable on the Handler, covering both the ticker and
        // the duration cap.
        mHandler.removeCallbacksAndMessages(null);
        if (mPixelShifter != null) {
            mPixelShifter.stop();
        }
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
    }

    private void finish() {
        // Stopping first means no ticker, cap or player callback can fire after completion has
        // been reported.
        stop();
        onCompletion(false);
    }
}
