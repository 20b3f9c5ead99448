/*
 * Shows an onboarding page where the patient picks COVID vaccination records, test results or
 * both, then fetches them as a smart health card and hands the file to another app through the
 * system share chooser. A factory packs the patient, the navigation flags, the available card
 * types, the two source organizations and the COVID status into arguments. onCreateView finds the
 * views, reads those arguments, sets up banners, cards, texts and colors, and makes this fragment
 * the navigation control's listener. The action button calls exportWallet, whose web service
 * result is written to a file and shared. Returning from the chooser asks the page listener to
 * complete.
 */
package com.brivitra.patientengagement.infectioncontrol.covid;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.onboarding.IOnboardingNavigationListener;
import com.brivitra.patientengagement.core.onboarding.IOnboardingPageFragmentListener;
import com.brivitra.patientengagement.core.onboarding.OnboardingHostFragment;
import com.brivitra.patientengagement.core.onboarding.OnboardingNavigationControlView;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.HealthCardsResponse;
import com.brivitra.patientengagement.infectioncontrol.models.PatientCovidStatus;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities;
import com.brivitra.patientengagement.infectioncontrol.views.BannerCardView;
import com.brivitra.patientengagement.infectioncontrol.views.SelectableOptionCard;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;

/**
 * Acts as the navigation listener for its own OnboardingNavigationControlView, so the back, next
 * and action buttons on that control arrive at onBack, onNext and onActionClicked.
 */
public class WalletSelectionFragment extends Fragment implements IOnboardingNavigationListener {

    /**
     * Argument keys written by newInstance and read back by readArguments. Both methods must use
     * the same keys, along with the three Onboarding_ literals, or the fields stay unset after
     * reading.
     */
    private static final String KEY_AVAILABLE_HEALTH_CARDS = ".infectioncontrol.CovidWalletSelectionFragment.KEY_AVAILABLE_HEALTH_CARDS";
    private static final String KEY_VACCINE_ORG = ".infectioncontrol.CovidWalletSelectionFragment.KEY_VACCINE_ORG";
    private static final String KEY_TEST_RESULT_ORG = ".infectioncontrol.CovidWalletSelectionFragment.KEY_TEST_RESULT_ORG";
    private static final String KEY_COVID_STATUS = ".infectioncontrol.CovidWalletSelectionFragment.KEY_COVID_STATUS";

    /**
     * Tags the share chooser launched from writeAndShareWalletFile so onActivityResult can tell
     * its result apart from others delivered to this fragment.
     */
    private static final int COVID_WALLET_REQUEST_CODE = 3205;

    /**
     * Cleared in onDestroyView. writeAndShareWalletFile returns early while it is null, so a web
     * service reply that arrives after the view is gone shares nothing.
     */
    private View rootView;

    private PatientContext patientContext;
    private PEOrganizationInfo testResultOrg;
    private PEOrganizationInfo vaccineOrg;
    private PatientCovidStatus covidStatus;

    /**
     * Card types the caller says can be exported. A type counts as available only if it is in this
     * set and its matching organization field is non-null; see hasVaccine and hasTestResult.
     */
    private HashSet<InfectionControlUtilities.HealthCardType> availableHealthCards;

    /**
     * These defaults apply only when there is no arguments bundle; otherwise readArguments
     * overwrites both.
     */
    private boolean canGoBack = true;
    private boolean isLast = false;

    private TextView titleText;
    private TextView descriptionText;

    private BannerCardView vaccinationsUnavailableBanner;
    private BannerCardView testResultsUnavailableBanner;

    private SelectableOptionCard vaccinationsCard;
    private SelectableOptionCard testResultsCard;

    private FrameLayout loadingFrame;
    private OnboardingNavigationControlView navigationControl;

    /**
     * Receives page navigation requests, set directly through setListener or taken from a parent
     * OnboardingHostFragment in onCreateView. Every call on it is guarded for null, so without a
     * listener back, next and chooser completion do nothing.
     */
    private IOnboardingPageFragmentListener pageFragmentListener;

    private void showLoading() {
        loadingFrame.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingFrame.setVisibility(View.GONE);
    }

