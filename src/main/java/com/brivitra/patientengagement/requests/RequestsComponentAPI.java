/*
 * Supplies the encounter requests screen and its access check. The fragment factory builds web
 * args for the "requests" action, carrying the encounter's identifier and UCI. It pairs them with
 * a requests manager created with the encounter context already saved.
 */
package com.brivitra.patientengagement.requests;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IRequestsComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;

import java.util.ArrayList;

public class RequestsComponentAPI implements IRequestsComponentAPI {

    /**
     * Checks run in order: missing organization or patient, then the bedside deny point. Unlike
     * the questionnaire checks, there is no server-feature test.
     */
    @Override
    public ComponentAccessResult checkRequestsAccess(EncounterContext encounterContext) {
        IPEOrganization organization = encounterContext.getOrganization();
        IPEPatient patient = encounterContext.getPatient();
        if (organization == null || patient == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        if (patient.hasSecurityPoint("DENYBEDSIDEREQUESTS")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Fragment getRequestsFragment(EncounterContext encounterContext, Context context, String tutorialLocation) {
        // Returns null when the context holds no encounter, so callers must handle a missing
        // fragment.
        IPEEncounter encounter = encounterContext.getEncounter();
        if (encounter == null) {
            return null;
        }
        ArrayList<Parameter> parameterList = new ArrayList<>();
        // Same encounter parameters as the encounter questionnaire view.
        parameterList.add(new Parameter("nowencountercsn", encounter.getIdentifier()));
        parameterList.add(new Parameter("nowencounteruci", encounter.getUci()));

        MyChartWebArgs args = new MyChartWebArgs(encounterContext, encounterContext, "requests", parameterList);
        // create saves the encounter into the manager before the fragment exists, so its create
        // callback can load the requests tutorial.
        MyChartWebViewFragmentManager manager = RequestsWebViewFragmentManager.create(encounterContext);

        // tutorialLocation fills the title slot of newInstance.
        return MyChartWebViewFragment.newInstance(
                args,
                manager,
                tutorialLocation,
                MyChartWebViewFragment.ButtonStyle.FINISH_LATER);
    }
}
