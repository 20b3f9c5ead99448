/*
 * Shows a patient's COVID vaccination and test-result barcodes, with the patient's photo, status
 * text, warning or info banners and an optional learn-more link. newInstance derives the available
 * card types and the two organizations from the status and stores them in the arguments, and
 * readArguments copies them back into fields. onViewCreated binds the views, shows the loading
 * view and calls refresh. refresh fills the static parts in a fixed order and then starts an
 * asynchronous fetch. On success showBarcodes swaps the loading view for the content, and an empty
 * expected set or a failed request raises an error dialog.
 */
package com.brivitra.patientengagement.infectioncontrol.covid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.PersonImageView;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.CovidTestingStatus;
import com.brivitra.patientengagement.infectioncontrol.models.CovidVaccineStatus;
import com.brivitra.patientengagement.infectioncontrol.models.PatientCovidStatus;
import com.brivitra.patientengagement.infectioncontrol.models.CovidTestResult;
import com.brivitra.patientengagement.infectioncontrol.models.CovidBarcodes;
import com.brivitra.patientengagement.infectioncontrol.models.ResourceLink;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities;
import com.brivitra.patientengagement.infectioncontrol.views.BannerCardView;
import com.brivitra.patientengagement.infectioncontrol.views.CovidBarcodeView;
import com.brivitra.patientengagement.infectioncontrol.views.TestStatusDetailRow;
import com.brivitra.patientengagement.infectioncontrol.views.VaccineStatusDetailRow;

import java.util.HashSet;
import java.util.List;

/**
 * Displays the patient's COVID vaccination and test result barcodes in card format.
 */
public class CovidBarcodeDisplayFragment extends Fragment {
    /**
     * Argument keys written by newInstance and read back by readArguments; both sides must use the
     * same constant or the field stays null after recreation.
     */
    private static final String KEY_PATIENT_CONTEXT = ".infectioncontrol.CovidBarcodeDisplayFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_VACCINE_ORG = ".infectioncontrol.CovidBarcodeDisplayFragment.KEY_VACCINE_ORG";
    private static final String KEY_TEST_RESULT_ORG = ".infectioncontrol.CovidBarcodeDisplayFragment.KEY_TEST_RESULT_ORG";
    private static final String KEY_COVID_STATUS = ".infectioncontrol.CovidBarcodeDisplayFragment.KEY_COVID_STATUS";
    private static final String KEY_AVAILABLE_HEALTH_CARDS = ".infectioncontrol.CovidBarcodeDisplayFragment.KEY_AVAILABLE_HEALTH_CARDS";
    /**
     * Filled from the arguments; getTheme, showBanner and showPatientInfo treat a null context, or
     * one without an organization, as having no theme or no patient to show.
     */
    private PatientContext m_patientContext;
    // Used to determine which health cards should be available to the patient
    private HashSet<InfectionControlUtilities.HealthCardType> m_availableHealthCards;

    // Organization providing the vaccine barcodes
    private PEOrganizationInfo m_vaccineOrg;
    // Organization providing the test result barcodes
    private PEOrganizationInfo m_testResultOrg;
    /**
     * Deserialized from the arguments; updateBanners and updateStatusText call methods on it
     * directly, so readArguments must have run before them.
     */
    private PatientCovidStatus m_covidStatus;
    private NestedScrollView m_scrollView;
    // Wraps the patient's photo
    private View m_patientPhotoContainer;
    private PersonImageView m_patientPhoto;
    private TextView m_patientNameText;
    private TextView m_introText;
    private LinearLayout m_vciContainer;
    private TextView m_vciLinkText;
    private ImageView m_vciLinkIcon;
    // Banners that may or may not be displayed based on the COVID status
    private BannerCardView m_vaccinationHealthCardBanner;
    private BannerCardView m_testResultHealthCardBanner;
    // Layout containers for grouping of the vaccination barcode
    private CardView m_vaccinationCard;
    private ImageView m_vaccinationStatusIcon;
    private LinearLayout m_vaccinationBarcodeContainer;
    private TextView m_vaccinationStatusText;
    private ImageView m_externalVaccionationOrgIcon;
    // Layout containers for grouping of the test result barcode
    private CardView m_testResultsCard;
    private ImageView m_testResultsStatusIcon;
    private LinearLayout m_testResultsBarcodeContainer;
    private TextView m_testResultsStatusText;
    private ImageView m_externalTestResultsOrgIcon;

