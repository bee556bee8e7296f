package net.dravavan.android.imsmediaplayer.mobileop3.receiver;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin of the player (policy res/xml/device_admin.xml: force-lock). Once the user grants
 * it, PlayerActivity turns the screen off outside service hours with DevicePolicyManager.lockNow.
 */
public class TurnOffReceiver extends DeviceAdminReceiver {
}
