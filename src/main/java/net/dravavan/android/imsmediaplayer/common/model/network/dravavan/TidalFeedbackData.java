/*
 * Carries one rating of a track together with the rating, dance and defect values it replaces. The
 * constructor sets all fourteen fields in field order. Getters expose only the track ID, the
 * reference ID, the three current values and the three previous ones, while the feedback ID, date,
 * customer, type, source and licence user name only go out through Gson. A rating of 4, for
 * example, means a popularity of 80.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.dravavan;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * A listener's rating of a TIDAL track (1 to 5; popularity is the rating times 20), with the
 * values it replaces.
 */
public class TidalFeedbackData implements Serializable {

    @SerializedName("FeedbackID")
    private long mFeedbackId;

    /**
     * Held as an int, apart from the text media ID in RefID; the two are stored independently, and
     * nothing here keeps them in step.
     */
    @SerializedName("TrackID")
    private int mTrackId;

    @SerializedName("Rating")
    private int mRating;

    @SerializedName("DanceRating")
    private int mDanceRating;

    @SerializedName("DefectNumber")
    private int mDefectNumber;

    @SerializedName("FeedbackDate")
    private DateTime mFeedbackDate;

    /**
     * Together with the other two Previous fields, holds the values this rating replaces, so the
     * old and new values can be read from one object.
     */
    @SerializedName("PreviousRating")
    private int mPreviousRating;

    @SerializedName("PreviousDance")
    private int mPreviousDance;

    @SerializedName("PreviousDefect")
    private int mPreviousDefect;

    @SerializedName("CustomerID")
    private int mCustomerId;

    @SerializedName("RefType")
    private String mRefType;

    /**
     * The track's media ID as text.
     */
    @SerializedName("RefID")
    private String mRefID;

    @SerializedName("Source")
    private String mSource;

    @SerializedName("LicenceUserName")
    private String mLicenceUserName;

    /**
     * Takes fourteen arguments in field order, most of them adjacent int values, so a swapped pair
     * compiles without complaint; check the order against the field list.
     */
    public TidalFeedbackData(long feedbackId, int trackId, int rating, int danceRating, int defectNumber,
            DateTime feedbackDate, int previousRating, int previousDance, int previousDefect, int customerId,
            String refType, String refID, String source, String licenceUserName) {
        mFeedbackId = feedbackId;
        mTrackId = trackId;
        mRating = rating;
        mDanceRating = danceRating;
        mDefectNumber = defectNumber;
        mFeedbackDate = feedbackDate;
        mPreviousRating = previousRating;
        mPreviousDance = previousDance;
        mPreviousDefect = previousDefect;
        mCustomerId = customerId;
        mRefType = refType;
        mRefID = refID;
        mSource = source;
        mLicenceUserName = licenceUserName;
    }

    public int getTrackId() {
        return mTrackId;
    }

    public String getRefID() {
        return mRefID;
    }

    public int getRating() {
        return mRating;
    }

    public int getDanceRating() {
        return mDanceRating;
    }

    public int getDefectNumber() {
        return mDefectNumber;
    }

    public int getPreviousRating() {
        return mPreviousRating;
    }

    public int getPreviousDance() {
        return mPreviousDance;
    }

    public int getPreviousDefect() {
        return mPreviousDefect;
    }
}
