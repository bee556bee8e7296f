/*
 * Shows a note popup anchored to the top right of the activity's window. showPostitPopup fills in
 * the title and message, shows the window and, when the note has a positive duration, schedules
 * dismissal. dismissOverlay is the single exit for taps, the timer and outside callers. It cancels
 * the timer and clears mPopupWindow.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.ui.popupwindow;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.PostitData;
import net.dravavan.android.imsmediaplayer.mobileop3.R;

/**
 * A note sent through the OMNIhub, shown over the player's top right corner. It closes after its
 * duration (none: when tapped or replaced).
 */
public class PostitPopupWindow {

    private final Activity mActivity;
    private final PostitData mPostitData;
    private final Handler mHandler = new Handler();
    private PopupWindow mPopupWindow;

    private final Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismissOverlay();
        }
    };

    public PostitPopupWindow(Activity activity, PostitData postitData) {
        mActivity = activity;
        mPostitData = postitData;
    }

    public void showPostitPopup() {
        // Nothing is shown for a missing note or a finishing activity, and mPopupWindow stays
        // null.
        if (mPostitData == null || mActivity.isFinishing()) {
            return;
        }
        View content = mActivity.getLayoutInflater().inflate(R.layout.postit_popup, null);
        TextView titleTextView = (TextView) content.findViewById(R.id.postitTitleTextView);
        titleTextView.setText(mPostitData.getTitle());
        // An empty title is hidden so the message is not pushed down by a blank line.
        titleTextView.setVisibility(TextUtils.isEmpty(mPostitData.getTitle()) ? View.GONE : View.VISIBLE);
        ((TextView) content.findViewById(R.id.postitMessageTextView)).setText(mPostitData.getMessage());
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissOverlay();
            }
        });
        mPopupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup is offset 48 px from the top and right edges of the decor view.
        mPopupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.TOP | Gravity.RIGHT, 48, 48);
        if (mPostitData.getDuration() > 0) {
            // The duration is in seconds. The long multiplier keeps large values from overflowing
            // int; for example, 30 gives 30000 ms.
            mHandler.postDelayed(mDismissRunnable, mPostitData.getDuration() * 1000L);
        }
    }

    public void dismissOverlay() {
        // The timer is cancelled first, so a tap followed by the timer does not dismiss twice.
        mHandler.removeCallbacks(mDismissRunnable);
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
        // The field is cleared, so calling this again does nothing.
        mPopupWindow = null;
    }
}
