package net.dravavan.android.imsmediaplayer.common.model.tidal;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A TIDAL login (POST login/username). The user name and password are not in the reply: the
 * player sets them to the licence it logged in with, so a licence change can be detected.
 */
public class TidalSessionResult implements Serializable {

    @SerializedName("sessionId")
    private String mSessionId;

    @SerializedName("countryCode")
    private String mCountryCode;

    @SerializedName("username")
    private String mUsername;

    @SerializedName("password")
    private String mPassword;

    public String getSessionId() {
        return mSessionId;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }
}
