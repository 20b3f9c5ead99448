/*
 * Final page of the pre-login COVID onboarding: it lists what enabling the feature covers,
 * explains how to unlink a lost device, and routes the page's buttons to an onboarding page
 * listener. newInstance stores the patient context and navigation flags in the arguments.
 * onCreateView inflates the layout, takes the listener from a parent OnboardingHostFragment if
 * none was set, then calls setupView, which reads the arguments before binding text, theming and
 * hiding the tests row. The navigation control is configured only after setupView, because it
 * depends on the fields that readArguments fills. The enable action completes the workflow with
 * true, next on the last page completes it with false, and back asks for the previous page.
 */
package com.brivitra.patientengagement.infectioncontrol.covid;

import android.os.Bundle;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.onboarding.IOnboardingNavigationListener;
import com.brivitra.patientengagement.core.onboarding.IOnboardingPageFragmentListener;
import com.brivitra.patientengagement.core.onboarding.OnboardingHostFragment;
import com.brivitra.patientengagement.core.onboarding.OnboardingNavigationControlView;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.ActionButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities;

/**
 * The fragment shown at the end of the COVID-19 pre-login onboarding workflow.
 */

public class PreloginConfirmationFragment extends Fragment implements IOnboardingNavigationListener {

    // argument keys
    private static final String ARGUMENT_PATIENT_CONTEXT = "Onboarding_PatientContext";
    /**
     * These keys are shared by newInstance and readArguments.
     */
    private static final String ARGUMENT_CAN_GO_BACK = "Onboarding_CanGoBack";
    private static final String ARGUMENT_IS_LAST = "Onboarding_IsLast";

    // passed-in arguments
    private PatientContext patientContext;
    /**
     * The true default holds only when there is no arguments bundle; with a bundle that lacks the
     * key, getBoolean returns false.
     */
    private boolean canGoBack = true;
    private boolean isLast;

    // views
    private View rootView;

    /**
     * All view fields are assigned in onCreateView and are null before it runs; bindText and
     * applyTheme depend on them.
     */
    private LinearLayout testsRow;
    private TextView overviewTitle;
    private TextView overviewText;
    private TextView overviewTests;
    private TextView overviewVaccs;
    private TextView overviewDemographics;
    private TextView lostText;

    // navigation view
    private OnboardingNavigationControlView navigationControl;

    /**
     * May remain null. Every navigation callback checks it first and does nothing when it is null.
     */
    private IOnboardingPageFragmentListener pageListener;


    /**
     * Values travel through the arguments bundle so the fragment framework can restore them when
     * it recreates the fragment.
     */
    public static PreloginConfirmationFragment newInstance(PatientContext patientContext, boolean canGoBack, boolean isLast) {
        PreloginConfirmationFragment onboardingChecklistFragment = new PreloginConfirmationFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable(ARGUMENT_PATIENT_CONTEXT, patientContext);
        arguments.putBoolean(ARGUMENT_CAN_GO_BACK, canGoBack);
        arguments.putBoolean(ARGUMENT_IS_LAST, isLast);
        onboardingChecklistFragment.setArguments(arguments);

        return onboardingChecklistFragment;
    }

    @Override
    public void onNext() {
        if (pageListener!= null) {
            // On the last page the next button is labeled as decline, so it ends the workflow
            // without enabling the feature.
            if (isLast) {
                // if this is the last page, then finish the workflow with no completion
                pageListener.onCompleteRequested(false);
            } else {
                // otherwise, we don't need to do anything but go to the next page
                pageListener.next();
            }
        }
    }

    @Override
    public void onActionClicked() {
        if (pageListener!= null) {
            // The action button is the enable button, so it completes the workflow with enabling
            // set to true.
            pageListener.onCompleteRequested(true);
        }
    }

    @Override
    public void onBack() {
        if (pageListener != null) {
            pageListener.onPreviousRequested();
        }
    }

