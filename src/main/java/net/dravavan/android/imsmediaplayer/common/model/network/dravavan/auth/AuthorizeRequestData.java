/*
 * Request body of a user name and a password as plain strings under userName and password, set in
 * the constructor with the user name first.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.dravavan.auth;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AuthorizeRequestData implements Serializable {

    @SerializedName("userName")
    private String mUserName;

    @SerializedName("password")
    private String mPassword;

    public AuthorizeRequestData(String userName, String password) {
        mUserName = userName;
        mPassword = password;
    }
}
