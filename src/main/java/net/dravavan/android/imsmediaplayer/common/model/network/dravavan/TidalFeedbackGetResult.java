/*
 * Gson fills the one list from either GetTidalFeedbackResult or GetTidalTrackFeedbackResult, so
 * both replies parse into this class. The getter returns the list itself, or null when neither key
 * appears.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.dravavan;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The reply of both GetTidalFeedback and GetTidalTrackFeedback.
 */
public class TidalFeedbackGetResult implements Serializable {

    @SerializedName(value = "GetTidalFeedbackResult", alternate = {"GetTidalTrackFeedbackResult"})
    private ArrayList<TidalFeedbackData> mTidalFeedbackDatas;

    public ArrayList<TidalFeedbackData> getTidalFeedbackDatas() {
        return mTidalFeedbackDatas;
    }
}
