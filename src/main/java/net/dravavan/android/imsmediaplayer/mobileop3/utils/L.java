package net.dravavan.android.imsmediaplayer.mobileop3.utils;

/**
 * The app's name for the shared log class; the static methods are inherited.
 */
public class L extends net.dravavan.android.imsmediaplayer.common.utils.L {
}
