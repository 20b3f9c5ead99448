/*
 * Decides whether the continuing-care component may be used and builds its screen. Both access
 * checks take the patient and organization from their context and pass them to computeAccess.
 * getContinuingCareFragment opens a MyChart web view on the "continuingcare" page, with a
 * ContinuingCareFragmentManager that keeps the encounter.
 */
package com.brivitra.patientengagement.continuingcare;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IContinuingCareComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;

public class ContinuingCareComponentAPI implements IContinuingCareComponentAPI {
    /**
     * The checks run in order: a missing organization or patient gives NOT_AUTHENTICATED before
     * any security point is checked. A patient with the "DenyContinuingCare" security point gives
     * MISSING_SECURITY, and everyone else gets ACCESS_ALLOWED.
     */
    private ComponentAccessResult computeAccess(IPEPatient patient,
                                                IPEOrganization organization){

        if (organization == null || patient == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        if (patient.hasSecurityPoint("DenyContinuingCare")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;

    }
    @Override
     public Fragment getContinuingCareFragment(EncounterContext encounterContext, Context applicationContext, String launchContext){
        // The manager stores the encounter in its saved-state bundle, and its lifecycle hooks read
        // it back from there later.
        ContinuingCareFragmentManager manager = ContinuingCareFragmentManager.create(encounterContext);

        return MyChartWebViewFragment.newInstance(new MyChartWebArgs(encounterContext,encounterContext,"continuingcare",null),manager,launchContext, MyChartWebViewFragment.ButtonStyle.FINISH_LATER);
    }

    @Override
    public ComponentAccessResult checkPatientAccess(PatientContext patient){
        // The patient context itself must not be null. Only a null organization or patient inside
        // it is handled, by computeAccess.
        IPEOrganization org = patient.getOrganization();
        return computeAccess(patient.getPatient(),org);
    }

    @Override
    public ComponentAccessResult checkEncounterAccess(EncounterContext context){
        IPEOrganization org = context.getOrganization();
        return computeAccess(context.getPatient(),org);
    }
}
