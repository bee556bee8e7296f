/*
 * Alert fragment with retry and cancel buttons under a title and message, with both button labels
 * fixed by resources. The id, title and message travel in the arguments and are read back when the
 * dialog is built. onClick sends retry to onPositiveButtonClick and cancel to
 * onNegativeButtonClick with that id, then dismisses.
 */
package net.dravavan.android.imsmediaplayer.common.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import net.dravavan.android.imsmediaplayer.common.R;
import net.dravavan.android.imsmediaplayer.common.utils.L;

public class RetryDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String EXTRAS_KEY_ID = "EXTRAS_KEY_ID";
    private static final String EXTRAS_KEY_TITLE = "EXTRAS_KEY_TITLE";
    private static final String EXTRAS_KEY_MESSAGE = "EXTRAS_KEY_MESSAGE";

    /**
     * -1 only until onCreateDialog copies the id argument, which newInstance always writes.
     */
    private int mDialogId = -1;

    public static RetryDialogFragment newInstance(int dialogId, String title, String message) {
        RetryDialogFragment dialog = new RetryDialogFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRAS_KEY_ID, dialogId);
        // Title and message are stored even if null, so their keys are always present.
        args.putString(EXTRAS_KEY_TITLE, title);
        args.putString(EXTRAS_KEY_MESSAGE, message);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Buttons are set before the arguments are checked, so they appear even without arguments.
        // Their labels cannot be configured, unlike in QuestionDialogFragment.
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.label_button_retry, this)
                .setNegativeButton(android.R.string.cancel, this);
        adb.setCancelable(false);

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
     * Kept outside the arguments; a recreated fragment has no listener until setListener is called
     * again.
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
            case Dialog.BUTTON_NEGATIVE:
                if (mListener != null) {
                    mListener.onNegativeButtonClick(mDialogId);
                }
                break;
            // Never reached by the two buttons this dialog adds; other values are only logged.
            default:
                // Ignore
                L.w("Unknown button id: " + which);
                break;
        }
        // The listener call above completes before the fragment is removed.
        dismiss();
    }

    public void setListener(OnDialogListener listener) {
        mListener = listener;
    }
}
