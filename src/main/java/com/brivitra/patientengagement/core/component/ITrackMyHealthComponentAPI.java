package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Interface to coordinate with the component implementation containing Track my Health functionality.
 */
public interface ITrackMyHealthComponentAPI extends IComponentAPI{

    /**
     * Creates an Intent to go to the Track my Health page
     * @param patientContext The patient context
     * @param context This context is used to get various resources
     * @return the intent which can be used to view the Track My Health page.
     */
    Intent createTrackMyHealthIntent(PatientContext patientContext, Context context);
}
