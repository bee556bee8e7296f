/*
 * Wraps a single TidalFeedbackData under the key feedback, so the JSON nests all of its fields,
 * including those it has no getters for.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.dravavan;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TidalFeedbackSaveRequest implements Serializable {

    @SerializedName("feedback")
    private TidalFeedbackData mFeedback;

    public TidalFeedbackSaveRequest(TidalFeedbackData feedback) {
        mFeedback = feedback;
    }
}
