/*
 * Token request that adds an id and a PlayerConfigDTO under player, read back through plain
 * getters. auth_token and api_version come from the parent classes.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.remote;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfigDTO;

public class SavePlayerConfigRequestData extends TokenRequestData implements Serializable {

    @SerializedName("id")
    private String mApplicationId;

    @SerializedName("player")
    private PlayerConfigDTO mPlayerConfig;

    public SavePlayerConfigRequestData(double authToken, String applicationId, PlayerConfigDTO playerConfig) {
        super(authToken);
        mApplicationId = applicationId;
        mPlayerConfig = playerConfig;
    }

    /**
     * Returns the inherited protected field directly, which is the same value TokenRequestData's
     * getter gives.
     */
    @Override
    public double getAuthToken() {
        return mAuthToken;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public PlayerConfigDTO getPlayerConfig() {
        return mPlayerConfig;
    }
}
