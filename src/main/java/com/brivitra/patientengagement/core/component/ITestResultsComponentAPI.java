package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Interface to coordinate with the component implementation containing Test Results functionality.
 */

public interface ITestResultsComponentAPI extends IComponentAPI {
    /**
     * Checks to see if the Test Results component should show. This will not
     * show toasts or anything like that, so
     * the given context should be an activity or ideally a fragment.
     *
     * @return a ComponentAccessResult representing the visibility of Test Results
     */
    ComponentAccessResult checkTestResultsVisibility(PatientContext patientContext);

    /**
     * Gets the Test Results fragment for the current user.
     *
     * @param patientContext the patient context
     * @param instanceTag The identifier which, when combined with the user identifier, is used to uniquely identify a fragment.
     * @return The Test Results fragment.
     */
    Fragment getTestResultsFragment(PatientContext patientContext, String instanceTag);

    /**
     * Checks to see if the Test Results API has access to the given context. This will not
     * show toasts or anything like that, so
     * the given context should be an activity or ideally a fragment.
     *
     * @return a ComponentAccessResult representing the status of access to the given Patient Context
     */
    ComponentAccessResult checkTestResultsAccess(PatientContext patientContext);

    /**
     * Gets the Test Results fragment for the given organization context.
     *
     * @param encounterContext the organization (or hub) context that may have identifying details
     * @param instanceTag The identifier which, when combined with the user identifier, is used to uniquely identify a fragment.
     * @return The fragment that would be shown for the provided organization context.
     */
    Fragment getEncounterTestResultsFragment(EncounterContext encounterContext, String instanceTag);

}
