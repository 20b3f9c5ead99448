/*
 * Builds the screen where a user confirms their email, phone and password before a two-factor code
 * is sent, and shows or hides each field depending on the workflow, the delivery methods the
 * service offers and whether personal info may be edited. All three inputs come from the argument
 * bundle and are re-read on every access. Continue runs submitVerification, which calls
 * verifyContactInfo; on success, loadTwoFactorInformation fetches fresh info, onInfoLoaded writes
 * it back into the arguments, and navigateToVerifyCode opens the code screen. Every failure path
 * clears the password, recomputes the button state, hides the loading overlay and reports an
 * error. The loading overlay swallows touches while either request runs.
 */
package com.brivitra.patientengagement.authentication.twofactor;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.AuthWebServiceProvider;
import com.brivitra.patientengagement.authentication.enums.TwoFactorDeliveryMethod;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.utilities.TwoFactorHelper;
import com.brivitra.patientengagement.authentication.models.TwoFactorErrorResponse;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.ArrayList;

/**
 * Fragment hosting the functionality for "verifying" information in the two-factor authentication workflow.
 * The "information" being verified is the combination of the user's email, phone number, and password.
 * If this information can be verified, we will step forward to the verify code fragment, where the user will
 * enter the code which has been sent to them.
 */
public class TwoFactorVerifyInformationFragment extends Fragment {
    /**
     * Keys into the argument bundle: newInstance writes them and the three getters read them, so
     * renaming one side alone makes the getters fall back to null or Unknown.
     */
    private static final String USER_CONTEXT =  "userContext";
    private static final String TWO_FACTOR_INFORMATION =  "twoFactorInformation";
    private static final String TWO_FACTOR_WORKFLOW =  "twoFactorWorkflow";

    /**
     * Set only in onAttach when the hosting context implements IComponentHost, and null otherwise;
     * every use checks for null, so the host title, alerts and navigation are skipped without a
     * host.
     */
    private IComponentHost componentHost;
    private TextView titleView;
    private TextView instructionsView;
    private Button onboardingButton;
    private TextView promptView;
    private TextView emailLabel;
    private EditText emailInput;
    private TextView phoneLabel;
    private EditText phoneInput;
    private TextView passwordLabel;
    private EditText passwordInput;
    private BottomButton continueButton;
    /**
     * Overlay shown while a web request runs; onInfoLoaded, onInfoLoadFailed and
     * onVerificationFailed each hide it again.
     */
    private View loadingView;

