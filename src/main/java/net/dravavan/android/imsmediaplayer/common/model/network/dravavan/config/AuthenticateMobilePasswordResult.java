/*
 * Maps the boolean under DB_AuthenticateMobilePasswordResult. If the key is absent the field keeps
 * Java's default, false, so absence reads the same as a false reply.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.dravavan.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AuthenticateMobilePasswordResult implements Serializable {

    @SerializedName("DB_AuthenticateMobilePasswordResult")
    private boolean mResult;

    public boolean isResult() {
        return mResult;
    }
}
