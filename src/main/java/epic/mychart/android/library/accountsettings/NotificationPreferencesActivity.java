/*
 * Screen for editing the email address and phone number used for notifications. onCreate takes the
 * starting values from a "queryparameters" list of Parameters, or from plain "email" and "phone"
 * extras. prepareContent fills the two fields and wires the save button. The save handler checks
 * the email locally before passing both values to AccountDeviceManager.savePreferencesReview. Its
 * callback either shows an error and re-enables saving, or refreshes alerts and finishes with a
 * result carrying the new values or a verification flag. Pressing back with unsaved edits offers
 * to save through the same button handler.
 */
package epic.mychart.android.library.accountsettings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.alerts.models.UpdateNotificationPreferencesAlert;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.LuhnValidator;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;

public class NotificationPreferencesActivity extends TitledMyChartActivity
{
    /**
     * Disabled while a save is in progress so repeated taps don't send duplicate requests; each
     * failure path turns it back on.
     */
    private Button saveButton;
    private EditText emailEditText;
    private EditText phoneEditText;
    /**
     * Starting values from the launching intent; null or empty means none was supplied.
     * onBackPressed compares the fields against them to detect edits.
     */
    private String savedEmail;
    private String savedPhone;
    /**
     * Creates an intent that starts the NotificationPreferencesActivity with the information from an contact alert
     */
    public static Intent createIntentFromContact(Context context, UpdateNotificationPreferencesAlert updateNotificationPreferencesAlert)
    {
        Intent intent = new Intent(context, NotificationPreferencesActivity.class);
        // Only non-blank alert values are added, so a blank email or phone leaves that extra
        // absent and the field later shows its hint.
        if(!StringUtils.isBlank(updateNotificationPreferencesAlert.getEmail()))
        {
            intent.putExtra("email", updateNotificationPreferencesAlert.getEmail());
        }
        if(!StringUtils.isBlank(updateNotificationPreferencesAlert.getPhoneNumber()))
        {
            intent.putExtra("phone", updateNotificationPreferencesAlert.getPhoneNumber());
        }
        return intent;
    }

    /**
     * Creates an intent that starts the NotificationPreferencesActivity
     */
    public static Intent createIntent(Context context, String email, String phone)
    {
        Intent intent = new Intent(context, NotificationPreferencesActivity.class);
        // Both extras are put even when null or empty; onCreate treats an empty value the same as
        // a missing one.
        intent.putExtra("email", email);
        intent.putExtra("phone", phone);
        return intent;
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.wp_act_notification_preferences_update;
    }

    @Override
    protected void prepareContent()
    {
        this.setTitle(getString(R.string.wp_notification_preferences_title));

        View root = findViewById(R.id.wp_notification_update_root);
        emailEditText = findViewById(R.id.wp_email_edittext);
        phoneEditText = findViewById(R.id.wp_phone_edittext);
        saveButton = findViewById(R.id.wp_notification_savebutton);

        IPETheme theme = ContextProvider.getTheme();

        // The root view or the theme may be absent; the branded background is applied only when
        // both exist.
        if(root != null && theme != null)
        {
            root.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        final TextView emailHeader = findViewById(R.id.wp_email_header);
        // Builds the header's spoken description each time node info is requested. Screen readers
        // hear the header text, a newline, then the email field's current text, or a placeholder
        // string when the field is blank.
        emailHeader.setAccessibilityDelegate(new View.AccessibilityDelegate()
        {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info)
            {
                super.onInitializeAccessibilityNodeInfo(host, info);
                String content = emailEditText.getText().toString();
                if(StringUtils.isBlank(content))
                {
                    content = getString(R.string.wp_account_settings_empty_field_accessibility_text);
                }

                info.setContentDescription(emailHeader.getText() + "\n" + content);
            }
        });

        // Same pattern as the email header, but reading the phone field.
        final TextView phoneHeader = findViewById(R.id.wp_phone_header);
        phoneHeader.setAccessibilityDelegate(new View.AccessibilityDelegate()
        {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info)
            {
                super.onInitializeAccessibilityNodeInfo(host, info);
                String content = phoneEditText.getText().toString();
                if(StringUtils.isBlank(content))
                {
                    content = getString(R.string.wp_account_settings_empty_field_accessibility_text);
                }

                info.setContentDescription(phoneHeader.getText() + "\n" + content);
            }
        });

        // An empty starting value shows a hint instead of text, so the field starts blank and
        // onBackPressed sees no edit unless the user types.
        if(StringUtilities.isEmpty(savedEmail))
        {
            emailEditText.setHint(R.string.wp_notificationpreferences_email);
        }
        else
        {
            emailEditText.setText(savedEmail);
        }