    /**
     * Applies branded theme colors to the background and the title.
     */
    protected void applyTheme(@NonNull View rootView) {
        // The theme comes from the patient context passed in the arguments, whereas bindText reads
        // its organization from ContextProvider.
        OrganizationContext orgContext = patientContext;
        if (orgContext == null || orgContext.getOrganization() == null) {
            return;
        }

        IPETheme theme = orgContext.getOrganization().getTheme();
        if (theme == null) {
            return;
        }

        // apply the branded colors
        rootView.setBackgroundColor(theme.getBrandedColor(getContext(),
                IPETheme.BrandedColor.BACKGROUND_COLOR));
        // Only the title gets the header color; the other labels keep their layout colors.
        overviewTitle.setTextColor(theme.getBrandedColor(getContext(),
                IPETheme.BrandedColor.HEADER_TEXT_COLOR));
    }

    protected String getEnableButtonText() {
        return getResources().getString(R.string.wp_infection_control_prelogin_onboarding_confirmation_enable_button);
    }

    @Override
    public void onPlayVideo() {

    }

    /**
     * Parses the arguments into member variables.
     */
    public void readArguments() {
        Bundle arguments = getArguments();
        // Without arguments, the fields keep their current values: patientContext stays null,
        // canGoBack stays true and isLast stays false.
        if (arguments != null) {
            patientContext = arguments.getParcelable(ARGUMENT_PATIENT_CONTEXT);
            canGoBack = arguments.getBoolean(ARGUMENT_CAN_GO_BACK);
            isLast = arguments.getBoolean(ARGUMENT_IS_LAST);
        }
    }

    protected String getDeclineButtonText() {
        return getResources().getString(R.string.wp_infection_control_prelogin_onboarding_confirmation_decline_button);
    }

    /**
     * The ACTION type makes the enable button primary; the next or decline button is styled
     * tertiary in onCreateView.
     */
    protected OnboardingNavigationControlView.OnboardingNavButtonType getPrimaryButtonType() {
        return OnboardingNavigationControlView.OnboardingNavButtonType.ACTION;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.covid_onboarding_prelogin_confirmation, container, false);

        testsRow = rootView.findViewById(R.id.covid_onboarding_prelogin_confirmation_tests_row);
        overviewTitle = rootView.findViewById(R.id.covid_onboarding_prelogin_confirmation_overview_title);
        overviewText = rootView.findViewById(R.id.covid_onboarding_prelogin_confirmation_overview_text);
        overviewTests = rootView.findViewById(R.id.covid_onboarding_prelogin_confirmation_overview_tests);
        overviewVaccs = rootView.findViewById(R.id.covid_onboarding_prelogin_confirmation_overview_vaccs);
        overviewDemographics = rootView.findViewById(R.id.covid_onboarding_prelogin_confirmation_overview_demographics);
        lostText = rootView.findViewById(R.id.covid_onboarding_prelogin_confirmation_lost_text);

        // hook into the navigation view
        navigationControl = rootView.findViewById(R.id.covid_onboarding_prelogin_confirmation_control);
        // The host's listener is adopted only when none was set through setPageListener and the
        // parent is an OnboardingHostFragment; otherwise it stays null and the buttons do nothing.
        if (pageListener == null && getParentFragment() instanceof OnboardingHostFragment) {
            OnboardingHostFragment hostFragment = (OnboardingHostFragment) getParentFragment();
            setPageListener(hostFragment.getPageListener());
        }

        // Must run before the navigation setup, because readArguments inside it fills
        // patientContext, isLast and canGoBack, which the following lines use.
        setupView(rootView);

        // tell the nav control view who is listening for its events
        navigationControl.setup(patientContext, this);

        // setup the nav control view
        navigationControl.setPrimaryButton(getPrimaryButtonType());

        // Pages that are not last keep the navigation control's own next title.
        if(isLast) {
            navigationControl.setNextTitle(getDeclineButtonText());  // set the text for the next button
        }
        navigationControl.setNextButtonStyle(ActionButton.ButtonStyle.TERTIARY);