    /**
     * Keeps the three values in the argument bundle rather than in fields, so they survive the
     * system recreating the fragment from its arguments.
     */
    public static TwoFactorVerifyInformationFragment newInstance(UserContext userContext, TwoFactorInformation twoFactorInformation, TwoFactorWorkflow twoFactorWorkflow) {
        TwoFactorVerifyInformationFragment fragment = new TwoFactorVerifyInformationFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable(USER_CONTEXT, userContext);
        arguments.putSerializable(TWO_FACTOR_INFORMATION, twoFactorInformation);
        arguments.putSerializable(TWO_FACTOR_WORKFLOW, twoFactorWorkflow);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All view fields must be bound before the helper calls below, because each of them
        // dereferences these fields.
        View view = inflater.inflate(R.layout.wp_two_factor_verify_information_fragment, container, false);

        titleView = view.findViewById(R.id.wp_title_text_view);
        instructionsView = view.findViewById(R.id.wp_instructions_text_view);
        onboardingButton = view.findViewById(R.id.wp_two_factor_onboarding_button);
        promptView = view.findViewById(R.id.wp_prompt_text_view);
        emailLabel = view.findViewById(R.id.wp_email_text_view);
        emailInput = view.findViewById(R.id.wp_email_edit_text);
        phoneLabel = view.findViewById(R.id.wp_phone_text_view);
        phoneInput = view.findViewById(R.id.wp_phone_edit_text);
        passwordLabel = view.findViewById(R.id.wp_password_text_view);
        passwordInput = view.findViewById(R.id.wp_password_edit_text);
        continueButton = view.findViewById(R.id.wp_continue_button);
        loadingView = view.findViewById(R.id.wp_loading_view);

        // populateViews sets the field text before addTextWatchers registers the watcher, so that
        // initial text does not trigger a button update; onResume computes the button state
        // instead.
        populateViews();
        setClickListeners();
        addTextWatchers();
        applyTheme(view);

        // The visibility rules below only ever hide views and never show them, so any rule that
        // hides a field wins. For example, in OptOut with both delivery methods listed, this block
        // leaves email and phone visible, but the OptOut block further down hides them.
        TwoFactorInformation twoFactorInformation = getTwoFactorInformation();
        if (twoFactorInformation != null) {
            // If email or phone isn't an available delivery method, hide those views.
            ArrayList<TwoFactorDeliveryMethod> deliveryMethods = twoFactorInformation.getSystemDeliveryMethods();
            if (!deliveryMethods.contains(TwoFactorDeliveryMethod.Email)) {
                emailLabel.setVisibility(View.GONE);
                emailInput.setVisibility(View.GONE);
            }
            if (!deliveryMethods.contains(TwoFactorDeliveryMethod.SMS)) {
                phoneLabel.setVisibility(View.GONE);
                phoneInput.setVisibility(View.GONE);
            }
        }

        // Reads the workflow through getWorkflow, which never returns null, so no null check is
        // needed here.
        if (getWorkflow().isPostLoginWorkflow()) {
            // If we're in the post-login workflow, hide controls which would be unnecessary because the user is logged in.
            titleView.setVisibility(View.GONE);
            onboardingButton.setVisibility(View.GONE);
        }

        if (getWorkflow() == TwoFactorWorkflow.OptOut || !TwoFactorHelper.canEditPersonalInfo(getUserContext())) {
            // Email and phone aren't shown in the opt out workflow, or when they shouldn't be shown to the user.
            emailLabel.setVisibility(View.GONE);
            emailInput.setVisibility(View.GONE);
            phoneLabel.setVisibility(View.GONE);
            phoneInput.setVisibility(View.GONE);
        }

        // This matches canContinue, which lets Enrollment pass without a password.
        if (getWorkflow() == TwoFactorWorkflow.Enrollment) {
            // In the enrollment workflow, the password isn't asked for.
            passwordLabel.setVisibility(View.GONE);
            passwordInput.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to this screen requires the password to be typed again; the button state is
        // then recomputed explicitly from the remaining field contents.
        clearPasswordInput();
        updateContinueButtonState();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs after onCreateView, so getView is available here and the delayed focus
        // event can be posted on the instructions text.
        sendDelayedAccessibilityFocus(instructionsView);
    }

    /**
     * Returns null when the arguments or the key are missing; applyTheme guards against this,
     * while other callers pass the result straight to TwoFactorHelper and AuthWebServiceProvider.
     */
    private UserContext getUserContext() {
        if (getArguments() != null && getArguments().containsKey(USER_CONTEXT)) {
            return getArguments().getParcelable(USER_CONTEXT);
        }
        return null;
    }

    /**
     * Falls back to TwoFactorWorkflow.Unknown instead of null, so callers can compare with == and
     * call isPostLoginWorkflow directly.
     */
    private TwoFactorWorkflow getWorkflow() {
        if (getArguments() != null && getArguments().containsKey(TWO_FACTOR_WORKFLOW)) {
            TwoFactorWorkflow workflow = (TwoFactorWorkflow)getArguments().getSerializable(TWO_FACTOR_WORKFLOW);
            if (workflow != null) {
                return workflow;
            }
        }
        return TwoFactorWorkflow.Unknown;
    }

    /**
     * Reads the bundle on every call, so once onInfoLoaded replaces the entry, later calls return
     * the reloaded information.
     */
    private TwoFactorInformation getTwoFactorInformation() {
        if (getArguments() != null && getArguments().containsKey(TWO_FACTOR_INFORMATION)) {
            return (TwoFactorInformation)getArguments().getSerializable(TWO_FACTOR_INFORMATION);
        }
        return null;
    }

    private void populateViews() {
        titleView.setText(R.string.wp_two_factor_verify_info_title);
        if (componentHost != null) {
            componentHost.setHostTitle(getString(R.string.wp_two_factor_verify_info_title));
        }

        // When we don't have emails and phones to provide to the user, we should update the instructions + prompt wording
        // to only ask for the password.
        if (getWorkflow() == TwoFactorWorkflow.OptOut || !TwoFactorHelper.canEditPersonalInfo(getUserContext())) {
            // This password-only wording uses the same condition that later hides the email and
            // phone fields in onCreateView.
            instructionsView.setText(R.string.wp_two_factor_verify_info_instructions_password_only);
            promptView.setText(R.string.wp_two_factor_verify_info_prompt_password_only);
        } else {
            instructionsView.setText(R.string.wp_two_factor_verify_info_instructions);
            promptView.setText(R.string.wp_two_factor_verify_info_prompt);
        }

        onboardingButton.setText(R.string.wp_two_factor_onboarding_button);
        emailLabel.setText(R.string.wp_two_factor_email_label);
        // The stored email is both the initial text and, when present, the hint, so an emptied
        // field still shows the value on record; canContinue also accepts the stored value when
        // the field is empty.
        String email = getTwoFactorInformation().getEmail();
        emailInput.setText(email);

        // If we don't have the user's email on record, we'll show the example hint instead.
        String emailHint = StringUtils.isNullOrEmpty(email) ? getString(R.string.wp_two_factor_email_hint) : email;
        emailInput.setHint(emailHint);

        phoneLabel.setText(R.string.wp_two_factor_phone_label);
        // The phone field is handled the same way as email: the stored value fills the field and
        // also serves as the fallback hint.
        String phone = getTwoFactorInformation().getPhone();
        phoneInput.setText(phone);

        // If we don't have the user's phone number on record, we'll show the example hint instead.
        String phoneHint = StringUtils.isNullOrEmpty(phone) ? getString(R.string.wp_two_factor_phone_hint) : phone;
        phoneInput.setHint(phoneHint);

        passwordLabel.setText(R.string.wp_two_factor_password_label);
        passwordInput.setHint(R.string.wp_two_factor_password_hint);

        String continueButtonText = getString(R.string.wp_two_factor_verify_info_continue_button);
        continueButton.setText(continueButtonText);
    }

    private void setClickListeners() {
        onboardingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToOnboarding();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden only while the fragment is attached to an activity.
                if (getActivity() != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // Regardless of the current set enablement state, set it to false.
                continueButton.setEnabled(false);
                // The button was disabled just before this call so a second tap cannot resubmit
                // while the request runs; the failure paths re-enable it through
                // updateContinueButtonState.
                submitVerification();
            }
        });