    /**
     * Shows the banner in the informational style, with an info icon and an accessibility label
     * for that icon.
     */
    private void setupInfoBanner(@NonNull BannerCardView bannerCardView, @NonNull String infoText) {
        bannerCardView
                .setSubtextAndIcon(
                        infoText,
                        ResourcesCompat.getDrawable(getResources(), R.drawable.info_button, null)
                );
        bannerCardView.setupIconAx(getString(R.string.wp_infection_control_information_banner_icon_accessibility_text));

        bannerCardView.applyInfoStyle();

        // Branded colors are applied after applyInfoStyle so they are the last colors set. With no
        // theme from ContextProvider, the info style's own colors remain.
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            bannerCardView.setBannerColors(
                    theme.getBrandedColor(getContext(), IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR),
                    theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR)
            );
        }

        bannerCardView.setVisibility(View.VISIBLE);
    }

    /**
     * Renders a warning banner through InfectionControlUtilities, themed by the patient's
     * organization rather than the ContextProvider theme. The theme is passed as null when the
     * patient or organization is missing, and nothing is shown while the fragment has no context.
     */
    private void bindBanner(@NonNull BannerCardView banner, @NonNull String title, @NonNull String description) {
        if(getContext() != null) {
            IPETheme iPETheme = null;
            if (patientContext != null && patientContext.getOrganization() != null) {
                iPETheme = patientContext.getOrganization().getTheme();
            }
            InfectionControlUtilities.showWarningBanner(getContext(), banner, title, description, iPETheme);
        }
    }

    /**
     * True only when TEST_RESULT is listed and a test result organization was passed; exportWallet
     * later needs that organization's ID and external flag.
     */
    private boolean hasTestResult() {
        return availableHealthCards.contains(InfectionControlUtilities.HealthCardType.TEST_RESULT)
                && testResultOrg != null;
    }

    private boolean hasVaccine() {
        return availableHealthCards.contains(InfectionControlUtilities.HealthCardType.VACCINE)
                && vaccineOrg != null;
    }

    /**
     * Writes the fetched content to a file and opens a share chooser for it. It is called from the
     * web service success listener, so it first checks that the view still exists.
     */
    private void writeAndShareWalletFile(Context context, String fileContent) {

        if (rootView == null) {
            return;
        }

        //Make our temporary file
        File fileDirectory = new File(context.getExternalFilesDir(null), FileUtil.FileType.MYCHART_EXTERNAL_TEMPORARY.getChildPath());
        // The fixed file name means each export overwrites the previous one in the same temporary
        // directory.
        File shcFile = new File(fileDirectory, "HealthWalletExport.smart-health-card");
        // Creates the directory before the writer opens the file, because FileWriter throws when
        // the parent directory does not exist.
        fileDirectory.mkdirs();
        try {
            FileWriter fileWriter = new FileWriter(shcFile.getAbsoluteFile());
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(fileContent);
            bufferedWriter.close();
        } catch (IOException e) {
            Toast.makeText(context, context.getString(R.string.wp_infection_control_wallet_export_failed), Toast.LENGTH_SHORT).show();
            return;
        }

        //Get a URI that another app can open
        Uri fileUri = FileProvider.getUriForFile(context, FileUtil.getFileProviderAuthority(context), shcFile);


        //Create a Share intent that will let another app open it
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // This MIME type lets the chooser list apps that accept smart health card files.
        intent.setType("application/smart-health-card");
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


        //Start a system chooser that will show apps that can open our file.
        Intent chooserIntent = Intent.createChooser(intent, context.getString(R.string.wp_infection_control_wallet_export_chooser_title));
        // Started for a result so that coming back from the chooser reaches onActivityResult with
        // this request code.
        this.startActivityForResult(chooserIntent, COVID_WALLET_REQUEST_CODE);

    }

    /**
     * Stores every input in the arguments bundle, so the values survive re-creation of the
     * fragment and are read back by readArguments when the view is built. The card set and COVID
     * status go in as Serializable; the patient and both organizations go in as Parcelable.
     */
    public static WalletSelectionFragment newInstance(
            PatientContext patientContext,
            boolean canGoBack,
            boolean isLast,
            HashSet<InfectionControlUtilities.HealthCardType> availableHealthCards,
            PEOrganizationInfo vaccineOrg,
            PEOrganizationInfo testResultOrg,
            PatientCovidStatus covidStatus
    ) {
        WalletSelectionFragment fragment = new WalletSelectionFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("Onboarding_PatientContext", patientContext);
        arguments.putBoolean("Onboarding_CanGoBack", canGoBack);
        arguments.putBoolean("Onboarding_IsLast", isLast);
        arguments.putSerializable(KEY_AVAILABLE_HEALTH_CARDS, availableHealthCards);
        arguments.putParcelable(KEY_VACCINE_ORG, vaccineOrg);
        arguments.putParcelable(KEY_TEST_RESULT_ORG, testResultOrg);
        arguments.putSerializable(KEY_COVID_STATUS, covidStatus);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Requests health cards only for the selected types. An unselected type is sent with a null ID
     * and the external flag false. For example, with only the vaccination card selected, the call
     * gets the vaccine organization's external flag and ID, then false and null for test results.
     */
    private void exportWallet() {
        showLoading();

        boolean useExternalVaccinationOrg = false;
        String vaccinationOrgId = null;
        boolean useExternalTestResultOrg = false;
        String testResultOrgId = null;

        if (isVaccineSelected()) {
            useExternalVaccinationOrg = vaccineOrg.isExternal();
            vaccinationOrgId = vaccineOrg.getOrganizationID();
        }

        if (isTestResultSelected()) {
            useExternalTestResultOrg = testResultOrg.isExternal();
            testResultOrgId = testResultOrg.getOrganizationID();
        }

        WebService webService = HealthCardsResponse.fetchHealthCards(
                patientContext,
                useExternalVaccinationOrg,
                vaccinationOrgId,
                useExternalTestResultOrg,
                testResultOrgId
        );

        // Each of the two listeners hides the loading overlay shown at the start of this method;
        // success then writes and shares, and failure shows a toast.
        webService.setCompleteListener((OnWebServiceCompleteListener<HealthCardsResponse>) response -> {
            hideLoading();
            // The response holds the health card content, which is written to a file and shared.
            writeAndShareWalletFile(getContext(), response.getJsonWrappedHealthCards());
        });

        webService.setErrorListener(ex -> {
            Toast.makeText(getContext(), getString(R.string.wp_infection_control_wallet_export_failed), Toast.LENGTH_SHORT).show();
            hideLoading();
        });

        // The request starts only after both listeners are attached.
        webService.run();
    }

    /**
     * A card's selection counts only when its type is available, so a hidden card that setupCards
     * toggled is ignored here.
     */
    private boolean isTestResultSelected() {
        return hasTestResult() && testResultsCard.isSelected();
    }

    private boolean isVaccineSelected() {
        return hasVaccine() && vaccinationsCard.isSelected();
    }

    /**
     * True when at most one type is available, including none. For example, a set holding only
     * VACCINE with a vaccine organization makes hasVaccine true and hasTestResult false, so this
     * returns true.
     */
    private boolean isSingleOption() {
        return !(hasVaccine() && hasTestResult());
    }

    /**
     * readArguments runs first because every later step reads the fields it fills. onCreateView
     * calls this only after all views have been looked up.
     */
    public void setupViews() {
        readArguments();
        updateBanners();
        setupCards();
        updateTexts();
        applyThemeColors();
    }

    /**
     * Hides the card for each unavailable type, then binds titles, icons and theme to both cards.
     * Tapping toggles a card only when both types are available; with a single option the
     * checkmarks are hidden and no click listener is set.
     */
    public void setupCards() {
        if (!hasVaccine()) {
            vaccinationsCard.setVisibility(View.GONE);
        }
        if (!hasTestResult()) {
            testResultsCard.setVisibility(View.GONE);
        }

        String vaccinationsTitle = getString(R.string.wp_infection_control_wallet_export_selection_vaccination_card_title);
        String vaccinationsDescription = getString(R.string.wp_infection_control_wallet_export_selection_vaccination_card_subtext);
        vaccinationsCard.bind(
                vaccinationsTitle,
                vaccinationsDescription,
                ResourcesCompat.getDrawable(getResources(), R.drawable.syringe, null)
        );

        String testResultsTitle = getString(R.string.wp_infection_control_wallet_export_selection_test_result_card_title);
        String testResultsDescription = getString(R.string.wp_infection_control_wallet_export_selection_test_result_card_subtext);
        testResultsCard.bind(
                testResultsTitle,
                testResultsDescription,
                ResourcesCompat.getDrawable(getResources(), R.drawable.status_test_result, null)
        );

        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            vaccinationsCard.applyTheme(theme);
            testResultsCard.applyTheme(theme);
        }

        if (!isSingleOption()) {
            vaccinationsCard.setOnClickListener(v -> vaccinationsCard.toggleSelection());
            testResultsCard.setOnClickListener(v -> testResultsCard.toggleSelection());
        } else {
            vaccinationsCard.hideCheckmark();
            testResultsCard.hideCheckmark();
        }

        // Flips each card's selection once without a tap. A hidden card is flipped too, but
        // isVaccineSelected and isTestResultSelected ignore it.
        vaccinationsCard.toggleSelection();
        testResultsCard.toggleSelection();
    }

    /**
     * The description tells the user whether there is a choice to make, following isSingleOption.
     */
    protected void updateTexts() {
        titleText.setText(getString(R.string.wp_infection_control_wallet_export_selection_title));
        if (isSingleOption()){
            descriptionText.setText(getString(R.string.wp_infection_control_wallet_export_selection_description_no_choice));
        } else {
            descriptionText.setText(getString(R.string.wp_infection_control_wallet_export_selection_description_choice));
        }
        rootView.requestLayout();
    }

    /**
     * On the last page, Next ends the flow through onCompleteRequested(false) instead of moving to
     * another page.
     */
    @Override
    public void onNext() {
        if (pageFragmentListener != null) {
            if (isLast) {
                pageFragmentListener.onCompleteRequested(false);
            } else {
                pageFragmentListener.next();
            }
        }
    }

    @Override
    public void onPlayVideo() {

    }

    /**
     * The action button runs the export only when at least one available card is selected.
     * Otherwise it shows a toast and makes no request.
     */
    @Override
    public void onActionClicked() {
        if (!isVaccineSelected() && !isTestResultSelected()) {
            Toast.makeText(
                    getContext(),
                    getString(R.string.wp_infection_control_wallet_export_selection_no_options_selected),
                    Toast.LENGTH_SHORT
            )
                    .show();
        } else {
            exportWallet();
        }
    }

    @Override
    public void onBack() {
        if (pageFragmentListener != null) {
            pageFragmentListener.onPreviousRequested();
        }
    }

    /**
     * Without a theme from ContextProvider, the layout's own background and title colors stay.
     */
    protected void applyThemeColors() {
        IPETheme theme = ContextProvider.getTheme();
        if (theme == null) {
            return;
        }

        rootView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        titleText.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
    }

    /**
     * onCreateView shows the action button with this text only when the text is not blank.
     */
    protected String getExportButtonText() {
        return getString(R.string.wp_infection_control_wallet_export_selection_export_button);
    }

    /**
     * Reads back the values stored by newInstance, using the same keys. Without arguments, the
     * fields keep their declared defaults.
     */
    public void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            patientContext = args.getParcelable("Onboarding_PatientContext");
            canGoBack = args.getBoolean("Onboarding_CanGoBack");
            isLast = args.getBoolean("Onboarding_IsLast");
            availableHealthCards = (HashSet<InfectionControlUtilities.HealthCardType>) args.getSerializable(KEY_AVAILABLE_HEALTH_CARDS);
            vaccineOrg = args.getParcelable(KEY_VACCINE_ORG);
            testResultOrg = args.getParcelable(KEY_TEST_RESULT_ORG);
            covidStatus = (PatientCovidStatus) args.getSerializable(KEY_COVID_STATUS);
        }
    }

    /**
     * Used as the Next button title when this is the last page; getNextButtonText is used
     * otherwise.
     */
    protected String getCloseButtonText() {
        return getResources().getString(R.string.wp_infection_control_wallet_export_selection_close_button);
    }

    protected String getNextButtonText() {
        return getString(com.brivitra.patientengagement.core.R.string.wp_core_onboarding_next);
    }

    protected OnboardingNavigationControlView.OnboardingNavButtonType getNavButtonType() {
        return OnboardingNavigationControlView.OnboardingNavButtonType.ACTION;
    }

    /**
     * Any return from the chooser with this request code ends the flow through
     * onCompleteRequested(true); the result code and the data are not checked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == COVID_WALLET_REQUEST_CODE) {
            if (pageFragmentListener != null) {
                pageFragmentListener.onCompleteRequested(true);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.covid_onboarding_wallet_selection_fragment, container, false);

        titleText = rootView.findViewById(R.id.covid_onboarding_wallet_selection_title);
        descriptionText = rootView.findViewById(R.id.covid_onboarding_wallet_selection_text);

        vaccinationsUnavailableBanner = rootView.findViewById(R.id.covid_onboarding_wallet_selection_vaccinations_unavailable_banner);
        testResultsUnavailableBanner = rootView.findViewById(R.id.covid_onboarding_wallet_selection_test_results_unavailable_banner);

        vaccinationsCard = rootView.findViewById(R.id.covid_onboarding_wallet_selection_vaccinations_card);
        testResultsCard = rootView.findViewById(R.id.covid_onboarding_wallet_selection_test_results_card);

        navigationControl = rootView.findViewById(R.id.covid_onboarding_wallet_selection_control);

        loadingFrame = rootView.findViewById(R.id.covid_onboarding_wallet_selection_loading_frame);

        // A listener set earlier through setListener is kept. Otherwise, when the parent is an
        // OnboardingHostFragment, the host's page listener is used.
        if (pageFragmentListener == null && getParentFragment() instanceof OnboardingHostFragment) {
            setListener(((OnboardingHostFragment)getParentFragment()).getPageListener());
        }

        // setupViews runs before the navigation control is configured because readArguments inside
        // it fills patientContext, isLast and canGoBack, which the code below uses.
        setupViews();

        navigationControl.setup(patientContext, this);
        navigationControl.setPrimaryButton(getNavButtonType());

        if (isLast) {
            navigationControl.setNextTitle(getCloseButtonText());
        } else {
            navigationControl.setNextTitle(getNextButtonText());
        }

        if (!canGoBack) {
            navigationControl.hideBackButton();
        }

        if (!StringUtils.isBlank(getExportButtonText())) {
            navigationControl.setActionTitle(getExportButtonText());
            navigationControl.showActionButton();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }

    public void setListener(IOnboardingPageFragmentListener listener) {
        pageFragmentListener = listener;
    }

    /**
     * Only the vaccination banner has warning variants. For test results, only the
     * unsupported-organization case shows a banner, and any other banner kind leaves the banner as
     * the layout defines it.
     */
    public void updateBanners() {
        String vaccinationDescription = getString(R.string.wp_infection_control_vaccination_banner_description_export);
        switch (covidStatus.getVaccinationHealthCardBanner()) {
            // An unsupported organization gets the informational style with that organization's
            // name. The other four cases share one export description, differ only in title, and
            // are shown as warnings through bindBanner.
            case OrgUnsupportedBanner:
                String infoText = getString(R.string.wp_infection_control_wallet_vaccination_export_unavailable_banner_text, vaccineOrg.getOrganizationName());
                setupInfoBanner(vaccinationsUnavailableBanner, infoText);
                break;
            case AllUnavailableBanner:
                bindBanner(vaccinationsUnavailableBanner, getString(R.string.wp_infection_control_vaccination_all_unsupported_banner_title), vaccinationDescription);
                break;
            case SomeUnavailableBanner:
                bindBanner(vaccinationsUnavailableBanner, getString(R.string.wp_infection_control_vaccination_partial_unsupported_banner_title), vaccinationDescription);
                break;
            case AllUnreconciledBanner:
                bindBanner(vaccinationsUnavailableBanner, getString(R.string.wp_infection_control_vaccination_all_unreconciled_banner_title), vaccinationDescription);
                break;
            case SomeUnreconciledBanner:
                bindBanner(vaccinationsUnavailableBanner, getString(R.string.wp_infection_control_vaccination_partial_unreconciled_banner_title), vaccinationDescription);
                break;
            default:
                break;
        }

        switch (covidStatus.getTestResultHealthCardBanner()) {
            case OrgUnsupportedBanner:
                String infoText = getString(R.string.wp_infection_control_wallet_test_result_export_unavailable_banner_text, testResultOrg.getOrganizationName());
                setupInfoBanner(testResultsUnavailableBanner, infoText);
                break;
            default:
                break;
        }
    }
}
