/*
 * Request body naming a machine application, an attribute by integer ID, and the new value, all
 * fixed in the constructor. The value is always text, so a numeric setting such as a volume of 50
 * has to be passed as the string "50".
 */
package net.dravavan.android.imsmediaplayer.common.model.network.dravavan;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Sets one attribute of a machine application (e.g. 1125, the volume) to a value.
 */
public class MachineApplicationAttributeSaveRequest implements Serializable {

    @SerializedName("authToken")
    private double mAuthToken;

    @SerializedName("machineApplicationId")
    private long mMachineApplicationId;

    @SerializedName("attributeId")
    private int mAttributeId;

    @SerializedName("value")
    private String mValue;

    public MachineApplicationAttributeSaveRequest(double authToken, long machineApplicationId, int attributeId, String value) {
        mAuthToken = authToken;
        mMachineApplicationId = machineApplicationId;
        mAttributeId = attributeId;
        mValue = value;
    }
}
