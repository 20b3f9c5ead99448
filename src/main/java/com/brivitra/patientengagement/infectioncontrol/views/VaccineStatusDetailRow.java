/*
 * Displays a patient's vaccination status as one row of a status card. bindStatus picks a title,
 * subtitles, icon and dose list from a PatientCovidStatus, then decides which registry-query
 * banner to show. Banner buttons and the InProgress banner case send an immunization-registry
 * request through InfectionControlWebServiceProvider, and results of queryRegistry flow into
 * onRegistryQueryResult. That handler stores the new query info on the bound status and re-polls
 * every two seconds while the registry reports InProgress. Otherwise it swaps the banner and moves
 * accessibility focus. The bound status, the submitted-request flag and the partial-dose flag are
 * shared state that bindStatus sets before any banner or query method reads them.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.callbacks.InfectionControlCallbacks;
import com.brivitra.patientengagement.infectioncontrol.webservice.InfectionControlWebServiceProvider;
import com.brivitra.patientengagement.infectioncontrol.models.AdministeredVaccine;
import com.brivitra.patientengagement.infectioncontrol.models.CovidVaccineStatus;
import com.brivitra.patientengagement.infectioncontrol.models.PatientCovidStatus;
import com.brivitra.patientengagement.infectioncontrol.models.QueryInfoContainer;
import com.brivitra.patientengagement.infectioncontrol.models.RegistryQueryInfo;
import com.brivitra.patientengagement.infectioncontrol.models.RegistryQueryStatus;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities;

import java.util.Date;
import java.util.List;

/**
 * Extends StatusDetailRow and uses its inherited views (primaryText, bannerTitle, icon) and banner
 * helpers. Only the constructor taking a PatientContext enables the registry and dose features,
 * because the other constructors leave patientContext null.
 */
public class VaccineStatusDetailRow extends StatusDetailRow {
    private PatientContext patientContext;
    /**
     * Starts as the plain syringe. bindStatus may replace it with the warning or check-mark
     * drawable before it is handed to setStatusDetails.
     */
    private int iconResId = R.drawable.syringe;
    private PatientCovidStatus vaccineStatus;
    /**
     * When true, each dose subtext is bound with this flag and setupQueryRegistryBanner shows no
     * registry banner at all.
     */
    private boolean showDetailsSubtext;
    /**
     * Set from bindStatus. When true, the registry banner uses the success style, and this takes
     * precedence over every other banner choice.
     */
    private boolean isRequestSubmitted = false;
    /**
     * Raised by addDoseSubtexts when any dose is just added or just discarded. It suppresses the
     * query-status banners in setupQueryRegistryBanner.
     */
    private boolean hasPartialDoses = false;
    /**
     * Counts delayed re-queries made while the registry keeps answering InProgress.
     * onRegistryQueryResult compares it against MAX_QUERY_RETRIES.
     */
    private int retryCount;
    private InfectionControlCallbacks vaccineDetailsNavigator;
    /**
     * With a 2000 ms delay per attempt, polling gives up after ten re-queries, that is, at least
     * about 20 seconds after the first InProgress answer.
     */
    private static final int MAX_QUERY_RETRIES = 10;
    private static final int RETRY_BACKOFF_MILLISECONDS = 2000;

    /**
     * Layout-inflation constructor. patientContext and the navigator stay null, so the null checks
     * skip registry queries, dose subtexts and the query banner.
     */
    public VaccineStatusDetailRow(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public VaccineStatusDetailRow(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Constructor for programmatic creation. It supplies the patient context needed for registry
     * requests and the navigator that receives status-loaded and banner callbacks.
     */
    public VaccineStatusDetailRow(final Context context, final PatientContext patientContext, final InfectionControlCallbacks navigator) {
        super(context);
        this.patientContext = patientContext;
        this.vaccineDetailsNavigator = navigator;
        this.retryCount = 0;
    }

    /**
     * Sends a registry query for the current patient and routes a non-null result to
     * onRegistryQueryResult. A failed request falls back to the default query banner. Does nothing
     * when the context, patient context or user is missing.
     */
    private void queryRegistry(final boolean showLoadingBanner) {
        if (getContext() != null && patientContext != null && patientContext.getUser() != null) {
            if (showLoadingBanner) {
                showLoadingBanner();
            }
            // Passes false as the second argument, whereas refreshRegistryStatus passes true for
            // the same call.
            WebService service = (WebService) InfectionControlWebServiceProvider.getInstance().queryImmunizationRegistry(patientContext, false);
            service.setCompleteListener(new OnWebServiceCompleteListener<QueryInfoContainer>() {
                @Override
                public void onWebServiceComplete(@Nullable QueryInfoContainer result) {
                    // A null container is ignored, so the current banner, possibly the loading
                    // banner, stays as it is.
                    if (result != null) {
                        onRegistryQueryResult(result.getQueryInfo());
                    }
                }
            });
            service.setErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(@NonNull WebServiceFailedException exception) {
                    showDefaultQueryBanner();
                }
            });
            service.run();
        }

    }

