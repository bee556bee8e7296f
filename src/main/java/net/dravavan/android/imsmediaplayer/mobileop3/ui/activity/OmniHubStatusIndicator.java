/*
 * Draws a 16dp status dot in the top right corner of the host activity's content and keeps its
 * colour current. showButtonOverlay adds the view, registers on the app's event bus and starts a
 * polling runnable. update then recolours the dot on each poll and on heartbeat or connection
 * events, using network connectivity and the age of the last stored heartbeat.
 * removeOmniHubStatusIndicator undoes all three steps. A repeated show or remove call does
 * nothing, so the two calls only need to alternate.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.ui.activity;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.squareup.otto.Subscribe;

import net.dravavan.android.imsmediaplayer.common.settings.PreferencesManager;
import net.dravavan.android.imsmediaplayer.common.utils.NetworkUtils;
import net.dravavan.android.imsmediaplayer.common.utils.Utils;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.R;
import net.dravavan.android.imsmediaplayer.mobileop3.event.ConnectionChangeEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.HeartbeatSentEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.event.ReconnectOMNIHubEvent;
import net.dravavan.android.imsmediaplayer.mobileop3.service.SignalRService;

/**
 * A small dot in the top right corner of the player window: green while the OMNIhub answers
 * heartbeats, red otherwise. Tapping it reconnects the hub.
 */
public class OmniHubStatusIndicator {

    /**
     * Two missed heartbeats count as disconnected.
     */
    private static final long HEARTBEAT_TIMEOUT = 2 * SignalRService.HEARTBEAT_DELAY + 5000;

    /**
     * Host activity; it supplies the context for dp conversion, strings, the connectivity check
     * and the content view that receives the dot.
     */
    private final PlayerActivity mActivity;

    /**
     * Bound to the main looper, so polling always touches the view on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Non-null exactly while the dot is shown; show, remove and update all use it as their guard.
     */
    private View mIndicator;

    private final Runnable mCheckRunnable = new Runnable() {
        @Override
        public void run() {
            update();
            // Re-polls every half heartbeat period, so the dot turns red even when no event
            // arrives, at most half a period after HEARTBEAT_TIMEOUT has passed.
            mHandler.postDelayed(this, SignalRService.HEARTBEAT_DELAY / 2);
        }
    };

    public OmniHubStatusIndicator(PlayerActivity activity) {
        mActivity = activity;
    }

    public void showButtonOverlay() {
        if (mIndicator != null) {
            return;
        }
        int size = Utils.convertDpToPixels(mActivity, 16);
        int margin = Utils.convertDpToPixels(mActivity, 8);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT);
        params.setMargins(margin, margin, margin, margin);
        mIndicator = new View(mActivity);
        mIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap only requests a reconnect; the colour changes later, through a heartbeat
                // event, a connection event or the next poll.
                PlayerApp.getInstance().getBus().post(new ReconnectOMNIHubEvent());
            }
        });
        mActivity.addContentView(mIndicator, params);
        // Registered after the view exists, so any event it receives finds a non-null indicator in
        // update.
        PlayerApp.getInstance().getBus().register(this);
        // Run directly for the first paint; the runnable then keeps rescheduling itself.
        mCheckRunnable.run();
    }

    public void removeOmniHubStatusIndicator() {
        if (mIndicator == null) {
            return;
        }
        // Stops the loop before the view is dropped, so no poll outlives the dot.
        mHandler.removeCallbacks(mCheckRunnable);
        PlayerApp.getInstance().getBus().unregister(this);
        if (mIndicator.getParent() != null) {
            ((ViewGroup) mIndicator.getParent()).removeView(mIndicator);
        }
        // Cleared so a later showButtonOverlay builds a fresh dot.
        mIndicator = null;
    }

    @Subscribe
    public void onHeartbeatSent(HeartbeatSentEvent event) {
        update();
    }

    @Subscribe
    public void onConnectionChange(ConnectionChangeEvent event) {
        update();
    }

    private void update() {
        if (mIndicator == null) {
            return;
        }
        long sinceHeartbeat = System.currentTimeMillis() - PreferencesManager.getInstance().getLastHeartbeatTime();
        // The comparison is strict, so a heartbeat exactly HEARTBEAT_TIMEOUT old already counts as
        // disconnected; both conditions must hold for green.
        boolean connected = NetworkUtils.isConnected(mActivity) && sinceHeartbeat < HEARTBEAT_TIMEOUT;
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(connected ? Color.GREEN : Color.RED);
        mIndicator.setBackground(dot);
        // The content description tracks the colour, so accessibility services report the same
        // state.
        mIndicator.setContentDescription(mActivity.getString(connected ? R.string.label_connected_to_omni
                : R.string.label_not_connected));
    }
}
