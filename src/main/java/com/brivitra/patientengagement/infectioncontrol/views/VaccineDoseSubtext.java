/*
 * Shows the details of one administered vaccine dose and a banner for reconciling that dose with
 * the patient's record. Each constructor inflates the layout and looks up its child views. bind()
 * then fills in the dose text and picks which banner to show from the organization's features and
 * the dose's flags. In the full-size, reconcilable case, confirm and delete buttons open alerts
 * through the host context. Choosing the positive action sends a reconciliation request; on
 * success the new status goes to the callbacks, and on failure an error banner is shown. The
 * banner methods read theme, administeredVaccine and compact, so they depend on bind() having
 * stored those first.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.ActionButton;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.callbacks.InfectionControlCallbacks;
import com.brivitra.patientengagement.infectioncontrol.models.AdministeredVaccine;
import com.brivitra.patientengagement.infectioncontrol.models.PatientCovidStatus;
import com.brivitra.patientengagement.infectioncontrol.models.PatientReconAction;
import com.brivitra.patientengagement.infectioncontrol.models.ReconActionLink;
import com.brivitra.patientengagement.infectioncontrol.models.ReconCovidStatus;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities;
import com.brivitra.patientengagement.infectioncontrol.webservice.InfectionControlWebServiceProvider;

/**
 * Displays the details of a single vaccine dose and handles the logic related to the recon banner.
 */
public class VaccineDoseSubtext extends LinearLayout {

    /**
     * Stored by bind(); every banner method reads it for branded colors.
     */
    private IPETheme theme;
    /**
     * Set only by the four-argument constructor; bind() reads its organization, and it is passed
     * to each reconciliation request and alert.
     */
    private PatientContext patientContext;
    /**
     * Taken from the dose record in the four-argument constructor; setupButtons() returns early
     * when this is null.
     */
    private PEOrganizationInfo organizationInfo;
    private AdministeredVaccine administeredVaccine;
    /**
     * Supplies the direct-reconcile flag, the questionnaire string that chooses button and popup
     * wording, and the full list of administered vaccines sent with each request.
     */
    private PatientCovidStatus doseRecord;
    /**
     * When true, a reconcilable dose gets the small warning card instead of the banner with
     * buttons.
     */
    private boolean compact;

    /**
     * Container whose background is tinted for the send-to-care-team and error states, and cleared
     * for the status and hidden states.
     */
    private LinearLayout bannerHolder;

    private LinearLayout banner;
    private ImageView bannerIcon;
    private ProgressBar bannerLoading;
    private TextView bannerTitle;
    private TextView bannerText;

    /**
     * Made visible only by the send-to-care-team banner, when the record cannot be reconciled
     * directly.
     */
    private TextView notShareableWarning;

    private LinearLayout doseDetailsContainer;
    private TextView doseDateText;

    private TextView manufacturerLabel;
    private TextView lotLabel;
    private TextView locationLabel;
    private TextView givenByLabel;

    private TextView nameText;
    private TextView manufacturerText;
    private TextView lotText;
    private TextView locationText;
    private TextView givenByText;

    /**
     * Separate small warning card used for the compact, unsupported and unreconciled cases;
     * hideBanner() does not touch it.
     */
    private BannerCardView bannerCard;

    private LinearLayout buttonHolder;
    private ActionButton confirmButton;
    private ActionButton deleteButton;

    private LinearLayout statusBanner;
    private ImageView statusBannerIcon;
    private TextView statusBannerTitle;
    private TextView statusBannerText;
    private ActionButton statusBannerButton;

    /**
     * Assigned only in the four-argument constructor; the layout-inflation constructors leave it
     * null.
     */
    private InfectionControlCallbacks actionHandler;

    /**
     * Creates a VaccineDoseSubtext for the given patient and COVID status.
     * @param context The context in which the class is used.
     */
    public VaccineDoseSubtext(Context context, PatientContext patientContext, PatientCovidStatus doseRecord, InfectionControlCallbacks callbacks) {
        // doseRecord must be non-null, because its organization info is read before any view
        // exists.
        super(context);
        this.patientContext = patientContext;
        organizationInfo = doseRecord.getVaccineStatusOrganizationInfo();
        this.doseRecord = doseRecord;
        actionHandler = callbacks;

        bindViews(context);
    }

