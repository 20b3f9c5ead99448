/*
 * Supplies the title, image and description for one onboarding page about exporting COVID records
 * to a health wallet, and leaves view creation to OnboardingPageFragment.
 */
package com.brivitra.patientengagement.infectioncontrol.covid;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.onboarding.OnboardingPageFragment;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.infectioncontrol.R;

public class CovidWalletExportFragment extends OnboardingPageFragment {
    /**
     * Arguments come entirely from OnboardingPageFragment.createArgs, so this page keeps only the
     * patient context and the progress-bar and back flags.
     */
    public static CovidWalletExportFragment newInstance(PatientContext context, boolean showProgressBar, boolean canGoBack) {
        CovidWalletExportFragment fragment = new CovidWalletExportFragment();
        fragment.setArguments(OnboardingPageFragment.createArgs(context, showProgressBar, canGoBack));
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflation is left to OnboardingPageFragment; this page changes only the text and image
        // it supplies.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.wp_infection_control_wallet_export_title);
    }

    @Override
    protected Drawable getImageDrawable() {
        return getResources().getDrawable(R.drawable.health_wallet);
    }

    @Override
    protected String getDescription() {
        return getString(R.string.wp_infection_control_wallet_export_description);
    }
}
