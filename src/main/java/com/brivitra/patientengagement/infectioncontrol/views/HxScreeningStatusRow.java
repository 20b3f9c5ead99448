/*
 * Renders one past screening submission as a history row. The screening status picks a headline
 * and a tint, and the answer date becomes the subtext; both go to the shared
 * HxStatusRow.setStatus. Risk-level headlines come from the current organization's custom strings
 * through ContextProvider. Positive-test and unscored outcomes use this module's string resources.
 * A not-screened submission hides the row instead, and a later call with another status shows it
 * again.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.PreviousScreeningSubmission;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities;

public class HxScreeningStatusRow extends HxStatusRow {

    public HxScreeningStatusRow(Context context) {
        super(context);
    }

    public HxScreeningStatusRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HxScreeningStatusRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScreeningStatus(PreviousScreeningSubmission screeningSubmission) {
        String primaryText = null;
        // Every shown status uses the same clipboard icon; only the text and the tint vary.
        Integer statusIcon = R.drawable.clipboard_with_check;
        // Stays null for outcomes with no alert, so setStatus makes no tint call. Medium, high,
        // positive and error outcomes set the shared alert color.
        Integer iconColor = null;

        switch (screeningSubmission.getScreeningStatus()) {
            case NotScreened:
                // Hides only this row.
                setVisibility(View.GONE);
                return;
            case ScreenedLowRisk:
                // Low-risk wording depends on the organization and is read from the current
                // organization context; it gets no tint.
                primaryText = ContextProvider.getInstance()
                        .getOrganizationContext()
                        .getOrganization()
                        .getCustomString(getContext(), IPEOrganization.OrganizationCustomString.COVID_PAST_SCREENING_STATUS_LOW_RISK);
                break;
            case ScreenedMediumRisk:
                primaryText = ContextProvider.getInstance()
                        .getOrganizationContext()
                        .getOrganization()
                        .getCustomString(getContext(), IPEOrganization.OrganizationCustomString.COVID_PAST_SCREENING_STATUS_MEDIUM_RISK);
                iconColor = InfectionControlUtilities.alertColor;
                break;
            case ScreenedHighRisk:
                primaryText = ContextProvider.getInstance()
                        .getOrganizationContext()
                        .getOrganization()
                        .getCustomString(getContext(), IPEOrganization.OrganizationCustomString.COVID_PAST_SCREENING_STATUS_HIGH_RISK);
                iconColor = InfectionControlUtilities.alertColor;
                break;
            // A positive test uses a fixed resource string rather than an organization string, but
            // it still gets the alert tint.
            case ScreenedPositiveTest:
                primaryText = getResources().getString(R.string.wp_infection_control_covid_hx_screening_positive_test);
                iconColor = InfectionControlUtilities.alertColor;
                break;
            case ScreenedNoScore:
                // Unscored submissions carry a second status. Only its error case is tinted; the
                // symptom, exposure and no-question outcomes show plain text. A value not listed
                // in either switch leaves primaryText null.
                switch (screeningSubmission.getNonScoredScreeningStatus()) {
                    case ScreenedError:
                        primaryText = getResources().getString(R.string.wp_infection_control_covid_hx_screening_no_score);
                        iconColor = InfectionControlUtilities.alertColor;
                        break;
                    case ScreenedNoSymptomsOrExposure:
                        primaryText = getResources().getString(R.string.wp_infection_control_covid_hx_screening_non_scored_nothing_reported);
                        break;
                    case ScreenedSymptoms:
                        primaryText = getResources().getString(R.string.wp_infection_control_covid_hx_screening_non_scored_symptoms_reported);
                        break;
                    case ScreenedExposure:
                        primaryText = getResources().getString(R.string.wp_infection_control_covid_hx_screening_non_scored_exposure_reported);
                        break;
                    case ScreenedSymptomsAndExposure:
                        primaryText = getResources().getString(R.string.wp_infection_control_covid_hx_screening_non_scored_symptoms_and_exposure_reported);
                        break;
                    case ScreenedNoRiskQuestions:
                        primaryText = getResources().getString(R.string.wp_infection_control_covid_hx_screening_non_scored_no_risk_questions);
                        break;
                }
                break;
        }

        // The subtext is the answer date in medium month-date-year form. If setStatus finds it
        // blank, the subtext view is hidden.
        String subText = DateUtil.formatDate(screeningSubmission.getAnswerDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR);
        // An earlier NotScreened call on this same row may have set it GONE, so it is made visible
        // before the status is drawn.
        setVisibility(View.VISIBLE);
        super.setStatus(primaryText, subText, statusIcon, iconColor);
    }
}
