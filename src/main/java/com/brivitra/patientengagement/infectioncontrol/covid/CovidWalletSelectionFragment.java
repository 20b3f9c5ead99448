/*
 * Hosts a three-page onboarding flow about exporting COVID records to a health wallet: an export
 * intro page, a page explaining that a wallet is required, and a WalletSelectionFragment page.
 * newInstance stores the patient context, the available health card types, both organizations and
 * the COVID status as arguments. onCreate restores them, and initAdapter passes them on to the
 * pages. Back presses the base host doesn't handle end the flow, and completing the flow clears
 * temporary external files.
 */
package com.brivitra.patientengagement.infectioncontrol.covid;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.onboarding.OnboardingHostFragment;
import com.brivitra.patientengagement.core.onboarding.OnboardingView;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;
import com.brivitra.patientengagement.infectioncontrol.models.PatientCovidStatus;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities;

import java.util.ArrayList;
import java.util.HashSet;

public class CovidWalletSelectionFragment extends OnboardingHostFragment {
    private static final String KEY_VACCINE_ORG = ".infectioncontrol.CovidWalletSelectionFragment.KEY_VACCINE_ORG";
    private static final String KEY_TEST_RESULT_ORG = ".infectioncontrol.CovidWalletSelectionFragment.KEY_TEST_RESULT_ORG";
    private static final String KEY_COVID_STATUS = ".infectioncontrol.CovidWalletSelectionFragment.KEY_COVID_STATUS";
    private static final String KEY_AVAILABLE_HEALTH_CARDS = ".infectioncontrol.CovidWalletSelectionFragment.KEY_AVAILABLE_HEALTH_CARDS" ;

    /**
     * Used to create a new CovidWalletSelectionFragment
     * @param context The user's context.
     * @return A new instance of CovidWalletSelectionFragment.
     */
    public static CovidWalletSelectionFragment newInstance(PatientContext context,
                                                           HashSet<InfectionControlUtilities.HealthCardType> availableHealthCards,
                                                           @NonNull PEOrganizationInfo vaccineOrg,
                                                           PEOrganizationInfo testResultOrg,
                                                           @NonNull PatientCovidStatus status) {
        CovidWalletSelectionFragment fragment = new CovidWalletSelectionFragment();

        Bundle args = new Bundle();
        args.putParcelable("ONBOARDING.KEY_USER_CONTEXT", context);

        args.putSerializable(KEY_AVAILABLE_HEALTH_CARDS, availableHealthCards);
        args.putParcelable(KEY_VACCINE_ORG, vaccineOrg);
        // testResultOrg carries no non-null marker, unlike vaccineOrg and the status, and is
        // stored as given.
        args.putParcelable(KEY_TEST_RESULT_ORG, testResultOrg);
        args.putSerializable(KEY_COVID_STATUS, status);
        fragment.setArguments(args);

        return fragment;
    }

    private PEOrganizationInfo vaccineOrg;
    private PEOrganizationInfo testResultOrg;
    private PatientCovidStatus covidStatus;
    private HashSet<InfectionControlUtilities.HealthCardType> availableHealthCards;

    @Override
    public boolean handleBackPressed() {
        // When the base host doesn't consume the press, completion is requested with false. The
        // method always returns true, so back never passes beyond this fragment.
        if(!super.handleBackPressed()) {
            onboardingView.onCompleteRequested(false);
        }

        return true;
    }

    @Override
    public void onOnboardingComplete(boolean cancelled) {
        // Temporary external files are cleared before the base completion runs, whether or not the
        // flow was cancelled.
        FileUtil.clearFiles(getContext(), FileUtil.FileType.MYCHART_EXTERNAL_TEMPORARY);
        super.onOnboardingComplete(cancelled);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All four values are read only when the vaccine organization key is present; a bundle
        // without it leaves every field null.
        if(getArguments() != null && getArguments().containsKey(KEY_VACCINE_ORG)) {
            vaccineOrg = getArguments().getParcelable(KEY_VACCINE_ORG);
            testResultOrg = getArguments().getParcelable(KEY_TEST_RESULT_ORG);
            covidStatus = (PatientCovidStatus)getArguments().getSerializable(KEY_COVID_STATUS);
            availableHealthCards = (HashSet<InfectionControlUtilities.HealthCardType>) getArguments()
                    .getSerializable(KEY_AVAILABLE_HEALTH_CARDS);
        }
    }

    @Override
    protected void initAdapter(OnboardingView onboardingView) {
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();

        // Intro page, with its progress bar shown and going back disabled.
        CovidWalletExportFragment covidFrag = CovidWalletExportFragment.newInstance((PatientContext)userContext, true, false);
        covidFrag.setPageListener(onboardingView);
        covidFrag.setComponentHost(componentHost);
        fragments.add(covidFrag);

        // Required page, with going back allowed, not marked last, and given the status's wallet
        // link. It gets its listener through setParentListener.
        CovidWalletRequiredFragment exportFrag = CovidWalletRequiredFragment.newInstance((PatientContext)userContext, true, false, covidStatus.getHealthWalletLink());
        exportFrag.setParentListener(onboardingView);
        fragments.add(exportFrag);

        // The selection page comes last. Each page is wired to onboardingView through its own
        // setter, and the order of the adds is the order the pages are shown.
        WalletSelectionFragment selectionFrag = WalletSelectionFragment.newInstance((PatientContext)userContext, true, true, availableHealthCards, vaccineOrg, testResultOrg, covidStatus);
        selectionFrag.setListener(onboardingView);
        fragments.add(selectionFrag);

        onboardingView.setAdapterFragmentList(fragments);
    }
}
