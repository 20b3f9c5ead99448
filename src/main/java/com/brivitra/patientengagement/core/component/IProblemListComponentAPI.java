package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The Problem List fragment is built from an encounter plus a CSN, so callers run
 * checkProblemListEncounterAccess before getProblemListFragment.
 */
public interface IProblemListComponentAPI extends IComponentAPI {
    /**
     * Checks to see that the current user has access to the provided organization context. This will not
     * show toasts or anything like that, so the given context should be an activity or ideally a fragment.
     *
     * @return ComponentAccessResult for the User Context being checked.
     */
    ComponentAccessResult checkProblemListEncounterAccess(EncounterContext encounterContext);

    /**
     * Gets a Problem List fragment.
     * @param encounterContext The organization context of the user.
     * @param csn CSN from the Context of the user
     * @return A fragment with the Problem List information.
     */
    Fragment getProblemListFragment(EncounterContext encounterContext, String csn);

    /**
     * Checks to see that the current user has access to Patient Context. This will not
     * show toasts or anything like that, so
     * the given context should be an activity or ideally a fragment.
     *
     * @param patientContext The Patient Context being checked.
     * @return a ComponentAccessResult representing the status of access to the Patient Context
     */
    ComponentAccessResult checkProblemListAccess(PatientContext patientContext);
}
