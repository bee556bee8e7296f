package net.dravavan.android.imsmediaplayer.common.model.network.dravavan;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * Asks for the ratings of the given tracks (comma-separated IDs): all of them on the first call,
 * otherwise those changed since the given time.
 */
public class TidalFeedbackDataGetRequestData implements Serializable {

    @SerializedName("authToken")
    private double mAuthToken;

    @SerializedName("customerId")
    private int mCustomerId;

    @SerializedName("provider")
    private String mProvider;

    @SerializedName("isFirstCall")
    private boolean mIsFirstCall;

    @SerializedName("trackIds")
    private String mTrackIds;

    @SerializedName("since")
    private DateTime mSince;

    @SerializedName("licenceUserName")
    private String mLicenceUserName;

    public TidalFeedbackDataGetRequestData(double authToken, int customerId, String provider, boolean isFirstCall,
            String trackIds, DateTime since, String licenceUserName) {
        mAuthToken = authToken;
        mCustomerId = customerId;
        mProvider = provider;
        mIsFirstCall = isFirstCall;
        mTrackIds = trackIds;
        mSince = since;
        mLicenceUserName = licenceUserName;
    }
}
