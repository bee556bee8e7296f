/*
 * Shows error, retry and yes/no prompts as dialog fragments on a FragmentActivity. Every public
 * method ends in a show method that builds the fragment, gives it the optional listener, adds it
 * to the activity's support fragment manager and runs that transaction at once. Overloads that
 * take resource ids resolve them through the activity before delegating. Only the no-connection
 * dialog is tagged, so a request made while one is attached is dropped instead of stacking a
 * second.
 */
package net.dravavan.android.imsmediaplayer.common.ui.dialog;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import net.dravavan.android.imsmediaplayer.common.R;

/**
 * Static-only utility; the private constructor prevents instances.
 */
public class DialogHelper {

    /**
     * Tag that showNoConnectionDialog looks up to tell whether its dialog is already attached.
     */
    public static final String TAG_NO_CONNECTION_DIALOG = "TAG_NO_CONNECTION_DIALOG";

    private DialogHelper() {
        super();
    }

    /**
     * Resource-id form with no listener; dialog id -1 is passed but never reported, since nothing
     * listens.
     */
    public static synchronized void showMessageDialog(FragmentActivity activity, int titleId,
            int messageId) {
        showMessageDialog(activity, -1, activity.getString(titleId), activity.getString(messageId), null);
    }

    public static synchronized void showMessageDialog(FragmentActivity activity, String title,
            String message) {
        showMessageDialog(activity, -1, title, message, null);
    }

    public static synchronized void showMessageDialog(FragmentActivity activity, int dialogId,
            int titleId, int messageId, OnDialogListener listener) {
        showMessageDialog(activity, dialogId, activity.getString(titleId), activity.getString(messageId), listener);
    }

    /**
     * Each show method is synchronized on the DialogHelper class, so concurrent calls run one at a
     * time. commitAllowingStateLoss lets the add go through even after the activity saved its
     * state, though the dialog is then not restored. executePendingTransactions attaches the
     * fragment before this method returns instead of on a later main-loop pass.
     */
    public static synchronized void showMessageDialog(FragmentActivity activity, int dialogId,
            String title, String message, OnDialogListener listener) {
        MessageDialogFragment dialog = MessageDialogFragment.newInstance(dialogId, title, message);
        dialog.setListener(listener);
        activity.getSupportFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    public static synchronized void showRetryDialog(FragmentActivity activity, int dialogId,
            int titleId, int messageId, OnDialogListener listener) {
        showRetryDialog(activity, dialogId, activity.getString(titleId), activity.getString(messageId), listener);
    }

    /**
     * Same add-and-execute sequence as showMessageDialog, but the fragment has retry and cancel
     * buttons and reports both to the listener.
     */
    public static synchronized void showRetryDialog(FragmentActivity activity, int dialogId,
            String title, String message, OnDialogListener listener) {
        RetryDialogFragment dialog = RetryDialogFragment.newInstance(dialogId, title, message);
        dialog.setListener(listener);
        activity.getSupportFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    public static synchronized void showQuestionDialog(FragmentActivity activity, int dialogId,
            int titleId, int messageId, OnDialogListener listener) {
        showQuestionDialog(activity, dialogId, activity.getString(titleId), activity.getString(messageId), listener);
    }

    public static synchronized void showQuestionDialog(FragmentActivity activity, int dialogId,
            String title, String message, OnDialogListener listener) {
        QuestionDialogFragment dialog = QuestionDialogFragment.newInstance(dialogId, title, message);
        dialog.setListener(listener);
        activity.getSupportFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Caller-chosen button labels; the three-text form falls back to the platform OK and Cancel
     * labels.
     */
    public static synchronized void showQuestionDialog(FragmentActivity activity, int dialogId,
            String title, String message, String positiveButtonLabel, String negativeButtonLabel,
            OnDialogListener listener) {
        QuestionDialogFragment dialog = QuestionDialogFragment.newInstance(dialogId, title, message,
                positiveButtonLabel, negativeButtonLabel);
        dialog.setListener(listener);
        activity.getSupportFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Uses dialog id 0, not the -1 of the plain message dialog, with no listener.
     */
    public static synchronized void showNoConnectionDialog(FragmentActivity activity) {
        showNoConnectionDialog(activity, 0, null);
    }

    public static synchronized void showNoConnectionDialog(FragmentActivity activity, int dialogId,
            OnDialogListener listener) {
        // Nothing is shown when a fragment with this tag is already in the manager. The check
        // relies on executePendingTransactions below: without it, two calls in a row could both
        // miss the tag and add two dialogs.
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(TAG_NO_CONNECTION_DIALOG);
        if (dialog == null) {
            // Title and message come from the common module's string resources, not from the
            // caller.
            dialog = MessageDialogFragment.newInstance(dialogId, activity.getString(R.string.label_error),
                    activity.getString(R.string.message_check_internet_connection));
            ((MessageDialogFragment) dialog).setListener(listener);
            activity.getSupportFragmentManager().beginTransaction().add(dialog, TAG_NO_CONNECTION_DIALOG)
                    .commitAllowingStateLoss();
            activity.getSupportFragmentManager().executePendingTransactions();
        }
    }

    public static synchronized void showAPIErrorDialog(FragmentActivity activity, String message) {
        showAPIErrorDialog(activity, 0, message, null);
    }

    /**
     * Shows the caller's message under the shared error title. Unlike the no-connection dialog it
     * is untagged, so each call adds another dialog even while one is showing.
     */
    public static synchronized void showAPIErrorDialog(FragmentActivity activity, int dialogId,
            String message, OnDialogListener listener) {
        MessageDialogFragment dialog = MessageDialogFragment.newInstance(dialogId,
                activity.getString(R.string.label_error), message);
        dialog.setListener(listener);
        activity.getSupportFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
        activity.getSupportFragmentManager().executePendingTransactions();
    }
}
