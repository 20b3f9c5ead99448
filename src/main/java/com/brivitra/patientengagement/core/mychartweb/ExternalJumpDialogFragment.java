package com.brivitra.patientengagement.core.mychartweb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.R;

/**
 * The dialog asking the user to confirm launching another app or downloading a file.
 */
public class ExternalJumpDialogFragment extends DialogFragment {
    private Action action;
    private Uri uri;
    private FileDownloadArgs fileArgs;
    private Listener listener;

    /**
     * Falls back to dismiss() when no listener is set, so a declined dialog still has an outcome after
     * a recreate that lost the listener.
     */
    private void notifyDeclined() {
        if(listener != null) {
            listener.onDeclined(uri);
        }
        else {
            dismiss();
        }
    }

    /**
     * The file args are passed even for LAUNCH_APP, so a listener must not assume they are
     * non-null.
     */
    private void notifyConfirmed() {
        if(listener != null) {
            listener.onConfirmed(action, uri, fileArgs);
        }
        else {
            dismiss();
        }
    }

    /**
     * The type of action that the external jump dialog fragment should perform.
     */
    public enum Action {
        /**
         * Indicates that the dialog should open a link to an external app.
         */
        LAUNCH_APP (0),

        /**
         * Indicates that the dialog should download a file.
         */
        DOWNLOAD_FILE (1);

        private int value;
        Action(int value){
            this.value = value;
        }

        /**
         * Returns null for any value other than 0 or 1. Callers treat a null action as "no message
         * set".
         */
        private static Action fromValue(int value) {
            switch (value) {
                case 0:
                    return LAUNCH_APP;
                case 1:
                    return DOWNLOAD_FILE;
                default:
                    return null;
            }
        }
    }

    /**
     * @param action The type of action that the user will invoke
     * @param uri A Uri that will either be downloaded as a file or launched in a separate app.
     * @return a new instance of ExternalJumpDialogFragment.
     */
    public static ExternalJumpDialogFragment newInstance(Action action, Uri uri, FileDownloadArgs fileDownloadArgs) {
        Bundle args = new Bundle();
        // The action is stored as its int value and decoded with fromValue, so the numbers in the
        // enum must stay stable.
        args.putInt("ExternalJumpDialogFragment.ACTION_KEY", action.value);
        args.putParcelable("ExternalJumpDialogFragment.TARGET_URI_KEY", uri);
        args.putParcelable("ExternalJumpDialogFragment.FILE_ARGS_KEY", fileDownloadArgs);
        ExternalJumpDialogFragment fragment = new ExternalJumpDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * @param listener The listener to be notified of the dialog choice
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate( final Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        // Restores from the saved state bundle first.
        if(savedInstanceState != null) {
            action = Action.fromValue(savedInstanceState.getInt("ExternalJumpDialogFragment.ACTION_KEY"));
            uri = savedInstanceState.getParcelable("ExternalJumpDialogFragment.TARGET_URI_KEY");
            fileArgs = savedInstanceState.getParcelable("ExternalJumpDialogFragment.FILE_ARGS_KEY");
        }

        // Falls back to the arguments whenever either the uri or the file args is still null. For
        // LAUNCH_APP the file args may legitimately be null, so in that case the arguments are
        // always reread.
        if((uri == null || fileArgs == null) && getArguments() != null) {
            action = Action.fromValue(getArguments().getInt("ExternalJumpDialogFragment.ACTION_KEY"));
            uri = getArguments().getParcelable("ExternalJumpDialogFragment.TARGET_URI_KEY");
            fileArgs = getArguments().getParcelable("ExternalJumpDialogFragment.FILE_ARGS_KEY");
        }

        // A target fragment that implements Listener replaces any listener passed to setListener,
        // which lets the callback survive fragment recreation.
        if(getTargetFragment() instanceof Listener) {
            listener = (Listener)getTargetFragment();
        }
    }

    @Override
    public Dialog onCreateDialog( final Bundle savedInstanceState ) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        // setCancelable(false) is called before the buttons are added.
        setCancelable(false);
        int positiveStringId = 0;
        int negativeStringId = 0;

        // With a null action, both string ids stay 0 and the dialog has no message.
        if(this.action != null) {
            switch (action) {
                case DOWNLOAD_FILE:
                    dialog.setMessage(R.string.wp_core_mychartweb_download);
                    positiveStringId = R.string.wp_core_mychartweb_download_yes;
                    negativeStringId = R.string.wp_core_mychartweb_download_no;
                    break;
                case LAUNCH_APP:
                // Any action that is not a download is shown as an app launch.
                default:
                    // The message includes the uri text; without a uri, no message is set.
                    if(uri != null) {
                        dialog.setMessage(getString(R.string.wp_core_mychartweb_opennewapp, uri.toString()));
                    }
                    positiveStringId = R.string.wp_core_mychartweb_opennewapp_yes;
                    negativeStringId = R.string.wp_core_mychartweb_opennewapp_no;
                    break;
            }
        }

        dialog.setPositiveButton(positiveStringId, (dialogInterface, which) -> {
            notifyConfirmed();
        });
        dialog.setNegativeButton(negativeStringId, (dialogInterface, which) -> {
            notifyDeclined();
        });

        return dialog.create();
    }

    /**
     * The interface to be implemented by those to be notified when the user has made a response.
     */
    public interface Listener {
        /**
         * Notifies the listener that the user confirmed the dialog.
         * @param action The action selected by the user
         * @param uri The uri to use with that action
         * @param fileDownloadArgs The file args to use when creating a download request if that action was chosen.
         */
        void onConfirmed(Action action, Uri uri, FileDownloadArgs fileDownloadArgs);

        /**
         * Notifies the listener that the user declined the dialog.
         * @param uri The uri of the item that will not be downloaded or viewed.
         */
        void onDeclined(Uri uri);
    }
}
