/*
 * Holds facts about the device for Gson to write as JSON under the snake_case keys in the
 * annotations. Callers fill it only through setters, and it has no getters, so its values are read
 * only when it is serialized. It implements Serializable, and so does every nested type, so the
 * object can also go through Java serialization.
 */
package net.dravavan.android.imsmediaplayer.common.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * DBServer's get_asset_info answer: the device's hardware and software.
 */
public class AssetInfo implements Serializable {

    /**
     * Every field has a SerializedName, so the Java field names never appear in the JSON.
     */
    @SerializedName("machine_name")
    private String mMachineName;

    @SerializedName("device_ip")
    private String mDeviceIp;

    @SerializedName("os_release")
    private String mOsRelease;

    @SerializedName("network_type")
    private String mNetworkType;

    @SerializedName("network_adapter")
    private String mNetworkAdapter;

    @SerializedName("audio_device")
    private String mAudioDevice;

    @SerializedName("cpu")
    private String mCpu;

    @SerializedName("gpu_renderer")
    private String mGpuRenderer;

    @SerializedName("gpu_vendor")
    private String mGpuVendor;

    @SerializedName("screen_resolution")
    private String mScreenResolution;

    /**
     * Nested object whose byte counts StorageInfo fixed when it was built, not when this object is
     * serialized.
     */
    @SerializedName("storage_info")
    private StorageInfo mStorageInfo;

    @SerializedName("build_version_name")
    private String mBuildVersionName;

    public void setMachineName(String machineName) {
        mMachineName = machineName;
    }

    public void setDeviceIp(String deviceIp) {
        mDeviceIp = deviceIp;
    }

    public void setOsRelease(String osRelease) {
        mOsRelease = osRelease;
    }

    public void setNetworkType(String networkType) {
        mNetworkType = networkType;
    }

    public void setNetworkAdapter(String networkAdapter) {
        mNetworkAdapter = networkAdapter;
    }

    public void setAudioDevice(String audioDevice) {
        mAudioDevice = audioDevice;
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

    public void setStorageInfo(StorageInfo storageInfo) {
        mStorageInfo = storageInfo;
    }

    public void setBuildVersionName(String buildVersionName) {
        mBuildVersionName = buildVersionName;
    }
}
