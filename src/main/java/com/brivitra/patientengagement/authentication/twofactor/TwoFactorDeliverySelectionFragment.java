/*
 * Shows the step where the user picks email or SMS for a two-factor code, then opens
 * TwoFactorCodeEntryFragment with that choice. The user context, trust-device flag, workflow,
 * email address and phone number come from the arguments written by newInstance and are passed on
 * unchanged to the code-entry screen. The workflow picks the instruction text, hides the title and
 * onboarding button, applies the branded background in post-login workflows and decides where
 * accessibility focus lands on start. Navigation goes through the IComponentHost taken from the
 * attached context; without one the buttons do nothing.
 */
package com.brivitra.patientengagement.authentication.twofactor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.enums.TwoFactorDeliveryMethod;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.BottomButton;

/**
 * The fragment responsible for the multifactor delivery method selection step.
 * Arguments must be supplied through {@link #newInstance(UserContext, boolean, TwoFactorWorkflow, String, String)}.
 */
public class TwoFactorDeliverySelectionFragment extends Fragment {

    /**
     * These are the same key strings the code-entry screen uses. There is no delivery-method key,
     * since the method is chosen here.
     */
    private static final String EXTRA_USER_CONTEXT = "userContext";
    private static final String EXTRA_CAN_TRUST_DEVICE = "canTrustDevice";
    private static final String EXTRA_WORKFLOW = "twoFactorWorkflow";
    private static final String EXTRA_EMAIL_ADDRESS = "emailAddress";
    private static final String EXTRA_PHONE_NUMBER = "phoneNumber";

    /**
     * Set in onAttach only when the context implements IComponentHost. While it is null, both
     * navigation methods return and no host title is set.
     */
    private IComponentHost componentHost;

    private TextView titleTextView;
    private TextView instructionsTextView;
    private Button onboardingButton;
    private TextView promptTextView;
    private BottomButton sendEmailCodeButton;
    private BottomButton sendSmsCodeButton;

    /**
     * Not shown on this screen; they are only forwarded to the code-entry screen, where they
     * appear in the instructions.
     */
    private String emailAddress;
    private String phoneNumber;

    /**
     * Tints the onboarding button; post-login workflows also get the branded background. With no
     * organization or theme the layout keeps its own colors.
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

        if (getWorkflow().isPostLoginWorkflow()) {
            rootView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
    }

    /**
     * Not used on this screen, only forwarded. A missing key gives false, which hides the trust
     * switch on the code-entry screen.
     */
    private boolean canTrustDevice() {
        if (getArguments() != null && getArguments().containsKey(EXTRA_CAN_TRUST_DEVICE)) {
            return getArguments().getBoolean(EXTRA_CAN_TRUST_DEVICE, false);
        }
        return false;
    }

