package net.dravavan.android.imsmediaplayer.common.model.network.dravavan;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A note pushed to the screen through the OMNIhub ("Postit").
 */
public class PostitData implements Serializable {

    @SerializedName("Title")
    private String mTitle;

    @SerializedName("Message")
    private String mMessage;

    /**
     * How long the note stays up, in seconds; 0 keeps it until dismissed.
     */
    @SerializedName("Duration")
    private int mDuration;

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    public int getDuration() {
        return mDuration;
    }
}
