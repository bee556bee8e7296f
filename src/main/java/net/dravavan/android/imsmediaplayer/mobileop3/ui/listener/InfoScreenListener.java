/*
 * Callback a media view invokes on tap to show the info screen.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.ui.listener;

public interface InfoScreenListener {
    void showInfoScreen();
}
