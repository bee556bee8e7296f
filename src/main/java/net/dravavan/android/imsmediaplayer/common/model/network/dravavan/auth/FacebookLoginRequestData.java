/*
 * Wraps one access token as a request body, sent under the key fbAccessToken. The value is set
 * once in the constructor and has no setter.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.dravavan.auth;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FacebookLoginRequestData implements Serializable {

    @SerializedName("fbAccessToken")
    private String mFbAccessToken;

    public FacebookLoginRequestData(String fbAccessToken) {
        mFbAccessToken = fbAccessToken;
    }

    public String getFbAccessToken() {
        return mFbAccessToken;
    }
}
