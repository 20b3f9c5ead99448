/*
 * Shows a paperless billing form that either enrolls the patient or, when the server reports them
 * already signed up, cancels enrollment. showSignIn requests the signup settings, and their
 * callback stores them, sets alreadySignedUp and settingsLoaded, then calls loadContent.
 * loadContent attaches listeners and reveals only the email, phone and notification controls that
 * the settings allow. Checkbox, focus and text listeners re-run isFormValid(false) to keep the
 * button's enabled state current, while a button press runs isFormValid(true), which may show
 * messages or a terms dialog. submitSignup builds an UpdatePaperlessStatusRequest XML body through
 * addSignupParams and sends it; on success it returns a result, refreshes alerts, broadcasts a
 * reload and finishes.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.customviews.CustomButton;
import epic.mychart.android.library.utilities.AndroidCompat;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.LuhnValidator;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.Set;

/**
 * An activity to sign the user up to paperless billing
 */
public class PaperlessSignupActivity extends TitledMyChartActivity {
    /**
     * Uses the same set of account types that BillingActivity holds; createIntent checks the
     * patient's access against it.
     */
    private static final Set<String> eligibleAccountTypes = BillingActivity.securityPointStrings;

    //
    // View members
    //
    private View loadingContainer;
    /**
     * Tapping this row toggles termsCheckBox; in cancellation mode the row holds the cancel
     * confirmation text instead.
     */
    private View termsView;
    private EditText emailEditText;
    private EditText phoneEditText;
    private LinearLayout emailNotifyLayout;
    private LinearLayout textNotifyLayout;
    private CheckBox emailNotifyCheckBox;
    private CheckBox textNotifyCheckBox;
    private CheckBox termsCheckBox;
    private TextView termsTextView;
    private CustomButton signupButton;

    //
    // Flag variables
    //

    private boolean contentShown;
    /**
     * Set once the settings callback runs, even when the loaded settings are null;
     * isSessionRequired reports it.
     */
    private boolean settingsLoaded;
    /**
     * True only when the loaded settings report PaperlessStatus.SignedUp; it switches the screen,
     * the listeners and the request body to cancellation.
     */
    private boolean alreadySignedUp;

    //
    // Data members
    //
    private PaperlessBillingSignupSettings settings;


    @Override
    protected int getLayoutResId()
    {
        return R.layout.wp_bil_paperless_signup;
    }

