/*
 * Carries a single int rating set at construction. No range is checked here.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.event;

public class UpdateTidalRatingEvent {

    private int mRating;

    public UpdateTidalRatingEvent(int rating) {
        mRating = rating;
    }

    public int getRating() {
        return mRating;
    }
}