    /**
     * Set in onCreateView; showBarcodes uses it being null to tell that the view hierarchy does
     * not exist yet.
     */
    private View m_rootView;
    /**
     * Visible from onViewCreated until a fetch result hides it, either in showBarcodes or in the
     * error listener.
     */
    private View m_loadingView;

    /**
     * The framework recreates fragments through this no-argument constructor, so all inputs travel
     * through the arguments Bundle built in newInstance.
     */
    public CovidBarcodeDisplayFragment() {
    }

    /**
     * Show an info banner
     */
    private void showInfoBanner(BannerCardView bannerCardView, String text){
        // Uses the info drawable and info style; branded colors are applied on top only when a
        // theme exists, otherwise the style's own colors stay.
        bannerCardView.setSubtextAndIcon(text,
                ResourcesCompat.getDrawable(getResources(), R.drawable.info_button, null));
        bannerCardView.applyInfoStyle();
        bannerCardView.setupIconAx(getString(R.string.wp_infection_control_information_banner_icon_accessibility_text));
        IPETheme theme = getTheme();
        if (theme != null) {
            bannerCardView.setBannerColors(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR), theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }
        // The banner is made visible only after its text, icon and colors are set.
        bannerCardView.setVisibility(View.VISIBLE);
    }

    private void showBanner(BannerCardView bannerCardView, String title, String description) {
        // The shared warning helper needs a Context, so a detached fragment shows nothing.
        if (getContext() == null) {
            return;
        }

        IPETheme theme = m_patientContext != null && m_patientContext.getOrganization() != null ?
                m_patientContext.getOrganization().getTheme() :
                null;

        InfectionControlUtilities.showWarningBanner(getContext(), bannerCardView, title, description, theme);
    }

    private boolean hasTestResult() {
        // A test-result card counts as available only when the eligibility set contains
        // TEST_RESULT and an organization was resolved; if either is missing, the card is hidden
        // and no organization ID is sent when fetching.
        return m_availableHealthCards.contains(InfectionControlUtilities.HealthCardType.TEST_RESULT) && m_testResultOrg != null;
    }

    private boolean hasVaccine() {
        // Same rule as hasTestResult, for the VACCINE type and the vaccine organization.
        return m_availableHealthCards.contains(InfectionControlUtilities.HealthCardType.VACCINE) && m_vaccineOrg != null;
    }

