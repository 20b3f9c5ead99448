/*
 * Renders one COVID test result as a history row. The result status picks the headline and tint,
 * and the result date becomes the subtext passed to HxStatusRow.setStatus.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.CovidTestResult;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities;

public class HxTestStatusRow extends HxStatusRow {

    public HxTestStatusRow(Context context) {
        super(context);
    }

    public HxTestStatusRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HxTestStatusRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTestStatus(CovidTestResult testResult) {
        String primaryText = null;
        // Every shown result uses the test-result icon. Only Detected adds the shared alert tint;
        // NotDetected leaves iconColor null, so no tint is applied.
        Integer statusIcon = R.drawable.status_test_result;
        Integer iconColor = null;
        switch (testResult.getStatus()) {
            // Unknown and Pending results have no row, so this row is hidden and setStatus is
            // skipped.
            case Unknown:
            case Pending:
                //View should be hidden for this case.
                setVisibility(View.GONE);
                return;
            case NotDetected:
                primaryText = getResources().getString(R.string.wp_infection_control_covid_hx_test_not_detected);
                break;
            case Detected:
                primaryText = getResources().getString(R.string.wp_infection_control_covid_hx_test_detected);
                iconColor = InfectionControlUtilities.alertColor;
                break;
        }

        // The result date is formatted as medium month-date-year. A status not handled by the
        // switch reaches this line with a null headline.
        String subText = DateUtil.formatDate(testResult.getResultDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR);
        super.setStatus(primaryText, subText, statusIcon, iconColor);
    }
}
