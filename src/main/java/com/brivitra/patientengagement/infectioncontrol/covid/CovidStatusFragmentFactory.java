package com.brivitra.patientengagement.infectioncontrol.covid;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.onboarding.OnboardingHostFragment;
import com.brivitra.patientengagement.core.onboarding.OnboardingPageFragment;
import com.brivitra.patientengagement.core.onboarding.OnboardingView;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.ArrayList;

/**
 * Hosts the {@link CovidOnboardingFragment} and {@link PreloginConfirmationFragment} pages as an
 * {@link OnboardingHostFragment}.
 */
public class CovidStatusFragmentFactory extends OnboardingHostFragment {
    public CovidStatusFragmentFactory() {
        super();
    }

    /**
     * Method for instantiating this fragment
     * @param patientContext User context to display this page for
     * @return The instantiated CovidStatusFragmentFactory
     */
    public static CovidStatusFragmentFactory newInstance(PatientContext patientContext) {
        CovidStatusFragmentFactory covidStatusFragmentFactory = new CovidStatusFragmentFactory();
        Bundle args = new Bundle();
        // initAdapter casts userContext back to PatientContext, so the value stored under this key
        // must be one.
        args.putParcelable("ONBOARDING.KEY_USER_CONTEXT", patientContext);
        covidStatusFragmentFactory.setArguments(args);
        return covidStatusFragmentFactory;
    }

    /**
     * Handles a back press; completes onboarding when the pages don't handle it.
     * @return true
     */
    @Override
    public boolean handleBackPressed() {
        // The back press is always consumed. When no page handles it, onboarding completes with
        // false.
        if (!super.handleBackPressed()) {
            onboardingView.onCompleteRequested(false);
        }
        return true;
    }

    /**
     * Initializes the onboarding view's list of Fragments.
     * @param onboardingView the onboarding view that will hold the Fragments.
     */
    @Override
    protected void initAdapter(OnboardingView onboardingView) {
        ArrayList<Fragment> fragments = new ArrayList<>();

        // Pages are shown in list order: the onboarding page first, then the confirmation page.
        OnboardingPageFragment page1 = CovidOnboardingFragment.newInstance((PatientContext) userContext, true, false);
        page1.setPageListener(onboardingView);
        page1.setComponentHost(componentHost);
        fragments.add(page1);

        // The second page is wired through its own handler and host methods, not the ones used for
        // the first page.
        PreloginConfirmationFragment page2 = PreloginConfirmationFragment.newInstance((PatientContext) userContext, false, true);
        // attach page handler for navigation actions
        page2.setPageListener(onboardingView);
        // attach component host
        page2.attachComponentHost(componentHost);
        fragments.add(page2);

        onboardingView.setAdapterFragmentList(fragments);
    }
}
