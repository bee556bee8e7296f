/*
 * Gson reads one DbMachineLocation from GetMachineLocationResult; getMachineLocation returns it as
 * is, or null when the key is missing.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.dravavan;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import net.dravavan.android.imsmediaplayer.common.model.DbMachineLocation;

public class MachineLocationResult implements Serializable {

    @SerializedName("GetMachineLocationResult")
    private DbMachineLocation mMachineLocation;

    public DbMachineLocation getMachineLocation() {
        return mMachineLocation;
    }
}
