package net.dravavan.android.imsmediaplayer.mobileop3.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.google.common.io.BaseEncoding;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import net.dravavan.android.imsmediaplayer.common.model.ScreenDesignDTO;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.listener.InfoScreenListener;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.UIUtils;

/**
 * Renders a play block's screen designs: one WebView per design, at its position and size, over
 * the media. PlayerActivity removes them (all WebView children of its root) when the block changes.
 */
public class Widget {

    /**
     * Philips displays take SICP commands on this TCP port of the display itself.
     */
    private static final int SICP_PORT = 5000;
    private static final int SICP_TIMEOUT_MS = 3000;

    private static Widget sInstance;

    private Widget() { }

    public static synchronized Widget getInstance() {
        if (sInstance == null) {
            sInstance = new Widget();
        }
        return sInstance;
    }

    /**
     * May be called off the main thread; the views are added on it.
     */
    public void onRenderWidget(final RelativeLayout rootView, final Activity activity, final ArrayList<ScreenDesignDTO> designs) {
        if (rootView == null || activity == null || designs == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            for (ScreenDesignDTO design : designs) {
                if (!TextUtils.isEmpty(design.getUrl())) {
                    addWebView(rootView, activity, design);
                }
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void addWebView(RelativeLayout rootView, Activity activity, ScreenDesignDTO design) {
        WebView webView = new WebView(activity);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        UIUtils.setWebViewClick(webView, activity instanceof InfoScreenListener ? (InfoScreenListener) activity : null);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                design.getWidth() > 0 ? design.getWidth() : RelativeLayout.LayoutParams.MATCH_PARENT,
                design.getHeight() > 0 ? design.getHeight() : RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = design.getPositionX();
        params.topMargin = design.getPositionY();
        rootView.addView(webView, params);
        L.d("Widget: " + design.getUrl());
        webView.loadUrl(design.getUrl());
    }

    /**
     * Sends one SICP packet, given as hex with its checksum, to the Philips display this player
     * runs on. Runs on its own thread; a failure is only logged.
     */
    public void openPhilipsTCPClientAndSendSCIPCommand(final String hexCommand) {
        new Thread(() -> {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", SICP_PORT), SICP_TIMEOUT_MS);
                OutputStream out = socket.getOutputStream();
                out.write(BaseEncoding.base16().decode(hexCommand.toUpperCase()));
                out.flush();
                L.d("SICP command sent: " + hexCommand);
            } catch (Exception e) {
                L.w("SICP command " + hexCommand + " failed: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Clears the app's cache dir of files older than numDays days (0: all), which holds the web
     * views' caches.
     */
    public static void clearCache(Context context, int numDays) {
        UIUtils.clearCache(context, numDays);
    }
}
