/*
 * Decides whether the problem list may be shown for a patient or for an encounter, and builds the
 * fragment for the encounter case. Both checks return NOT_AUTHENTICATED first when the context,
 * its patient or its organization is missing. They then test security points, and the encounter
 * check also requires server support for the problem list feature.
 */
package com.brivitra.patientengagement.problemlist;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IProblemListComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.problemlist.encounterspecific.ProblemListParentFragment;

public class ProblemListComponentAPI implements IProblemListComponentAPI {
    @Override
    public ComponentAccessResult checkProblemListAccess(PatientContext patientContext) {
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        // For patient-level access, the HealthIssues point must be present.
        if(!patientContext.getPatient().hasSecurityPoint("HealthIssues")){
            return ComponentAccessResult.MISSING_SECURITY;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Fragment getProblemListFragment(EncounterContext encounterContext, String screenTitle) {
        // Returns null instead of a fragment when the context or its patient is missing; the
        // organization is not checked here.
        if (encounterContext == null || encounterContext.getPatient() == null) {
            return null;
        }
        return ProblemListParentFragment.newInstance(encounterContext, screenTitle);
    }

    @Override
    public ComponentAccessResult checkProblemListEncounterAccess(EncounterContext encounterContext) {
        if (encounterContext == null || encounterContext.getPatient() == null || encounterContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        // Here the point works the other way: having DENYMyChartNowProblemList blocks access.
        if (encounterContext.getPatient().hasSecurityPoint("DENYMyChartNowProblemList")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        // Tested after security, so a patient who lacks access and whose server lacks the feature
        // gets MISSING_SECURITY.
        if (!encounterContext.getOrganization().supportsFeature(SupportedFeature.PROBLEM_LIST)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }
}
