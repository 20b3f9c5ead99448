/*
 * Exposes the medications component to its host: one method builds the encounter medications
 * screen, and two methods check access, one for an encounter context and one for a patient
 * context. Each access check runs its tests in a fixed order, and the first failing test picks the
 * result. Missing session data yields NOT_AUTHENTICATED before any security or feature test runs,
 * so the later calls never dereference a null patient or organization.
 */
package com.brivitra.patientengagement.medications;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IMedicationsComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.medications.fragments.EncounterSpecificMedicationsParentFragment;

/**
 * Medications implementation of the IMedicationsComponentAPI.
 */
public class MedicationsComponentAPI implements IMedicationsComponentAPI {
    @Override
    public Fragment getMedicationsFragment(EncounterContext encounterContext, @Nullable String activityTitle) {
        // Returns null instead of a fragment when there is no context or patient, so callers must
        // handle a null result.
        if (encounterContext == null || encounterContext.getPatient() == null) {
            return null;
        }
        return EncounterSpecificMedicationsParentFragment.newInstance(encounterContext, activityTitle);
    }

    @Override
    public ComponentAccessResult checkMedicationsEncounterAccess(EncounterContext encounterContext) {
        if (encounterContext == null || encounterContext.getPatient() == null || encounterContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        // Here the security point acts as a deny flag, so holding it blocks access. The patient
        // check below works the other way and requires its point to be present.
        if (encounterContext.getPatient().hasSecurityPoint("DENYMyChartNowMedications")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        // Feature support is tested only after security, so a patient who is both denied and on a
        // server without the feature gets MISSING_SECURITY.
        if (!encounterContext.getOrganization().supportsFeature(SupportedFeature.ENCOUNTERSPECIFIC_MEDICATIONS)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public ComponentAccessResult checkMedicationsAccess(PatientContext patientContext) {
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        // Unlike the encounter check, this path does not test any server feature.
        if (!patientContext.getPatient().hasSecurityPoint("MedsReview")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }
}