    /**
     * Layout-inflation constructors only inflate and look up child views; the patient, dose
     * record, organization info and callbacks stay unset.
     */
    public VaccineDoseSubtext(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindViews(context);
    }

    public VaccineDoseSubtext(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bindViews(context);
    }

    /**
     * Runs from the positive button of the confirm popup. Both buttons are disabled first, so
     * further taps cannot send another request. A spinner replaces the banner icon while
     * accessibility focus moves to the banner title. The request then carries an Add action for
     * this dose.
     */
    private void confirmAddVaccination() {
        setButtonsDisabled();

        bannerLoading.setVisibility(VISIBLE);
        bannerTitle.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
        bannerIcon.setVisibility(GONE);

        // The action is keyed by this dose's URI.
        ReconActionLink actionLink = new ReconActionLink(administeredVaccine.getUri(), PatientReconAction.Add);
        // The request carries the organization's external flag and ID, plus every administered
        // vaccine on the dose record.
        WebService logRequestWebService = (WebService) InfectionControlWebServiceProvider.getInstance().reconcileVaccination(patientContext, organizationInfo.isExternal(), organizationInfo.getOrganizationID(), actionLink, true, doseRecord.getAdministeredVaccines());

        // Both outcomes hide the spinner and restore the icon. On success the new COVID status is
        // handed to the callbacks, and this view changes nothing further itself.
        logRequestWebService.setCompleteListener((OnWebServiceCompleteListener<ReconCovidStatus>) reconResponse -> {
            bannerLoading.setVisibility(GONE);
            bannerIcon.setVisibility(VISIBLE);

            // A null response, a missing recon status, or isSuccess() returning false all count as
            // failure. For example, a response whose status is present but unsuccessful leads to
            // the error banner.
            if (reconResponse != null && reconResponse.getReconStatus() != null && reconResponse.getReconStatus().isSuccess()) {
                actionHandler.onCovidStatusLoaded(reconResponse.getNewCovidStatus());

            } else {
                // The buttons stay disabled, and showErrorBanner() also hides the button row.
                showErrorBanner();
            }
        });

        // A failed call is handled the same way as an unsuccessful response.
        logRequestWebService.setErrorListener(webServiceFailedException -> {
            bannerLoading.setVisibility(GONE);
            bannerIcon.setVisibility(VISIBLE);

            showErrorBanner();
        });

        // Both listeners are attached before the request is started.
        logRequestWebService.run();
    }

    /**
     * Changes both the style and the enabled flag, so the buttons look inactive and ignore clicks.
     * No code in this class calls setEnabled(true) again.
     */
    private void setButtonsDisabled(){
        confirmButton.setStyle(ActionButton.ButtonStyle.DISABLED);
        deleteButton.setStyle(ActionButton.ButtonStyle.DISABLED);
        confirmButton.setEnabled(false);
        deleteButton.setEnabled(false);
    }

    /**
     * Mirrors confirmAddVaccination() with a Remove action. It uses the same disabling, spinner,
     * focus move and result handling, and is run from the positive button of the delete popup.
     */
    private void removeVaccination() {
        setButtonsDisabled();

        bannerLoading.setVisibility(VISIBLE);
        bannerTitle.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
        bannerIcon.setVisibility(GONE);

        // Remove action for the same dose URI used by the add path.
        ReconActionLink actionLink = new ReconActionLink(administeredVaccine.getUri(), PatientReconAction.Remove);
        WebService logRequestWebService = (WebService) InfectionControlWebServiceProvider.getInstance().reconcileVaccination(patientContext, organizationInfo.isExternal(), organizationInfo.getOrganizationID(), actionLink, true, doseRecord.getAdministeredVaccines());

        // Success passes the new status to the callbacks; anything else shows the error banner.
        logRequestWebService.setCompleteListener((OnWebServiceCompleteListener<ReconCovidStatus>) reconResponse -> {
            bannerLoading.setVisibility(GONE);
            bannerIcon.setVisibility(VISIBLE);

            if (reconResponse != null && reconResponse.getReconStatus() != null && reconResponse.getReconStatus().isSuccess()) {
                actionHandler.onCovidStatusLoaded(reconResponse.getNewCovidStatus());
            } else {
                showErrorBanner();
            }
        });

        // A failed call ends the same way as an unsuccessful response.
        logRequestWebService.setErrorListener(webServiceFailedException -> {
            bannerLoading.setVisibility(GONE);
            bannerIcon.setVisibility(VISIBLE);

            showErrorBanner();
        });

        logRequestWebService.run();
    }

