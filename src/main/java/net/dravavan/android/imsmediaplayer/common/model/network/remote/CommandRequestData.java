/*
 * Adds an int under command to a token request. The token passes through TokenRequestData, so the
 * body also carries auth_token and api_version.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.remote;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CommandRequestData extends TokenRequestData implements Serializable {

    @SerializedName("command")
    private int mCommand;

    public CommandRequestData(double authToken, int command) {
        super(authToken);
        mCommand = command;
    }

    public int getCommand() {
        return mCommand;
    }
}
