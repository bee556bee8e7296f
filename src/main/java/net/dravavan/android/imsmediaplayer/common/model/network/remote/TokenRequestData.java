/*
 * Parent of the token-bearing requests. It stores the token under auth_token after BaseRequestData
 * has set api_version.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.remote;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TokenRequestData extends BaseRequestData implements Serializable {

    /**
     * Protected so that subclasses such as SavePlayerConfigRequestData can read the token
     * directly.
     */
    @SerializedName("auth_token")
    protected double mAuthToken;

    public TokenRequestData(double authToken) {
        mAuthToken = authToken;
    }

    public double getAuthToken() {
        return mAuthToken;
    }
}
