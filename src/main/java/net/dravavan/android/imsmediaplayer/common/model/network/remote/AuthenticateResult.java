/*
 * Carries the token under auth_token. The constructor lets code build a result directly, and Gson
 * can also fill the field from JSON.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.remote;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AuthenticateResult implements Serializable {

    @SerializedName("auth_token")
    private double mAuthToken;

    public AuthenticateResult(double authenticateResult) {
        mAuthToken = authenticateResult;
    }

    public double getAuthToken() {
        return mAuthToken;
    }
}
