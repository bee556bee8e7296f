/*
 * Button callbacks for the dialog fragments; id is the dialog's creation id.
 */
package net.dravavan.android.imsmediaplayer.common.ui.dialog;

public interface OnDialogListener {
    public void onPositiveButtonClick(int id);
    public void onNegativeButtonClick(int id);
}
