/*
 * Receives the list under DB_GetPlayerConfigsByMachineResult as PlayerConfig objects. The getter
 * hands back the stored list itself, and it is null when the key was missing.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.dravavan.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import net.dravavan.android.imsmediaplayer.common.model.config.PlayerConfig;

public class GetPlayerConfigResult implements Serializable {

    @SerializedName("DB_GetPlayerConfigsByMachineResult")
    private ArrayList<PlayerConfig> mConfigs;

    public ArrayList<PlayerConfig> getConfigs() {
        return mConfigs;
    }
}
