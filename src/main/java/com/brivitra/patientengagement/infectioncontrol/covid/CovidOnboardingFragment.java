package com.brivitra.patientengagement.infectioncontrol.covid;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.onboarding.OnboardingPageFragment;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities;

/**
 * Implementation of the first page of the COVID-19 onboarding workflow at the pre-login state.  Just offers
 * a description of the feature that the user can learn about, then press "next".
 */

public class CovidOnboardingFragment extends OnboardingPageFragment {

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them from
     * saved state.
     */
    public CovidOnboardingFragment() {
        // make default constructor visible
    }

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.wp_infection_control_prelogin_onboarding_title);
    }

    /**
     * The no-test-results wording is used whenever lab details can't be viewed for this patient
     * context.
     */
    @Override
    protected String getDescription() {
        // mention test results only if lab details can be viewed
        if (InfectionControlUtilities.canViewLabDetails((PatientContext) userContext)) {
            return getResources().getString(R.string.wp_infection_control_prelogin_onboarding_description);
        }

            return getResources().getString(R.string.wp_infection_control_prelogin_onboarding_description_no_test_results);
    }

    /**
     * The new login art is used only when the MyChartRef component is registered and reports
     * support for this context. In every other case the old art is used.
     */
    @Override
    protected Drawable getImageDrawable() {

	    IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(
			    ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);

        if (myChartRefComponentAPI != null) {
            if (myChartRefComponentAPI.canOpenMyChartRef(this.getContext())) {
                return ResourcesCompat.getDrawable(getResources(),
                        R.drawable.covid_prelogin_new_login, null);
            }
            return ResourcesCompat.getDrawable(getResources(),
                    R.drawable.covid_prelogin_old_login, null);
        }
        return ResourcesCompat.getDrawable(getResources(),
                R.drawable.covid_prelogin_old_login, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super.onCreateView runs first, and the base class does the page setup there.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // mark the pre-login covid onboarding as acted upon once the first page is shown
        InfectionControlUtilities.markOnboardingActedUpon((PatientContext) userContext);

        return rootView;
    }

    /**
     * Creates a new instance of this page fragment.
     */
    public static CovidOnboardingFragment newInstance(PatientContext patientContext, boolean canGoBack, boolean isLast) {
        CovidOnboardingFragment onboardingFragment = new CovidOnboardingFragment();
        // createArgs writes the keys that the base page reads, so those settings survive fragment
        // recreation.
        onboardingFragment.setArguments(createArgs(patientContext, canGoBack, isLast));
        return onboardingFragment;
    }

}
