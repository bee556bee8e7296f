/*
 * Shows a local image for the media duration. onCreateView checks the file, decodes it at a size
 * near the screen and picks a scale type from the stretch mode. It then starts the pixel shifter
 * and a progress ticker on mHandler, which ends the item once the duration has passed. mShownAt is
 * stamped just before the first tick is posted, and the ticker measures elapsed time from it.
 * onDestroyView removes the ticker and stops the shifter so that neither runs after the view is
 * gone.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.common.utils.Utils;
import net.dravavan.android.imsmediaplayer.mobileop3.R;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;

/**
 * Shows a local image, laid out by its stretch mode, for the media duration.
 */
public class ImageFragment extends BaseMediaFragment {

    private final Handler mHandler = new Handler();

    private MediaFragmentHelper.PixelShifter mPixelShifter;

    private long mShownAt;

    /**
     * Reports the elapsed time once a second and ends the item when the duration has passed.
     */
    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // SystemClock.uptimeMillis is the clock Handler.postDelayed schedules on, so elapsed
            // time and tick delays agree, and neither counts deep sleep.
            long elapsed = SystemClock.uptimeMillis() - mShownAt;
            if (elapsed >= mDuration) {
                onCompletion(false);
            } else {
                onProgress(elapsed);
                // The next delay is capped at the time left, so the last tick lands on the end.
                // For example, with one-second steps, a 10500 ms duration and 10000 ms elapsed,
                // the next run comes 500 ms later and completes the item instead of waiting until
                // 11000 ms.
                mHandler.postDelayed(this, Math.min(POSITION_INCREMENT_MS, mDuration - elapsed));
            }
        }
    };

    public ImageFragment() { }

    public static ImageFragment newInstance(MediaInfo mediaInfo) {
        Bundle args = new Bundle();
        args.putSerializable("EXTRA_KEY_MEDIA_INFO", mediaInfo);
        ImageFragment fragment = new ImageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // skipIfMissing has already reported completion when it returns true, so no view is
        // created.
        if (MediaFragmentHelper.skipIfMissing(this)) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_image, container, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInfoScreenListener != null) {
                    mInfoScreenListener.showInfoScreen();
                }
            }
        });
        // The start is reported before decoding. A decode failure then ends the item through
        // onCompletion.
        onMediaPlaybackStarted(mMediaInfo);
        Bitmap bitmap = decodeForScreen(mMediaInfo.getLocalFile().getPath());
        if (bitmap == null) {
            L.w("Can't decode image: " + mMediaInfo.getFileName());
            onCompletion(false);
            // This early return posts no ticker and creates no shifter, so onDestroyView only
            // finds a null mPixelShifter.
            return view;
        }
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        imageView.setScaleType(getScaleType(mMediaInfo.getStretchMode()));
        imageView.setImageBitmap(bitmap);

        MediaFragmentHelper.releasePreviousWebView(this);
        // The shifter is created only on this path, which is why onDestroyView checks it for null.
        mPixelShifter = new MediaFragmentHelper.PixelShifter(view.findViewById(R.id.mainLayout));
        mPixelShifter.start();

        onStarted(mMediaInfo.getDuration());
        mShownAt = SystemClock.uptimeMillis();
        // The first tick is capped like later ones, so a duration shorter than one step completes
        // on that first run.
        mHandler.postDelayed(mProgressRunnable, Math.min(POSITION_INCREMENT_MS, mDuration));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this removal, a pending tick could call onProgress or onCompletion after the
        // view is destroyed.
        mHandler.removeCallbacks(mProgressRunnable);
        if (mPixelShifter != null) {
            mPixelShifter.stop();
        }
    }

    /**
     * KEEP keeps the ratio inside the screen, CROP fills it and cuts the overflow, STRETCH (and an
     * unknown mode) fills it exactly.
     */
    private static ImageView.ScaleType getScaleType(MediaInfo.StretchMode mode) {
        if (mode == MediaInfo.StretchMode.KEEP) {
            return ImageView.ScaleType.FIT_CENTER;
        }
        return mode == MediaInfo.StretchMode.CROP ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_XY;
    }

    /**
     * Decodes the file at a power-of-two reduction that still covers the screen, so large pictures
     * don't exhaust memory. Null when the file isn't an image.
     */
    private Bitmap decodeForScreen(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        Point screen = Utils.getScreenSize(getActivity());
        int sampleSize = 1;
        // The floor of 1 lets the loop end even if the screen size reads as 0. Once sampleSize*2
        // is larger than the image side, the quotient is 0, which is less than 1.
        int width = Math.max(1, screen.x), height = Math.max(1, screen.y);
        // The sample size doubles while the halved image would still cover the screen on both
        // axes. For example, a 4000x3000 image on a 1920x1080 screen gives 2000x1500, which covers
        // it, so the size becomes 2; 1000x750 would not cover it, so the loop stops and the image
        // decodes at 2000x1500.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
