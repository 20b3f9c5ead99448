/*
 * Exposes the billing component: an access check per patient, an argument Bundle built from a user
 * action and parameters, and MyChart web view fragments for the billing summary and for the
 * billing web page.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.os.Bundle;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.List;

/**
 * The public API surface for the Billing Component.
 */
public interface IBillingComponentAPI extends IComponentAPI {

    ComponentAccessResult checkBillingAccess(PatientContext patientContext);

    /**
     * Packs the user action and the parameter list into a Bundle for a billing web view.
     */
    Bundle buildBillingArguments(Context applicationContext, String userAction, List<Parameter> parameters);

    MyChartWebViewFragment getBillingSummaryFragment(Context applicationContext);

    MyChartWebViewFragment getBillingWebFragment(Context applicationContext, PatientContext patientContext);
}
