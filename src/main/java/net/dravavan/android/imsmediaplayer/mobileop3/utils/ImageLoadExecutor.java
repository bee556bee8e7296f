package net.dravavan.android.imsmediaplayer.mobileop3.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;

/**
 * The Runnable form of ImageLoadTask for executors: loads an image into an ImageView, or caches a
 * playlist entry's cover file and hands the entry back to the listener with its row. Results are
 * applied on the activity's UI thread.
 */
public class ImageLoadExecutor implements Runnable {

    public interface PlayListListener {
        void getTrack(MediaInfo mediaInfo, int pos);
    }

    private final String mUrl;
    private final Activity mActivity;
    private ImageView mImageView;
    private MediaInfo mMediaInfo;
    private PlayListListener mListener;
    private int mPosition;

    public ImageLoadExecutor(String url, ImageView imageView, Activity activity) {
        mUrl = url;
        mImageView = imageView;
        mActivity = activity;
    }

    public ImageLoadExecutor(String url, MediaInfo mediaInfo, PlayListListener listener, int position, Activity activity) {
        mUrl = url;
        mMediaInfo = mediaInfo;
        mListener = listener;
        mPosition = position;
        mActivity = activity;
    }

    @Override
    public void run() {
        final Bitmap bitmap = ImageLoadTask.loadBitmap(mUrl);
        if (bitmap == null || mActivity == null || Thread.currentThread().isInterrupted()) {
            return;
        }
        if (mMediaInfo != null) {
            ImageLoadTask.saveTidalFile(bitmap, mMediaInfo.getMediaBlockId());
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mImageView != null) {
                    mImageView.setImageBitmap(bitmap);
                } else if (mListener != null) {
                    mListener.getTrack(mMediaInfo, mPosition);
                }
            }
        });
    }
}
