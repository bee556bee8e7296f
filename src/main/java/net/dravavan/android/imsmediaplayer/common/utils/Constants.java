/*
 * Holds app-wide values: package names that FileUtils compares with the running app's package, a
 * default bandwidth, a header name, a URL prefix, two Joda date formatters, a log level, two
 * durations and a key code. HTTP_PREFIX, LOG_IMPORTANCE and both formatters are not final, so any
 * code can reassign them at run time.
 */
package net.dravavan.android.imsmediaplayer.common.utils;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Constants {
	public final static String ANDROID_PLAYER_PACKAGE_NAME = "net.dravavan.android.imsmediaplayer.player";
	public final static String MOBILE_PLAYER_PACKAGE_NAME = "net.dravavan.android.imsmediaplayer.mobileplayer";
	public final static String OMNI_POWER_PACKAGE_NAME = "net.dravavan.android.imsmediaplayer.omnipower";
	public final static String OMNIPLAY_GP_PACKAGE_NAME = "net.dravavan.android.imsmediaplayer.mobileop3";
	public final static String OMNIPLAY_INDIA_GP_PACKAGE_NAME = "net.dravavan.android.imsmediaplayer.mobileop_india";

	public static final double DEFAULT_BANDWIDTH = 4;

	public static final String RETROFIT_CLIENT_HEADER_DATE = "Date";

	public static String HTTP_PREFIX = "https://";
	public static final long DISABLE_MONITOR__DURATION = 7*1000;
	/**
	 * Day.month.year, then 24-hour hours and minutes. TIME_DATE_FORMAT reverses the order, with
	 * hours, minutes and seconds first, all separated by dots.
	 */
	public static DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormat.forPattern("dd.MM.yyyy - HH:mm");
	public static DateTimeFormatter TIME_DATE_FORMAT = DateTimeFormat.forPattern("HH.mm.ss dd.MM.yyyy");
	public static String LOG_IMPORTANCE = "DEBUG";
	public static final long SHOW_ID_DURATION = 15 * 1000;
	public final static int KEYCODE_HELP = 0x108;
}
