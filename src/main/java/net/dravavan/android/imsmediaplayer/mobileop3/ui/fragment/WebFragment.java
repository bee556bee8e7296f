/*
 * Shows one web item full screen in a WebView, loading either a link taken from the media's file
 * name or a local file, and treats the page as timed media. When a page finishes loading, it
 * reports the configured duration through onStarted, schedules onCompletion(false) after that many
 * milliseconds, and starts a MediaObserver thread that reports a counted-up position through
 * onProgress. Load errors end the item at once, and certificate errors cancel the load. When
 * enabled, the same padding-based pixel shift as the video screen runs, and onDestroy clears the
 * cache and cancels the observer, both handler chains and the bus registration.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.ui.fragment;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.concurrent.atomic.AtomicBoolean;

import net.dravavan.android.imsmediaplayer.common.model.PlayerConfigBackFile;
import net.dravavan.android.imsmediaplayer.common.model.media.MediaInfo;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.R;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.activity.Widget;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.UIUtils;

/**
 * Shows a web page to the user. The WebView takes up the whole screen.
 */
public class WebFragment extends BaseMediaFragment {

    /**
     * Handler used to wait for the media duration
     */
    private final Handler mHandler = new Handler();
    /**
     * Handler used for the pixel shift to avoid the burn out effect
     */
    private final Handler mHandlerPixelShift = new Handler();
    /**
     * Posted on mHandlerPixelShift and removed in onDestroy through this same instance.
     */
    private final Runnable mPixelShiftRunnable = new Runnable() {

        @Override
        public void run() {
            pixelShift();
        }
    };
    /**
     * 3 × 60 × 1000 = 180,000 ms, three minutes between padding moves.
     */
    private final long PIXEL_SHIFT_DELAY = 3 * 60 * 1000;
    private RelativeLayout rootLayout;
    private WebView webView;
    private View view;
    private MediaObserver mObserver = null;
    /**
     * Ends the item when the duration timer fires. It is posted on mHandler from onPageFinished
     * and removed there and in onDestroy.
     */
    private final Runnable mPlayNextMediaRunnable = new Runnable() {

        @Override
        public void run() {
            if (mObserver != null) {
                mObserver.stop();
            }
            onCompletion(false);
        }
    };
    /**
     * A counted position in milliseconds: the observer adds POSITION_INCREMENT_MS per tick. It is
     * never reset, so a second page finish keeps counting from the previous value.
     */
    private long mCurrentPosition = 0;

    public WebFragment() { }

