/*
 * One-button alert fragment that shows a title and message and reports a close click, with its
 * creation id, to an optional listener. newInstance packs id, title and message into the fragment
 * arguments. onCreateDialog reads them back each time the dialog is built, and onClick forwards
 * the id before dismissing.
 */
package net.dravavan.android.imsmediaplayer.common.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import net.dravavan.android.imsmediaplayer.common.R;
import net.dravavan.android.imsmediaplayer.common.utils.L;

public class MessageDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String EXTRAS_KEY_ID = "EXTRAS_KEY_ID";
    private static final String EXTRAS_KEY_TITLE = "EXTRAS_KEY_TITLE";
    private static final String EXTRAS_KEY_MESSAGE = "EXTRAS_KEY_MESSAGE";

    /**
     * Stays -1 until onCreateDialog reads the id argument; onClick reports whatever value it
     * holds.
     */
    private int mDialogId = -1;

    public static MessageDialogFragment newInstance(int dialogId, String title, String message) {
        MessageDialogFragment dialog = new MessageDialogFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRAS_KEY_ID, dialogId);
        // An empty or null title is left out of the bundle, so the dialog is built without a
        // title.
        if (!TextUtils.isEmpty(title)) {
            args.putString(EXTRAS_KEY_TITLE, title);
        }
        args.putString(EXTRAS_KEY_MESSAGE, message);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This fragment is the click handler, so button presses arrive in onClick below.
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.label_button_close, this);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(EXTRAS_KEY_ID)) {
                mDialogId = args.getInt(EXTRAS_KEY_ID);
            }
            if (args.containsKey(EXTRAS_KEY_TITLE)) {
                adb.setTitle(args.getString(EXTRAS_KEY_TITLE));
            }
            if (args.containsKey(EXTRAS_KEY_MESSAGE)) {
                adb.setMessage(args.getString(EXTRAS_KEY_MESSAGE));
            }
        }

        return adb.create();
    }

    /**
     * Held only in this field, not in the arguments, so a fragment that the framework recreates
     * from its arguments starts with no listener.
     */
    private OnDialogListener mListener;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case Dialog.BUTTON_POSITIVE:
                if (mListener != null) {
                    mListener.onPositiveButtonClick(mDialogId);
                }
                break;
            // Any other button value, which this dialog never adds, is logged and otherwise
            // ignored.
            default:
                // Ignore
                L.w("Unknown button id: " + which);
                break;
        }
        // dismiss() removes the fragment, not just the dialog window. A cancel by back press does
        // not call onClick, so the listener hears nothing in that case.
        dismiss();
    }

    public void setListener(OnDialogListener listener) {
        mListener = listener;
    }
}
