package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Medications can be checked at patient level or encounter level; the two checks are separate
 * methods, and the fragment is built only from an encounter.
 */
public interface IMedicationsComponentAPI extends IComponentAPI {
    /**
     * Checks to see that the current user has access to the provided organization context authorization. This will not
     * show toasts or anything like that, so the given context should be an activity or ideally a fragment.
     *
     * @param encounterContext The organization context being checked.
     * @return ComponentAccessResult for the User Context being checked.
     */
    ComponentAccessResult checkMedicationsEncounterAccess(EncounterContext encounterContext);

    /**
     * Gets a Medications fragment.
     * @param encounterContext The organization context of the user.
     * @param csn CSN from the Context of the user
     * @return A fragment with the Medications information.
     */
    Fragment getMedicationsFragment(EncounterContext encounterContext, String csn);

    /**
     * Checks to see that the current user has access to Patient Context. This will not
     * show toasts or anything like that, so
     * the given context should be an activity or ideally a fragment.
     *
     * @param patientContext The Patient Context being checked.
     * @return a ComponentAccessResult representing the status of access to the Patient Context
     */
    ComponentAccessResult checkMedicationsAccess(PatientContext patientContext);
}
