package net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment;

import android.app.Activity;
import android.graphics.Point;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.util.concurrent.TimeUnit;

import net.dravavan.android.imsmediaplayer.common.model.PlayerConfigBackFile;
import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.common.utils.Utils;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.activity.Widget;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.UIUtils;

import org.joda.time.DateTime;

/**
 * What the image, audio, stream and DRM fragments share with their siblings: the previous web
 * view cleanup, the stretch-mode layout and the pixel shift.
 */
final class MediaFragmentHelper {

    private MediaFragmentHelper() { }

    /**
     * The previous-page cleanup of the sibling fragments: without an SD card the previous web view
     * is blanked once and its caches dropped.
     */
    static void releasePreviousWebView(BaseMediaFragment fragment) {
        Activity activity = fragment.getActivity();
        WebView webView = PlayerApp.getInstance().getPreviousWebview();
        if (activity == null || webView == null || PlayerApp.getInstance().isSDAvailable()) {
            return;
        }
        webView.getSettings().setJavaScriptEnabled(false);
        Widget.clearCache(activity, 0);
        activity.deleteDatabase("webview.db");
        activity.deleteDatabase("webviewCache.db");
        webView.loadUrl("about:blank");
        UIUtils.setWebViewClick(webView, fragment.mInfoScreenListener);
        PlayerApp.getInstance().setPreviousWebView(null);
    }

    /**
     * The siblings' local-file check: a missing file clears the cached EXISTS_LOCAL flag and ends
     * the item at once. The start time is stamped first, since the listener formats it.
     */
    static boolean skipIfMissing(BaseMediaFragment fragment) {
        MediaInfo mediaInfo = fragment.mMediaInfo;
        if (mediaInfo.getLocalFile() != null && mediaInfo.getLocalFile().exists()) {
            return false;
        }
        L.w("Local file not found: " + mediaInfo.getFileName());
        if (mediaInfo.isExistsLocal()) {
            mediaInfo.setExistsLocal(false);
            fragment.updateMediaInfoLocalCache(mediaInfo);
        }
        fragment.mStartTime = DateTime.now();
        fragment.onCompletion(false);
        return true;
    }

    /**
     * KEEP fits a width x height picture inside the screen at its own ratio; any other mode (or
     * an unknown size) fills the parent. Centred either way.
     */
    static RelativeLayout.LayoutParams stretchParams(Activity activity, MediaInfo.StretchMode mode, int width, int height) {
        RelativeLayout.LayoutParams params;
        if (mode == MediaInfo.StretchMode.KEEP && width > 0 && height > 0 && activity != null) {
            Point screen = Utils.getScreenSize(activity);
            float ratio = (float) width / height;
            params = ratio > (float) screen.x / screen.y
                    ? new RelativeLayout.LayoutParams(screen.x, (int) (screen.x / ratio))
                    : new RelativeLayout.LayoutParams((int) (screen.y * ratio), screen.y);
        } else {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
        }
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        return params;
    }

    /**
     * Moves a 2 px padding around the view's sides every three minutes (left, right, top,
     * bottom), when the player config enables pixel shift.
     */
    static final class PixelShifter implements Runnable {
        private static final long DELAY = TimeUnit.MINUTES.toMillis(3);
        private final Handler mHandler = new Handler();
        private final View mView;

        PixelShifter(View view) {
            mView = view;
        }

        void start() {
            if (PlayerConfigBackFile.getInstance().getPlayerConfig() != null
                    && PlayerConfigBackFile.getInstance().getPlayerConfig().isPixelShift()) {
                mHandler.postDelayed(this, DELAY);
            }
        }

        void stop() {
            mHandler.removeCallbacks(this);
        }

        @Override
        public void run() {
            if (mView.getPaddingBottom() > 0) {
                mView.setPadding(2, 0, 0, 0);
            } else if (mView.getPaddingTop() > 0) {
                mView.setPadding(0, 0, 0, 2);
            } else if (mView.getPaddingLeft() > 0) {
                mView.setPadding(0, 0, 2, 0);
            } else if (mView.getPaddingRight() > 0) {
                mView.setPadding(0, 2, 0, 0);
            } else {
                mView.setPadding(2, 0, 0, 0);
            }
            mHandler.postDelayed(this, DELAY);
        }
    }
}