    /**
     * Replaces the row's custom subtext with a vertical stack of one VaccineDoseSubtext per
     * administered vaccine. Each uses the display mode derived from the status and patient
     * context. A null or empty list, or a missing patient context, status or theme, leaves the
     * subtext and expansion untouched.
     */
    private void addDoseSubtexts(final List<AdministeredVaccine> vaccines, final IPETheme theme) {
        if (vaccines != null && !vaccines.isEmpty() && patientContext != null && vaccineStatus != null && theme != null) {
            boolean canReconcile = false;

            LinearLayout doseSubtexts = new LinearLayout(getContext());
            doseSubtexts.setOrientation(LinearLayout.VERTICAL);

            for (AdministeredVaccine vaccine : vaccines) {
                VaccineDoseSubtext subText = new VaccineDoseSubtext(getContext(), patientContext, vaccineStatus, vaccineDetailsNavigator);
                subText.bind(vaccine, InfectionControlUtilities.getDoseDisplayMode(vaccineStatus, patientContext), theme, showDetailsSubtext);
                doseSubtexts.addView(subText);
                // A just-added or just-discarded dose marks the card for expansion. It also sets
                // hasPartialDoses, which later hides the query-status banners.
                if (vaccine.isJustAdded() || vaccine.isJustDiscarded()) {
                    canReconcile = true;
                    hasPartialDoses = true;
                }
            }

            super.setCustomSubtext(doseSubtexts);

            IPEOrganization organization = patientContext.getOrganization();
            boolean isVaccineReconcileEnabled = organization != null && organization.supportsFeature(SupportedFeature.COVID_VACCINE_RECONCILIATION);
            // Example: with no newly changed doses, the card still expands if the organization
            // supports reconciliation and the status reports an unreconciled vaccine. Otherwise
            // expand is not called.
            if (canReconcile || (isVaccineReconcileEnabled && vaccineStatus.hasUnreconciledVaccine())) {
                // Expand the card when there are new, discarded or unreconciled vaccines
                super.expand();
            }
        }
    }

    /**
     * Informational banner with a loading indicator, shown while a registry query runs when the
     * caller asks for it.
     */
    private void showLoadingBanner() {
        super.showBannerWithLoading(getContext().getString(R.string.wp_infection_control_loading_query_title),
                getContext().getString(R.string.wp_infection_control_loading_query_message), null, null, BannerStyle.INFORMATIONAL, true);
    }

    /**
     * Informational banner used when the status already has a pending patient update.
     */
    private void showRequestSubmittedBanner() {
        super.showBannerWithButton(getContext().getString(R.string.wp_infection_control_vaccine_request_submitted_title),
                getContext().getString(R.string.wp_infection_control_vaccine_request_submitted_message), null, null, BannerStyle.INFORMATIONAL);
    }

