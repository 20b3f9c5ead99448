/*
 * Drives the screen where a user types a two-factor code. It reads its setup from the fragment
 * arguments, asks the server to send a code (once automatically on a fresh first start, again when
 * Resend is tapped) and submits the typed code for validation. OptIn, OptOut and Enrollment
 * workflows use one pair of web-service calls, and every other workflow uses the legacy pair. Each
 * callback returns early once the fragment has no context, then updates views, shows a toast or
 * dialog and plays a success or failure animation. A success either moves to a confirmation screen
 * (OptIn, OptOut) or reports to the attached AuthStateListener.
 */
package com.brivitra.patientengagement.authentication.twofactor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.AuthWebServiceProvider;
import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.enums.TwoFactorAuthenticationStatus;
import com.brivitra.patientengagement.authentication.enums.TwoFactorDeliveryMethod;
import com.brivitra.patientengagement.authentication.enums.TwoFactorDeliveryStatus;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.listeners.AuthStateListener;
import com.brivitra.patientengagement.authentication.models.DeviceInfo;
import com.brivitra.patientengagement.authentication.models.SendCodeResponse;
import com.brivitra.patientengagement.authentication.models.ValidateCodeResponse;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.ui.GifView;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.DeviceUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

/**
 * The fragment responsible for Multifactor Authentication code entry.
 *
 * To instantiate this fragment, use {@link #newInstance(UserContext, TwoFactorDeliveryMethod, boolean, TwoFactorWorkflow, String, String)}.
 */
public class TwoFactorCodeEntryFragment extends Fragment {

    /**
     * Keys written by newInstance and read back by the getters below. An absent key makes its
     * getter fall back to a default: None, Unknown, null or false.
     */
    private static final String EXTRA_USER_CONTEXT = "userContext";
    private static final String EXTRA_DELIVERY_METHOD = "deliveryMethod";
    private static final String EXTRA_CAN_TRUST_DEVICE = "canTrustDevice";
    private static final String EXTRA_WORKFLOW = "twoFactorWorkflow";
    private static final String EXTRA_EMAIL_ADDRESS = "emailAddress";
    private static final String EXTRA_PHONE_NUMBER = "phoneNumber";

    /**
     * Both are set in onAttach only when the host context implements the interface. While they are
     * null, navigation and state callbacks are skipped without any message.
     */
    private IComponentHost componentHost;
    private AuthStateListener listener;

    private TextView titleTextView;
    private GifView iconGifView;
    private TextView instructionsTextView;
    private Button onboardingButton;
    private TextView promptTextView;
    private EditText codeEditText;
    private ViewGroup trustDeviceSwitchContainer;
    private SwitchCompat trustDeviceSwitch;
    private TextView trustDeviceTextView;
    private BottomButton authenticateCodeButton;
    private TextView resendCodeTextView;
    private Button resendCodeButton;
    /**
     * Overlay shown while a code is being validated. Its touch listener consumes every touch, so
     * nothing behind it reacts.
     */
    private View loadingView;

    /**
     * Copied from the arguments in onCreateView before bindInstructions runs, which formats them.
     * Either may be null or blank, which selects the generic wording without a receiving location.
     */
    private String emailAddress;
    private String phoneNumber;
    /**
     * Set in onCreate only on a fresh creation, and not for LoginWithoutDeliverySelection. onStart
     * sends the first code and clears the flag, so later starts don't send again. After
     * restoration from saved state the field starts false.
     */
    private boolean sendCodeOnStart;
    /**
     * True while the move to the confirmation screen is still owed because the host reported it
     * cannot go back; onStart retries it.
     */
    private boolean pendingCompletion;

    private void navigateToOnboarding() {
        if (componentHost == null) {
            return;
        }

        TwoFactorOnboardingFragment requestFragment = TwoFactorOnboardingFragment.newInstance(getUserContext(), getWorkflow());
        componentHost.navigateTo(requestFragment, NavigationType.DRILLDOWN);
    }

    private void navigateToEnrollmentComplete() {
        if (componentHost == null) {
            return;
        }
        // Set before the check so a skipped navigation is retried from onStart. It is cleared only
        // once the replacement has been issued.
        pendingCompletion = true;
        OptInConfirmationFragment optInConfirmationFragment = OptInConfirmationFragment.newInstance(getUserContext(), getWorkflow());
        if (componentHost.canGoBack()) {
            componentHost.navigateTo(optInConfirmationFragment, NavigationType.REPLACEMENT);
            pendingCompletion = false;
        }
    }

