/*
 * Login request built either from a username and password or from an existing token. It extends
 * BaseRequestData, so api_version is sent as well.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.remote;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AuthenticateRequestData extends BaseRequestData implements Serializable {

    @SerializedName("username")
    private String mUserName;

    @SerializedName("password")
    private String mPassword;

    /**
     * Declared here rather than inherited from TokenRequestData. Gson rejects a class whose
     * hierarchy declares the same JSON name twice.
     */
    @SerializedName("auth_token")
    private double mAuthToken;

    /**
     * This path leaves the token at 0.0. Gson still writes that primitive, while by default it
     * skips the null fields of whichever constructor was not used.
     */
    public AuthenticateRequestData(String userName, String password) {
        mUserName = userName;
        mPassword = password;
    }

    public AuthenticateRequestData(double authToken) {
        mAuthToken = authToken;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getPassword() {
        return mPassword;
    }

    public double getAuthToken() {
        return mAuthToken;
    }
}
