/*
 * Decides whether a patient may open the upcoming orders feature, and builds the web fragment that
 * shows it. The access checks run in a fixed order and return the first failure. The fragment is
 * given a manager that holds the patient context for later ticket links.
 */
package com.brivitra.patientengagement.upcomingorders;

import android.content.Context;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IUpcomingOrdersComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;

/**
 * UpcomingOrdersComponentAPI provides features for the upcoming orders experience
 */

public class UpcomingOrdersComponentAPI implements IUpcomingOrdersComponentAPI {

    @Override
    public ComponentAccessResult checkUpcomingOrdersAccess(
            PatientContext patientContext
    ) {
        // Checks run in this order: login, then the security point, then server support. For
        // example, a patient lacking the security point at an organization without mobile web gets
        // MISSING_SECURITY, not MISSING_SERVER_UPDATE.
        IPEOrganization organization = patientContext.getOrganization();
        IPEPatient patient = patientContext.getPatient();
        if (organization == null || patient == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        if (!patient.hasSecurityPoint("UPCOMINGORDERS")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        if (!organization.supportsFeature(SupportedFeature.MOBILE_OPTIMIZED_WEB)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public MyChartWebViewFragment createUpcomingOrdersWebFragment(
            PatientContext patientContext,
            Context context
    ) {
        // The same patient context fills both context slots of the web args. The title comes from
        // resources, and no button is shown.
        return MyChartWebViewFragment.newInstance(
                new MyChartWebArgs(patientContext, patientContext, "upcomingorders", null),
                new UpcomingOrdersWebViewFragmentManager(patientContext),
                context.getString(R.string.wp_upcoming_orders_title),
                MyChartWebViewFragment.ButtonStyle.NONE
        );
    }

}
