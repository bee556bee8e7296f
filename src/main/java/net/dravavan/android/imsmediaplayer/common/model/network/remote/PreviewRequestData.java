/*
 * Token request for a preview sized by width and height, with a quality value; all three are ints
 * fixed at construction. No range is checked here, so zero or negative values go straight into the
 * body.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.remote;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PreviewRequestData extends TokenRequestData implements Serializable {

    @SerializedName("width")
    private int mWidth;

    @SerializedName("height")
    private int mHeight;

    @SerializedName("quality")
    private int mQuality;

    public PreviewRequestData(double authToken, int width, int height, int quality) {
        super(authToken);

        mWidth = width;
        mHeight = height;
        mQuality = quality;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getQuality() {
        return mQuality;
    }
}