    /**
     * Returns a new instance of this fragment for the given media.
     */
    public static WebFragment newInstance(MediaInfo mediaInfo) {
        // Media data
        Bundle args = new Bundle();
        args.putSerializable("EXTRA_KEY_MEDIA_INFO", mediaInfo);

        // Web Fragment
        WebFragment fragment = new WebFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_web, container, false);
        PlayerApp.getInstance().getBus().register(this);
        onMediaPlaybackStarted(mMediaInfo);
        try {
            // Winds down a WebView kept from an earlier web item, as the video screen does, when
            // isSDAvailable reports false, then clears the kept reference.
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

                        PlayerApp
                                .getInstance()
                                .setPreviousWebView(null);
                    }
                }
            }
            rootLayout = view.findViewById(R.id.mainLayout);
            // Starts as soon as the view is built, since a page has no prepare step. onDestroy
            // removes it.
            if(PlayerConfigBackFile.getInstance().getPlayerConfig() != null && PlayerConfigBackFile.getInstance().getPlayerConfig().isPixelShift()) {
                mHandlerPixelShift.postDelayed(mPixelShiftRunnable, PIXEL_SHIFT_DELAY);
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            webView = view.findViewById(R.id.webView);

            // click to show information screen
            UIUtils.setWebViewClick(webView, mInfoScreenListener);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setLayoutParams(params);
            // Both clients are inner classes below: the chrome client ignores permission requests,
            // and the view client drives timing and errors.
            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient(new IMSWebViewClient());
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(false);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            String url;
            // Links use the file name itself as the URL; other items load their local file path.
            if (mMediaInfo.isLink()) {
                url = mMediaInfo.getFileName();
            } else {
                url = mMediaInfo.getLocalFile().toString();
            }

            L.d("Url: " + url);
            webView.loadUrl(url);
            PlayerApp.getInstance().setLastWebPageView(webView);
            // Remote debugging is switched on only for debuggable builds on API 19 and up, where
            // setWebContentsDebuggingEnabled exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && (view.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
            return view;
        } catch (Exception e) {
            // Any setup failure ends the item and returns no view.
            L.e("Error", e);
            if (mObserver != null) {
                mObserver.stop();
            }
            onCompletion(false);
            return null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The fragment may already be detached here, so the cache is cleared only while an
        // activity is present.
        if (getActivity() != null) {
            UIUtils.clearCache(getActivity(), 0);
        }
        if (mObserver != null) {
            mObserver.stop();
            mObserver = null;
        }
        // Cancels the duration timer, so onCompletion cannot fire after the fragment is destroyed.
        mHandler.removeCallbacks(mPlayNextMediaRunnable);

        if (mHandlerPixelShift != null) {
            mHandlerPixelShift.removeCallbacks(mPixelShiftRunnable);
        }

        PlayerApp.getInstance().getBus().unregister(this);
    }

    /**
     * Moves a 2 pixel padding to the next side of the root layout, then schedules itself again after
     * PIXEL_SHIFT_DELAY.
     */
    private void pixelShift() {
        // Same cycle as the video screen: with no rootLayout the chain only reschedules. Otherwise
        // the 2 px padding moves left → right → top → bottom in left-to-right layouts.
        if (rootLayout == null) {
            mHandlerPixelShift.postDelayed(mPixelShiftRunnable, PIXEL_SHIFT_DELAY);
        } else {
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
    }

    /**
     * Track the progress of the media playing
     */
    private class MediaObserver implements Runnable {

        private AtomicBoolean stop = new AtomicBoolean(false);

        public void stop() {
            stop.set(true);
        }

        @Override
        public void run() {
            while (!stop.get()) {
                try {
                    // One increment is added before reporting, so the first report is
                    // POSITION_INCREMENT_MS, not 0. Exceptions in the loop are swallowed, and only
                    // the stop flag ends it.
                    mCurrentPosition += POSITION_INCREMENT_MS;
                    onProgress(mCurrentPosition);
                    //wait 1 sec before the next update call
                    Thread.sleep(POSITION_INCREMENT_MS);
                } catch (Exception e) {

                }
            }
        }
    }

    private class IMSWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            L.d(url);
            // Sets the initial zoom to 100 percent on each page start.
            view.setInitialScale(100);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            L.d(url);
            // The duration comes from the media info, not the page. A value of 30,000 schedules
            // the end of the item 30 seconds after this finish.
            long duration = mMediaInfo.getDuration();

            L.d("duration: " + duration);
            onStarted(duration);
            // onPageFinished can fire more than once for an item. Removing first keeps a single
            // pending timer, which restarts from the latest finish.
            mHandler.removeCallbacks(mPlayNextMediaRunnable);
            mHandler.postDelayed(mPlayNextMediaRunnable, duration);

            // Any earlier observer is told to stop before a new polling thread starts.
            if (mObserver != null) {
                mObserver.stop();
                mObserver = null;
            }
            mObserver = new MediaObserver();
            new Thread(mObserver).start();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any error reported through this callback ends the item at once.
            L.d("code: " + errorCode + ", description: " + description + ", failingUrl: " + failingUrl);
            if (mObserver != null) {
                mObserver.stop();
            }
            onCompletion(false);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            L.d(error.toString());
            // Cancelling refuses the certificate, so the page is not loaded over it.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the new URL itself, so navigation stays inside
            // this view.
            return false;
        }
    }

    private class WebChromeClient extends android.webkit.WebChromeClient {
        @Override
        public void onPermissionRequest(PermissionRequest request) {}
    }
}
