/*
 * Dialog that asks for an alias before a Share Everywhere token is requested, and reports the
 * choice to a ShareTokenAlertListener. The Request button sends the typed text through
 * onConfirmTokenRequest. The neutral button and a cancel by back press or outside touch both call
 * onCancelTokenRequest. On each onStart the dialog sets the Request button from the current text,
 * sets up the edit text's watcher and input filter, and moves focus to it with the soft keyboard.
 * Dialog views are reached through getDialog, so the helpers return null until the dialog exists.
 */
package com.brivitra.patientengagement.shareeverywhere;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * The alert dialog that displays when the user requests a Share Everywhere token.
 */
public class ShareTokenAlertDialog extends DialogFragment {
    /**
     * The listener is not saved in the arguments; it must be set with setListener for any callback
     * to be delivered.
     */
    private ShareTokenAlertListener listener;
    /**
     * Kept so that a repeated onStart removes the previous watcher before adding a new one,
     * instead of stacking watchers on the same edit text.
     */
    private TextWatcher aliasTextWatcher;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setTitle(getContext().getString(R.string.wp_share_everywhere_alert_title));
        dialogBuilder.setMessage(getContext().getString(R.string.wp_share_everywhere_alert_message));
        dialogBuilder.setView(R.layout.wp_sew2_request_token_alert_fragment);
        // The alias falls back to an empty string when the edit text cannot be found.
        dialogBuilder.setPositiveButton(R.string.wp_share_everywhere_alert_button_request, (dialog, which) -> {
            String alias = "";
            EditText editText = getEditText();
            if (editText != null) {
                alias = editText.getText().toString();
            }

            if (listener != null) {
                listener.onConfirmTokenRequest(alias);
            }
        });

        dialogBuilder.setNeutralButton(R.string.wp_share_everywhere_alert_button_cancel, (dialog, which) -> {
            if (listener != null) {
                listener.onCancelTokenRequest();
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        // Dialog buttons exist only once the dialog is shown, so the button colors are applied in
        // the show listener.
        dialog.setOnShowListener(dialogInterface -> {
            applyButtonTextColors(dialog);
        });

        return dialog;
    }

    /**
     * Back presses and outside touches end up here rather than in the neutral button's handler, so
     * both paths reach onCancelTokenRequest.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) {
            listener.onCancelTokenRequest();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Button positiveButton = getPositiveButton();
        if (positiveButton != null) {
            // The Request button is enabled only while the text is non-blank.
            EditText currentEditText = getEditText();
            // The button starts disabled unless the edit text already holds non-blank text, such
            // as text kept across an onStart.
            positiveButton.setEnabled(currentEditText != null && !StringUtils.isBlank(currentEditText.getText()));
        }

        setupEditText();

        final EditText editText = getEditText();
        if (editText != null) {
            editText.requestFocus();
            // Posted so the keyboard request and the announcement run once the edit text has taken
            // focus. The announcement reads the dialog message aloud for accessibility.
            editText.post(() -> {
                InputMethodManager mgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                editText.announceForAccessibility(getContext().getString(R.string.wp_share_everywhere_alert_message));
            });
        }
    }

    /**
     * Creates a new instance of the {@link ShareTokenAlertDialog} class.
     *
     * @return a new instance of the {@link ShareTokenAlertDialog} class.
     */
    public static ShareTokenAlertDialog newInstance() {
        return new ShareTokenAlertDialog();
    }

    public void setListener(ShareTokenAlertListener listener) {
        this.listener = listener;
    }

    private Button getPositiveButton() {
        // getDialog is null before onCreateDialog runs and after the dialog is destroyed, so
        // callers must accept a null result.
        AlertDialog dialog = (AlertDialog)getDialog();
        if (dialog != null) {
            return dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        }
        return null;
    }

    private EditText getEditText() {
        AlertDialog dialog = (AlertDialog)getDialog();
        if (dialog != null) {
            return dialog.findViewById(R.id.wp_share_everywhere_alert_edittext);
        }
        return null;
    }

    private void applyButtonTextColors(AlertDialog dialog) {
        // Without a theme the buttons keep their default colors.
        IPETheme theme = ContextProvider.getTheme();
        if(theme == null) {
            return;
        }
        int textColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);

        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (okButton != null) {
            okButton.setTextColor(textColor);
        }

        Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (cancelButton != null) {
            cancelButton.setTextColor(textColor);
        }
    }


    private void setupEditText() {
        final EditText editText = getEditText();

        if(editText == null) {
            return;
        }

        if (aliasTextWatcher != null) {
            editText.removeTextChangedListener(aliasTextWatcher);
        }

        aliasTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Blank text disables the button. For example, "  " disables it and "Ann" enables
                // it.
                boolean enabled = !StringUtils.isBlank(s);
                Button positiveButton = getPositiveButton();
                if(positiveButton != null) {
                    positiveButton.setEnabled(enabled);
                }
            }
        };
        editText.addTextChangedListener(aliasTextWatcher);

        InputFilter characterSetFilter = new CharacterSetInputFilter(getContext());
        // setFilters replaces the edit text's whole filter array with this one character-set
        // filter.
        editText.setFilters(new InputFilter[] {characterSetFilter});

        if(ContextProvider.getTheme() != null) {
            // The field background is tinted only when a theme is available.
            UiUtil.tintDrawableWithTheme(getContext(), editText.getBackground());
        }
    }

    /**
     * Callback for when the user cancels or confirms the token request.
     */
    public interface ShareTokenAlertListener {
        /**
         * Notifies when the user cancels a request for a Share Everywhere token.
         */
        void onCancelTokenRequest();

        /**
         * Notifies when the user confirms a request for a Share Everywhere token.
         */
        void onConfirmTokenRequest(String alias);
    }
}
