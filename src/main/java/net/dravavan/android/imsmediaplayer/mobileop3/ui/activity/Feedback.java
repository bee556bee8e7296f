/*
 * Built with the activity, the starting rating and the media ID. showFeedbackForm shows a dialog,
 * and OK passes the chosen stars to saveRating, which sends them asynchronously; Cancel sends
 * nothing. On success the listener, if one is set by then, gets the rating to update locally. On
 * failure the error is logged and a toast is shown.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.Toast;

import net.dravavan.android.imsmediaplayer.common.model.PlayerConfigBackFile;
import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfig;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.TidalFeedbackData;
import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.TidalFeedbackSaveRequest;
import net.dravavan.android.imsmediaplayer.mobileop3.PlayerApp;
import net.dravavan.android.imsmediaplayer.mobileop3.R;
import net.dravavan.android.imsmediaplayer.mobileop3.ui.listener.TidalFeedbackListener;
import net.dravavan.android.imsmediaplayer.mobileop3.utils.L;

import org.joda.time.DateTime;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Feedback form for a TIDAL track: a five star rating, saved on the content server; the listener
 * then gets the new rating.
 */
public class Feedback {

    private final Activity mActivity;
    /**
     * Stars preselected when the form opens.
     */
    private final float mRating;
    private final long mMediaId;
    private TidalFeedbackListener mListener;

    public Feedback(Activity activity, float rating, long mediaId) {
        mActivity = activity;
        mRating = rating;
        mMediaId = mediaId;
    }

    public void setOnFeedbackListener(TidalFeedbackListener listener) {
        mListener = listener;
    }

    public void showFeedbackForm() {
        final RatingBar ratingBar = new RatingBar(mActivity);
        ratingBar.setNumStars(5);
        // Whole-star steps, so the cast in onClick loses nothing; 4.0 becomes 4.
        ratingBar.setStepSize(1);
        ratingBar.setRating(mRating);
        // wrapped, so the bar keeps its five stars instead of being stretched to the dialog
        FrameLayout frame = new FrameLayout(mActivity);
        frame.addView(ratingBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.title_track_feedback)
                .setView(frame)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveRating((int) ratingBar.getRating());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void saveRating(final int rating) {
        PlayerConfig playerConfig = PlayerConfigBackFile.getInstance().getPlayerConfig();
        // Falls back to an empty string when there is no cached config or it has no licence user
        // name.
        String licenseUserName = playerConfig != null && playerConfig.getLicenceUserName() != null
                ? playerConfig.getLicenceUserName() : "";
        // The media ID is narrowed to int and also sent as its decimal string; the time stamp is
        // the moment OK was pressed.
        TidalFeedbackData data = new TidalFeedbackData(0, (int) mMediaId, rating, 0, 0, DateTime.now(), 0, 0, 0, 0,
                "TIDAL", String.valueOf(mMediaId), "TIDAL", licenseUserName);
        PlayerApp.getInstance().getImsContentServer().saveTidalFeedback(new TidalFeedbackSaveRequest(data),
                new Callback<Response>() {
                    @Override
                    public void success(Response result, Response response) {
                        // Only a listener set before the reply arrives is called.
                        if (mListener != null) {
                            mListener.updatePopularityInlocal(rating);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        L.w("saveTidalFeedback: " + error.getMessage(), error);
                        // Shown through the activity's context.
                        Toast.makeText(mActivity, R.string.message_error_saving_rating, Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
