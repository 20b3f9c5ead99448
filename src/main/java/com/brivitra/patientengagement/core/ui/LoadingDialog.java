/*
 * Shows a modal progress dialog with an indeterminate spinner, registered under one fixed fragment
 * tag so that show and showReplacing can dismiss an earlier one by tag. newInstance stores the
 * cancelable flag, the message and the button labels in the argument bundle, and onCreateDialog
 * builds the dialog from them. The listener comes either from showReplacing or from the host
 * context in onAttach. onActivityCreated wires the dialog's cancel and dismiss events to the
 * listener and applies cancelability.
 */
package com.brivitra.patientengagement.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.utilities.StringUtils;

public class LoadingDialog extends DialogFragment {
    /**
     * Bundle keys for the options newInstance stores; TAG_KEY is instead the fragment tag under
     * which every dialog is shown and that dismissExisting looks up.
     */
    private static String CANCEL_KEY = "LoadingDialog$Cancel";
    private static String MESSAGE_KEY = "LoadingDialog$Message";
    private static String POSITIVE_KEY = "LoadingDialog$Positive";
    private static String NEGATIVE_KEY = "LoadingDialog$Negative";
    private static String TAG_KEY = "LoadingDialog$Tag";
    /**
     * Receives button, cancel and dismiss events; it lives only in this field, not in the
     * arguments, so it is not part of any saved state.
     */
    private LoadingDialogListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // When the dialog is shown through showReplacing this runs after setListener, so a host
        // context that implements the interface replaces the listener passed in.
        if (context instanceof LoadingDialogListener) {
            listener = (LoadingDialogListener) context;
        }
    }

    public static LoadingDialog create() {
        // Non-cancelable, with no message and no buttons.
        return newInstance(false, null, null, null);
    }

    public static LoadingDialog newInstance(boolean cancelable, String message, String positiveButtonLabel, String negativeButtonLabel) {
        LoadingDialog dialog = new LoadingDialog();
        Bundle args = new Bundle();
        args.putBoolean(CANCEL_KEY, cancelable);
        // Blank strings are left out of the bundle, and onCreateDialog then hides the message or
        // omits the button.
        if (!StringUtils.isBlank(message)) {
            args.putString(MESSAGE_KEY, message);
        }
        if (!StringUtils.isBlank(positiveButtonLabel)) {
            args.putString(POSITIVE_KEY, positiveButtonLabel);
        }
        if (!StringUtils.isBlank(negativeButtonLabel)) {
            args.putString(NEGATIVE_KEY, negativeButtonLabel);
        }

        dialog.setArguments(args);

        return dialog;
    }

    private void setListener(LoadingDialogListener listener) {
        this.listener = listener;
    }

    /**
     * DialogFragment normally registers itself as the dialog's cancel and dismiss listener;
     * because these listeners replace it, the fragment's own onCancel and onDismiss are called
     * first so its own dismissal handling still runs.
     */
    private void attachDialogListeners(Dialog dialog, final LoadingDialogListener listener) {
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                LoadingDialog.this.onCancel(dialogInterface);
                if (listener != null) {
                    listener.onLoadingCancelled();
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                LoadingDialog.this.onDismiss(dialogInterface);
                if (listener != null) {
                    listener.onLoadingDismissed();
                }
            }
        });
    }

    /**
     * Uses the fragment's manager and sets no listener, so only a host context that implements the
     * interface is notified.
     */
    public static void show(Fragment inFragment) {
        dismissExisting(inFragment);

        create().show(inFragment.getFragmentManager(), TAG_KEY);
    }

    public static void showReplacing(FragmentManager fragmentManager, LoadingDialogListener listener) {
        dismissExisting(fragmentManager);

        LoadingDialog dialog = create();
        dialog.setListener(listener);
        dialog.show(fragmentManager, TAG_KEY);
    }

    public static void dismissExisting(Fragment inFragment) {
        // The cast expects any fragment under TAG_KEY to be a LoadingDialog; existing is null when
        // none is shown.
        final DialogFragment existing = (LoadingDialog) inFragment.getFragmentManager().findFragmentByTag(TAG_KEY);
        if (existing != null) {
            existing.dismiss();
        }
    }

    public static void dismissExisting(FragmentManager fragmentManager) {
        final DialogFragment existing = (LoadingDialog) fragmentManager.findFragmentByTag(TAG_KEY);
        if (existing != null) {
            existing.dismiss();
        }
    }

    /**
     * Listeners and cancelability are applied here, after onCreateDialog has built the dialog: it
     * is cancelable only when the stored flag is true, and a touch outside never cancels it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        attachDialogListeners(dialog, listener);

        if (getArguments() != null && getArguments().containsKey(CANCEL_KEY) && getArguments().getBoolean(CANCEL_KEY)) {
            setCancelable(true);
        } else {
            setCancelable(false);
        }

        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Wraps the loading layout in an AlertDialog; getArguments is used without a null check,
        // so instances should come from newInstance or create.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View loadingIndicatorView = inflater.inflate(R.layout.wp_loading_dialog, null);

        final TextView messageTextView = loadingIndicatorView.findViewById(R.id.wp_loading_message);
        if (getArguments().containsKey(MESSAGE_KEY) && !StringUtils.isBlank(getArguments().getString(MESSAGE_KEY))) {
            messageTextView.setText(getArguments().getString(MESSAGE_KEY));
        } else {
            messageTextView.setVisibility(View.GONE);
        }

        android.widget.ProgressBar progressBar = loadingIndicatorView.findViewById(R.id.Loading_Progress);
        progressBar.setIndeterminate(true);

        builder.setView(loadingIndicatorView);

        // Each button is added only when its label was given, and a click is forwarded only when a
        // listener is set.
        if (getArguments().containsKey(POSITIVE_KEY) && !StringUtils.isBlank(getArguments().getString(POSITIVE_KEY))) {
            builder.setPositiveButton(getArguments().getString(POSITIVE_KEY), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onPositiveClicked();
                    }
                }
            });
        }

        if (getArguments().containsKey(NEGATIVE_KEY) && !StringUtils.isBlank(getArguments().getString(NEGATIVE_KEY))) {
            builder.setNegativeButton(getArguments().getString(NEGATIVE_KEY), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onNegativeClicked();
                    }
                }
            });
        }

        return builder.create();
    }

    /**
     * Callbacks from the dialog: cancel and dismiss come from the dialog listeners, and the two
     * click methods come from the optional buttons.
     */
    public interface LoadingDialogListener {
        void onLoadingCancelled();
        void onPositiveClicked();
        void onNegativeClicked();
        void onLoadingDismissed();
    }
}
