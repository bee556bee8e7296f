/*
 * Request body that carries its own token under authToken, an id, and a PlayerConfigDTO under
 * player. It has no getters, so its fields are read only by serialization.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.dravavan.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfigDTO;

public class PlayerConfigRequestData implements Serializable {

    /**
     * This class does not extend TokenRequestData, so it writes no api_version or auth_token key;
     * the token goes under authToken instead.
     */
    @SerializedName("authToken")
    private double mAuthToken;

    @SerializedName("id")
    private String mApplicationId;

    @SerializedName("player")
    private PlayerConfigDTO mPlayerConfig;

    public PlayerConfigRequestData(double authToken, String applicationId, PlayerConfigDTO playerConfig) {
        mAuthToken = authToken;
        mApplicationId = applicationId;
        mPlayerConfig = playerConfig;
    }
}
