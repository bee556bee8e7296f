/*
 * Holds three custom intent action strings, for reboot, screenshot and APK update; nothing here
 * sends them.
 */
package net.dravavan.android.imsmediaplayer.common.utils;

public class PhilipsIntent {

	public static final String ACTION_REBOOT = "php.intent.action.REBOOT";
	public static final String ACTION_TAKE_SCREENSHOT = "php.intent.action.TAKE_SCREENSHOT";
	public static final String ACTION_UPDATE_APK = "php.intent.action.UPDATE_APK";
}