    /**
     * Inflates the layout and binds its views to the fields of this view.
     */
    private void bindViews(Context context) {
        // Passing this as the root attaches the inflated layout as children of this LinearLayout.
        // getLayoutId() is package-private and can be overridden, so any layout it returns must
        // contain every ID looked up below, or the matching field stays null.
        View view = inflate(context, getLayoutId(), this);

        bannerHolder = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_banner_holder);

        banner = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_banner);
        bannerIcon = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_banner_icon);
        bannerLoading = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_banner_loading);
        bannerTitle = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_banner_title);
        bannerText = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_banner_text);

        notShareableWarning = view.findViewById(R.id.wp_covid_status_vaccine_dose_not_shareable_warning);

        doseDetailsContainer = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_dose_details_container);
        doseDateText = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_dose_date);

        manufacturerLabel = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_manufacturer_label);
        lotLabel = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_lot_label);
        locationLabel = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_location_label);
        givenByLabel = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_givenby_label);

        nameText = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_name);
        manufacturerText = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_manufacturer);
        lotText = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_lot);
        locationText = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_location);
        givenByText = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_givenby);

        bannerCard = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_bannercard);

        buttonHolder = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_button_holder);
        confirmButton = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_confirm_vaccination);
        deleteButton = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_delete_vaccination);

        statusBanner = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_status_banner);
        statusBannerIcon = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_status_banner_icon);
        statusBannerTitle = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_status_banner_title);
        statusBannerText = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_status_banner_text);
        statusBannerButton = view.findViewById(R.id.wp_covid_status_vaccine_dose_subtext_status_banner_button);
    }

    /**
     * Default layout; a subclass in this package can return another one with the same view IDs.
     */
    int getLayoutId() {
        return R.layout.covid_status_vaccine_dose_subtext;
    }

    /**
     * Removes the background entirely when the color equals the clear color resource. Otherwise it
     * applies the bordered drawable and recolors its fill.
     */
    private void setBannerBackgroundColor(LinearLayout linearLayout, int color) {
        if (color == getResources().getColor(R.color.wp_Clear)) {
            linearLayout.setBackground(null);
        } else {
            linearLayout.setBackground(getResources().getDrawable(R.drawable.bordered_banner));
            Drawable background = linearLayout.getBackground();
            // Only a GradientDrawable fill can be recolored here; any other drawable type keeps
            // its own colors.
            if (background instanceof GradientDrawable) {
                ((GradientDrawable) background).setColor(color);
            }
        }
    }

    /**
     * Switches to the main banner in negative colors and hides the status banner and the button
     * row. It then shows the exclamation icon with its accessibility text, moves focus to the
     * title, and sets the error title and message.
     */
    private void showErrorBanner() {

        setBannerBackgroundColor(bannerHolder, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.NEGATIVE_BACKGROUND_COLOR));
        banner.setVisibility(VISIBLE);
        bannerText.setVisibility(VISIBLE);

        statusBanner.setVisibility(GONE);
        buttonHolder.setVisibility(GONE);

        bannerIcon.setImageResource(R.drawable.exclamationcircle);
        bannerIcon.setContentDescription(getResources().getString(R.string.wp_infection_control_alert_banner_icon_accessibility_text));
        bannerTitle.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
        bannerTitle.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.NEGATIVE_TEXT_COLOR));

        bannerTitle.setText(getResources().getString(R.string.wp_infection_control_recon_vaccination_error_title));
        bannerText.setText(getResources().getString(R.string.wp_infection_control_recon_vaccination_error_message));
    }

    /**
     * Shown for a dose with pending reconciliation. showStatusBanner() resets the layout first;
     * this method then applies the warning tint, icon and texts to the status banner.
     */
    private void showUnreconciledBanner() {

        showStatusBanner();
        setBannerBackgroundColor(statusBanner, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
        statusBannerIcon.setImageResource(R.drawable.warning_banner_icon);
        statusBannerIcon.setContentDescription(getResources().getString(R.string.wp_infection_control_warning_banner_icon_accessibility_text));
        statusBannerTitle.setText(getResources().getString(R.string.wp_infection_control_vaccination_unreconciled_banner_title));
        statusBannerText.setText(getResources().getString(R.string.wp_infection_control_vaccination_banner_description_main));
    }

    /*
    Responsible for setting up UI related to the banner
     */
    private void setupVaccineSubtextBannerUI(boolean showBanner) {

        // Decision order: a reconcilable dose gets either the full banner with buttons or, in
        // compact mode, the small warning card. Otherwise the first of pending, just added and
        // just discarded that holds picks a status banner. If none holds, the banners are hidden
        // and the card may appear. Example: with showBanner false, a dose that is neither
        // wallet-supported nor reconciled skips the first card branch. It then gets the
        // unreconciled card.
        if (administeredVaccine.isCanBeReconciled()) {
            if (!compact) {
                // Nothing is shown here when actionHandler is null; each request's success path
                // calls it.
                if (actionHandler != null) {
                    showSendToCareTeamBanner();
                }
            } else {
                bannerCard.setBannerSize(BannerCardView.BannerSize.Small);
                InfectionControlUtilities.showWarningBanner(getContext(), bannerCard, getContext().getString(R.string.wp_infection_control_vaccination_unreconciled_banner_title), getContext().getString(R.string.wp_infection_control_vaccination_banner_description_main), theme);
            }
        } else {
            // Pending is tested first, so a dose flagged both pending and just added gets the
            // unreconciled banner.
            if (administeredVaccine.hasPendingReconciliation()) {
                showUnreconciledBanner();
            } else if (administeredVaccine.isJustAdded()) {
                showVerifiedBanner();
            } else if (administeredVaccine.isJustDiscarded()) {
                showDeletedBanner();
            } else {
                // The main and status banners are cleared before the card branches run; the card
                // is a separate view.
                hideBanner();
                // The unsupported title is used only when the caller asked for the banner.
                if (showBanner && !administeredVaccine.isHealthWalletSupported()) {
                    String title = getContext().getString(R.string.wp_infection_control_vaccination_unsupported_banner_title);
                    String messageText = getContext().getString(R.string.wp_infection_control_vaccination_banner_description_main);

                    bannerCard.setBannerSize(BannerCardView.BannerSize.Small);
                    InfectionControlUtilities.showWarningBanner(getContext(), bannerCard, title, messageText, theme);
                } else if (!administeredVaccine.isReconciled()) {
                    String title = getContext().getString(R.string.wp_infection_control_vaccination_unreconciled_banner_title);
                    String messageText = getContext().getString(R.string.wp_infection_control_vaccination_banner_description_main);

                    bannerCard.setBannerSize(BannerCardView.BannerSize.Small);
                    InfectionControlUtilities.showWarningBanner(getContext(), bannerCard, title, messageText, theme);
                }
            }
        }
    }

    /**
     * Clears the holder tint and hides the main banner, status banner and button row; bannerCard
     * keeps its current state.
     */
    private void hideBanner(){
        setBannerBackgroundColor(bannerHolder, getResources().getColor(R.color.wp_Clear));
        banner.setVisibility(GONE);
        statusBanner.setVisibility(GONE);
        buttonHolder.setVisibility(GONE);
    }

    /**
     * Shows the warning-tinted main banner with only its title and the button row. The extra
     * warning appears when the record cannot be reconciled directly.
     */
    private void showSendToCareTeamBanner() {

        setBannerBackgroundColor(bannerHolder, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
        banner.setVisibility(VISIBLE);
        statusBanner.setVisibility(GONE);
        buttonHolder.setVisibility(VISIBLE);

        bannerTitle.setText(getResources().getString(R.string.wp_infection_control_recon_send_careteam_message_title));
        bannerText.setVisibility(GONE);

        // Without direct reconciliation, the dose goes to review, so a warning line is added under
        // the banner.
        if (!doseRecord.isCanReconcileDirectly()){
            notShareableWarning.setText(getResources().getString(R.string.wp_infection_control_recon_requires_review_warning));
            notShareableWarning.setVisibility(VISIBLE);
        } else {
            notShareableWarning.setVisibility(GONE);
        }

        // The buttons are given labels, styles and listeners each time this banner is shown.
        setupButtons();
    }

    /**
     * Sets labels, styles and click listeners. Each click builds a confirmation alert whose
     * positive button starts the add or remove request.
     */
    private void setupButtons() {
        // With no organization info the buttons keep whatever the layout defines and get no
        // listeners.
        if (organizationInfo == null)
            return;

        confirmButton.setText(getResources().getString(R.string.wp_infection_control_recon_confirm_vaccination));
        // A non-blank questionnaire string picks the deny label; a blank one picks the
        // no-questionnaire label. The delete listener repeats this check for its popup texts.
        if (!StringUtils.isBlank(doseRecord.getVaccineQuestionnaireEpicHttp())){
            deleteButton.setText(getResources().getString(R.string.wp_infection_control_recon_deny_vaccination));
        } else {
            deleteButton.setText(getResources().getString(R.string.wp_infection_control_recon_deny_vaccination_no_questionnaire));
        }
        // Only the styles are reset here; the enabled flag is left as it is.
        confirmButton.setStyle(ActionButton.ButtonStyle.PRIMARY);
        deleteButton.setStyle(ActionButton.ButtonStyle.NEGATIVE_SECONDARY);

        // The popup message includes the administration date in medium month-date-year format. The
        // positive button runs confirmAddVaccination(), and the neutral button has no action.
        confirmButton.setOnClickListener(v -> {
            String popUpTitle = getResources().getString(R.string.wp_infection_control_recon_confirm_add_popup_title);
            String popupMessage = getResources().getString(R.string.wp_infection_control_recon_confirm_add_popup_message, DateUtil.formatDate(administeredVaccine.getAdministrationDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR));
            String buttonText = getResources().getString(R.string.wp_infection_control_recon_confirm_add_popup_button);
            String cancelButtonText = getResources().getString(R.string.wp_infection_control_recon_confirm_back_popup_button);

            AlertUtil.AlertDialogFragment popupFragment = AlertUtil.createAlertForOrganization(getContext(), patientContext, popUpTitle, popupMessage, true);
            popupFragment.setPositiveButton(buttonText, (dialog, which) -> confirmAddVaccination());
            popupFragment.setNeutralButton(cancelButtonText, null);
            // The alert is shown only when the context is an IComponentHost; with any other
            // context the click does nothing visible.
            if (getContext() instanceof IComponentHost){
                ((IComponentHost) getContext()).navigateTo(popupFragment, NavigationType.ALERT);
            }
        });

        // Title, message and positive label come from the questionnaire or no-questionnaire string
        // sets. The positive button runs removeVaccination().
        deleteButton.setOnClickListener(v -> {
            String popUpTitle;
            String popUpMessage;
            String buttonText;

            if (!StringUtils.isBlank(doseRecord.getVaccineQuestionnaireEpicHttp())){
                popUpTitle = getResources().getString(R.string.wp_infection_control_recon_confirm_remove_popup_title);
                popUpMessage = getResources().getString(R.string.wp_infection_control_recon_confirm_remove_popup_message, DateUtil.formatDate(administeredVaccine.getAdministrationDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR));
                buttonText = getResources().getString(R.string.wp_infection_control_recon_confirm_remove_popup_button);
            } else {
                popUpTitle = getResources().getString(R.string.wp_infection_control_recon_confirm_remove_popup_title_no_questionnaire);
                popUpMessage = getResources().getString(R.string.wp_infection_control_recon_confirm_remove_popup_message_no_questionnaire, DateUtil.formatDate(administeredVaccine.getAdministrationDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR));
                buttonText = getResources().getString(R.string.wp_infection_control_recon_confirm_remove_popup_button_no_questionnaire);
            }

            String cancelButtonText = getResources().getString(R.string.wp_infection_control_recon_confirm_back_popup_button);

            AlertUtil.AlertDialogFragment popupFragment = AlertUtil.createAlertForOrganization(getContext(), patientContext, popUpTitle, popUpMessage, true);
            popupFragment.setPositiveButton(buttonText, (dialog, which) -> removeVaccination());
            popupFragment.setNeutralButton(cancelButtonText, null);
            if (getContext() instanceof IComponentHost){
                ((IComponentHost) getContext()).navigateTo(popupFragment, NavigationType.ALERT);
            }
        });

    }

    /**
     * Common reset for the status states: clears the holder tint, hides the main banner and button
     * row, and shows the status banner with its button hidden. Callers then set the tint, icon and
     * texts, and only showDeletedBanner() brings the button back.
     */
    private void showStatusBanner() {
        setBannerBackgroundColor(bannerHolder, getResources().getColor(R.color.wp_Clear));
        banner.setVisibility(GONE);
        statusBanner.setVisibility(VISIBLE);
        buttonHolder.setVisibility(GONE);
        statusBannerButton.setVisibility(GONE);
    }

    /**
     * Shown for a dose that was just added, with positive colors and the success icon. The title
     * and text read as verified when the record can be reconciled directly, and as request
     * submitted otherwise.
     */
    private void showVerifiedBanner() {

        showStatusBanner();
        setBannerBackgroundColor(statusBanner, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BACKGROUND_COLOR));
        statusBannerIcon.setImageResource(R.drawable.success_banner_icon);
        statusBannerIcon.setContentDescription(getResources().getString(R.string.wp_infection_control_success_banner_icon_accessibility_text));
        statusBannerTitle.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_TEXT_COLOR));

        if (doseRecord.isCanReconcileDirectly()){
            statusBannerTitle.setText(getResources().getString(R.string.wp_infection_control_recon_vaccination_verified_title));
            statusBannerText.setText(getResources().getString(R.string.wp_infection_control_recon_vaccination_verified_message));
        } else {
            statusBannerTitle.setText(getResources().getString(R.string.wp_infection_control_vaccine_request_submitted_title));
            statusBannerText.setText(getResources().getString(R.string.wp_infection_control_vaccine_request_submitted_message));
        }

        // Focus is requested 500 ms later on the title's message queue, after the texts above are
        // set.
        statusBannerTitle.postDelayed(() ->
                statusBannerTitle.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null), 500);
    }

    /**
     * Shown for a dose that was just discarded: hides the dose details and date, and uses
     * informational colors. The text and button appear only when the questionnaire string is not
     * blank.
     */
    private void showDeletedBanner() {

        showStatusBanner();
        doseDetailsContainer.setVisibility(GONE);
        doseDateText.setVisibility(GONE);
        setBannerBackgroundColor(statusBanner, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR));
        statusBannerIcon.setImageResource(R.drawable.info_button);
        statusBannerIcon.setContentDescription(getResources().getString(R.string.wp_infection_control_information_banner_icon_accessibility_text));
        statusBannerTitle.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        statusBannerTitle.setText(getResources().getString(R.string.wp_infection_control_recon_vaccination_deleted_title));

        if (!StringUtils.isBlank(doseRecord.getVaccineQuestionnaireEpicHttp())){
            statusBannerText.setVisibility(VISIBLE);
            statusBannerText.setText(getResources().getString(R.string.wp_infection_control_recon_enter_details_add_dose));

            statusBannerButton.setText(getResources().getString(R.string.wp_infection_control_enter_vaccine_details_button_text));
            statusBannerButton.setStyle(ActionButton.ButtonStyle.NEUTRAL_PRIMARY);
            statusBannerButton.setVisibility(VISIBLE);
            // The button only notifies the callbacks through onBannerHidden(); this view changes
            // nothing itself.
            statusBannerButton.setOnClickListener(v -> actionHandler.onBannerHidden());
        } else {
            statusBannerText.setVisibility(GONE);
        }

        // Same 500 ms delayed focus move as in the verified banner.
        statusBannerTitle.postDelayed(() ->
                statusBannerTitle.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null), 500);
    }


    /**
     * Binds data to this view.
     *
     * @param administeredVaccine The vaccine dose to display.
     */
    public void bind(AdministeredVaccine administeredVaccine, boolean showUnreconciledBanner, IPETheme theme, boolean compact) {
        // A null dose hides the whole view and leaves every stored field unchanged.
        if (administeredVaccine == null) {
            setVisibility(GONE);
            return;
        }

        // These are stored before any banner method runs, because those methods read them.
        this.administeredVaccine = administeredVaccine;
        this.theme = theme;
        this.compact = compact;

        // A dose number of -1 selects the format without a number. Dose 2, for example, fills the
        // numbered format with "2" and the formatted date.
        if (administeredVaccine.getDoseNumber() == -1) {
            doseDateText.setText(getResources().getString(R.string.wp_infection_control_covid_vaccine_status_dose_subtext_dose_date_without_dose_number,
                    DateUtil.formatDate(administeredVaccine.getAdministrationDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR)));
        } else {
            doseDateText.setText(getResources().getString(R.string.wp_infection_control_covid_vaccine_status_dose_subtext_dose_date,
                    String.valueOf(administeredVaccine.getDoseNumber()),
                    DateUtil.formatDate(administeredVaccine.getAdministrationDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR)));
        }

        nameText.setText(administeredVaccine.getName());

        // For each optional field, a blank value hides both the label and the value; a non-blank
        // value only sets the text.
        if (!StringUtils.isBlank(administeredVaccine.getManufacturer())) {
            manufacturerText.setText(administeredVaccine.getManufacturer());
        } else {
            manufacturerLabel.setVisibility(GONE);
            manufacturerText.setVisibility(GONE);
        }

        if (!StringUtils.isBlank(administeredVaccine.getLotNumber())) {
            lotText.setText(administeredVaccine.getLotNumber());
        } else {
            lotLabel.setVisibility(GONE);
            lotText.setVisibility(GONE);
        }

        if (!StringUtils.isBlank(administeredVaccine.getLocation())) {
            locationText.setText(administeredVaccine.getLocation());
        } else {
            locationLabel.setVisibility(GONE);
            locationText.setVisibility(GONE);
        }

        if (!StringUtils.isBlank(administeredVaccine.getGivenBy())) {
            givenByText.setText(administeredVaccine.getGivenBy());
        } else {
            givenByLabel.setVisibility(GONE);
            givenByText.setVisibility(GONE);
        }

        // With the reconciliation feature, the full decision runs. Without it, a small card
        // appears only when requested. The unsupported title wins over the unreconciled one; a
        // supported, reconciled dose gets no card.
        if (patientContext.getOrganization() != null && patientContext.getOrganization().isFeatureAvailable(SupportedFeature.COVID_VACCINE_RECONCILIATION)) {
            setupVaccineSubtextBannerUI(showUnreconciledBanner);
        } else {
            if (showUnreconciledBanner) {
                String messageText = getContext().getString(R.string.wp_infection_control_vaccination_banner_description_main);
                String title;
                if (!administeredVaccine.isHealthWalletSupported()) {
                    title = getContext().getString(R.string.wp_infection_control_vaccination_unsupported_banner_title);
                } else if (!administeredVaccine.isReconciled()) {
                    title = getContext().getString(R.string.wp_infection_control_vaccination_unreconciled_banner_title);
                } else {
                    // A supported, reconciled dose shows no card; returning skips the card setup
                    // below.
                    return;
                }

                bannerCard.setBannerSize(BannerCardView.BannerSize.Small);
                InfectionControlUtilities.showWarningBanner(getContext(), bannerCard, title, messageText, theme);
            }
        }
    }
}