    /**
     * With shouldAltBackActionDismiss true, OK also pops this fragment off the parent back stack;
     * the fetch error path passes true, and partial results pass false so the barcodes already
     * shown stay on screen.
     */
    private void showErrorDialog(boolean shouldAltBackActionDismiss) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        AlertUtil.AlertDialogFragment alert = AlertUtil.createAlert(
                context,
                ContextProvider.getTheme(),
                getResources().getString(R.string.wp_infection_control_qr_error_title),
                getResources().getString(R.string.wp_infection_control_qr_error_body),
                Boolean.FALSE);
        // The dialog is dismissed before any back-stack pop, so it does not outlive the screen it
        // belongs to.
        alert.setOkButton(context, (dialog, which) -> {
            alert.dismiss();
            // Also leave this screen when requested
            if (shouldAltBackActionDismiss) {
                getParentFragmentManager().popBackStack();
            }
        });
        // Shown through the child fragment manager, which ties the dialog to this fragment's
        // lifecycle.
        alert.show(getChildFragmentManager(), null);
    }

    private IPETheme getTheme() {
        // Returns null when there is no patient context or organization; every caller then skips
        // theming or returns early.
        return m_patientContext != null && m_patientContext.getOrganization() != null ?
                m_patientContext.getOrganization().getTheme() :
                null;
    }

    /**
     * Hides the card for each barcode kind that is unavailable, then picks a banner from the
     * status's enum values; enum values not handled in either switch leave that banner as the
     * layout defines it.
     */
    private void updateBanners() {
        // hide the VCI link until the loaded barcodes provide one
        m_vciContainer.setVisibility(View.GONE);

        if (!hasVaccine()) {
            m_vaccinationCard.setVisibility(View.GONE);
        }

        // The four warning cases pair a title with a description: the "All" variants say barcodes
        // are not available, and the "Some" variants say some are not included.
        switch (m_covidStatus.getVaccinationHealthCardBanner()) {
            case AllUnreconciledBanner:
                showBanner(
                        m_vaccinationHealthCardBanner,
                        getString(R.string.wp_infection_control_vaccination_all_unreconciled_banner_title),
                        getString(R.string.wp_infection_control_vaccination_banner_description_barcodes_not_available));
                break;
            case SomeUnreconciledBanner:
                showBanner(
                        m_vaccinationHealthCardBanner,
                        getString(R.string.wp_infection_control_vaccination_partial_unreconciled_banner_title),
                        getString(R.string.wp_infection_control_vaccination_banner_description_barcodes_not_included));
                break;
            case AllUnavailableBanner:
                showBanner(
                        m_vaccinationHealthCardBanner,
                        getString(R.string.wp_infection_control_vaccination_all_unsupported_banner_title),
                        getString(R.string.wp_infection_control_vaccination_banner_description_barcodes_not_available));
                break;
            case SomeUnavailableBanner:
                showBanner(
                        m_vaccinationHealthCardBanner,
                        getString(R.string.wp_infection_control_vaccination_partial_unsupported_banner_title),
                        getString(R.string.wp_infection_control_vaccination_banner_description_barcodes_not_included));
                break;
            case OrgUnsupportedBanner:
                // The info banner names the organization, so it is skipped when the organization
                // or its name is null.
                if (m_vaccineOrg != null && m_vaccineOrg.getOrganizationName() != null) {
                    String infoText = getString(R.string.wp_infection_control_vaccination_qr_unavailable_banner_text, m_vaccineOrg.getOrganizationName());
                    showInfoBanner(m_vaccinationHealthCardBanner, infoText);
                }
                break;
        }

        if (!hasTestResult()) {
            m_testResultsCard.setVisibility(View.GONE);
        }

        // Only the organization-unsupported case produces a test-result banner; every other value
        // shows none.
        switch (m_covidStatus.getTestResultHealthCardBanner()) {
            case OrgUnsupportedBanner:
                if (m_testResultOrg != null && m_testResultOrg.getOrganizationName() != null) {
                    String text = getString(R.string.wp_infection_control_test_result_qr_unavailable_banner_text, m_testResultOrg.getOrganizationName());
                    showInfoBanner(m_testResultHealthCardBanner, text);
                }
                break;
        }
    }

    /**
     * Method for instantiating this fragment
     *
     * @param covidStatus The status, containing pertinent Covid data pulled from the patient to be displayed in this fragment
     * @return The instantiated CovidBarcodeDisplayFragment
     */
    public static CovidBarcodeDisplayFragment newInstance(PatientContext patientContext, PatientCovidStatus covidStatus) {
        // Card types and organizations are computed once here from the status and context and
        // stored alongside them, so a recreated fragment reads the same values instead of deriving
        // them again.
        CovidBarcodeDisplayFragment fragment = new CovidBarcodeDisplayFragment();
        HashSet<InfectionControlUtilities.HealthCardType> healthCardTypes =  InfectionControlUtilities.getHealthCardTypes(covidStatus, patientContext);
        PEOrganizationInfo vaccineOrg = InfectionControlUtilities.getVaccineOrganizationInfo(covidStatus);
        PEOrganizationInfo testResultOrg = InfectionControlUtilities.getTestResultOrganizationInfo(covidStatus);
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        // HashSet is Serializable, which lets the set go into the Bundle as a whole; readArguments
        // casts it back to the same type.
        bundle.putSerializable(KEY_AVAILABLE_HEALTH_CARDS, healthCardTypes);
        bundle.putParcelable(KEY_VACCINE_ORG, vaccineOrg);
        bundle.putParcelable(KEY_TEST_RESULT_ORG, testResultOrg);
        bundle.putSerializable(KEY_COVID_STATUS, covidStatus);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * A null link, a blank name or a blank URL all hide the container, so only a link that can be
     * both labeled and opened is shown.
     */
    private void showVciLink(ResourceLink vciLink) {
        if (vciLink == null || StringUtils.isBlank(vciLink.getName()) || StringUtils.isBlank(vciLink.getUrl())) {
            m_vciContainer.setVisibility(View.GONE);
            return;
        }
        m_vciContainer.setVisibility(View.VISIBLE);
        String linkText = vciLink.getName();
        m_vciLinkText.setText(linkText);

        // The accessibility description embeds the link text so screen readers announce which
        // external link this is.
        m_vciLinkText.setContentDescription(getString(R.string.wp_infection_control_external_onboarding_link_accessibility_note, linkText));
        // setOnClickListener replaces any earlier listener, so repeated loads do not stack click
        // handlers.
        m_vciLinkText.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebUtil.openInBrowser(getActivity(), vciLink.getUrl());
            }
        });
    }

    private void showPatientInfo() {
        if (m_patientContext == null || m_patientContext.getPatient() == null) {
            return;
        }

        IPEPerson patient = m_patientContext.getPatient();
        // The photo is set before the status check, so it appears even when the COVID status is
        // missing.
        m_patientPhoto.setPerson(patient, 76);

        // build our gradient for the image
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        int patientColor = patient.getColor(getContext());
        // Seven stops spread evenly across the radius: the first four are opaque, so with the 54
        // dp radius the color stays solid out to 27 dp, then drops to alpha 128, then 40, and is
        // fully transparent at 54 dp.
        gradientDrawable.setColors(new int[]{
                patientColor,
                patientColor,
                patientColor,
                patientColor,
                ColorUtils.setAlphaComponent(patientColor, 128),
                ColorUtils.setAlphaComponent(patientColor, 40),
                ColorUtils.setAlphaComponent(patientColor, 0)});
        gradientDrawable.setGradientRadius(UiUtil.dpToPx(getContext(), 54.0f));
        // Dithering smooths banding in the semi-transparent falloff.
        gradientDrawable.setDither(true);

        m_patientPhotoContainer.setBackground(gradientDrawable);

        // Only the name depends on the status; the photo and its gradient are already in place
        // when the status is null.
        if (m_covidStatus == null) {
            return;
        }

        m_patientNameText.setText(m_covidStatus.getPatientDisplayName());
        m_patientNameText.setTextColor(patient.getTextColor(getContext()));
    }

    /**
     * Tints the link text and icon with the branded link color and sets the root background;
     * without a theme, the layout's own colors remain.
     */
    protected void applyTheme() {
        IPETheme theme = getTheme();
        if (theme == null) {
            return;
        }

        int linkColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.LINK_COLOR);
        m_vciLinkText.setTextColor(linkColor);
        m_vciLinkIcon.setColorFilter(linkColor);

        if (LocaleUtil.isRightToLeft(getContext())) {
            // In right-to-left locales the link icon is mirrored horizontally so its direction
            // matches the reading order.
            m_vciLinkIcon.setScaleX(-1);
        }

        m_rootView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
    }

    /**
     *  Read any arguments present in the bundle
     */
    public void readArguments() {
        // Fields are assigned only when the patient-context key is present; otherwise they keep
        // their previous values, which are null on a first run.
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            m_patientContext = getArguments().getParcelable(KEY_PATIENT_CONTEXT);
            // Unchecked cast: newInstance always stores a HashSet under this key.
            m_availableHealthCards = (HashSet<InfectionControlUtilities.HealthCardType>) getArguments().getSerializable(
                    KEY_AVAILABLE_HEALTH_CARDS);
            m_vaccineOrg = getArguments().getParcelable(KEY_VACCINE_ORG);
            m_testResultOrg = getArguments().getParcelable(KEY_TEST_RESULT_ORG);
            m_covidStatus = (PatientCovidStatus) getArguments().getSerializable(KEY_COVID_STATUS);
        }
    }

    /**
     * Adds a view for each barcode of one kind to its container; a missing list adds none.
     *
     * @return the number of barcodes added
     */
    private int addBarcodeViews(List<byte[]> images, LinearLayout container, int setNumberText, int description, IPETheme theme) {
        // A null list adds no views and contributes zero to the caller's total.
        if (images == null) {
            return 0;
        }
        // count is the 1-based position. With three codes the set labels are filled with (1, 3),
        // (2, 3) and (3, 3).
        int count = 1;
        for (byte[] image : images) {
            // Each byte array is turned into a Bitmap by CovidBarcodes.decodeBarcode before it is
            // placed in its own CovidBarcodeView.
            Bitmap barcode = CovidBarcodes.decodeBarcode(image);
            CovidBarcodeView v = new CovidBarcodeView(getContext());

            String setNumberString = null;
            // A single barcode gets no set label; the label appears only when there are two or
            // more.
            if (images.size() > 1) {
                setNumberString = getString(setNumberText, String.valueOf(count), String.valueOf(images.size()));
            }
            v.setBarcode(barcode, setNumberString);
            v.applyBorderTheme(theme);
            v.setBarcodeDescription(getString(description));
            container.addView(v);
            count++;
        }
        // Equals the number of views added, because one view is created for each list element.
        return images.size();
    }

    /**
     * Updates the barcode display based on the barcodes provided.
     */
    protected void showBarcodes(CovidBarcodes barcodes) {
        // With no theme this returns before anything changes, so the loading view stays up.
        IPETheme theme = getTheme();
        if (theme == null) {
            return;
        }

        // the fragment's view hasn't been created
        if (m_rootView == null) {
            return;
        }

        // reset our children
        m_vaccinationBarcodeContainer.removeAllViews();
        m_testResultsBarcodeContainer.removeAllViews();

        // The total spans both kinds: for example, two vaccine codes and one test code give 3,
        // which chooses the plural form of the intro text.
        int totalBarcodesPulled = addBarcodeViews(barcodes.getVaccineBarcodes(), m_vaccinationBarcodeContainer,
                R.string.wp_infection_control_qr_display_vaccination_set_number,
                R.string.wp_infection_control_qr_display_vaccination_barcode_accessibility_label, theme)
                + addBarcodeViews(barcodes.getTestResultsBarcodes(), m_testResultsBarcodeContainer,
                R.string.wp_infection_control_qr_display_test_result_set_number,
                R.string.wp_infection_control_qr_display_test_result_barcode_accessibility_label, theme);

        m_introText.setText(getResources().getQuantityString(R.plurals.wp_infection_control_qr_display_intro_text_scan_code,totalBarcodesPulled));
        m_vaccinationBarcodeContainer.invalidate();
        m_testResultsBarcodeContainer.invalidate();
        // The content becomes visible only once the barcode views are in place.
        m_loadingView.setVisibility(View.GONE);
        m_scrollView.setVisibility(View.VISIBLE);

        // A kind counts as missing only when it was expected (hasVaccine or hasTestResult) and
        // came back null or empty. For example, available vaccines with an empty list and three
        // test codes still show the three codes, then raise the dialog without leaving the screen.
        boolean vaccMissingBarcodes = hasVaccine() &&
                        (barcodes.getVaccineBarcodes() == null ||
                        barcodes.getVaccineBarcodes().isEmpty());
        boolean testResultsMissingBarcodes = hasTestResult() &&
                        (barcodes.getTestResultsBarcodes() == null ||
                        barcodes.getTestResultsBarcodes().isEmpty());
        // if we expected to pull either set of barcodes but there was some sort of failure somewhere
        if (vaccMissingBarcodes || testResultsMissingBarcodes) {
            showErrorDialog(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        m_rootView = inflater.inflate(R.layout.covid_barcode_display_fragment, container, false);
        return m_rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every view must be looked up before refresh, since refresh and the fetch callbacks write
        // into these fields.
        m_scrollView = m_rootView.findViewById(R.id.covid_qr_display_scrollview);
        m_patientPhotoContainer = m_rootView.findViewById(R.id.covid_qr_display_patient_photo_container);
        m_patientPhoto = m_rootView.findViewById(R.id.wp_covid_qr_display_patient_photo);
        m_patientNameText = m_rootView.findViewById(R.id.wp_covid_qr_display_patient_name);
        m_introText = m_rootView.findViewById(R.id.covid_qr_display_intro_text);
        m_vciContainer = m_rootView.findViewById(R.id.covid_qr_display_vci_container);
        m_vciLinkText = m_rootView.findViewById(R.id.covid_qr_display_vci_link);
        m_vciLinkIcon = m_rootView.findViewById(R.id.covid_qr_display_vci_link_icon);
        m_vaccinationStatusIcon = m_rootView.findViewById(R.id.covid_qr_display_vaccination_status_icon);
        m_vaccinationHealthCardBanner = m_rootView.findViewById(R.id.covid_qr_display_vaccination_banner_card);
        m_vaccinationCard = m_rootView.findViewById(R.id.covid_qr_display_vaccination_card);
        m_vaccinationBarcodeContainer = m_rootView.findViewById(R.id.covid_qr_display_vaccination_barcode_container);
        m_vaccinationStatusText = m_rootView.findViewById(R.id.covid_qr_display_vaccination_status);
        m_externalVaccionationOrgIcon = m_rootView.findViewById(R.id.covid_qr_display_external_vacc_icon);

        m_testResultsStatusIcon = m_rootView.findViewById(R.id.covid_qr_display_test_results_status_icon);
        m_testResultHealthCardBanner = m_rootView.findViewById(R.id.covid_qr_display_test_result_banner_card);
        m_testResultsCard = m_rootView.findViewById(R.id.covid_qr_display_test_result_card);
        m_testResultsBarcodeContainer = m_rootView.findViewById(R.id.covid_qr_display_test_result_barcode_container);
        m_testResultsStatusText = m_rootView.findViewById(R.id.covid_qr_display_test_result_status);
        m_externalTestResultsOrgIcon = m_rootView.findViewById(R.id.covid_qr_display_external_test_icon);

        m_loadingView = m_rootView.findViewById(R.id.covid_qr_loadingview);
        // Content stays hidden behind the loading view until showBarcodes or the error path
        // changes it.
        m_loadingView.setVisibility(View.VISIBLE);
        m_scrollView.setVisibility(View.GONE);

        // Running refresh here means each new view rereads the arguments and fetches again.
        refresh();
    }

    /**
     * Requests the barcodes from the vaccine and test result organizations and shows them.
     */
    public void loadBarcodes() {
        // hasVaccine is checked before m_vaccineOrg is dereferenced; an unavailable kind sends a
        // null ID and a false external flag.
        boolean externalVaccOrg = hasVaccine() && m_vaccineOrg.isExternal();
        String vaccineOrgId = hasVaccine() ? m_vaccineOrg.getOrganizationID() : null;
        boolean externalTestOrg = hasTestResult() && m_testResultOrg.isExternal();
        String testResultOrgId = hasTestResult() ? m_testResultOrg.getOrganizationID() : null;
        WebService fetchBarcodes = CovidBarcodes.fetchBarcodes(
                m_patientContext,
                externalVaccOrg,
                vaccineOrgId,
                externalTestOrg,
                testResultOrgId);

        fetchBarcodes.setOnCompleteListener((OnWebServiceCompleteListener<CovidBarcodes>) (result) -> {
            // the fragment is no longer attached
            if (getContext() == null) {
                return;
            }

            // Barcodes are shown before the link is handled; updateBanners hid the link container
            // earlier so it stays hidden unless this result supplies a usable link.
            showBarcodes(result);
            // if we have a vci link, make the link visible and attach the go-to listener
            showVciLink(result.getLearnMoreLink());
        });
        // A failed request removes the loading view and opens the dialog that also leaves this
        // screen when OK is pressed.
        fetchBarcodes.setOnErrorListener((ex) -> {
            m_loadingView.setVisibility(View.GONE);
            showErrorDialog(true);
        });
        // fire off the web service
        fetchBarcodes.run();
    }

    public void setExternalIconClicks() {
        // The icon is hidden only for an available kind from a non-external organization; in every
        // other case it is shown and a tap opens the popup for that organization.
        if (hasVaccine() && !m_vaccineOrg.isExternal()) {
            m_externalVaccionationOrgIcon.setVisibility(View.GONE);
        } else {
            m_externalVaccionationOrgIcon.setVisibility(View.VISIBLE);
            m_externalVaccionationOrgIcon.setOnClickListener(v -> {
                InfectionControlUtilities.showOrganizationInfoPopup(getContext(), m_vaccineOrg);
            });
        }

        // Same visibility and click rule as the vaccination icon, for the test-result
        // organization.
        if (hasTestResult() && !m_testResultOrg.isExternal()) {
            m_externalTestResultsOrgIcon.setVisibility(View.GONE);
        } else {
            m_externalTestResultsOrgIcon.setVisibility(View.VISIBLE);
            m_externalTestResultsOrgIcon.setOnClickListener(v -> {
                InfectionControlUtilities.showOrganizationInfoPopup(getContext(), m_testResultOrg);
            });
        }
    }

    public void refresh() {
        // readArguments comes first because every later step reads the fields it sets, and
        // loadBarcodes comes last because it starts the asynchronous fetch that finishes the
        // screen.
        readArguments();
        setExternalIconClicks();
        showPatientInfo();
        updateStatusText();
        applyTheme();
        updateBanners();
        loadBarcodes();
    }

    /**
     * Fills in the vaccination and test result status text.
     */
    protected void updateStatusText() {
        // In partial generation the text is a plural built from the reconciled wallet vaccine
        // count, passed both as the quantity and as the format argument; for example, 2 selects
        // the plural form and shows 2.
        if(m_covidStatus.getVaccinationHealthCardBanner().isPartialGeneration()) {
            int vacCount = m_covidStatus.countReconciledWalletVaccines();
            String vacStatusText = getResources().getQuantityString(R.plurals.wp_infection_control_qr_display_vaccination_skew_status, vacCount, vacCount);
            m_vaccinationStatusText.setText(vacStatusText);
        } else {
            String vacStatusText = VaccineStatusDetailRow.getVaccineStatusText(
                    getContext(),
                    m_covidStatus.getVaccineStatus(),
                    m_covidStatus.getVaccineDosesAdministered(),
                    m_covidStatus.getVaccineDosesRequired(),
                    true,
                    m_covidStatus.isShowVaccineGreenLight()
            );
            m_vaccinationStatusText.setText(vacStatusText);
            // The success color and check icon are applied only for a completed status with the
            // green light; every other case keeps the layout's color and icon.
            if (m_covidStatus.getVaccineStatus() == CovidVaccineStatus.Completed
                    && m_covidStatus.isShowVaccineGreenLight()) {
                // set to success color if the solid green light is being shown
                m_vaccinationStatusText.setTextColor(InfectionControlUtilities.successColor);
                m_vaccinationStatusIcon.setImageResource(R.drawable.circle_check_icon);
            }
        }

        // Bold is applied after both branches, so it holds whichever text was set.
        m_vaccinationStatusText.setTypeface(m_vaccinationStatusText.getTypeface(), Typeface.BOLD);

        // Use the first supporting test result, if any
        CovidTestResult uniqueTestResult  = m_covidStatus.getSupportingTestResults().isEmpty() ? null : m_covidStatus.getSupportingTestResults().get(0);
        String status = TestStatusDetailRow.statusSubtext(getContext(), m_covidStatus.getTestingStatus(), uniqueTestResult);
        m_testResultsStatusText.setText(status);

        // A detected result tints both the status text and its icon with the alert color.
        if (m_covidStatus.getTestingStatus() == CovidTestingStatus.Detected) {
            m_testResultsStatusText.setTextColor(InfectionControlUtilities.alertColor);
            m_testResultsStatusIcon.setColorFilter(InfectionControlUtilities.alertColor);
        }
        m_testResultsStatusText.setTypeface(m_testResultsStatusText.getTypeface(), Typeface.BOLD);
    }
}
