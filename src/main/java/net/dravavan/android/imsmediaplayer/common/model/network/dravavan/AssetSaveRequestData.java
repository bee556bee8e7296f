/*
 * Builds the body that reports a machine's description. The outer object carries a numeric token
 * and the machine application ID, and the nested MachineAsset carries text fields filled one
 * setter at a time. The outer values are fixed at construction, but the asset reference is kept
 * rather than copied, so setter calls made on it later still show up when it is serialized. String
 * fields that are never set stay null, and under Gson's default settings they are left out of the
 * JSON.
 */
package net.dravavan.android.imsmediaplayer.common.model.network.dravavan;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A machine's hardware and software description (its "asset"), as mailed with the machine info.
 */
public class AssetSaveRequestData implements Serializable {

    /**
     * Sent as a JSON number because the field is a double.
     */
    @SerializedName("authToken")
    private double mAuthToken;

    @SerializedName("machineApplicationId")
    private long mMachineApplicationId;

    @SerializedName("asset")
    private MachineAsset mAsset;

    public AssetSaveRequestData(double authToken, long machineApplicationId, MachineAsset asset) {
        mAuthToken = authToken;
        mMachineApplicationId = machineApplicationId;
        mAsset = asset;
    }

    /**
     * Has no constructor taking values and no getters, so every field is set through its own
     * setter; EmailRequestData reuses this type for its localAssets.
     */
    public static class MachineAsset implements Serializable {

        /**
         * Keys in this class are capitalized, unlike the outer object's camel-case keys, and
         * renaming one changes the JSON the server receives.
         */
        @SerializedName("MachineName")
        private String mMachineName;

        @SerializedName("DeviceIP")
        private String mDeviceIp;

        @SerializedName("MacAddress")
        private String mMacAddress;

        @SerializedName("OSRelease")
        private String mOsRelease;

        @SerializedName("Model")
        private String mModel;

        @SerializedName("CPU")
        private String mCpu;

        @SerializedName("GPURenderer")
        private String mGpuRenderer;

        @SerializedName("GPUVendor")
        private String mGpuVendor;

        @SerializedName("ScreenResolution")
        private String mScreenResolution;

        @SerializedName("NetworkType")
        private String mNetworkType;

        @SerializedName("BuildVersionName")
        private String mBuildVersionName;

        public void setMachineName(String machineName) {
            mMachineName = machineName;
        }

        public void setDeviceIp(String deviceIp) {
            mDeviceIp = deviceIp;
        }

        public void setMacAddress(String macAddress) {
            mMacAddress = macAddress;
        }

        public void setOsRelease(String osRelease) {
            mOsRelease = osRelease;
        }

        public void setModel(String model) {
            mModel = model;
        }

        public void setCpu(String cpu) {
            mCpu = cpu;
        }

        public void setGpuRenderer(String gpuRenderer) {
            mGpuRenderer = gpuRenderer;
        }

        public void setGpuVendor(String gpuVendor) {
            mGpuVendor = gpuVendor;
        }

        public void setScreenResolution(String screenResolution) {
            mScreenResolution = screenResolution;
        }

        public void setNetworkType(String networkType) {
            mNetworkType = networkType;
        }

        public void setBuildVersionName(String buildVersionName) {
            mBuildVersionName = buildVersionName;
        }
    }
}