    /**
     * Clearing the text also fires the watcher, which already disables the button and picks 24 dip
     * for blank text. The explicit calls set the same state directly.
     */
    private void resetCodeEntry() {
        codeEditText.setText("");
        codeEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        authenticateCodeButton.setEnabled(false);
    }

    /**
     * Asks the server to send a code by the chosen delivery method. isResend is passed to the
     * server and decides whether a successful delivery shows the resend confirmation. A failed
     * first send and a failed resend both end in handleResendFailure.
     */
    private void requestCode(final boolean isResend) {
        // Without a user nothing is sent and no callback runs, so a Resend button disabled by the
        // click is not re-enabled here.
        if (getUserContext() == null || getUserContext().getUser() == null) {
            return;
        }
        UserContext userContext = getUserContext();
        final IPEUser user = userContext.getUser();
        String deliveryMethod = getDeliveryMethod().getValue();
        String sessionStartId = user.getSessionId();

        IWebService webService;
        // OptIn, OptOut and Enrollment use the current send call. Every other workflow, including
        // the Unknown fallback, uses the legacy call, which also takes the identifier from
        // DeviceUtil.
        if (getWorkflow() == TwoFactorWorkflow.OptIn || getWorkflow() == TwoFactorWorkflow.OptOut || getWorkflow() == TwoFactorWorkflow.Enrollment) {
            webService = AuthWebServiceProvider.getInstance().sendTwoFactorCode(userContext, deliveryMethod, sessionStartId, isResend);
        } else {
            String userId = DeviceUtil.getUserIdentifier(user);
            webService = AuthWebServiceProvider.getInstance().sendLegacyTwoFactorCode(userContext, deliveryMethod, sessionStartId, userId, isResend);
        }

        webService.setCompleteListener(new OnWebServiceCompleteListener() {
            @Override
            public void onWebServiceComplete(Object result) {
                // The reply can arrive after the fragment is detached. With no context, strings
                // and toasts cannot be produced, so the result is dropped.
                if (getContext() == null) {
                    return;
                }

                // A null result or any status other than CodeDelivered counts as a failure. A
                // delivered first send shows no message.
                SendCodeResponse response = (SendCodeResponse)result;
                if (response == null) {
                    handleResendFailure();
                } else if (response.getSendCodeStatus() == TwoFactorDeliveryStatus.CodeDelivered) {
                    if (isResend) {
                        showResendConfirmation();
                    }
                } else {
                    handleResendFailure();
                }
            }
        });
        webService.setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException error) {
                if (getContext() == null) {
                    return;
                }
                handleResendFailure();
            }
        });
        webService.run();
    }

    /**
     * Posts a focus accessibility event for the given view onto the root view's queue, 500 ms
     * later. It is skipped when there is no view hierarchy.
     */
    private void sendAccessibilityEventDelayed(final View view) {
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

    /**
     * Fills every label from resources. For Email and SMS with a known address or number, the
     * shared receiving-location string is used and that value is bolded. Any other method, such as
     * the None fallback, leaves the instructions empty.
     */
    private void bindInstructions() {
        titleTextView.setText(R.string.wp_two_factor_authentication_title);
        if (componentHost != null) {
            componentHost.setHostTitle(getString(R.string.wp_two_factor_authentication_title));
        }

        SpannableStringBuilder instructions = new SpannableStringBuilder();
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        switch (getDeliveryMethod()) {
            case Email:
                if (StringUtils.isBlank(emailAddress)) {
                    instructions.append(getString(R.string.wp_two_factor_authentication_instructions_email));
                } else {
                    instructions.append(getString(R.string.wp_two_factor_authentication_instructions_with_receiving_location, emailAddress));
                    // The span covers the address length and ends one character before the text
                    // end, so it relies on the formatted text ending with the address plus one
                    // trailing character. Example: for a 50-character result and a 12-character
                    // address, the start is 50-12-1=37 and the end is 49, which bolds indices 37
                    // to 48.
                    instructions.setSpan(boldSpan, instructions.length() - emailAddress.length() - 1, instructions.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                break;
            case SMS:
                if (StringUtils.isBlank(phoneNumber)) {
                    instructions.append(getString(R.string.wp_two_factor_authentication_instructions_sms));
                } else {
                    instructions.append(getString(R.string.wp_two_factor_authentication_instructions_with_receiving_location, phoneNumber));
                    instructions.setSpan(boldSpan, instructions.length() - phoneNumber.length() - 1, instructions.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                break;
        }
        instructionsTextView.setText(instructions);

        onboardingButton.setText(R.string.wp_two_factor_onboarding_button);

        promptTextView.setText(R.string.wp_two_factor_authentication_prompt);

        codeEditText.setHint(R.string.wp_two_factor_code_entry_hint);

        trustDeviceTextView.setText(R.string.wp_two_factor_trust_device_switch_label);

        String authenticateCodeButtonString = getString(R.string.wp_two_factor_authenticate_code_button);
        authenticateCodeButton.setText(authenticateCodeButtonString);

        resendCodeTextView.setText(R.string.wp_two_factor_resend_code_label);

        String resendCodeButtonString = getString(R.string.wp_two_factor_resend_code_button);
        resendCodeButton.setText(resendCodeButtonString);
    }

    /**
     * The suppression covers loadingView's touch listener, which consumes touches without calling
     * performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupClickListeners() {
        onboardingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToOnboarding();
            }
        });

        authenticateCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hide keyboard
                if (getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                submitCode();
            }
        });

        resendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stays disabled until the request reports back; showResendConfirmation and
                // handleResendFailure turn it on again.
                resendCodeButton.setEnabled(false);
                requestCode(true);
            }
        });

        loadingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes every touch while the overlay is visible, so the form
                // behind it can't be used during validation.
                return true;
            }
        });
    }

    private void setupCodeTextWatcher() {
        codeEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button is enabled only for non-blank text. Typed text is drawn at 30 dip,
                // and blank text and the hint at 24 dip.
                boolean isCodeEntered = !StringUtils.isBlank(s);
                authenticateCodeButton.setEnabled(isCodeEntered);
                int textSize = isCodeEntered ? 30 : 24;
                codeEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    /**
     * Success plays the success animation; every other status, including Unknown, plays the
     * failure one. onComplete runs on the main thread after a fixed 1330 ms counted from the play
     * call, not from any signal of the view.
     */
    private void playResultAnimation(TwoFactorAuthenticationStatus status, Runnable onComplete) {
        int animationResourceId = 0;
        switch (status) {
            case Success:
                animationResourceId = R.raw.wp_two_factor_icon_animated_success;
                break;
            default:
                animationResourceId = R.raw.wp_two_factor_icon_animated_failure;
        }

        iconGifView.play(animationResourceId, 0);

        if (onComplete != null) {
            new Handler(Looper.getMainLooper()).postDelayed(onComplete, 1330);
        }
    }

    /**
     * Colors the onboarding button, trust switch and resend button with the organization tint. It
     * changes nothing when there is no organization or theme. Post-login workflows also get the
     * branded root background and a white drawable behind the code field's parent.
     */
    private void applyTheme(View rootView) {
        if (getUserContext() == null || getUserContext().getOrganization() == null) {
            return;
        }

        IPETheme theme = getUserContext().getOrganization().getTheme();

        if (theme == null) {
            return;
        }

        onboardingButton.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));

        int tintColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
        UiUtil.tintSwitch(trustDeviceSwitch, tintColor);

        resendCodeButton.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));

        if (getWorkflow().isPostLoginWorkflow()) {
            rootView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            ((View)codeEditText.getParent()).setBackgroundResource(R.drawable.wp_two_factor_code_entry_background_white);
        }
    }

    /**
     * Sends the trimmed code for validation, returning early when there is no text or user. The
     * overlay shown before run() is hidden again by handleVerificationSuccess or
     * handleVerificationFailure.
     */
    private void submitCode() {
        if (codeEditText.getText() == null || getUserContext() == null || getUserContext().getUser() == null) {
            return;
        }

        String code = codeEditText.getText().toString().trim();
        // The device is trusted only when the arguments allow it and the switch is on. When it is
        // not allowed the switch is hidden and its checked state is ignored.
        boolean trustDevice = canTrustDevice() && trustDeviceSwitch.isChecked();
        UserContext userContext = getUserContext();
        DeviceInfo deviceInfo = new DeviceInfo(userContext.getUser());

        IWebService webService;
        if (getWorkflow() == TwoFactorWorkflow.OptIn || getWorkflow() == TwoFactorWorkflow.OptOut || getWorkflow() == TwoFactorWorkflow.Enrollment) {
            // The last argument is true for OptIn and OptOut and false for Enrollment.
            webService = AuthWebServiceProvider.getInstance().validateCode(userContext, code, trustDevice, deviceInfo, getWorkflow() != TwoFactorWorkflow.Enrollment);
        } else {
            webService = AuthWebServiceProvider.getInstance().validateLegacyCode(userContext, code, trustDevice, deviceInfo);
        }

        webService.setCompleteListener(new OnWebServiceCompleteListener() {
            @Override
            public void onWebServiceComplete(Object result) {
                if (getContext() == null) {
                    return;
                }

                ValidateCodeResponse response = (ValidateCodeResponse)result;
                // A null reply here and a transport error below are both reported as Unknown. Any
                // non-Success status goes to the failure path with that status.
                if (response == null) {
                    handleVerificationFailure(TwoFactorAuthenticationStatus.Unknown);
                } else {
                    TwoFactorAuthenticationStatus status = response.getValidateCodeStatus();
                    if (status == TwoFactorAuthenticationStatus.Success) {
                        handleVerificationSuccess(status);
                    } else {
                        handleVerificationFailure(status);
                    }
                }
            }
        });
        webService.setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException error) {
                if (getContext() == null) {
                    return;
                }
                handleVerificationFailure(TwoFactorAuthenticationStatus.Unknown);
            }
        });
        // Raised before the request starts, so touches are blocked for its whole duration.
        loadingView.setVisibility(View.VISIBLE);
        webService.run();
    }

    /**
     * Missing arguments or a missing key mean false, which hides the trust-device switch in
     * onCreateView.
     */
    private boolean canTrustDevice() {
        if (getArguments() != null && getArguments().containsKey(EXTRA_CAN_TRUST_DEVICE)) {
            return getArguments().getBoolean(EXTRA_CAN_TRUST_DEVICE, false);
        }
        return false;
    }

    /**
     * AccountDisabled and MustLogout end the flow. The alert's OK button calls finishFlow, and
     * with no host or one that cannot go back, finishFlow runs at once without an alert. Every
     * other status shows only a long toast.
     */
    private void showError(TwoFactorAuthenticationStatus status) {
        String alertTitle = status.getTitleForErrorMessage(getContext());
        String alertMessage = status.getErrorMessage(getContext(), getWorkflow());

        if (status == TwoFactorAuthenticationStatus.AccountDisabled || status == TwoFactorAuthenticationStatus.MustLogout) {
            AlertUtil.AlertDialogFragment dialog = AlertUtil.createAlertForOrganization(getContext(), getUserContext(), alertTitle, alertMessage, false);
            dialog.setOkButton(getContext(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishFlow();
                }
            });
            if (componentHost != null && componentHost.canGoBack()) {
                componentHost.navigateTo(dialog, NavigationType.ALERT);
            } else {
                finishFlow();
            }
        } else {
            ToastUtil.createToast(getContext(), alertMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Falls back to None when the argument is missing or null. For None, bindInstructions adds no
     * text, showResendConfirmation toasts an empty message and requestCode still sends None's
     * value.
     */
    private TwoFactorDeliveryMethod getDeliveryMethod() {
        if (getArguments() != null && getArguments().containsKey(EXTRA_DELIVERY_METHOD)) {
            TwoFactorDeliveryMethod method = (TwoFactorDeliveryMethod)getArguments().getSerializable(EXTRA_DELIVERY_METHOD);
            if (method != null) {
                return method;
            }
        }
        return TwoFactorDeliveryMethod.None;
    }

    /**
     * Constructs a new {@link TwoFactorCodeEntryFragment} instance.
     */
    public static TwoFactorCodeEntryFragment newInstance(UserContext userContext, TwoFactorDeliveryMethod deliveryMethod, boolean canTrustDevice, TwoFactorWorkflow workflow, String emailAddress, String phoneNumber) {
        // Everything lives in the arguments bundle; the getters re-read it on each call rather
        // than caching values.
        TwoFactorCodeEntryFragment fragment = new TwoFactorCodeEntryFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable(EXTRA_USER_CONTEXT, userContext);
        arguments.putSerializable(EXTRA_DELIVERY_METHOD, deliveryMethod);
        arguments.putBoolean(EXTRA_CAN_TRUST_DEVICE, canTrustDevice);
        arguments.putSerializable(EXTRA_WORKFLOW, workflow);
        arguments.putString(EXTRA_EMAIL_ADDRESS, emailAddress);
        arguments.putString(EXTRA_PHONE_NUMBER, phoneNumber);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Unknown when missing. Unknown takes the legacy calls in requestCode and submitCode and the
     * listener path on success and in finishFlow.
     */
    private TwoFactorWorkflow getWorkflow() {
        if (getArguments() != null && getArguments().containsKey(EXTRA_WORKFLOW)) {
            TwoFactorWorkflow workflow = (TwoFactorWorkflow)getArguments().getSerializable(EXTRA_WORKFLOW);
            if (workflow != null) {
                return workflow;
            }
        }
        return TwoFactorWorkflow.Unknown;
    }

    /**
     * Null when missing. Callers that need a user check for null and return early.
     */
    private UserContext getUserContext() {
        if (getArguments() != null && getArguments().containsKey(EXTRA_USER_CONTEXT)) {
            return getArguments().getParcelable(EXTRA_USER_CONTEXT);
        }
        return null;
    }

    /**
     * Resets the entry, hides the overlay and shows the error. It then gives long-press haptic
     * feedback that ignores the global haptic setting and plays the failure animation with no
     * follow-up.
     */
    private void handleVerificationFailure(TwoFactorAuthenticationStatus status) {
        resetCodeEntry();
        loadingView.setVisibility(View.GONE);
        showError(status);

        if (getView() != null) {
            getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }

        playResultAnimation(status, null);
    }

    /**
     * Hides the overlay, announces success for accessibility services, then covers the root with a
     * clickable view that takes all further touches.
     */
    private void handleVerificationSuccess(TwoFactorAuthenticationStatus status) {
        loadingView.setVisibility(View.GONE);

        if (getContext() != null) {
            AccessibilityUtil.announceResource(getContext(), R.string.wp_two_factor_authentication_success_accessibility_announcement);
        }
        if (getView() != null) {
            // Cover the whole root view with a clickable view so that it takes all further touches.
            View focusView = new View(getContext());
            focusView.setClickable(true);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ((ViewGroup)getView()).addView(focusView, params);
        }

        // After the fixed 1330 ms delay, OptIn and OptOut go to the confirmation screen.
        // Enrollment and every other workflow report success through onStateChanged(true, false).
        // The covering view stays, so no input is taken in between.
        playResultAnimation(status, new Runnable() {
            @Override
            public void run() {
                if (getWorkflow() == TwoFactorWorkflow.OptIn || getWorkflow() == TwoFactorWorkflow.OptOut) {
                    navigateToEnrollmentComplete();
                } else {
                    if (listener != null) {
                        listener.onStateChanged(true, false);
                    }
                }
            }
        });
    }

    /**
     * Ends the flow after a fatal status. OptIn and OptOut set result code 10001 on the activity
     * and finish it, and other workflows call onStateChanged(false, false). Nothing happens when
     * the activity or listener is absent.
     */
    private void finishFlow() {
        if (getWorkflow() == TwoFactorWorkflow.OptIn || getWorkflow() == TwoFactorWorkflow.OptOut) {
            if (getActivity() != null) {
                getActivity().setResult(10001);
                getActivity().finish();
            }
        } else {
            if (listener != null) {
                listener.onStateChanged(false, false);
            }
        }
    }

    private void showResendConfirmation() {
        // Starts empty; a method other than Email or SMS keeps it empty.
        String confirmMessage = "";
        switch (getDeliveryMethod()) {
            case Email:
                if (StringUtils.isBlank(emailAddress)) {
                    confirmMessage = getString(R.string.wp_two_factor_resend_code_confirmation_email);
                } else {
                    confirmMessage = getString(R.string.wp_two_factor_resend_code_confirmation_with_receiving_location, emailAddress);
                }
                break;
            case SMS:
                if (StringUtils.isBlank(phoneNumber)) {
                    confirmMessage = getString(R.string.wp_two_factor_resend_code_confirmation_sms);
                } else {
                    confirmMessage = getString(R.string.wp_two_factor_resend_code_confirmation_with_receiving_location, phoneNumber);
                }
                break;
        }
        ToastUtil.createConfirmationToast(getContext(), confirmMessage, Toast.LENGTH_LONG).show();
        // Re-enables the button that the Resend click disabled.
        resendCodeButton.setEnabled(true);
    }

    private void handleResendFailure() {
        // Returns accessibility focus to the Resend button after 500 ms, for both initial and
        // resend failures.
        sendAccessibilityEventDelayed(resendCodeButton);
        // The failure message is only shown when the organization has an ID.
        if (getUserContext() != null && getUserContext().getOrganization() != null && !StringUtils.isBlank(getUserContext().getOrganization().getIdentifier())) {
            String alertMessage = getString(R.string.wp_two_factor_error_send_code_failure);

            ToastUtil.createToast(getContext(), alertMessage, Toast.LENGTH_LONG).show();
        }
        // Runs whether or not the toast appears, so a failed send always leaves Resend usable.
        resendCodeButton.setEnabled(true);
    }

    // ----------------------------------------------
    // LIFECYCLE METHODS
    // ----------------------------------------------

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The same context may implement both interfaces; each is checked on its own.
        if (context instanceof IComponentHost) {
            this.componentHost = (IComponentHost)context;
        }
        if (context instanceof AuthStateListener) {
            this.listener = (AuthStateListener)context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On restoration, returning here leaves sendCodeOnStart false, so a recreated screen does
        // not request another code.
        if (savedInstanceState != null) {
            return;
        }

        if (getWorkflow() != TwoFactorWorkflow.LoginWithoutDeliverySelection) {
            sendCodeOnStart = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.wp_two_factor_authentication_fragment, container, false);

        titleTextView = fragmentView.findViewById(R.id.wp_title_text_view);
        iconGifView = fragmentView.findViewById(R.id.wp_gif_view);
        instructionsTextView = fragmentView.findViewById(R.id.wp_instructions_text_view);
        onboardingButton = fragmentView.findViewById(R.id.wp_two_factor_onboarding_button);
        promptTextView = fragmentView.findViewById(R.id.wp_prompt_text_view);
        codeEditText = fragmentView.findViewById(R.id.wp_code_edit_text);
        trustDeviceSwitchContainer = fragmentView.findViewById(R.id.wp_trust_device_switch_container);
        trustDeviceSwitch = fragmentView.findViewById(R.id.wp_trust_device_switch);
        trustDeviceTextView = fragmentView.findViewById(R.id.wp_trust_device_text_view);
        authenticateCodeButton = fragmentView.findViewById(R.id.wp_authenticate_code_button);
        resendCodeTextView = fragmentView.findViewById(R.id.wp_resend_code_text_view);
        resendCodeButton = fragmentView.findViewById(R.id.wp_resend_code_button);
        loadingView = fragmentView.findViewById(R.id.wp_loading_view);

        // Read before bindInstructions, which needs them; a missing key leaves the field null.
        if (getArguments() != null && getArguments().containsKey(EXTRA_EMAIL_ADDRESS)) {
            emailAddress = getArguments().getString(EXTRA_EMAIL_ADDRESS);
        }
        if (getArguments() != null && getArguments().containsKey(EXTRA_PHONE_NUMBER)) {
            phoneNumber = getArguments().getString(EXTRA_PHONE_NUMBER);
        }

        bindInstructions();
        setupClickListeners();
        setupCodeTextWatcher();
        applyTheme(fragmentView);
        // Runs after the watcher is attached, so the button starts disabled and the text starts at
        // 24 dip.
        resetCodeEntry();

        // When trusting is allowed, the switch starts on.
        if (!canTrustDevice()) {
            trustDeviceSwitchContainer.setVisibility(View.GONE);
        } else {
            trustDeviceSwitch.setChecked(true);
        }

        // Hidden in the post-login workflows
        if (getWorkflow().isPostLoginWorkflow()) {
            titleTextView.setVisibility(View.GONE);
            onboardingButton.setVisibility(View.GONE);
        }

        int[] animationResourceIds = {
                R.raw.wp_two_factor_icon_initial_state,
                R.raw.wp_two_factor_icon_animated_failure,
                R.raw.wp_two_factor_icon_animated_success
        };
        // Preloads the three animations this screen plays, then shows the initial state.
        iconGifView.preload(animationResourceIds);
        iconGifView.play(R.raw.wp_two_factor_icon_initial_state, 0);

        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Retries a confirmation navigation that navigateToEnrollmentComplete could not make
        // earlier.
        if (pendingCompletion) {
            navigateToEnrollmentComplete();
        }

        // The first start after a fresh creation sends the code and focuses the instructions;
        // later starts focus the title instead.
        if (sendCodeOnStart) {
            requestCode(false);
            sendCodeOnStart = false;
            sendAccessibilityEventDelayed(instructionsTextView);
        } else {
            sendAccessibilityEventDelayed(titleTextView);
        }
    }
}
