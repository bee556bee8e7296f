/*
 * Single-method callback that receives a new integer popularity value.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.ui.listener;

public interface TidalFeedbackListener {
    void updatePopularityInlocal(final int newPopularity);
}
