/*
 * Yes/no alert fragment that reports which of its two buttons was pressed, along with the id it
 * was created with. The arguments carry id, title, message and optional button labels.
 * onCreateDialog rebuilds the dialog from them and uses the platform OK and Cancel labels for any
 * label key that is absent. onClick routes each button to the matching listener method before
 * dismissing.
 */
package net.dravavan.android.imsmediaplayer.common.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import net.dravavan.android.imsmediaplayer.common.utils.L;

public class QuestionDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String EXTRAS_KEY_ID = "EXTRAS_KEY_ID";
    private static final String EXTRAS_KEY_TITLE = "EXTRAS_KEY_TITLE";
    private static final String EXTRAS_KEY_MESSAGE = "EXTRAS_KEY_MESSAGE";
    private static final String EXTRAS_KEY_POSITIVE_BUTTON = "EXTRAS_KEY_POSITIVE_BUTTON";
    private static final String EXTRAS_KEY_NEGATIVE_BUTTON = "EXTRAS_KEY_NEGATIVE_BUTTON";

    private int mDialogId = -1;

    /**
     * Stores no label keys, so onCreateDialog falls back to the platform OK and Cancel texts.
     */
    public static QuestionDialogFragment newInstance(int dialogId, String title, String message) {
        QuestionDialogFragment dialog = new QuestionDialogFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRAS_KEY_ID, dialogId);
        // The title is stored even when null or empty, so the key is present and setTitle receives
        // that value.
        args.putString(EXTRAS_KEY_TITLE, title);
        args.putString(EXTRAS_KEY_MESSAGE, message);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Both label keys are always written, even for null arguments, so this form never gets the
     * default labels.
     */
    public static QuestionDialogFragment newInstance(int dialogId, String title, String message,
            String positiveButtonLabel, String negativeButtonLabel) {
        QuestionDialogFragment dialog = new QuestionDialogFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRAS_KEY_ID, dialogId);
        args.putString(EXTRAS_KEY_TITLE, title);
        args.putString(EXTRAS_KEY_MESSAGE, message);
        args.putString(EXTRAS_KEY_POSITIVE_BUTTON, positiveButtonLabel);
        args.putString(EXTRAS_KEY_NEGATIVE_BUTTON, negativeButtonLabel);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setCancelable(false);

        Bundle args = getArguments();
        // Both buttons are added only inside this branch; both newInstance forms set arguments, so
        // in normal use they are added.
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
            // Example: newInstance(5, t, m, "Delete", "Keep") shows Delete and Keep and reports id
            // 5; the three-text newInstance shows OK and Cancel instead.
            if (args.containsKey(EXTRAS_KEY_POSITIVE_BUTTON)) {
                adb.setPositiveButton(args.getString(EXTRAS_KEY_POSITIVE_BUTTON), this);
            } else {
                adb.setPositiveButton(android.R.string.ok, this);
            }
            if (args.containsKey(EXTRAS_KEY_NEGATIVE_BUTTON)) {
                adb.setNegativeButton(args.getString(EXTRAS_KEY_NEGATIVE_BUTTON), this);
            } else {
                adb.setNegativeButton(android.R.string.cancel, this);
            }
        }

        return adb.create();
    }

    /**
     * Set through setListener after newInstance and kept out of the arguments, so a fragment the
     * framework recreates has none.
     */
    private OnDialogListener mListener;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the AlertDialog button constant; positive goes to onPositiveButtonClick and
        // negative to onNegativeButtonClick, both with mDialogId.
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
            default:
                // Ignore
                L.w("Unknown button id: " + which);
                break;
        }
        // Runs after every branch, including the logged unknown case, so any click ends the
        // dialog.
        dismiss();
    }

    public void setListener(OnDialogListener listener) {
        mListener = listener;
    }
}