        loadingView.setOnTouchListener(new View.OnTouchListener() {
            // When the loading view is shown, we want to make sure nothing is clickable beneath it.
            @Override
            public boolean onTouch(View view, MotionEvent touchEvent) {
                // Returning true marks every touch as consumed, so views under the visible overlay
                // receive nothing.
                return true;
            }
        });
    }

    private void addTextWatchers() {
        // One watcher is shared by all three fields, and only onTextChanged acts, so every edit in
        // any field re-evaluates canContinue.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateContinueButtonState();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };

        emailInput.addTextChangedListener(textWatcher);
        phoneInput.addTextChangedListener(textWatcher);
        passwordInput.addTextChangedListener(textWatcher);
    }

    private void applyTheme(View rootView) {
        // Theming applies only when the user context, organization and theme are all present;
        // otherwise the layout defaults stay.
        if (getUserContext() == null || getUserContext().getOrganization() == null) {
            return;
        }

        IPETheme theme = getUserContext().getOrganization().getTheme();
        if (theme == null) {
            return;
        }

        // Make sure the onboarding button text matches the branding.
        onboardingButton.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));

        // If we're in the post login workflow, then our background color needs to match the overall branding scheme.
        if (getWorkflow().isPostLoginWorkflow()) {
            // Only post-login workflows get the branded background; the white input backgrounds
            // are set here for the same workflows.
            rootView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));

            // We're going to make sure all our edit text input controls have a white background color so that the input fields always have a display background.
            emailInput.setBackgroundResource(R.color.wp_White);
            phoneInput.setBackgroundResource(R.color.wp_White);
            passwordInput.setBackgroundResource(R.color.wp_White);
        }
    }

    /**
     * Reads the raw text even from hidden fields, which still hold what populateViews put in them.
     */
    private void updateContinueButtonState() {
        String email = emailInput.getText().toString();
        String phone = phoneInput.getText().toString();
        String password = passwordInput.getText().toString();
        continueButton.setEnabled(canContinue(email, phone, password));
    }

    /**
     * Checks run in this order: the password gate, which Enrollment bypasses; then OptOut passes
     * immediately; then delivery methods are checked only when personal info is editable;
     * otherwise the result is true. Example: in Enrollment with only SMS listed, an empty phone
     * field and no stored phone, the result is false; typing one digit makes hasValidPhone true,
     * so the result becomes true.
     */
    private boolean canContinue(String email, String phone, String password) {
        if (!StringUtils.isNullOrEmpty(password) || getWorkflow() == TwoFactorWorkflow.Enrollment) {
            if (getWorkflow() == TwoFactorWorkflow.OptOut) {
                // If we're opting out, we don't need to consider anything else.
                return true;
            } else if (TwoFactorHelper.canEditPersonalInfo(getUserContext())) {
                if (getTwoFactorInformation() == null) {
                    // We don't have the information loaded, so we can't determine what options the user has.
                    return false;
                }

                // Check which delivery methods the service provided and require one of them to have a value.
                ArrayList<TwoFactorDeliveryMethod> deliveryMethods = getTwoFactorInformation().getSystemDeliveryMethods();
                boolean allowsEmail = deliveryMethods.contains(TwoFactorDeliveryMethod.Email);
                boolean allowsSms = deliveryMethods.contains(TwoFactorDeliveryMethod.SMS);

                // A value counts if it is non-empty, either typed or stored; the format is not
                // checked.
                boolean hasValidEmail = !StringUtils.isNullOrEmpty(email) || !StringUtils.isNullOrEmpty(getTwoFactorInformation().getEmail());
                boolean hasValidPhone = !StringUtils.isNullOrEmpty(phone) || !StringUtils.isNullOrEmpty(getTwoFactorInformation().getPhone());
                // If neither method is listed, control falls to the final else branch, and a phone
                // number becomes the requirement.
                if (allowsEmail && allowsSms) {
                    // There are both email and SMS enabled. We only need one of them to be entered in order to succeed.
                    return hasValidEmail || hasValidPhone;
                } else if (allowsEmail) {
                    return hasValidEmail;
                } else {
                    return hasValidPhone;
                }
            }

            // Reached when personal info can't be edited, so the password alone is enough, or
            // nothing at all in Enrollment.
            return true;
        } else {
            // No password entered, so we can't continue.
            return false;
        }
    }

    private void submitVerification() {
        String email = "";
        String phone = "";

        // When this is false, email and phone go to the service as empty strings whatever the
        // fields hold.
        boolean isCurrentPatient = TwoFactorHelper.canEditPersonalInfo(getUserContext());
        if (isCurrentPatient) {
            // Email and phone are only sent when they can be shown to the user.
            email = emailInput.getText().toString().trim();
            phone = phoneInput.getText().toString().trim();
        }
        // Unlike email and phone, the password is sent untrimmed.
        String password = passwordInput.getText().toString();

        // The final flag is true only in the Enrollment workflow.
        IWebService service = AuthWebServiceProvider.getInstance().verifyContactInfo(getUserContext(), email, phone, password, getWorkflow() == TwoFactorWorkflow.Enrollment);
        service.setCompleteListener(new OnWebServiceCompleteListener() {
            @Override
            public void onWebServiceComplete(Object data) {
                // A null payload is handled like a transport error, so the user sees the generic
                // unknown-error message.
                TwoFactorErrorResponse errorResponse = (TwoFactorErrorResponse)data;
                if (errorResponse == null) {
                    onVerificationFailed(null);
                    return;
                }

                if (errorResponse.isSuccess()) {
                    onVerificationSucceeded();
                } else {
                    onVerificationFailed(errorResponse);
                }
            }
        });
        service.setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException ex) {
                onVerificationFailed(null);
            }
        });

        // The overlay is shown before run so touches are blocked for the whole request.
        loadingView.setVisibility(View.VISIBLE);

        service.run();
    }

    private void clearPasswordInput() {
        // Clear any set text.
        passwordInput.setText("");
    }

    /**
     * Success does not navigate straight away; the info is reloaded first, so the code screen gets
     * current delivery methods, email and phone.
     */
    private void onVerificationSucceeded() {
        loadTwoFactorInformation();
    }

    private void onVerificationFailed(TwoFactorErrorResponse errorResponse) {
        clearPasswordInput();
        // With the password just cleared, this disables Continue in every workflow except
        // Enrollment, where the password isn't required.
        updateContinueButtonState();
        loadingView.setVisibility(View.GONE);

        showVerificationError(errorResponse);

        if (getView() != null) {
            // FLAG_IGNORE_GLOBAL_SETTING makes the vibration happen even when haptic feedback is
            // turned off system-wide.
            getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }

    /**
     * Skips silently if the view is gone; otherwise the focus event fires on the UI thread after a
     * 500 ms delay.
     */
    private void sendDelayedAccessibilityFocus(final View view) {
        if (getView() == null) {
            return;
        }
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 500);
    }

    private void showVerificationError(TwoFactorErrorResponse errorResponse) {
        // Without a response, the title is empty and the message is the generic unknown-error
        // string.
        String errorTitle = errorResponse != null ? errorResponse.getErrorTitle(getContext()) : "";
        String errorMessage = errorResponse != null ? errorResponse.getErrorMessage(getContext(), getWorkflow()) : getString(R.string.wp_two_factor_error_unknown);

        // A must-logout response is shown as an alert through the host; with no host, nothing is
        // shown and the toast below is also skipped because of the return.
        if (errorResponse != null && errorResponse.isMustLogout()) {
            final AlertUtil.AlertDialogFragment alertDialogFragment = AlertUtil.createAlert(getContext(), getUserContext().getOrganization().getTheme(), errorTitle, errorMessage, false);
            alertDialogFragment.setOkButton(getContext(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // This is considered fatal, so we finish the activity with a result telling the caller.
                    if (getActivity() != null) {
                        // The result code goes to whichever activity started this one for a
                        // result, and finish then closes the activity.
                        getActivity().setResult(10001);
                        getActivity().finish();
                    }
                }
            });

            if (componentHost != null) {
                componentHost.navigateTo(alertDialogFragment, NavigationType.ALERT);
            }
            return;
        }

        // For everything else, we're fine to show the error message in a toast.
        ToastUtil.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Onboarding always opens in the Enrollment workflow, whatever the current workflow is.
     */
    private void navigateToOnboarding() {
        if (componentHost == null) {
            return;
        }

        Fragment onboardingFragment = TwoFactorOnboardingFragment.newInstance(getUserContext(), TwoFactorWorkflow.Enrollment);
        componentHost.navigateTo(onboardingFragment, NavigationType.DRILLDOWN);
    }

    private void navigateToVerifyCode() {
        if (componentHost == null || getTwoFactorInformation() == null) {
            return;
        }

        // Stored email and phone are editable on the code screen only outside post-login
        // workflows, even when canEditPersonalInfo allows editing.
        boolean canEditStoredInformation = TwoFactorHelper.canEditPersonalInfo(getUserContext()) && !getWorkflow().isPostLoginWorkflow();
        // The code screen receives the user's delivery methods, not the system methods this screen
        // used to choose its fields.
        Fragment verifyCodeFragment = TwoFactorHelper.createTwoFactorFragment(
                getUserContext(),
                getTwoFactorInformation().getUserDeliveryMethods(),
                canEditStoredInformation,
                getWorkflow(),
                getTwoFactorInformation().getEmail(),
                getTwoFactorInformation().getPhone());
        componentHost.navigateTo(verifyCodeFragment, NavigationType.DRILLDOWN);
    }

    private void loadTwoFactorInformation() {
        final UserContext userContext = getUserContext();

        // A null payload goes to onInfoLoadFailed and a transport error goes to
        // onVerificationFailed(null); both show the generic unknown-error toast, but only the
        // second also vibrates.
        final IWebService service = AuthWebServiceProvider.getInstance().getTwoFactorInfo(userContext, true);
        service.setCompleteListener(new OnWebServiceCompleteListener() {
            @Override
            public void onWebServiceComplete(Object data) {
                TwoFactorInformation twoFactorInformation = (TwoFactorInformation)data;
                if (twoFactorInformation == null) {
                    // Something went wrong, but we don't know what, so show a generic error.
                    onInfoLoadFailed();
                    return;
                }

                onInfoLoaded(twoFactorInformation);
            }
        });
        service.setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException ex) {
                onVerificationFailed(null);
            }
        });

        loadingView.setVisibility(View.VISIBLE);

        service.run();
    }

    /**
     * Resets the screen like onVerificationFailed does, but shows a plain toast with no alert
     * branch and no haptic feedback.
     */
    private void onInfoLoadFailed() {
        clearPasswordInput();
        updateContinueButtonState();
        loadingView.setVisibility(View.GONE);

        String errorMessage = getString(R.string.wp_two_factor_error_unknown);
        ToastUtil.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
    }

    private void onInfoLoaded(TwoFactorInformation twoFactorInformation) {
        loadingView.setVisibility(View.GONE);

        // Without arguments, the new info is not stored, getTwoFactorInformation stays null, and
        // navigateToVerifyCode returns without navigating.
        if (getArguments() != null) {
            // We need to update the argument bundle to store the new two factor information.
            getArguments().putSerializable(TWO_FACTOR_INFORMATION, twoFactorInformation);
        }

        navigateToVerifyCode();
    }
}