    /**
     * Constructs a new {@link TwoFactorDeliverySelectionFragment} instance.
     */
    public static TwoFactorDeliverySelectionFragment newInstance(UserContext userContext, boolean canTrustDevice, TwoFactorWorkflow workflow, String emailAddress, String phoneNumber) {
        TwoFactorDeliverySelectionFragment fragment = new TwoFactorDeliverySelectionFragment();

        // The getters re-read this bundle on each call, so it must be set before any of them run.
        Bundle arguments = new Bundle();
        arguments.putParcelable(EXTRA_USER_CONTEXT, userContext);
        arguments.putBoolean(EXTRA_CAN_TRUST_DEVICE, canTrustDevice);
        arguments.putSerializable(EXTRA_WORKFLOW, workflow);
        arguments.putString(EXTRA_EMAIL_ADDRESS, emailAddress);
        arguments.putString(EXTRA_PHONE_NUMBER, phoneNumber);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Unknown when missing. Unknown gets the login instructions here and the legacy calls on the
     * code-entry screen.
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

    private UserContext getUserContext() {
        if (getArguments() != null && getArguments().containsKey(EXTRA_USER_CONTEXT)) {
            return getArguments().getParcelable(EXTRA_USER_CONTEXT);
        }
        return null;
    }

    private void navigateToOnboarding() {
        if (componentHost == null) {
            return;
        }

        TwoFactorOnboardingFragment requestFragment = TwoFactorOnboardingFragment.newInstance(getUserContext(), getWorkflow());
        componentHost.navigateTo(requestFragment, NavigationType.DRILLDOWN);
    }

    /**
     * Drills down with the chosen method plus every value this fragment received. The next screen
     * requests a code on its first start for every workflow except LoginWithoutDeliverySelection.
     */
    private void navigateToCodeEntry(TwoFactorDeliveryMethod deliveryMethod) {
        if (componentHost == null) {
            return;
        }

        TwoFactorCodeEntryFragment codeEntryFragment = TwoFactorCodeEntryFragment.newInstance(getUserContext(), deliveryMethod, canTrustDevice(), getWorkflow(), emailAddress, phoneNumber);
        componentHost.navigateTo(codeEntryFragment, NavigationType.DRILLDOWN);
    }

    /**
     * Posts a focus accessibility event 500 ms later; skipped when there is no view.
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

    private void bindText() {
        titleTextView.setText(R.string.wp_two_factor_delivery_selection_title);
        if (componentHost != null) {
            componentHost.setHostTitle(getString(R.string.wp_two_factor_delivery_selection_title));
        }

        // OptIn and OptOut get the opt-in instructions; Enrollment and every other workflow get
        // the login text.
        if (getWorkflow() == TwoFactorWorkflow.OptIn || getWorkflow() == TwoFactorWorkflow.OptOut) {
            instructionsTextView.setText(R.string.wp_two_factor_delivery_selection_instructions_opt_in);
        } else {
            instructionsTextView.setText(R.string.wp_two_factor_delivery_selection_instructions_login);
        }

        onboardingButton.setText(R.string.wp_two_factor_onboarding_button);

        promptTextView.setText(R.string.wp_two_factor_delivery_selection_prompt);

        String sendEmailCodeButtonString = getString(R.string.wp_two_factor_send_code_email_button);
        sendEmailCodeButton.setText(sendEmailCodeButtonString);

        String sendSmsCodeButtonString = getString(R.string.wp_two_factor_send_code_sms_button);
        sendSmsCodeButton.setText(sendSmsCodeButtonString);
    }

    private void setupClickListeners() {
        onboardingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToOnboarding();
            }
        });

        // Both buttons act whether or not an email address or phone number is known; the
        // code-entry screen then falls back to its generic wording.
        sendEmailCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToCodeEntry(TwoFactorDeliveryMethod.Email);
            }
        });

        sendSmsCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToCodeEntry(TwoFactorDeliveryMethod.SMS);
            }
        });
    }

    // ----------------------------------------------
    // LIFECYCLE METHODS
    // ----------------------------------------------

    @Override
    public void onAttach(Context context) {
        // Only the host is taken; this screen never reports authentication state.
        super.onAttach(context);
        if (context instanceof IComponentHost) {
            this.componentHost = (IComponentHost)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.wp_two_factor_delivery_selection_fragment, container, false);

        titleTextView = fragmentView.findViewById(R.id.wp_title_text_view);
        instructionsTextView = fragmentView.findViewById(R.id.wp_instructions_text_view);
        onboardingButton = fragmentView.findViewById(R.id.wp_two_factor_onboarding_button);
        promptTextView = fragmentView.findViewById(R.id.wp_prompt_text_view);
        sendEmailCodeButton = fragmentView.findViewById(R.id.wp_send_code_email_button);
        sendSmsCodeButton = fragmentView.findViewById(R.id.wp_send_code_sms_button);

        // Copied so navigateToCodeEntry can forward them; a missing key leaves the field null.
        if (getArguments() != null && getArguments().containsKey(EXTRA_EMAIL_ADDRESS)) {
            emailAddress = getArguments().getString(EXTRA_EMAIL_ADDRESS);
        }
        if (getArguments() != null && getArguments().containsKey(EXTRA_PHONE_NUMBER)) {
            phoneNumber = getArguments().getString(EXTRA_PHONE_NUMBER);
        }

        bindText();
        setupClickListeners();
        applyTheme(fragmentView);

        // Hidden in the post-login workflows
        if (getWorkflow().isPostLoginWorkflow()) {
            titleTextView.setVisibility(View.GONE);
            onboardingButton.setVisibility(View.GONE);
        }

        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Post-login workflows hide the title, so focus goes to the instructions; other workflows
        // focus the title.
        if (getWorkflow().isPostLoginWorkflow()) {
            sendAccessibilityEventDelayed(instructionsTextView);
        } else {
            sendAccessibilityEventDelayed(titleTextView);
        }
    }
}
