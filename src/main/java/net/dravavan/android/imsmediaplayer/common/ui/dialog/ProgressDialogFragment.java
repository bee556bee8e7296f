package net.dravavan.android.imsmediaplayer.common.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A spinner with a message that the user cannot cancel; the caller dismisses it. Can be built
 * before any context exists: the message is resolved when the dialog is created.
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final String EXTRAS_KEY_MESSAGE_ID = "EXTRAS_KEY_MESSAGE_ID";

    public static ProgressDialogFragment newInstance(int messageResId) {
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRAS_KEY_MESSAGE_ID, messageResId);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(getArguments().getInt(EXTRAS_KEY_MESSAGE_ID)));
        return dialog;
    }

    /**
     * True from show() until the dialog is removed, so a second show() can be avoided.
     */
    public boolean isDialogVisible() {
        return isAdded();
    }
}
