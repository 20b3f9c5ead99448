/*
 * Fills a status row with the patient's screening result. setScreeningStatus applies the theme,
 * then uses the patient's screening status to choose a headline, explanatory text, icon and
 * optional alert color, and passes them to the inherited setStatus. Scored risk levels take their
 * headline from organization custom strings and their details from the patient's status
 * description. Positive tests and the not-screened fallback use fixed resources. Unscored
 * screenings are handed to setNoScoreStatus, which resolves an emergency number and chooses text
 * from the unscored state before calling setStatus itself.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.CovidQuestionnaireScreenStatusNoScore;
import com.brivitra.patientengagement.infectioncontrol.models.PatientCovidStatus;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities;

public class ScreeningStatusDetailRow extends StatusDetailRow {
    /**
     * Drawable resource ids. The check variant is used for every screened outcome, including all
     * unscored ones. The plain clipboard appears only in the not-screened fallback of
     * setScreeningStatus.
     */
    private int clipboardIcon = R.drawable.clipboard;
    private int clipboardCheckIcon = R.drawable.clipboard_with_check;

    public ScreeningStatusDetailRow(Context context) {
        super(context);
    }

    public ScreeningStatusDetailRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScreeningStatusDetailRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Zero hours uses its own string instead of the plural form. For hoursAgo = 3, the plural
     * resource receives 3 both as the quantity that selects the plural form and as the format
     * argument.
     */
    private String hoursAgoText(int hoursAgo) {
        return hoursAgo == 0 ? getResources().getString(R.string.wp_infection_control_covid_screening_status_screened_zero_hours_ago) : getResources().getQuantityString(R.plurals.wp_infection_control_covid_screening_status_screened_hours_ago, hoursAgo, hoursAgo);
    }

    /**
     * The icon is always the check variant here. textColor stays null except for the error state,
     * so setStatus leaves the primary text color and icon tint as they were.
     */
    private void setNoScoreStatus(CovidQuestionnaireScreenStatusNoScore screeningState, int hours, String locPhoneNumber) {
        int icon = clipboardCheckIcon;

        // The organization's emergency number, when set, takes precedence over the passed-in number
        String customPhoneNumber = ContextProvider.getInstance().getOrganizationContext().getOrganization().getCustomString(getContext(), IPEOrganization.OrganizationCustomString.EMERGENCY_PHONE_NUMBER);
        // The override is resolved before the switch, so the three reported-risk cases format
        // their subtext with the same number. A blank organization value keeps the number that was
        // passed in.
        if (!StringUtils.isBlank(customPhoneNumber)) {
            locPhoneNumber = customPhoneNumber;
        }

        String status, statusInfo;
        Integer textColor = null;

        // Only the symptoms, exposure and combined cases insert the phone number. The error and
        // nothing-reported cases ignore it. The default branch covers every other unscored state
        // and formats the links header string into its subtext.
        switch(screeningState) {
            case ScreenedError:
                status = getResources().getString(R.string.wp_infection_control_covid_screening_status_screened_no_score);
                statusInfo = getResources().getString(R.string.wp_infection_control_covid_screening_status_screened_no_score_subtext);
                textColor = InfectionControlUtilities.alertColor;
                break;
            case ScreenedNoSymptomsOrExposure:
                status = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_nothing_reported);
                statusInfo = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_nothing_reported_subtext);
                break;
            case ScreenedSymptoms:
                status = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_symptoms_reported);
                statusInfo = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_symptoms_reported_subtext, locPhoneNumber);
                break;
            case ScreenedExposure:
                status = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_exposure_reported);
                statusInfo = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_exposure_reported_subtext, locPhoneNumber);
                break;
            case ScreenedSymptomsAndExposure:
                status = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_symptoms_and_exposure_reported);
                statusInfo = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_symptoms_and_exposure_reported_subtext, locPhoneNumber);
                break;
            default:
                status = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_no_risk_questions);
                statusInfo = getResources().getString(R.string.wp_infection_control_covid_screening_non_scored_no_risk_questions_subtext, getResources().getString(R.string.wp_infection_control_covid_links_header));
        }

        // Every branch gets the same time suffix. With hours = 2, the headline becomes the chosen
        // status, a single space, and then the plural hours string for quantity 2.
        status = TextUtils.join(" ", new String[]{status, hoursAgoText(hours)});

        // setStatus passes no secondary line and no divider. Every branch's statusInfo comes from
        // a string resource, so this row becomes tap-to-expand whenever that text is not blank.
        super.setStatus(status, statusInfo, icon, textColor);
    }

    /**
     * The theme is set first so the toggle icon is tinted before setStatus can make the row
     * expandable. Each return path ends in exactly one setStatus call, either here or inside
     * setNoScoreStatus.
     */
    public void setScreeningStatus(PatientCovidStatus patientCovidStatus, IPETheme theme) {
        super.setTheme(theme);

        String status;
        String statusInfo;
        int icon = clipboardCheckIcon;
        Integer textColor = null;

        switch (patientCovidStatus.getScreeningStatus()) {
            case ScreenedLowRisk:
                // Low risk keeps the default text color. Medium and high risk below use the alert
                // color. All three share the organization custom string plus hours-ago format.
                status = TextUtils.join(" ", new String[] {
                        ContextProvider.getInstance().getOrganizationContext().getOrganization().getCustomString(
                        getContext(), IPEOrganization.OrganizationCustomString.COVID_SCREENING_STATUS_LOW_RISK),
                        hoursAgoText(patientCovidStatus.getScreeningAnswerHoursAgo())});
                statusInfo = patientCovidStatus.getScreeningStatusDescription();
                break;
            case ScreenedMediumRisk:
                status = TextUtils.join(" ", new String[] {
                        ContextProvider.getInstance().getOrganizationContext().getOrganization().getCustomString(
                        getContext(), IPEOrganization.OrganizationCustomString.COVID_SCREENING_STATUS_MEDIUM_RISK),
                        hoursAgoText(patientCovidStatus.getScreeningAnswerHoursAgo())});
                statusInfo = patientCovidStatus.getScreeningStatusDescription();
                textColor = InfectionControlUtilities.alertColor;
                break;
            case ScreenedHighRisk:
                status = TextUtils.join(" ", new String[] {
                        ContextProvider.getInstance().getOrganizationContext().getOrganization().getCustomString(
                        getContext(), IPEOrganization.OrganizationCustomString.COVID_SCREENING_STATUS_HIGH_RISK),
                        hoursAgoText(patientCovidStatus.getScreeningAnswerHoursAgo())});
                statusInfo = patientCovidStatus.getScreeningStatusDescription();
                textColor = InfectionControlUtilities.alertColor;
                break;
            // Positive tests ignore organization strings and the patient's description, and use
            // fixed resources for both lines.
            case ScreenedPositiveTest:
                status = TextUtils.join(" ", new String[] {
                        getResources().getString(R.string.wp_infection_control_covid_screening_status_screened_positive_test),
                        hoursAgoText(patientCovidStatus.getScreeningAnswerHoursAgo())});
                statusInfo = getResources().getString(R.string.wp_infection_control_covid_screening_status_screened_positive_test_subtext);
                textColor = InfectionControlUtilities.alertColor;
                break;
            case ScreenedNoScore:
                // The early return is needed because setNoScoreStatus already calls setStatus.
                // Falling through would overwrite its result with unassigned locals, which the
                // compiler rejects anyway.
                setNoScoreStatus(patientCovidStatus.getNonScoredScreeningStatus(), patientCovidStatus.getScreeningAnswerHoursAgo(), patientCovidStatus.getEmergencyPhoneNumber());
                return;
            default:
                // Reached for not-screened and any other status. There is no hours suffix here,
                // and the plain clipboard icon replaces the check icon.
                status = getContext().getString(R.string.wp_infection_control_covid_screening_status_not_screened);
                statusInfo = getContext().getString(R.string.wp_infection_control_covid_screening_status_not_screened_subtext);
                icon = clipboardIcon;
                break;
        }

        super.setStatus(status, statusInfo, icon, textColor);
    }
}
