/*
 * Fills a status row with the patient's most recent test result. setTestResult takes the first
 * supporting test result and prefers that result's organization info over the patient's. It passes
 * both to setTestStatus, which chooses headline and detail strings by testing status and hands
 * them to setStatusWithDivider. It then shows the external-organization icon through setOrg. The
 * static statusText and statusSubtext helpers build the headline wording without needing a row
 * instance.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.CovidTestingStatus;
import com.brivitra.patientengagement.infectioncontrol.models.CovidTestResult;
import com.brivitra.patientengagement.infectioncontrol.models.PatientCovidStatus;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities;

public class TestStatusDetailRow extends StatusDetailRow {
    /**
     * A single icon is used for every testing status. Only the text color changes by status.
     */
    private final int statusIcon = R.drawable.status_test_result;

    public TestStatusDetailRow(Context context) {
        super(context);
    }

    public TestStatusDetailRow(Context context, AttributeSet attrs) {
         super(context, attrs);
    }

    public TestStatusDetailRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * With no test result, provider name and date stay empty strings, and are still passed to the
     * format resources that use them.
     */
    private void setTestStatus (CovidTestingStatus testingStatus, CovidTestResult covidTestResult, String locationName, boolean showDivider) {
        String status;
        String statusInfo;
        String orderProviderName = "";
        String date = "";
        boolean hasTestResult = covidTestResult != null;

        if (hasTestResult) {
            orderProviderName = covidTestResult.getOrderingProviderName();
            date = DateUtil.formatDate(covidTestResult.getResultDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR);
        }

        // Default black text. Only Detected switches to the alert color.
        Integer textColor = Color.BLACK;
        Context context = getContext();

        switch (testingStatus) {
            case Pending:
                // Pending and the fallback show just the status name. NotDetected and Detected use
                // statusSubtext, which adds a days-ago line.
                status = TestStatusDetailRow.statusText(context, testingStatus);
                statusInfo = getContext().getString(R.string.wp_infection_control_covid_test_status_pending_subtext, orderProviderName, locationName, date);
                break;
            case NotDetected:
                status = TestStatusDetailRow.statusSubtext(context, testingStatus, covidTestResult);
                statusInfo = getContext().getString(R.string.wp_infection_control_covid_test_status_not_detected_subtext, locationName, date);
                break;
            case Detected:
                status = TestStatusDetailRow.statusSubtext(context, testingStatus, covidTestResult);
                statusInfo = getContext().getString(R.string.wp_infection_control_covid_test_status_detected_subtext, locationName, date);
                textColor = InfectionControlUtilities.alertColor;
                break;
            default:
                status = TestStatusDetailRow.statusText(context, testingStatus);
                statusInfo = getContext().getString(R.string.wp_infection_control_covid_test_status_unknown_subtext);
                break;
        }

        super.setStatusWithDivider( status, statusInfo, statusIcon, textColor, showDivider);
    }

    public static String statusText(Context context, CovidTestingStatus testingStatus) {
        switch (testingStatus) {
            case Pending:
                return context.getString(R.string.wp_infection_control_covid_test_status_pending);
            case NotDetected:
                return context.getString(R.string.wp_infection_control_covid_test_status_not_detected);
            case Detected:
                return context.getString(R.string.wp_infection_control_covid_test_status_detected);
            default:
                return context.getString(R.string.wp_infection_control_covid_test_status_unknown);
        }
    }

    public static String statusSubtext(Context context, CovidTestingStatus testingStatus, CovidTestResult covidTestResult) {
        // Missing results and dates computed as in the future are both shown as 0 days. For
        // example, a result 3 days old gives the status name, a newline, and the plural string for
        // 3. A result 2 days ahead gives -2, which is clamped to 0.
        int daysAgo = covidTestResult != null ? DateUtil.getDaysAgo(covidTestResult.getResultDate()) : 0;
        if (daysAgo < 0) {
            daysAgo = 0;
        }
        return TextUtils.join("\n", new String[] {
                TestStatusDetailRow.statusText(context, testingStatus),
                context.getResources().getQuantityString(R.plurals.wp_infection_control_covid_test_status_daysago, daysAgo, daysAgo)
        });
    }

    public void setTestResult(PatientCovidStatus patientCovidStatus, boolean showDivider, IPETheme theme) {
        super.setTheme(theme);

        // The first supporting result is treated as the latest. An empty list leads to the
        // no-result path in setTestStatus.
        CovidTestResult latestTestResult = patientCovidStatus.getSupportingTestResults().isEmpty() ? null : patientCovidStatus.getSupportingTestResults().get(0);

        // The organization name fills the location placeholders in the subtext, and the same info
        // decides whether the external-data icon appears.
        PEOrganizationInfo orgInfo = latestTestResult != null && latestTestResult.getOrganizationInfo() != null ? latestTestResult.getOrganizationInfo() : patientCovidStatus.getOrganizationInfo();
        setTestStatus(patientCovidStatus.getTestingStatus(), latestTestResult, orgInfo.getOrganizationName(), showDivider);
        super.setOrg(orgInfo);
    }
}