    /**
     * Offers two actions. The primary button starts a new registry query with the loading banner
     * only if the bound status's query info still allows it, and shows the failed banner
     * otherwise. The secondary button runs refreshRegistryStatus. Both handlers read vaccineStatus
     * at click time, not when the banner is built.
     */
    private void showDefaultQueryBanner() {
        super.showBannerWithTwoButtons(getContext().getString(R.string.wp_infection_control_default_query_title),
                getContext().getString(R.string.wp_infection_control_default_query_message),
                getContext().getString(R.string.wp_infection_control_query_primary_button_text),
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (vaccineStatus.getQueryInfo() != null && vaccineStatus.getQueryInfo().getCanQueryRegistry()) {
                            queryRegistry(true);
                        } else {
                            showFailedQueryBanner();
                        }
                    }
                }, getContext().getString(R.string.wp_infection_control_query_secondary_button_text),
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        refreshRegistryStatus();
                    }
                }, BannerStyle.INFORMATIONAL);
    }

    /**
     * Shows the enter-details banner only when the status has a non-blank questionnaire value.
     * Otherwise this call shows no banner.
     */
    private void showEnterDetailsBanner() {
        if (!StringUtils.isBlank(vaccineStatus.getVaccineQuestionnaireEpicHttp())) {
            super.showBannerWithButton(getContext().getString(R.string.wp_infection_control_default_query_title),
                    getContext().getString(R.string.wp_infection_control_recon_enter_details),
                    getContext().getString(R.string.wp_infection_control_enter_vaccine_details_button_text),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // The button hands control back through the navigator's onBannerHidden
                            // callback.
                            vaccineDetailsNavigator.onBannerHidden();
                        }
                    }, BannerStyle.INFORMATIONAL);
        }
    }

    /**
     * Same text as the request-submitted banner but in the success style, followed by a delayed
     * accessibility-focus move.
     */
    private void showRequestSuccessBanner() {
        super.showBannerWithButton(getContext().getString(R.string.wp_infection_control_vaccine_request_submitted_title),
                getContext().getString(R.string.wp_infection_control_vaccine_request_submitted_message), null, null, BannerStyle.SUCCESS);
        // Focus is requested 500 ms later rather than at once, so the request runs after this call
        // has returned and the banner has been set up.
        bannerTitle.postDelayed(new Runnable() {
            @Override
            public void run() {
                final int action = AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId();
                bannerTitle.performAccessibilityAction(action, null);
            }
        }, 500);
    }

    /**
     * Chooses between two failed-query banners. With a non-blank questionnaire value it adds a
     * button that calls the navigator's onBannerHidden; without one it shows only the message.
     */
    private void showFailedQueryBanner() {
        if (!StringUtils.isBlank(vaccineStatus.getVaccineQuestionnaireEpicHttp())) {

            super.showBannerWithButton(getContext().getString(R.string.wp_infection_control_failed_query_title),
                    getContext().getString(R.string.wp_infection_control_failed_query_try_again_or_enter_details),
                    getContext().getString(R.string.wp_infection_control_enter_vaccine_details_button_text),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            vaccineDetailsNavigator.onBannerHidden();
                        }
                    }, BannerStyle.INFORMATIONAL);
        } else {
            super.showBannerWithButton(getContext().getString(R.string.wp_infection_control_failed_query_title),
                    getContext().getString(R.string.wp_infection_control_failed_query_message), null, null, BannerStyle.INFORMATIONAL);
        }
    }

    /**
     * Shown when the registry returned new data. Like the request-success banner, it moves
     * accessibility focus to the banner title after 500 ms.
     */
    private void showSuccessQueryBanner() {
        super.showBannerWithButton(getContext().getString(R.string.wp_infection_control_success_query_title),
                getContext().getString(R.string.wp_infection_control_success_query_message), null, null, BannerStyle.SUCCESS);
        bannerTitle.postDelayed(new Runnable() {
            @Override
            public void run() {
                final int action = AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId();
                bannerTitle.performAccessibilityAction(action, null);
            }
        }, 500);
    }

    /**
     * Re-requests the registry status, passing true as the second argument. On completion it hides
     * the info banner and moves focus, whatever the result contains. It bypasses
     * onRegistryQueryResult, so the stored query info is not updated here. Errors bring back the
     * default query banner.
     */
    private void refreshRegistryStatus() {
        WebService service = (WebService) InfectionControlWebServiceProvider.getInstance().queryImmunizationRegistry(patientContext, true);
        service.setCompleteListener(new OnWebServiceCompleteListener<QueryInfoContainer>() {
            @Override
            public void onWebServiceComplete(@Nullable QueryInfoContainer result) {
                // The qualified super call is needed because this code runs inside an anonymous
                // listener.
                VaccineStatusDetailRow.super.hideInfoBanner();

                // Focus on the primary text
                final int action = AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId();
                primaryText.performAccessibilityAction(action, null);
            }
        });
        service.setErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(@NonNull WebServiceFailedException exception) {
                showDefaultQueryBanner();
            }
        });
        service.run();
    }

    /**
     * Builds the next-dose line; the dose number shown is the administered count plus one.
     * Example: 1 administered dose with a due date gives dose "2" and the date in medium
     * month-date-year form.
     */
    private String formatInProgressSubtitle(final Date dueDate, final int vaccineDosesAdmin, final int vaccineDosesRequired) {
        String nextDoseDueDate = DateUtil.formatDate(dueDate, DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR);
        return getResources().getString(R.string.wp_infection_control_covid_vaccine_status_in_progress_subtitle,
                String.valueOf((vaccineDosesAdmin + 1)), nextDoseDueDate);
    }

    /**
     * Always passes true for showValidityDates, so a green-lit Completed status shows the
     * completed-with-counts text rather than the no-doses text.
     */
    private static String buildStatusTitle(final Context context, final PatientCovidStatus vaccineStatus) {
        return getVaccineStatusText(context, vaccineStatus.getVaccineStatus(), vaccineStatus.getVaccineDosesAdministered(), vaccineStatus.getVaccineDosesRequired(),
                true, vaccineStatus.isShowVaccineGreenLight());
    }

    /**
     * Picks at most one banner, in priority order: request success, request submitted, then a
     * banner matching the registry query status. Nothing is shown when dose details are requested,
     * the patient context is missing, the organization lacks the registry-query feature, or the
     * query info is absent or disallows the banner. bindStatus passes true only for Completed
     * statuses, so only those banners hide while the card is collapsed.
     */
    private void setupQueryRegistryBanner(final boolean hideBannerWhenCollapsed) {
        if (!showDetailsSubtext && patientContext != null) {
            IPEOrganization organization = patientContext.getOrganization();
            boolean orgSupportsQuery = organization != null && organization.supportsFeature(SupportedFeature.COVID_REGISTRY_QUERY);
            boolean canShowQueryBanner = vaccineStatus.getQueryInfo() != null && vaccineStatus.getQueryInfo().getCanShowQueryBanner();

            if (orgSupportsQuery && canShowQueryBanner) {
                super.setHideInfoBannerWhenCollapsed(hideBannerWhenCollapsed);

                if (isRequestSubmitted) {
                    showRequestSuccessBanner();
                } else if (vaccineStatus.hasPendingPatientUpdate()) {
                    showRequestSubmittedBanner();
                } else if (!vaccineStatus.hasReconcilableVaccine() && !hasPartialDoses) {
                    // Show the banner that matches the registry query status
                    switch (vaccineStatus.getQueryInfo().getRegistryQueryStatus()) {
                        // New data was already fetched, so the success banner is shown without
                        // starting another query.
                        case CompleteNewData:
                            showSuccessQueryBanner();
                            break;
                        case CompleteNoData:
                            showFailedQueryBanner();
                            break;
                        // A query still running resumes polling immediately, with the loading
                        // banner.
                        case InProgress:
                            queryRegistry(true);
                            break;
                        // Disabled may end up showing no banner at all when the status has no
                        // questionnaire value.
                        case Disabled:
                            showEnterDetailsBanner();
                            break;
                        // Any status not listed also falls back to the default banner, with its
                        // query and refresh buttons.
                        case NotStarted:
                        default:
                            showDefaultQueryBanner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Maps a vaccine status and dose counts to the title text. Counts count as consistent only
     * when required is at least administered; otherwise a plural string keyed on the administered
     * count is used. Example: InProgress with 2 of 3 gives the in-progress text with "2" and "3",
     * while 4 administered against 3 required gives the plural form for quantity 4. Returns null
     * for any enum value not handled.
     */
    public static String getVaccineStatusText(final Context context, final CovidVaccineStatus vaccineStatus, final int vaccineDosesAdmin, final int vaccineDosesReq, final boolean showValidityDates, final boolean showGreenLight) {
        String dosesAdmin = String.valueOf(vaccineDosesAdmin);
        String dosesReq = String.valueOf(vaccineDosesReq);
        boolean vaccineDosesTotalsValid = vaccineDosesReq >= vaccineDosesAdmin;
        switch (vaccineStatus) {
            case NotStarted:
                return context.getString(R.string.wp_infection_control_covid_vaccine_status_not_started);
            case InProgress:
                if (vaccineDosesTotalsValid) {
                    return context.getString(R.string.wp_infection_control_covid_vaccine_status_in_progress, dosesAdmin, dosesReq);
                } else {
                    return context.getResources().getQuantityString(
                            R.plurals.wp_infection_control_covid_vaccine_status_in_progress_no_req_doses,
                            vaccineDosesAdmin, vaccineDosesAdmin);
                }
            case Completed:
                // Without the green light, a Completed status reuses the in-progress texts, so 2
                // of 2 reads the same as an in-progress 2 of 2.
                if (!showGreenLight) {
                    if (vaccineDosesTotalsValid) {
                        return context.getString(R.string.wp_infection_control_covid_vaccine_status_in_progress, dosesAdmin, dosesReq);
                    } else {
                        return context.getResources().getQuantityString(
                                R.plurals.wp_infection_control_covid_vaccine_status_in_progress_no_req_doses,
                                vaccineDosesAdmin, vaccineDosesAdmin);
                    }
                } else {
                    // With the green light, showValidityDates decides between the completed text
                    // with counts and the fixed completed text without doses.
                    if (showValidityDates) {
                        if (vaccineDosesTotalsValid) {
                            return context.getString(R.string.wp_infection_control_covid_vaccine_status_completed, dosesAdmin, dosesReq);
                        } else {
                            return context.getResources().getQuantityString(
                                    R.plurals.wp_infection_control_covid_vaccine_status_completed_no_total,
                                    vaccineDosesAdmin, vaccineDosesAdmin);
                        }
                    } else {
                        return context.getString(R.string.wp_infection_control_covid_vaccine_status_completed_no_doses);
                    }
                }
            case Unknown:
                return context.getString(R.string.wp_infection_control_covid_vaccine_status_unknown);
            default:
                return null;
        }
    }

    /**
     * Handles each queryRegistry result: stores the new query info on the bound status, then
     * reacts to its status. It expects vaccineStatus and its current query info to be set, because
     * the previous status is read before being replaced.
     */
    private void onRegistryQueryResult(final RegistryQueryInfo queryInfo) {
        if (queryInfo == null) {
            //No changes to query info to respond too
            return;
        }
        RegistryQueryStatus prevStatus = vaccineStatus.getQueryInfo().getRegistryQueryStatus();
        RegistryQueryStatus newStatus = queryInfo.getRegistryQueryStatus();
        // statusUpdated lets a repeated identical answer, such as a second InProgress during
        // polling, skip moving accessibility focus again.
        boolean statusUpdated = prevStatus != newStatus;
        boolean setFocus = true;

        vaccineStatus.setQueryInfo(queryInfo);

        switch (queryInfo.getRegistryQueryStatus()) {
            // New data: the navigator is told the status loaded, with a null argument, and focus
            // is left alone.
            case CompleteNewData:
                if (vaccineDetailsNavigator != null) {
                    vaccineDetailsNavigator.onCovidStatusLoaded(null);
                }
                setFocus = false;
                break;
            case InProgress:
                // Example: the first InProgress answer sees retryCount 0 and schedules a re-query.
                // The tenth scheduled run raises it to 10, and the next InProgress answer shows
                // the failed banner instead.
                if (retryCount < MAX_QUERY_RETRIES) {
                    setFocus = statusUpdated;
                    // The no-argument Handler binds to the calling thread's looper. The re-query
                    // runs there after 2000 ms without the loading banner, leaving the current
                    // banner in place.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            retryCount++;
                            queryRegistry(false);
                        }
                    }, RETRY_BACKOFF_MILLISECONDS);
                } else {
                    showFailedQueryBanner();
                }
                break;
            // The registry finished without data or never started; both cases show the failed
            // banner.
            case CompleteNoData:
            case NotStarted:
                showFailedQueryBanner();
                setFocus = statusUpdated;
                break;
            case Disabled:
            default:
                showDefaultQueryBanner();
                setFocus = statusUpdated;
                break;
        }

        // Focus goes to the banner title so screen readers announce the banner that was just
        // shown.
        if (setFocus) {
            final int action = AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId();
            bannerTitle.performAccessibilityAction(action, null);
        }
    }

    /**
     * Fills the row from a status model. The fields are stored first because addDoseSubtexts and
     * setupQueryRegistryBanner read them. Within each case, dose subtexts are added before the
     * banner setup so that hasPartialDoses is already set. Unhandled statuses hide the row and
     * return without setting details.
     */
    public void bindStatus(final PatientCovidStatus model, final boolean showBottomDivider, final IPETheme ipeTheme, final boolean isRequestSubmitted, final boolean showDetailsSubtext) {
        String secondaryText = null;
        String tertiaryText = null;
        String statusTitle = null;
        super.setTheme(ipeTheme);
        this.vaccineStatus = model;
        this.isRequestSubmitted = isRequestSubmitted;
        this.showDetailsSubtext = showDetailsSubtext;
        final Context context = getContext();
        switch (model.getVaccineStatus()) {
            case InProgress:
                statusTitle = buildStatusTitle(context, model);
                if (model.getNextVaccineDueDate() != null) {
                    secondaryText = formatInProgressSubtitle(model.getNextVaccineDueDate(), model.getVaccineDosesAdministered(), model.getVaccineDosesRequired());
                }
                addDoseSubtexts(model.getAdministeredVaccines(), ipeTheme);
                // With reconciliation enabled and an unreconciled vaccine, the icon becomes the
                // warning syringe with a warning content description.
                if (patientContext != null && patientContext.getOrganization() != null && patientContext.getOrganization().supportsFeature(SupportedFeature.COVID_VACCINE_RECONCILIATION) && vaccineStatus.hasUnreconciledVaccine()) {
                    iconResId = R.drawable.syringe_yield;
                    icon.setContentDescription(getResources().getString(R.string.wp_infection_control_warning_banner_icon_accessibility_text));
                }
                // false keeps the banner visible while the card is collapsed.
                setupQueryRegistryBanner(false);
                break;
            case Completed:
                statusTitle = buildStatusTitle(context, model);
                addDoseSubtexts(model.getAdministeredVaccines(), ipeTheme);

                if (patientContext != null && patientContext.getOrganization() != null && patientContext.getOrganization().supportsFeature(SupportedFeature.COVID_VACCINE_RECONCILIATION) && vaccineStatus.hasUnreconciledVaccine()) {
                    iconResId = R.drawable.syringe_yield;
                    icon.setContentDescription(getResources().getString(R.string.wp_infection_control_warning_banner_icon_accessibility_text));
                }

                // Runs after the warning-icon check, so a green light replaces a warning icon with
                // the check mark and clears its content description.
                if (model.isShowVaccineGreenLight()) {
                    primaryText.setTextColor(InfectionControlUtilities.successColor);
                    iconResId = R.drawable.circle_check_icon;
                    icon.setContentDescription(null);
                }

                // A completed status can still show the next-dose line. Example: 1 of 2 doses with
                // a due date shows dose 2.
                if (model.getNextVaccineDueDate() != null && model.getVaccineDosesAdministered() < model.getVaccineDosesRequired()) {
                    secondaryText = formatInProgressSubtitle(model.getNextVaccineDueDate(), model.getVaccineDosesAdministered(), model.getVaccineDosesRequired());
                }

                setupQueryRegistryBanner(true);
                break;
            // Unknown shows only a warning banner and explanatory tertiary text; no dose list or
            // registry banner is set up.
            case Unknown:
                statusTitle = buildStatusTitle(context, model);
                tertiaryText = getResources().getString(R.string.wp_infection_control_covid_vaccine_status_unknown_subtext);
                super.showBanner(getResources().getString(R.string.wp_infection_control_covid_vaccine_status_incomplete_banner_text), BannerStyle.WARNING);
                break;
            case NotStarted:
                statusTitle = buildStatusTitle(context, model);
                // With existing doses the list is shown instead of the not-started subtext, never
                // both.
                if (vaccineStatus.getAdministeredVaccines().size() > 0) {
                    addDoseSubtexts(vaccineStatus.getAdministeredVaccines(), ipeTheme);
                } else {
                    tertiaryText = getContext().getString(R.string.wp_infection_control_covid_vaccine_status_not_started_subtext);
                }
                setupQueryRegistryBanner(false);
                break;
            default:
                setVisibility(View.GONE);
                return;
        }

        // iconResId is read here, after the switch has made its changes.
        super.setStatusDetails(statusTitle,
                secondaryText,
                tertiaryText,
                iconResId,
                null,
                showBottomDivider);

        super.setOrg(model.getVaccineStatusOrganizationInfo());
    }

}
