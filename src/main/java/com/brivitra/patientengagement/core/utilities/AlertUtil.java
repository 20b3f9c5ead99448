package com.brivitra.patientengagement.core.utilities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;

/**
 * Contains methods to create and initialize an Alert dialog.
 * Currently uses {@link AlertDialog}.
 */
public class AlertUtil {
    /**
     * Creates an alert with the titles provided that is styled for the theme
     * provided.
     * @param context The Activity where the Alert is being created from
     * @param theme The theme that defines the theming elements of the Alert
     * @param title The title of the Alert
     * @param message The text of the Alert
     * @param cancelable Indicates if the Alert is cancelable by touching outside or hitting the back button
     * @return Pointer to the AlertDialog that was created
     */
    public static AlertDialogFragment createAlert(Context context, IPETheme theme, String title, String message, Boolean cancelable) {
        // Passing false for alwaysInLTR lets the message switch to right-to-left text direction
        // when the RTL resource flag is set.
        return AlertDialogFragment.newInstance(context, theme, title, message, cancelable, false);
    }

    /**
     * Creates an alert with titles styled using the cached theme from the organization context
     * @param context The Activity where the Alert is being created from
     * @param organizationContext The organization context providing theming elements of the Alert
     * @param title The title of the Alert
     * @param message The text of the Alert
     * @param cancelable Indicates if the Alert is cancelable by touching outside or hitting the back button
     * @return Pointer to the AlertDialog that was created
     */
    public static AlertDialogFragment createAlertForOrganization(Context context, OrganizationContext organizationContext, String title, String message, Boolean cancelable) {
        // Falls back to a null theme when the organization context or its organization is missing,
        // which leaves the default button colors in place.
        IPETheme cachedTheme = (organizationContext != null && organizationContext.getOrganization() != null) ?
                organizationContext.getOrganization().getTheme() : null;
        return createAlert(context, cachedTheme, title, message, cancelable);
    }

    /**
     * Override of {@link DialogFragment} to handle dialog button colors
     * and cancel/ok buttons
     */
    public static class AlertDialogFragment extends DialogFragment {
        private DialogInterface.OnClickListener buttonClickListener;
        private DialogInterface.OnCancelListener cancelListener;
        private DialogInterface.OnClickListener positiveClickListener;
        private DialogInterface.OnClickListener negativeClickListener;
        private DialogInterface.OnClickListener neutralClickListener;

        /**
         * All display state goes into the arguments bundle so it survives fragment re-creation.
         * The click and cancel listeners are plain fields and are not restored after re-creation.
         */
        static AlertDialogFragment newInstance(Context context, IPETheme theme, String title, String message, Boolean cancelable, Boolean alwaysInLTR) {
            AlertDialogFragment frag = new AlertDialogFragment();
            Bundle bundle = new Bundle();

            bundle.putString("title", title);
            bundle.putString("message", message);
            bundle.putBoolean("alwaysInLTR", alwaysInLTR);
            // Without a theme no color keys are stored, so they read back as 0 and
            // applyButtonColors skips them.
            if (theme != null) {
                int positiveButtonColor = theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR);

                bundle.putInt("buttonColor", positiveButtonColor);
                bundle.putInt("positiveButtonColor", positiveButtonColor);
                bundle.putInt("neutralButtonColor", positiveButtonColor);
                bundle.putInt("negativeButtonColor", theme.getBrandedColor(context, IPETheme.BrandedColor.NEGATIVE_TEXT_COLOR));
            }
            frag.setArguments(bundle);
            // Applies the cancelable flag to the fragment.
            frag.setCancelable(cancelable);
            return frag;
        }

        //region Alert buttons

        // Set each button color if a color has been supplied and the button exists
        private void applyButtonColors(AlertDialog alertDialog) {
            if(getArguments() == null) {
                return;
            }

            // A missing key reads as 0, so 0 means no color was supplied, and a real fully
            // transparent black cannot be applied.
            int buttonColor = getArguments().getInt("buttonColor");
            int positiveButtonColor = getArguments().getInt("positiveButtonColor");
            int negativeButtonColor = getArguments().getInt("negativeButtonColor");
            int neutralButtonColor = getArguments().getInt("neutralButtonColor");

            // get the alert buttons
            Button alertButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (alertButton != null && buttonColor != 0) {
                alertButton.setTextColor(buttonColor);
            }

            // Runs after the generic button color so a positive-specific color, when present, wins
            // on the same button.
            alertButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (alertButton != null && positiveButtonColor != 0) {
                alertButton.setTextColor(positiveButtonColor);
            }

            alertButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (alertButton != null && negativeButtonColor != 0) {
                alertButton.setTextColor(negativeButtonColor);
            }

            alertButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (alertButton != null && neutralButtonColor != 0) {
                alertButton.setTextColor(neutralButtonColor);
            }
        }

