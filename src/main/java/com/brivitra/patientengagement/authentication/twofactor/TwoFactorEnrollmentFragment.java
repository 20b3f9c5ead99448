/*
 * Introduces two-factor enrollment and sends the patient on to the next screen through the
 * attached IComponentHost. newInstance stores the user context and TwoFactorInformation in the
 * arguments, which each getter rereads. onCreateView binds the views, sets the text, wires the
 * listeners and applies branded button colors, then hides the skip button when email is not
 * enabled. Onboarding drills into TwoFactorOnboardingFragment. Begin goes either to the
 * verification screen or to the helper-built two-factor screen, as
 * TwoFactorHelper.canEditPersonalInfo decides. Skip raises a warning alert whose confirm action
 * shows the enrollment confirmation. Every route is skipped when no host is attached.
 */
package com.brivitra.patientengagement.authentication.twofactor;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.utilities.TwoFactorHelper;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.utilities.AlertUtil;

/**
 * Introductory fragment explaining Two-Factor Enrollment.
 */
public class TwoFactorEnrollmentFragment extends Fragment {

    /**
     * Set in onAttach only when the activity implements IComponentHost; every navigation method
     * returns early while it is null.
     */
    private IComponentHost host;
    private TextView titleTextView;
    private TextView instructionsTextView;
    /**
     * onboardingButton and skipEnrollmentButton are plain Buttons recolored by applyThemeColors;
     * beginEnrollmentButton is a BottomButton and is not recolored here.
     */
    private Button onboardingButton;
    private BottomButton beginEnrollmentButton;
    private Button skipEnrollmentButton;

