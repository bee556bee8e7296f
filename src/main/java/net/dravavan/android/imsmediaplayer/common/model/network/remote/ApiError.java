package net.dravavan.android.imsmediaplayer.common.model.network.remote;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * DBServer's error answer: the HTTP status code and its text.
 */
public class ApiError implements Serializable {

    @SerializedName("status")
    private int mStatus;

    @SerializedName("description")
    private String mDescription;

    public ApiError(int status, String description) {
        mStatus = status;
        mDescription = description;
    }
}