        /**
         * Set the neutral button title and click listener.
         *
         * @param neutralButtonTitle   Title of the neutral button.
         * @param neutralClickListener Listener of the neutral button
         */
        public void setNeutralButton(String neutralButtonTitle, DialogInterface.OnClickListener neutralClickListener) {
            // Titles are stored only when arguments exist, which is always true for instances made
            // by newInstance. They must be set before the dialog is created to take effect.
            if (getArguments() != null) {
                getArguments().putString("neutralButtonTitle", neutralButtonTitle);
            }
            this.neutralClickListener = neutralClickListener;
        }

        /**
         * Set OK button with a click listener.
         *
         * @param context                Context to get the OK title from resources.
         * @param okButtonClickListener  Listener of the OK button
         */
        public void setOkButton(Context context, DialogInterface.OnClickListener okButtonClickListener) {
            // Goes through setButton, so the title is stored under the generic button key.
            String okButtonTitle = context.getString(R.string.wp_generic_ok);
            setButton(okButtonTitle, okButtonClickListener);
        }

        public void addOkButton(Context context, DialogInterface.OnClickListener okButtonClickListener) {
            setOkButton(context, okButtonClickListener);
        }

        /**
         * Set the positive button title and click listener.
         *
         * @param positiveButtonTitle    Title of the positive button.
         * @param positiveClickListener  Listener of the positive button
         */
        public void setPositiveButton(String positiveButtonTitle, DialogInterface.OnClickListener positiveClickListener) {
            if (getArguments() != null) {
                getArguments().putString("positiveButtonTitle", positiveButtonTitle);
            }
            this.positiveClickListener = positiveClickListener;
        }

        /**
         * Set the negative button title and click listener.
         *
         * @param negativeButtonTitle    Title of the negative button.
         * @param negativeClickListener  Listener of the negative button
         */
        public void setNegativeButton(String negativeButtonTitle, DialogInterface.OnClickListener negativeClickListener) {
            if (getArguments() != null) {
                getArguments().putString("negativeButtonTitle", negativeButtonTitle);
            }
            this.negativeClickListener = negativeClickListener;
        }

        /*
         * Notifies the cancel listener, if one is set, when the dialog is cancelled.
         */
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            if (cancelListener != null) {
                cancelListener.onCancel(dialogInterface);
            }
        }

        /**
         * Create the alert dialog that will be used in the UI.
         * @param savedInstanceState Not used
         * @return The alert dialog to display
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            AlertDialog alertDialog;
            // Without arguments the dialog has no title, message or buttons.
            if (getArguments() == null) {
                alertDialog = dialog.create();
                return alertDialog;
            }

            String title = getArguments().getString("title");
            String message = getArguments().getString("message");
            String alertButtonTitle = getArguments().getString("buttonTitle");
            String positiveButtonTitle = getArguments().getString("positiveButtonTitle");
            String negativeButtonTitle = getArguments().getString("negativeButtonTitle");
            String neutralButtonTitle = getArguments().getString("neutralButtonTitle");
            boolean alwaysInLTR = getArguments().getBoolean("alwaysInLTR");

            dialog.setTitle(title);
            dialog.setMessage(message);
            // The generic button and the positive button share the positive slot; because the
            // positive title is applied second, it replaces the generic one when both are set.
            if (!StringUtils.isBlank(alertButtonTitle)) {
                dialog.setPositiveButton(alertButtonTitle, buttonClickListener);
            }
            if (!StringUtils.isBlank(positiveButtonTitle)) {
                dialog.setPositiveButton(positiveButtonTitle, positiveClickListener);
            }
            if (!StringUtils.isBlank(negativeButtonTitle)) {
                dialog.setNegativeButton(negativeButtonTitle, negativeClickListener);
            }
            if (!StringUtils.isBlank(neutralButtonTitle)) {
                dialog.setNeutralButton(neutralButtonTitle, neutralClickListener);
            }

            alertDialog = dialog.create();
            // Button views only exist once the dialog is shown, so coloring and text direction are
            // applied in the show listener.
            alertDialog.setOnShowListener((@SuppressWarnings("unusedParameters") DialogInterface di) -> {
                applyButtonColors(alertDialog);
                // In right-to-left layouts the message is forced to RTL direction unless
                // alwaysInLTR was requested.
                if (getContext() != null && !alwaysInLTR && getContext().getResources().getBoolean(R.bool.wp_is_right_to_left)) {
                    TextView messageView = alertDialog.findViewById(android.R.id.message);
                    if (messageView != null) {
                        messageView.setTextDirection(View.TEXT_DIRECTION_RTL);
                    }
                }
            });
            return alertDialog;
        }

        /**
         * Set a positive or OK button with a click listener.
         *
         * @param buttonTitle   Title of the positive or OK button that we will style appropriately.
         * @param buttonClickListener Listener to be notified on tap of the positive or OK button
         */
        public void setButton(String buttonTitle, DialogInterface.OnClickListener buttonClickListener) {
            if (getArguments() != null) {
                getArguments().putString("buttonTitle", buttonTitle);
            }
            this.buttonClickListener = buttonClickListener;
        }
        //endregion

        /*
         * Sets the listener to be notified when the dialog is cancelled.
         * @param onCancelListener Listener for the dialog cancel
         */
        public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
            this.cancelListener = onCancelListener;
        }

    }
}
