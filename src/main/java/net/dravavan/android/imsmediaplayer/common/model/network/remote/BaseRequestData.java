/*
 * Root of the remote request types. The constructor fixes api_version at -1, and every subclass
 * constructor shown runs it implicitly.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.remote;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseRequestData implements Serializable {

    @SerializedName("api_version")
    private final int mApiVersion;

    public BaseRequestData() {
        mApiVersion = -1;
    }

    public int getApiVersion() {
        return mApiVersion;
    }

}
