/*
 * Holds the token parsed from the DB_Rad_Authorize2Result key as a double, so a missing key reads
 * back as 0.0.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.dravavan.auth;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AuthorizeResult implements Serializable {

    @SerializedName("DB_Rad_Authorize2Result")
    private double mAuthToken;

    public double getAuthToken() {
        return mAuthToken;
    }
}
