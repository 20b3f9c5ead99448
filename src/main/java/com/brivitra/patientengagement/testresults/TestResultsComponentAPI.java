/*
 * Gatekeeper and factory for the test-results screens. Two check methods map a patient context to
 * a ComponentAccessResult, and two factory methods return a TestResultsFragment, or null when the
 * context cannot support one. Both checks first require a patient and an organization, returning
 * NOT_AUTHENTICATED otherwise, and then apply their own security-point rules.
 */
package com.brivitra.patientengagement.testresults;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.ITestResultsComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.testresults.fragments.TestResultsFragment;

/**
 * Public API for the Test Results Component.
 */

public class TestResultsComponentAPI implements ITestResultsComponentAPI {
    @Override
    public Fragment getEncounterTestResultsFragment(EncounterContext encounterContext, String encounterCsn) {
        // An encounter fragment needs a patient as well as the encounter context; without either,
        // the caller gets null instead of a fragment.
        if (encounterContext == null || encounterContext.getPatient() == null) {
            return null;
        }
        return TestResultsFragment.newEncounterInstance(encounterContext, encounterCsn);
    }

    @Override
    public ComponentAccessResult checkTestResultsAccess(PatientContext patientContext) {
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null)
            return ComponentAccessResult.NOT_AUTHENTICATED;

        // Order matters here. Holding DENYBEDSIDERESULTS blocks access before feature support is
        // checked, so a denied patient gets MISSING_SECURITY even at an organization lacking the
        // feature.
        if (patientContext.getPatient().hasSecurityPoint("DENYBEDSIDERESULTS"))
            return ComponentAccessResult.MISSING_SECURITY;
        else if (!patientContext.getOrganization().supportsFeature(SupportedFeature.TEST_RESULTS))
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        else
            return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public ComponentAccessResult checkTestResultsVisibility(PatientContext patientContext) {
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null)
            return ComponentAccessResult.NOT_AUTHENTICATED;

        // Visibility, unlike access, fails when the patient lacks the LABS point, and it ignores
        // feature support.
        if (!patientContext.getPatient().hasSecurityPoint("LABS"))
            return ComponentAccessResult.MISSING_SECURITY;
        else
            return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Fragment getTestResultsFragment(PatientContext patientContext, String orgId) {
        // Only a null context is rejected; orgId is passed on unchecked.
        if (patientContext == null)
            return null;

        return TestResultsFragment.newPatientInstance(patientContext, orgId);
    }
}
