package com.brivitra.patientengagement.core.component;

import android.content.Context;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Callers check access before creating the Upcoming Orders web fragment.
 */
public interface IUpcomingOrdersComponentAPI extends IComponentAPI {
    /**
     * Checks to see if the Upcoming Orders API has access to the given context. This will not
     * show toasts or anything like that, so
     * the given context should be an activity or ideally a fragment.
     *
     * @return a ComponentAccessResult representing the status of access to the given Patient Context
     */
    ComponentAccessResult checkUpcomingOrdersAccess(PatientContext patientContext);

    /**
     * Creates the MyChartWebViewFragment which shows the web page of the upcoming orders
     * @param patientContext the patient context
     * @param context the specified context
     * @return MyChartWebViewFragment which shows the upcoming orders in the web view
     */
    MyChartWebViewFragment createUpcomingOrdersWebFragment(final PatientContext patientContext, final Context context);
}
