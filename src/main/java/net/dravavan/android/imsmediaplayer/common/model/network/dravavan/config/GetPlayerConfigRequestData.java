/*
 * Request body that names a machine by name and IP, sent as machineName and machineIp. Both are
 * fixed at construction and can only be read afterwards.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.dravavan.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GetPlayerConfigRequestData implements Serializable {

    @SerializedName("machineName")
    private String mMachineName;

    @SerializedName("machineIp")
    private String mMachineIp;

    public GetPlayerConfigRequestData(String machineName, String machineIp) {
        mMachineName = machineName;
        mMachineIp = machineIp;
    }

    public String getMachineName() {
        return mMachineName;
    }

    public String getMachineIp() {
        return mMachineIp;
    }

    /**
     * Builds a debug string with both values quoted. For name x and IP y it gives
     * PlayerConfigRequestData{mMachineName='x', mMachineIp='y'}, and a null value prints as null
     * inside the quotes.
     */
    @Override
    public String toString() {
        return "PlayerConfigRequestData{" +
                "mMachineName='" + mMachineName + '\'' +
                ", mMachineIp='" + mMachineIp + '\'' +
                '}';
    }
}