    @Override
    protected void prepareContent()
    {
        // Inflates the loading overlay into the root layout so it shows while settings are
        // fetched; loadContent later hides it through loadingContainer.
        View wrapper = getLayoutInflater().inflate(R.layout.wp_loading_dialog,
                (ViewGroup)findViewById(R.id.PaperlessSignUp_Root));
        loadingContainer = wrapper.findViewById(R.id.Loading_Container);
        setTitle(getString(R.string.wp_paperlessbilling_title));
        termsView = findViewById(R.id.PaperlessBilling_Terms);
        emailEditText = findViewById(R.id.PaperlessSignup_Email);
        phoneEditText = findViewById(R.id.PaperlessSignup_PhoneNumber);
        emailNotifyLayout = findViewById(R.id.PaperlessBilling_EmailNotifyLayout);
        emailNotifyCheckBox = findViewById(R.id.PaperlessSignup_EmailNotify);
        textNotifyLayout = findViewById(R.id.PaperlessBilling_TextNotifyLayout);
        textNotifyCheckBox = findViewById(R.id.PaperlessSignup_TextNotify);
        termsCheckBox = findViewById(R.id.PaperlessBilling_TermsAndConditions);
        termsTextView = findViewById(R.id.PaperlessBilling_TermsAndConditionsText);
        signupButton = findViewById(R.id.PaperlessSignup_SignupButton);

        // Theme colors are applied only when a theme is available; without one, the layout's own
        // colors stay.
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            (findViewById(R.id.PaperlessSignUp_Root))
                    .setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));

            // Tint the checkboxes with the theme's tint color
            int menuIconTintColor = theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR);
            UiUtil.tintCheckBox(emailNotifyCheckBox, menuIconTintColor);
            UiUtil.tintCheckBox(textNotifyCheckBox, menuIconTintColor);
            UiUtil.tintCheckBox(termsCheckBox, menuIconTintColor);
        }
    }

    /**
     * Must run after settings and alreadySignedUp are set, because both decide which listeners are
     * attached; loadContent calls it on each load. In cancellation mode only the button listener
     * is attached, so the form controls have no listeners.
     */
    private void setUpListeners() {
        if(!alreadySignedUp) {
            // Tapping the whole row flips the checkbox, which in turn fires that checkbox's change
            // listener below.
            emailNotifyLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Flip the checkbox's value
                    emailNotifyCheckBox.setChecked(!emailNotifyCheckBox.isChecked());
                }
            });

            textNotifyLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Flip the checkbox's value
                    textNotifyCheckBox.setChecked(!textNotifyCheckBox.isChecked());
                }
            });

            emailNotifyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Before settings exist the form cannot be valid, so the box is forced back to
                    // unchecked and the button stays disabled. The reset does not loop, because
                    // setChecked notifies only when the value actually changes.
                    if(settings != null)
                    {
                        setSignupEnabled(isFormValid(false));
                    }
                    else
                    {
                        // Always keep unchecked
                        emailNotifyCheckBox.setChecked(false);
                        setSignupEnabled(false);
                    }

                }
            });

            textNotifyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if(settings != null)
                    {
                        setSignupEnabled(isFormValid(false));
                    }
                    else
                    {
                        // Always keep unchecked
                        textNotifyCheckBox.setChecked(false);
                        setSignupEnabled(false);
                    }
                }
            });

            termsView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Flip the checkbox's value
                    termsCheckBox.setChecked(!termsCheckBox.isChecked());
                }
            });

            // Terms changes re-check the form in the same way as the notification boxes, with the
            // same guard for null settings.
            termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if(settings != null)
                    {
                        setSignupEnabled(isFormValid(false));
                    }
                    else
                    {
                        // Always keep unchecked
                        termsCheckBox.setChecked(false);
                        setSignupEnabled(false);
                    }
                }
            });

            // Runs the full check with showErrors true, so a failing form shows its message. When
            // only the terms box is unchecked, isFormValid opens a dialog whose confirm button
            // submits directly.
            signupButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(isFormValid(true))
                    {
                        // Start the background task
                        submitSignup();
                    } else
                    {
                        // Disables the button after a failed press; a later change in any watched
                        // control re-evaluates it through the other listeners.
                        setSignupEnabled(false);
                    }
                }
            });

            // Phone number text change listener
            if(settings != null && settings.isPhoneAllowed()) {
                // Clears the field's error marker as soon as it has text again; actual validation
                // waits for focus loss.
                phoneEditText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {

                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        if(s.length() > 0)
                        {
                            // Remove previous error messages
                            phoneEditText.setError(null);
                        }

                    }

                });


                // Leaving the phone field re-evaluates the form without showing messages.
                phoneEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(!hasFocus) {
                            setSignupEnabled(isFormValid(false));
                        }
                    }
                });
            }

            // Email text change listener
            if(settings != null && settings.isEmailAllowed()) {
                // Clears the email error marker once text is present; malformed input is flagged
                // again on the next focus loss.
                emailEditText.addTextChangedListener(new TextWatcher()
                {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {

                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        if(s.length() > 0)
                        {
                            // Remove previous error messages
                            emailEditText.setError(null);
                        }

                    }

                });

                emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
                {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus)
                    {
                        // A non-empty email is checked on focus loss and marked with an error if
                        // malformed. An empty one only updates the button, so leaving it blank
                        // shows no error.
                        if(!hasFocus && emailEditText.getText().length() > 0)
                        {
                            validateEmail(false, false);
                            setSignupEnabled(isFormValid(false));
                        }
                        else if(!hasFocus) {
                            setSignupEnabled(isFormValid(false));
                        }
                    }
                });

                // Re-checks the form on every keystroke, so the button follows typing and not just
                // focus changes.
                emailEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                        setSignupEnabled(isFormValid(false));
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });

                // This per-keystroke phone watcher is attached inside the email-allowed branch, so
                // it exists only when email is allowed as well.
                phoneEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                        setSignupEnabled(isFormValid(false));
                    }

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
            }
        } else {
            // Cancellation skips isFormValid; a single press submits a request with NewStatus 2.
            signupButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                        // Start the background task
                        submitSignup();
                }
            });
        }
    }

    @Override
    protected void loadContent()
    {
        // Hides the loading overlay and clears any color filter on the button's background before
        // the state-specific setup below.
        loadingContainer.setVisibility(View.GONE);
        setUpListeners();
        signupButton.getBackground().clearColorFilter();

        // Dynamically display the controls
        if (settings!=null && !alreadySignedUp) {

            // Load the allowed signup data
            if (settings.isEmailAllowed()) {
                // The email section is shown only when email is allowed, prefilled with the
                // patient's email from the settings.
                findViewById(R.id.PaperlessSignup_EmailSection).setVisibility(View.VISIBLE);
                emailEditText.setText(settings.getPatientEmail());
            }

            if(settings.isPhoneAllowed()) {
                findViewById(R.id.PaperlessSignup_PhoneSection).setVisibility(View.VISIBLE);
                // The stored phone is wrapped in a SpannableStringBuilder for
                // AndroidCompat.formatPhoneNumber, and the field switches to phone input.
                SpannableStringBuilder ss = new SpannableStringBuilder(settings.getPatientPhone());
                phoneEditText.setText(AndroidCompat.formatPhoneNumber(ss));
                phoneEditText.setInputType(InputType.TYPE_CLASS_PHONE);
            }

            // Choose the data fields appropriately
            if(settings.isEmailAllowed() && settings.isPhoneAllowed()) {
                // The notification checkboxes appear only when both channels are allowed; with one
                // channel, addSignupParams picks the channel without them.
                emailNotifyLayout.setVisibility(View.VISIBLE);
                textNotifyLayout.setVisibility(View.VISIBLE);
            }

            // Marks the form as displayed, and hasSession reports this flag. It is not set in
            // cancellation mode or when settings are null.
            contentShown = true;

            // Sets the initial button state from the prefilled values; for example, a valid
            // prefilled email with terms unchecked leaves the button disabled.
            setSignupEnabled(isFormValid(false));

        }
        else if(alreadySignedUp) {
            // Set the resource for cancellation
            termsTextView.setText(R.string.wp_paperlessbilling_confirmcancelmessage);
            // Cancellation hides the terms checkbox and enables the button at once, since no input
            // is needed.
            termsCheckBox.setVisibility(View.GONE);
            signupButton.setButtonStyle(this, CustomButton.ButtonStyle.NEGATIVE);
            signupButton.setText(R.string.wp_paperlessbilling_cancel_button);
            setSignupEnabled(true);
        }

        // These are shown regardless of whether the settings loaded
        termsView.setVisibility(View.VISIBLE);
        // When settings are null and the user is not signed up, only the terms row and the button
        // appear. The checkbox listeners then keep every box unchecked and the button disabled.
        signupButton.setVisibility(View.VISIBLE);

    }

    /**
     * All enabling and disabling of the button in this class goes through setPseudoEnabled.
     */
    private void setSignupEnabled(boolean enabled) {
        signupButton.setPseudoEnabled(enabled);
    }


    /**
     * No state is saved or restored by this activity; this hook and the three below are empty or
     * return defaults.
     */
    @Override
    protected void onRestoreState(Bundle savedInstanceState)
    {
        // Do nothing
    }

    @Override
    protected boolean handleRestoredData(Object data)
    {
        return false;
    }

    @Override
    protected Object getActivityData()
    {
        return null;
	}

    @Override
    protected void saveState(Bundle activityData)
    {
        // Do nothing
    }

    /**
     * Starts the settings request; the screen keeps the loading overlay until one of the callbacks
     * runs.
     */
    @Override
    protected void showSignIn() {
        // Initialize the requests
        BillingWebRequests.requestPaperlessSignupSettings(new BillingWebRequests.PaperlessSignupCallback() {
            @Override
            public void onSignupSettingsLoaded(PaperlessBillingSignupSettings loadedSettings) {
                settings = loadedSettings;
                if (settings!=null) {
                    // Null settings leave alreadySignedUp false, so loadContent takes neither of
                    // its two branches.
                    alreadySignedUp = (settings.getPaperlessStatus()==PaperlessStatus.SignedUp);
                }
                settingsLoaded = true;
                loadContent();
            }

            @Override
            public void onSignupSettingsError(ServerResponse response) {
                // A failed settings request never calls loadContent, so settingsLoaded and
                // contentShown stay false.
                handleErrorResult(response, true);
            }
        });
    }

    @Override
    protected boolean hasSession() {
        return contentShown;
    }

    @Override
    protected boolean isSessionRequired() {
        return settingsLoaded;
    }

    /**
     * Writes the request's child elements. Signup sends NewStatus 1 (SignedUp's id) with contact
     * data and channel flags; cancellation sends only NewStatus 2 (Declined's id). Fields that the
     * settings do not allow are sent as empty strings.
     */
    private void addSignupParams(XmlWriter writer) throws IOException {

        if (!alreadySignedUp) {
            String emailString = "";
             String phoneString = "";

            if(settings != null && settings.isEmailAllowed()) {
                emailString = emailEditText.getText().toString();
            }

            if(settings != null && settings.isPhoneAllowed()) {
                phoneString = phoneEditText.getText().toString();
            }

            // Some accounts are programmed to not require email and text notifications
            boolean ticklerSignup = false;
            boolean smsSignup = false;

            // When notifications are required, the allowed channels decide: with both, the
            // checkboxes; with phone only, SMS; with email only, email. With neither allowed, both
            // flags end up false, because smsSignup takes isPhoneAllowed().
            if (settings != null && settings.isTicklerSignupRequired()) {
                if (settings.isEmailAllowed() && settings.isPhoneAllowed()) {
                    ticklerSignup = emailNotifyCheckBox.isChecked();
                    smsSignup = textNotifyCheckBox.isChecked();
                } else if (!settings.isEmailAllowed()) {
                    ticklerSignup = false;
                    smsSignup = settings.isPhoneAllowed();
                } else {
                    smsSignup = false;
                    ticklerSignup = true;
                }
            } else {
                if (settings != null && settings.isEmailAllowed() && settings.isPhoneAllowed()) {
                    ticklerSignup = emailNotifyCheckBox.isChecked();
                    smsSignup = textNotifyCheckBox.isChecked();
                } else if (emailString.length() > 0) {
                    smsSignup = false;
                    ticklerSignup = true;
                } else if (phoneString.length() > 0) {
                    ticklerSignup = false;
                    smsSignup = true;
                } else {
                    ticklerSignup = false;
                    smsSignup = false;
                }
            }

            writer.writeElement("NewStatus", "1");
            writer.writeElement("PatientEmail", emailString);
            writer.writeElement("PatientPhone", phoneString);
            writer.writeElement("SignUpForEmailTickler", Boolean.toString(ticklerSignup));
            writer.writeElement("SignUpForSmsTickler", Boolean.toString(smsSignup));
        }
        else {
            // Cancellation
            writer.writeElement("NewStatus", "2");
        }
    }

    /**
     * Only SignedUp and Declined show a toast; any other status finishes with no message.
     */
    private void showStatusToast(PaperlessStatus status) {
        if (status == PaperlessStatus.SignedUp) {
            Toast.makeText(this, getString(R.string.wp_billing_paperlesssignupsuccessmessage), Toast.LENGTH_LONG).show();
        } else if (status == PaperlessStatus.Declined) {
            Toast.makeText(this, getString(R.string.wp_billing_paperlesssignupcancelmessage), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Creates and returns an Intent that will open this activity.
     * @param context The context from which to open the activity
     * @param alert An alert with the correct patient credentials
     * @return An intent that will create this activity, or null if it cannot be opened (due to permissions, for example).
     */
    public static Intent createIntent(Context context, BaseAlert alert)
    {
        // Returns an intent only if the session has access, for the alert's patient index, to any
        // eligible account type; callers must handle null.
        if(Session.hasAccessToAnyAt(eligibleAccountTypes, alert.getPatientIndex()))
        {
            Intent intent = new Intent(context, PaperlessSignupActivity.class);
            return intent;
        }

        return null;
    }

    private void submitSignup() {
        try {
            // Builds the XML in the MyChart_2012_Service namespace; the start and end calls must
            // stay paired around addSignupParams.
            XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2012_Service);
            writer.startDocument();
            writer.startDefaultTag("UpdatePaperlessStatusRequest");
            addSignupParams(writer);

            writer.endDefaultTag("UpdatePaperlessStatusRequest");
            writer.endDocument();

            BillingWebRequests.updatePaperlessStatus(writer.toString(), new BillingWebRequests.PaperlessStatusCallback() {
                @Override
                public void onStatusUpdated(UpdatePaperlessStatusResponse response) {
                    // Result codes 2 and 3 show a message and keep the screen open so the user can
                    // edit; any other code is treated as success.
                    if (response.getResultCode() == 2) {
                        showMessage(R.string.wp_paperlessbilling_alert_invalidphonenumber );
                    } else if (response.getResultCode() == 3) {
                        showMessage(R.string.wp_paperlessbilling_alert_nocontacts_onfile);
                    } else {
                        // Hands the new status id under "PaperlessStatus" back to the caller with
                        // result code 100.
                        Intent data = new Intent();
                        data.putExtra("PaperlessUpdateSuccess", true);
                        data.putExtra("PaperlessStatus", response.getNewStatus().getID());
                        setResult(100, data);

                        // Refresh this patient's alerts
                        AlertCache.getInstance().refreshPatient(PaperlessSignupActivity.this, Session.getCurrentPatientAccess());

                        // Fire off the reload intent
                        Intent reloadIntent = new Intent("MyChartWebViewFragmentManager.ACTION_REFRESH");
                        // Broadcasts the refresh action through the local broadcast manager before
                        // the toast is shown and the activity finishes.
                        LocalBroadcastManager.getInstance(PaperlessSignupActivity.this).sendBroadcast(reloadIntent);

                        showStatusToast(response.getNewStatus());
                        finish();
                    }
                }

                @Override
                public void onStatusError(ServerResponse response) {
                    handleErrorResult(response, true);
                }
            });
        } catch (Exception e) {
            // Any exception while building or sending, including IOException from the writer, is
            // wrapped in a ServerResponse and handled with false, whereas server errors above pass
            // true.
            ServerResponse response = new ServerResponse();
            response.setException(e);
            handleErrorResult(response, false);
        }
    }

    /**
     * Returns false for a non-empty malformed email and marks the field with an error. An empty
     * email fails only when checkPhone is true, and showBadEmailInput then also shows a message.
     * For example, validateEmail(false, false) with an empty field returns true.
     */
    private boolean validateEmail(boolean checkPhone, boolean showBadEmailInput) {
        String emailString = emailEditText.getText().toString();

        if (emailString.length() > 0) {
            if (!LuhnValidator.isValidEmail(emailString)) {
                emailEditText.setError(getString(R.string.wp_paperlessbilling_alert_invalidemail));
                return false;
            }
        } else {
            // An empty email is only rejected when it is required
            if (checkPhone) {
                if (showBadEmailInput) {
                    showMessage(R.string.wp_paperlessbilling_alert_invalidemail);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Decides whether signup may proceed. With showErrors false it only computes the result; with
     * true it may show messages or the terms dialog. When notifications are not required, only the
     * terms checkbox counts.
     */
    private boolean isFormValid(boolean showErrors) {
        if (settings==null) {
            return false;
        }

        if (!settings.isTicklerSignupRequired()) {
            return termsCheckBox.isChecked();
        }

        // Find out if an email or phone number is provided
        int emailLength = 0;
        int phoneLength = 0;

        // With both channels allowed: some contact must be entered, at least one box must be
        // checked, any email present or chosen must be valid, and SMS needs a phone. For example,
        // an empty email, phone "5551234" and only text checked passes on to the terms check.
        if(settings.isEmailAllowed() && settings.isPhoneAllowed()) {
            emailLength = emailEditText.getText().length();
            phoneLength = phoneEditText.getText().length();
            if (emailLength <= 0 && phoneLength <= 0) {
                if (showErrors) {
                    showMessage(R.string.wp_paperlessbilling_alert_noemailorphone);
                }
                return false;
            }

            // Check that they at least checked one of the options
            boolean emailChecked = emailNotifyCheckBox.isChecked();
            boolean textChecked = textNotifyCheckBox.isChecked();

            if (!emailChecked && !textChecked) {
                if (showErrors) {
                    showMessage(R.string.wp_paperlessbilling_notificationpreference);
                }
                return false;
            }
            if(emailChecked || emailLength > 0) {
                if (!validateEmail(true, showErrors)) {
                    return false;
                }
            }
            if(textChecked && phoneLength <= 0)
            {
                return false;
            }
        } else {
            // With one channel, only email is validated and required here; a phone-only form goes
            // straight to the terms check, even when the phone is empty.
            if(settings.isEmailAllowed()) {
                if (!validateEmail(true, showErrors)) {
                    return false;
                }
            }
        }

        // A checked terms box returns true. Unchecked with showErrors false simply returns false.
        // With showErrors true it opens a non-cancelable dialog and returns false, and the
        // dialog's confirm button calls submitSignup directly without checking the box.
        if (termsCheckBox.isChecked() || showErrors) {
            if (termsCheckBox.isChecked()) {
                return true;
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.wp_paperlessbilling_signup_button));
                builder.setMessage(getString(R.string.wp_paperlessbilling_signupterms));
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.wp_paperlessbilling_signupbuttontitle),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                submitSignup();
                            }
                        });
                builder.setNegativeButton(getString(R.string.wp_paperlessbilling_cancelbuttontitle), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
                return false;
            }
        } else {
            return false;
        }
    }
}
