/*
 * Plays one local audio file through MediaPlayer and shows its title. onCreateView builds the
 * player and prepares it asynchronously; onPrepared reports the duration, starts playback if the
 * fragment is resumed and begins progress polling. Completion, a player error or a setup exception
 * all go through finish, which releases the player and reports the end. Pause and resume follow
 * the fragment lifecycle once the player is prepared. Destroying the view only releases the
 * player.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.mobileop3.R;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;

/**
 * Plays a local audio file to its end with MediaPlayer and shows its title.
 */
public class AudioFragment extends BaseMediaFragment implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Handler() binds to the looper of the thread that constructs the fragment.
     */
    private final Handler mHandler = new Handler();

    /**
     * Null before onCreateView and after release.
     */
    private MediaPlayer mPlayer;

    /**
     * True only between onPrepared and release; start and pause are called only while it is set.
     */
    private boolean mPrepared;

    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mPlayer != null) {
                onProgress(mPlayer.getCurrentPosition());
                // Keeps polling only while a player exists, so release stops the loop even if
                // removeCallbacks misses a run.
                mHandler.postDelayed(this, POSITION_INCREMENT_MS);
            }
        }
    };

    public AudioFragment() { }

    public static AudioFragment newInstance(MediaInfo mediaInfo) {
        Bundle args = new Bundle();
        args.putSerializable("EXTRA_KEY_MEDIA_INFO", mediaInfo);
        AudioFragment fragment = new AudioFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the helper says to skip, no view and no player are created.
        if (MediaFragmentHelper.skipIfMissing(this)) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_audio, container, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInfoScreenListener != null) {
                    mInfoScreenListener.showInfoScreen();
                }
            }
        });
        ((TextView) view.findViewById(R.id.trackTextView)).setText(mMediaInfo.getMediaTitle());
        MediaFragmentHelper.releasePreviousWebView(this);
        onMediaPlaybackStarted(mMediaInfo);
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setDataSource(mMediaInfo.getLocalFile().getPath());
            // Asynchronous, so the UI thread isn't blocked; playback begins in onPrepared.
            mPlayer.prepareAsync();
        } catch (Exception e) {
            L.e("Error", e);
            // Any exception during setup ends the item, yet the view is still returned.
            finish();
        }
        return view;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        onStarted(mp.getDuration());
        // If the fragment was paused while preparing, onResume starts playback instead.
        if (isResumed()) {
            mp.start();
        }
        mHandler.postDelayed(mProgressRunnable, POSITION_INCREMENT_MS);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finish();
    }

    /**
     * Handled, so MediaPlayer doesn't also report completion; the item ends once.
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
        // Handles both a resume after a pause and a first start that was deferred because
        // preparation finished while paused.
        if (mPrepared && mPlayer != null) {
            mPlayer.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPrepared && mPlayer != null) {
            mPlayer.pause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases without calling onCompletion, so tearing down the view doesn't report the item
        // as ended.
        release();
    }

    private void finish() {
        release();
        onCompletion(false);
    }

    private void release() {
        // Release can run twice (finish, then onDestroyView); the second call finds mPlayer null
        // and does nothing.
        mHandler.removeCallbacks(mProgressRunnable);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
    }
}
