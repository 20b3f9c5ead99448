/*
 * Exposes the education component: education fragments by id for a patient or an encounter, three
 * separate access checks, and a factory for a MyChart web view that shows one piece of education
 * content.
 */
package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The public API surface for the education component.
 */
public interface IEducationComponentAPI extends IComponentAPI {

    Fragment getEducationFragment(PatientContext patientContext, String educationId);

    Fragment getEncounterEducationFragment(EncounterContext encounterContext, String educationId);

    /**
     * checkEducationAccess and checkPatientEducationAccess are separate methods that take the same
     * PatientContext.
     */
    ComponentAccessResult checkEducationAccess(PatientContext patientContext);

    ComponentAccessResult checkEncounterEducationAccess(EncounterContext encounterContext);

    ComponentAccessResult checkPatientEducationAccess(PatientContext patientContext);

    /**
     * The title, video link, plain text and HTML text are the content to show.
     * isLaunchedFromEducationList records whether the education list opened it, buttonStyle picks
     * the web view's button, and componentManagerType is passed through as a string.
     */
    MyChartWebViewFragment createEducationWebFragment (PatientContext patientContext,
                                                       String educationTitle,
                                                       String educationVideoLink,
                                                       String educationText,
                                                       String educationHtmlText,
                                                       boolean isLaunchedFromEducationList,
                                                       MyChartWebViewFragment.ButtonStyle buttonStyle,
                                                       String componentManagerType);
}