    /**
     * Applies theme colors to the page elements.
     */
    private void applyThemeColors() {
        // Without a user context or organization, both buttons keep their layout text colors.
        if (getUserContext() == null || getUserContext().getOrganization() == null) {
            return;
        }
        IPETheme theme = getUserContext().getOrganization().getTheme();
        if (theme == null) {
            return;
        }

        // This fragment receives no workflow argument, so unlike the other screens it never sets a
        // background color; only these two text colors change.
        onboardingButton.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        skipEnrollmentButton.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.NEGATIVE_TEXT_COLOR));
    }

    /**
     * Creates a new TwoFactorEnrollmentFragment.
     * @param userContext The user's context.
     * @param twoFactorInformation Two-Factor information.
     * @return A configured TwoFactorEnrollmentFragment.
     */
    public static TwoFactorEnrollmentFragment newInstance(UserContext userContext, TwoFactorInformation twoFactorInformation) {
        // These keys must match those read by getUserContext and getTwoFactorInformation.
        TwoFactorEnrollmentFragment fragment = new TwoFactorEnrollmentFragment();
        Bundle args = new Bundle();
        args.putParcelable("userContext", userContext);
        args.putSerializable("twoFactorInformation", twoFactorInformation);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Retrieves the Two-Factor information from the fragment arguments.
     * @return The patient's Two-Factor information.
     */
    @Nullable
    private TwoFactorInformation getTwoFactorInformation () {
        // Returns null when the key is absent; the cast throws ClassCastException if a different
        // Serializable is stored under this key.
        if (getArguments() != null && getArguments().containsKey("twoFactorInformation")) {
            return (TwoFactorInformation) getArguments().getSerializable("twoFactorInformation");
        }
        return null;
    }

    /**
     * Retrieves the user context from the fragment arguments.
     * @return The user's context.
     */
    @Nullable
    private UserContext getUserContext() {
        if (getArguments() != null && getArguments().containsKey("userContext")) {
            return getArguments().getParcelable("userContext");
        }
        return null;
    }

    /**
     * Starts the Two-Factor onboarding flow.
     */
    private void startOnboarding() {
        // Returns without navigating when the fragment is not attached to a host.
        if (host == null) {
            return;
        }

        // The onboarding screen is given the Enrollment workflow and the same user context, which
        // may be null.
        Fragment onboardingFragment = TwoFactorOnboardingFragment.newInstance(getUserContext(), TwoFactorWorkflow.Enrollment);
        host.navigateTo(onboardingFragment, NavigationType.DRILLDOWN);
    }

    /**
     * Starts two-factor enrollment.
     */
    private void openBeginEnrollment() {
        // Needs both a host and the two-factor information, because the delivery methods, trust
        // flag, email and phone all come from it.
        if (host == null || getTwoFactorInformation() == null) {
            return;
        }

        // getTwoFactorInformation rereads the arguments for each of its four uses here.
        Fragment fragment = TwoFactorHelper.createTwoFactorFragment(
                getUserContext(),
                getTwoFactorInformation().getUserDeliveryMethods(),
                getTwoFactorInformation().getCanTrustDevice(),
                TwoFactorWorkflow.Enrollment,
                getTwoFactorInformation().getEmail(),
                getTwoFactorInformation().getPhone()
        );
        host.navigateTo(fragment, NavigationType.DRILLDOWN);
    }

    /**
     * Shows the enrollment confirmation screen.
     */
    private void showEnrollmentConfirmation() {
        // Also returns when the information is missing, even though the confirmation screen only
        // takes the user context and workflow.
        if (host == null || getTwoFactorInformation() == null) {
            return;
        }

        OptInConfirmationFragment fragment = OptInConfirmationFragment.newInstance(getUserContext(), TwoFactorWorkflow.Enrollment);
        // Uses REPLACEMENT, whereas the other routes in this fragment use DRILLDOWN.
        host.navigateTo(fragment, NavigationType.REPLACEMENT);
    }

    /**
     * Opens the screen to verify the patient's contact information.
     */
    private void openSkipEnrollment() {
        if (host == null || getTwoFactorInformation() == null) {
            return;
        }
        // Hands over the full TwoFactorInformation object rather than picking fields from it as
        // openBeginEnrollment does.
        Fragment verifyEmailFragment = TwoFactorVerifyInformationFragment.newInstance(
                getUserContext(),
                getTwoFactorInformation(),
                TwoFactorWorkflow.Enrollment);
        host.navigateTo(verifyEmailFragment, NavigationType.DRILLDOWN);
    }

    private void focusTitleForAccessibility(final View view) {
        // Nothing is scheduled until the fragment has a root view; onStart runs after onCreateView
        // has created it.
        if (getView() == null) {
            return;
        }

        // Move accessibility focus to the view after a short delay.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 500);
    }

    /**
     * Populates text onto the user interface elements.
     */
    private void populateText(){
        // The same string fills both the in-page title and the host title; no workflow exists
        // here, so the title is never hidden.
        titleTextView.setText(com.brivitra.patientengagement.authentication.R.string.wp_two_factor_enrollment_title);
        if (this.host != null) {
            this.host.setHostTitle(getString(com.brivitra.patientengagement.authentication.R.string.wp_two_factor_enrollment_title));
        }

        // Optional wording appears only when the information exists and email is enabled. For
        // example, isEmailEnabled() being false, or no information at all, selects the required
        // wording.
        if (getTwoFactorInformation() != null && getTwoFactorInformation().isEmailEnabled()) {
            instructionsTextView.setText(com.brivitra.patientengagement.authentication.R.string.wp_two_factor_enrollment_instructions_optional);
        } else {
            instructionsTextView.setText(com.brivitra.patientengagement.authentication.R.string.wp_two_factor_enrollment_instructions_required);
        }

        onboardingButton.setText(com.brivitra.patientengagement.authentication.R.string.wp_two_factor_onboarding_button);

        String beginEnrollmentLabel = getString(com.brivitra.patientengagement.authentication.R.string.wp_two_factor_enrollment_begin_button);
        beginEnrollmentButton.setText(beginEnrollmentLabel);
        skipEnrollmentButton.setText(com.brivitra.patientengagement.authentication.R.string.wp_two_factor_enrollment_skip_button);
    }

    /**
     * Binds click listeners to the user interface elements.
     */
    private void bindClickListeners() {
        onboardingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOnboarding();
            }
        });

        beginEnrollmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When canEditPersonalInfo is true the patient goes first to the
                // verify-information screen through openSkipEnrollment; otherwise straight to the
                // helper-built two-factor screen.
                if (TwoFactorHelper.canEditPersonalInfo(getUserContext())) {
                    openSkipEnrollment();
                } else {
                    openBeginEnrollment();
                }
            }
        });

        skipEnrollmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String alertTitle = getString(com.brivitra.patientengagement.authentication.R.string.wp_two_factor_enrollment_warning_title);
                String alertMessage = getString(com.brivitra.patientengagement.authentication.R.string.wp_two_factor_enrollment_warning_message);

                AlertUtil.AlertDialogFragment alertDialogFragment = AlertUtil.createAlertForOrganization(getContext(), getUserContext(), alertTitle, alertMessage, true);
                // The positive button carries the cancel label with no listener attached, so it
                // triggers nothing here. The negative button, with the confirm label, is the one
                // that proceeds.
                alertDialogFragment.setPositiveButton(getString(com.brivitra.patientengagement.authentication.R.string.wp_two_factor_enrollment_warning_cancel_button), null);
                alertDialogFragment.setNegativeButton(getString(com.brivitra.patientengagement.authentication.R.string.wp_two_factor_enrollment_warning_confirm_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming shows OptInConfirmationFragment in the Enrollment workflow.
                        showEnrollmentConfirmation();
                    }
                });

                if (host != null) {
                    // The alert is presented through the host as an ALERT navigation; without a
                    // host the tap has no visible effect.
                    host.navigateTo(alertDialogFragment, NavigationType.ALERT);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof IComponentHost) {
            // Stays null when the activity does not implement IComponentHost.
            host = (IComponentHost)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(com.brivitra.patientengagement.authentication.R.layout.wp_two_factor_enrollment_fragment, container, false);

        titleTextView = view.findViewById(com.brivitra.patientengagement.authentication.R.id.wp_title_text_view);
        instructionsTextView = view.findViewById(com.brivitra.patientengagement.authentication.R.id.wp_instructions_text_view);
        onboardingButton = view.findViewById(com.brivitra.patientengagement.authentication.R.id.wp_two_factor_onboarding_button);
        beginEnrollmentButton = view.findViewById(com.brivitra.patientengagement.authentication.R.id.wp_begin_enrollment_button);
        skipEnrollmentButton = view.findViewById(com.brivitra.patientengagement.authentication.R.id.wp_skip_enrollment_button);

        // All three dereference the views bound just above, so they must follow the findViewById
        // calls.
        populateText();
        bindClickListeners();
        applyThemeColors();


        // Skip is hidden only when the information is present and reports email as not enabled,
        // the same case that selects the required instructions.
        if (getTwoFactorInformation() != null && !getTwoFactorInformation().isEmailEnabled()) {
            skipEnrollmentButton.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sends the delayed accessibility focus to the title, which is always visible on this
        // screen.
        focusTitleForAccessibility(titleTextView);
    }
}
