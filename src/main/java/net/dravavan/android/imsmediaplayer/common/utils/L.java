package net.dravavan.android.imsmediaplayer.common.utils;

import android.util.Log;

/**
 * Log wrapper over android.util.Log with one tag for the whole player. A null message is logged
 * as "null", and a failing log call is swallowed, so logging never throws.
 */
public class L {

    public static final String TAG = "IMSMediaPlayer";

    public static void v(String message) {
        log(Log.VERBOSE, message, null);
    }

    public static void v(String message, Throwable throwable) {
        log(Log.VERBOSE, message, throwable);
    }

    public static void d(String message) {
        log(Log.DEBUG, message, null);
    }

    public static void d(String message, Throwable throwable) {
        log(Log.DEBUG, message, throwable);
    }

    public static void i(String message) {
        log(Log.INFO, message, null);
    }

    public static void i(String message, Throwable throwable) {
        log(Log.INFO, message, throwable);
    }

    public static void w(String message) {
        log(Log.WARN, message, null);
    }

    public static void w(String message, Throwable throwable) {
        log(Log.WARN, message, throwable);
    }

    public static void e(String message) {
        log(Log.ERROR, message, null);
    }

    public static void e(String message, Throwable throwable) {
        log(Log.ERROR, message, throwable);
    }

    private static void log(int priority, String message, Throwable throwable) {
        try {
            String text = String.valueOf(message);
            if (throwable != null) {
                text += '\n' + Log.getStackTraceString(throwable);
            }
            Log.println(priority, TAG, text);
        } catch (Throwable ignored) {
            // logging must never break the caller
        }
    }
}
