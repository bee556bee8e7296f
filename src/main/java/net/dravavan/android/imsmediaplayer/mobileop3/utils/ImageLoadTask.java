package net.dravavan.android.imsmediaplayer.mobileop3.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.common.utils.FileUtils;

/**
 * Loads an image from a url into an ImageView. With a track, the cover is also cached as the
 * 500x500 file of its media block and shown blurred behind the track layout.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

    /**
     * Receives a playlist entry whose cover (or details) has been loaded, with its row.
     */
    public interface PlayListListener {
        void getTrack(MediaInfo mediaInfo, int pos);
    }

    private final String mUrl;
    private final ImageView mImageView;
    private RelativeLayout mLayout;
    private ImageView mBackgroundImageView;
    private Activity mActivity;
    private MediaInfo mMediaInfo;

    public ImageLoadTask(String url, ImageView imageView) {
        mUrl = url;
        mImageView = imageView;
    }

    public ImageLoadTask(String url, ImageView imageView, RelativeLayout layout, ImageView backgroundImageView,
                         Activity activity, MediaInfo mediaInfo) {
        this(url, imageView);
        mLayout = layout;
        mBackgroundImageView = backgroundImageView;
        mActivity = activity;
        mMediaInfo = mediaInfo;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap bitmap = loadBitmap(mUrl);
        if (bitmap != null && mMediaInfo != null) {
            saveTidalFile(bitmap, mMediaInfo.getMediaBlockId());
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap == null || mImageView == null) {
            return;
        }
        mImageView.setImageBitmap(bitmap);
        if (mActivity != null && !mActivity.isFinishing()) {
            setBlurredBackgroundLayout(bitmap, mLayout, mBackgroundImageView, mActivity);
        }
    }

    /**
     * The cached cover file of a media block (a TIDAL album) at the given size.
     */
    public static File getTidalFile(long mediaBlockId, String width, String height) {
        return new File(new File(FileUtils.getMediaStorageDirectory(), "tidal_images"),
                mediaBlockId + "_" + width + "x" + height + ".jpg");
    }

    /**
     * Shows a blurred copy of the bitmap (shrunk, then enlarged with filtering) in the background
     * image view, or as the layout's background when there is none.
     */
    public static void setBlurredBackgroundLayout(Bitmap bitmap, RelativeLayout layout, ImageView backgroundImageView,
                                                  Activity activity) {
        Bitmap blurred = Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(bitmap, 16, 16, true), 320, 320, true);
        if (backgroundImageView != null) {
            backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            backgroundImageView.setImageBitmap(blurred);
        } else if (layout != null) {
            layout.setBackground(new BitmapDrawable(activity.getResources(), blurred));
        }
    }

    /**
     * Null when the image can't be fetched or decoded.
     */
    static Bitmap loadBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream input = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        } catch (Exception e) {
            L.w("Image not loaded: " + url + ": " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static void saveTidalFile(Bitmap bitmap, long mediaBlockId) {
        File file = getTidalFile(mediaBlockId, "500", "500");
        try {
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                Bitmap.createScaledBitmap(bitmap, 500, 500, true).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            L.w("Cover not cached: " + e.getMessage());
            file.delete();
        }
    }
}
