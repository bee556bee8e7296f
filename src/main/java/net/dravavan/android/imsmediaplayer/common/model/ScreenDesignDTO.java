package net.dravavan.android.imsmediaplayer.common.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A widget of a channel's screen design: a web page shown in a rectangle of the screen (pixels)
 * while the media of one play block plays.
 */
public class ScreenDesignDTO implements Serializable {

    @SerializedName("PlayblockID")
    private long mPlayblockID;

    @SerializedName("Url")
    private String mUrl;

    @SerializedName("PositionX")
    private int mPositionX;

    @SerializedName("PositionY")
    private int mPositionY;

    @SerializedName("Width")
    private int mWidth;

    @SerializedName("Height")
    private int mHeight;

    public long getPlayblockID() {
        return mPlayblockID;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getPositionX() {
        return mPositionX;
    }

    public int getPositionY() {
        return mPositionY;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