        if(StringUtilities.isEmpty(savedPhone))
        {
            phoneEditText.setHint(R.string.wp_notificationpreferences_phone);
        }
        else
        {
            phoneEditText.setText(savedPhone);
        }

        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Disabled first; it stays off until an error path re-enables it or the screen
                // finishes.
                saveButton.setEnabled(false);
                // Trimmed so surrounding spaces neither fail validation nor get saved.
                final String email = StringUtilities.trimOrEmpty(emailEditText.getText().toString());
                // An empty email is accepted, letting the user clear it; a non-empty one must pass
                // LuhnValidator.isValidEmail or the invalid-email dialog is shown. The phone gets
                // no local check: its rejection comes back from the server through
                // onReviewRejected.
                if(StringUtilities.isEmpty(email) || LuhnValidator.isValidEmail(email))
                {
                    final String phone = StringUtilities.trimOrEmpty(phoneEditText.getText().toString());
                    AccountDeviceManager.savePreferencesReview(email, phone, new AccountDeviceManager.ReviewAlertCallback()
                    {
                        @Override
                        public void onError(ServerResponse serverResponse)
                        {
                            // On a server or transport error, shows a generic failure message and
                            // allows another attempt.
                            DialogHelper.createMessageDialogText(NotificationPreferencesActivity.this, getString(R.string.wp_notificationpreferences_failed_to_save));
                            saveButton.setEnabled(true);
                        }

                        @Override
                        public void onReviewRejected(boolean requestFailed)
                        {
                            // requestFailed true means the request itself failed and gets the
                            // generic failure message; false is treated as a rejected phone number
                            // and shows the valid-phone alert.
                            if(requestFailed)
                            {
                                DialogHelper.createMessageDialogText(NotificationPreferencesActivity.this,
                                        getString(R.string.wp_notificationpreferences_failed_to_save));
                            }
                            else
                            {
                                DialogHelper.showMessageDialogText(NotificationPreferencesActivity.this,
                                        getString(R.string.wp_generic_alert_title),
                                        getString(R.string.wp_notificationpreferences_alert_validphone)
                                );
                            }

                            saveButton.setEnabled(true);
                        }

                        @Override
                        public void onReviewSaved(boolean emailAddressNeedsVerified, boolean phoneNeedsVerified, boolean suppressVerification) {
                            // Refresh the alerts.
                            AlertCache.getInstance().refreshPatient(NotificationPreferencesActivity.this, Session.getPatientAccess(0));

                            // Built before the branch so the verification flags, or on the
                            // no-prompt paths the saved email and phone, can be attached to it.
                            final Intent result = new Intent();

                            // if the contact verification feature is available and verification isn't suppressed
                            if (BaseFeatureType.CONTACT_VERIFICATION.isServerSupported() && !suppressVerification) {
                                String message;
                                AlertDialog.Builder dialog = new AlertDialog.Builder(NotificationPreferencesActivity.this);

                                // Chooses at most one flag and message, and both needing
                                // verification wins over either alone. For example, email true and
                                // phone false gives the email message and
                                // launch_email_verification.
                                if (emailAddressNeedsVerified && phoneNeedsVerified) {
                                    message = getString(R.string.wp_contact_verification_popup_both);

                                    // Flag the result for contact verification.
                                    result.putExtra("launch_contact_verification", true);
                                } else if (emailAddressNeedsVerified) {
                                    message = getString(R.string.wp_contact_verification_popup_email);

                                    // Flag the result for email verification.
                                    result.putExtra("launch_email_verification", true);
                                } else if (phoneNeedsVerified){
                                    message = getString(R.string.wp_contact_verification_popup_mobile);

                                    // Flag the result for mobile verification.
                                    result.putExtra("launch_mobile_verification", true);
                                } else {
                                    // Nothing needs verifying, so no dialog is shown.
                                    message = null;
                                }

                                // If a message is set, that means we should prompt
                                if (StringUtilities.isEmpty(message)) {
                                    // No message displayed, means we don't show the popup. Go forward with the finish.
                                    result.putExtra("email", email);
                                    // Only the no-prompt paths return the trimmed email and phone
                                    // to the caller; the verification paths return a flag only.
                                    result.putExtra("phone", phone);
                                    setResult(Activity.RESULT_OK, result);
                                    finish();
                                } else {
                                    // The verify button returns RESULT_OK with the chosen flag.
                                    // The later button finishes without calling setResult, so the
                                    // caller gets the platform default RESULT_CANCELED.
                                    dialog.setMessage(message);
                                    dialog.setPositiveButton(getString(R.string.wp_contact_verification_verify_button), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Dismiss the dialog
                                            dialog.dismiss();

                                            WebSessionManager.getPatientContext();

                                            setResult(Activity.RESULT_OK, result);
                                            finish();
                                        }

                                    });
                                    // Handle the later button
                                    dialog.setNegativeButton(getString(R.string.wp_contact_verification_later_button), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Dismiss the dialog
                                            dialog.dismiss();

                                            finish();
                                        }

                                    });
                                    // Cancelling the dialog keeps the activity open and sets no
                                    // result.
                                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface arg0) {
                                            // do nothing
                                        }
                                    });

                                    // Show the dialog
                                    dialog.create().show();
                                }
                            } else {
                                // No message displayed, means we don't show the popup. Go forward with the finish.
                                result.putExtra("email", email);
                                // When the server doesn't support contact verification, or
                                // verification is suppressed, the saved values go straight back to
                                // the caller.
                                result.putExtra("phone", phone);
                                setResult(Activity.RESULT_OK, result);
                                finish();
                            }
                        }
                    });
                }
                else
                {
                    DialogHelper.showMessageDialogText(NotificationPreferencesActivity.this,
                            getString(R.string.wp_generic_alert_title),
                            getString(R.string.wp_notificationpreferences_alert_validemail)
                    );
                    saveButton.setEnabled(true);
                }
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        boolean isEmailChanged = true;
        boolean isPhoneChanged = true;
        // Raw, untrimmed text is compared, so added spaces count as an edit.
        final String email = emailEditText.getText().toString();
        final String phone = phoneEditText.getText().toString();

        if(savedEmail == null)
        {
            // With no starting value, any typed text counts as an edit.
            isEmailChanged =  !email.isEmpty();
        }
        else
        {
            isEmailChanged =  !StringUtilities.equalsIgnoreCaseNullSafe(savedEmail, email);
        }

        if(savedPhone == null)
        {
            isPhoneChanged =  !phone.isEmpty();
        }
        else
        {
            isPhoneChanged =  !StringUtilities.equalsIgnoreCaseNullSafe(savedPhone, phone);
        }

        // An edit in either field opens a confirm dialog instead of going back.
        if(isEmailChanged || isPhoneChanged)
        {
            showConfirmDialog(R.string.wp_personalize_unsaved_updates_message, R.string.wp_activity_preferences_alert_title_unsaved_changes, R.string.wp_personalize_unsaved_updates_save_button, R.string.wp_personalize_unsaved_updates_discard_button);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onDeclineDialog()
    {
        // Calling the superclass directly skips this class's edit check, so the confirm dialog
        // doesn't appear again.
        super.onBackPressed();
    }

    @Override
    public void onConfirmDialog()
    {
        // Runs the same save handler as a tap, including the email check; the screen closes only
        // from the success callback.
        saveButton.callOnClick();
    }

    /**
     * Leaves the user on the screen with the edits kept.
     */
    @Override
    public void onCancelDialog(){}

    @Override
    protected void loadContent() {
    }

    @Override
    protected boolean shouldDecorateTitle()
    {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        if(intent != null)
        {
            // Values from the query parameter list are read first, with names matched
            // case-insensitively. When a name appears twice, the later value overwrites the
            // earlier one.
            final ArrayList<Parameter> notifParamData = intent.getParcelableArrayListExtra("queryparameters");
            if (notifParamData != null)
            {
                for( final Parameter parameter : notifParamData )
                {
                    if ("email".equalsIgnoreCase(parameter.getName()))
                    {
                        savedEmail = parameter.getValue();
                    }

                    if ("phone".equalsIgnoreCase(parameter.getName()))
                    {
                        savedPhone = parameter.getValue();
                    }
                }
            }

            // Plain extras fill in only what the list left null or empty.
            if(StringUtilities.isEmpty(savedEmail))
            {
                savedEmail = intent.getStringExtra("email");
            }

            if(StringUtilities.isEmpty(savedPhone))
            {
                savedPhone = intent.getStringExtra("phone");
            }
        }
    }

    /**
     * Nothing extra is saved; on recreation, onCreate rereads the starting values from the intent.
     */
    @Override
    protected void saveState(Bundle outState) {
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected Object getActivityData() {
        return null;
    }

    @Override
    protected boolean handleRestoredData(Object data) {
        return false;
    }

    @Override
    protected boolean usesSingleAccount()
    {
        return true;
    }

    @Override
    protected boolean hasSession()
    {
        return false;
    }

    @Override
    protected boolean isSessionRequired()
    {
        return false;
    }

    @Override
    protected void showSignIn()
    {
    }
}
