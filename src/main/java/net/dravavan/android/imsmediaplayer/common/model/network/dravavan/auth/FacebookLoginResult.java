/*
 * Reads the double under User_FBRegisterAndLoginResult from a response. With no setter and no
 * constructor, only deserialization fills it, and a missing key leaves 0.0.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.dravavan.auth;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FacebookLoginResult implements Serializable {

    @SerializedName("User_FBRegisterAndLoginResult")
    private double mFBRegisterAndLoginResult;

    public double getFBRegisterAndLoginResult() {
        return mFBRegisterAndLoginResult;
    }
}