        if (!canGoBack) {
            navigationControl.hideBackButton();
        }

        // The action button appears only when the enable text is non-blank, so an override
        // returning a blank string hides it.
        if (!StringUtils.isBlank(getEnableButtonText())) {
            navigationControl.setActionTitle(getEnableButtonText());
            navigationControl.showActionButton();
        }

        return rootView;
    }

    /**
     * Intentionally does nothing for this page.
     */
    public void attachComponentHost(IComponentHost componentHost) {
        // n/a
    }

    /**
     * Sets the listener that will be used for navigating the workflow and setting completion.
     */
    public void setPageListener(IOnboardingPageFragmentListener pageListener) {
        this.pageListener = pageListener;
    }

    public void setupView(@NonNull View rootView) {
        readArguments();

        bindText();

        applyTheme(rootView);

        // hide the tests row if lab details can't be viewed
        if (!InfectionControlUtilities.canViewLabDetails(patientContext)) {
            // The row is hidden only when lab details can't be viewed; otherwise it keeps its
            // layout visibility.
            testsRow.setVisibility(View.GONE);
        }
    }

    /**
     * Binds text for labels
     */
    @SuppressWarnings("SimplifiableIfStatement")
    protected void bindText() {

        overviewTitle.setText(R.string.wp_infection_control_prelogin_onboarding_confirmation_overview_title);
        overviewText.setText(R.string.wp_infection_control_prelogin_onboarding_confirmation_overview_intro_text);
        overviewTests.setText(R.string.wp_infection_control_prelogin_onboarding_confirmation_overview_tests_item);
        overviewVaccs.setText(R.string.wp_infection_control_prelogin_onboarding_confirmation_overview_vaccs_item);
        overviewDemographics.setText(R.string.wp_infection_control_prelogin_onboarding_confirmation_overview_demo_item);

        // This string fills the first placeholder of the lost-device text.
        String lastKey = getResources().getString(
                R.string.wp_infection_control_prelogin_onboarding_confirmation_lost_device_mobile_unlink);

        // The organization is looked up through the global ContextProvider, not through the
        // patientContext argument.
        OrganizationContext orgContext = ContextProvider.getInstance().getOrganizationContext();
        IPEOrganization organization = null;
        if (orgContext != null) {
            organization = orgContext.getOrganization();
        }
        // Without an organization, lostText keeps whatever text the layout gives it.
        if (organization != null) {
            String covidActivity = organization.getCustomString(
                    getContext(), IPEOrganization.OrganizationCustomString.COVID_ACTIVITY_TITLE);
            // This second custom string fills the third placeholder.
            String shareMyRecord = ContextProvider.getInstance().getOrganizationContext().getOrganization().getCustomString(
                    getContext(),
                    IPEOrganization.OrganizationCustomString.SHARE_MY_RECORD);

            // can't call regular "setText" because we need span support
            CharacterStyle bold = new StyleSpan(android.graphics.Typeface.BOLD);
            // Each placeholder needs its own span object, because attaching one span instance to a
            // second range moves it. CharacterStyle.wrap returns a new wrapper around the same
            // bold style, and the double wrap gives the third placeholder a third distinct object.
            CharacterStyle[] boldTitle = { bold };
            CharacterStyle[] boldAppName = { CharacterStyle.wrap(bold)};
            CharacterStyle[] boldMyChart = { CharacterStyle.wrap(CharacterStyle.wrap(bold))};
            // The argument strings and the span arrays are given in matching order: lastKey with
            // boldTitle, covidActivity with boldAppName, and shareMyRecord with boldMyChart.
            CharSequence displayText = UiUtil.formatWithSpans(getContext(), new String[]{lastKey, covidActivity, shareMyRecord},
                    R.string.wp_infection_control_prelogin_onboarding_confirmation_lost_device_text,
                    new CharacterStyle[][] { boldTitle, boldAppName, boldMyChart }
            );
            lostText.setText(displayText);
        }

        rootView.requestLayout();
    }

}
