/*
 * Builds a MachineAsset describing this device for the content server. Its fields come from
 * preferences (the machine name and build version name), network helpers (IP, MAC and network
 * type), Build constants, GPU info and screen resolution. The method only collects values and
 * sends nothing itself.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import net.dravavan.android.imsmediaplayer.common.model.network.dravavan.AssetSaveRequestData;
import net.dravavan.android.imsmediaplayer.common.settings.PreferencesManager;
import net.dravavan.android.imsmediaplayer.common.utils.GpuUtils;
import net.dravavan.android.imsmediaplayer.common.utils.NetworkUtils;
import net.dravavan.android.imsmediaplayer.common.utils.SystemUtils;

/**
 * Describes this machine's hardware and software for the content server.
 */
public class AssetUtils {

    private AssetUtils() {
    }

    public static AssetSaveRequestData.MachineAsset getAssetInfo(Context context) {
        AssetSaveRequestData.MachineAsset asset = new AssetSaveRequestData.MachineAsset();
        GpuUtils gpu = GpuUtils.getInstance(context);
        // The ethernet MAC is tried first, and the WLAN interface is used only when that comes
        // back empty.
        String mac = NetworkUtils.getMACAddress("eth0");
        asset.setMachineName(PreferencesManager.getInstance().getMachineName());
        asset.setDeviceIp(NetworkUtils.getIPAddress(true));
        asset.setMacAddress(TextUtils.isEmpty(mac) ? NetworkUtils.getMACAddress("wlan0") : mac);
        asset.setOsRelease(Build.VERSION.RELEASE);
        // The model is reported as manufacturer and model joined by a space.
        asset.setModel(Build.MANUFACTURER + " " + Build.MODEL);
        asset.setCpu(Build.CPU_ABI);
        asset.setGpuRenderer(gpu.getRenderer());
        asset.setGpuVendor(gpu.getVendor());
        asset.setScreenResolution(SystemUtils.getScreenResolution(context));
        asset.setNetworkType(NetworkUtils.getNetworkTypeName(context));
        asset.setBuildVersionName(PreferencesManager.getInstance().getMachineVersion());
        return asset;
    }
}
