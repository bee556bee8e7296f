/*
 * Wraps one PlayerConfig under the single-letter key p. The getter returns the same object that
 * was passed in, so later changes to that object show through.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.dravavan.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfig;

public class SetPlayerConfigRequestData implements Serializable {

    @SerializedName("p")
    private PlayerConfig mPlayerConfig;

    public SetPlayerConfigRequestData(PlayerConfig playerConfig) {
        mPlayerConfig = playerConfig;
    }

    public PlayerConfig getPlayerConfig() {
        return mPlayerConfig;
    }
}
