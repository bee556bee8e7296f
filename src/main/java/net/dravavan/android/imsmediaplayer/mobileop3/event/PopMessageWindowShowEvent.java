/*
 * May carry an Android ProgressDialog for receivers.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.event;

import android.app.ProgressDialog;

public class PopMessageWindowShowEvent {

    private ProgressDialog mProgressDialog;

    public PopMessageWindowShowEvent(ProgressDialog mProgressDialog){
        this.mProgressDialog = mProgressDialog;
    }

    /**
     * This form leaves the dialog null, so getProgressDialog returns null and receivers must check
     * for it.
     */
    public PopMessageWindowShowEvent() { }

    public ProgressDialog getProgressDialog() {
        return mProgressDialog;
    }
}
