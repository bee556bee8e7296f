package net.dravavan.android.imsmediaplayer.common.model;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A channel a location can play (GetLocationChannels). Sorted by name, ignoring case.
 */
public class ChannelDTO implements Serializable, Comparable<ChannelDTO> {

    @SerializedName("ChannelID")
    private int mChannelID;

    @SerializedName("Name")
    private String mName;

    @SerializedName("Description")
    private String mDescription;

    /**
     * Empty for a channel that needs no password.
     */
    @SerializedName("SubscriberPassword")
    private String mSubscriberPassword;

    /**
     * "A" for a TIDAL music channel.
     */
    @SerializedName("ContentType")
    private String mContentType;

    @SerializedName("CustomerBackground")
    private boolean mCustomerBackground;

    /**
     * True for a portrait channel.
     */
    @SerializedName("Orientation")
    private boolean mOrientation;

    /**
     * Loaded by the player; never serialized.
     */
    private transient Bitmap mChannelLogo;

    public int getChannelID() {
        return mChannelID;
    }

    public String getChannelName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getSubscriberPassword() {
        return mSubscriberPassword;
    }

    public String getContentType() {
        return mContentType;
    }

    public boolean isCustomerBackground() {
        return mCustomerBackground;
    }

    public boolean isOrientation() {
        return mOrientation;
    }

    public Bitmap getChannelLogo() {
        return mChannelLogo;
    }

    public void setChannelLogo(Bitmap channelLogo) {
        mChannelLogo = channelLogo;
    }

    @Override
    public int compareTo(ChannelDTO other) {
        String name = mName == null ? "" : mName;
        String otherName = other.mName == null ? "" : other.mName;
        return name.compareToIgnoreCase(otherName);
    }
}
