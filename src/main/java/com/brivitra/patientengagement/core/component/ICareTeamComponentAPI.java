/*
 * Exposes the care team component: access checks and care-team fragments, either for a whole
 * patient or for one encounter.
 */
package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The public API surface for the Care Team Component.
 */
public interface ICareTeamComponentAPI extends IComponentAPI {
    ComponentAccessResult checkPatientCareTeamAccess(PatientContext patientContext);

    ComponentAccessResult checkEncounterCareTeamAccess(EncounterContext encounterContext);

    /**
     * Unlike getEncounterCareTeamFragment, this takes a context string and a contact name rather
     * than a title.
     */
    Fragment createEncounterCareTeamFragment(EncounterContext encounterContext, String contextString, String contactName);

    Fragment getPatientCareTeamFragment(PatientContext patientContext, String contextString);

    Fragment getEncounterCareTeamFragment(EncounterContext encounterContext, String title);
}
