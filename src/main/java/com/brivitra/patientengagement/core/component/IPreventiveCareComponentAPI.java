package com.brivitra.patientengagement.core.component;

import android.content.Context;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * An interface for handling Preventive Care.
 */
public interface IPreventiveCareComponentAPI extends IComponentAPI {
    /**
     * Creates a Preventive Care Web Page
     *
     * @param patientContext the patient context
     * @param context The context to be used to instantiate the web view.
     * @return the MyChartWebViewFragment with the Preventive Care web page instantiated
     */
    MyChartWebViewFragment createPreventiveCareWebFragment(PatientContext patientContext, Context context);
}
