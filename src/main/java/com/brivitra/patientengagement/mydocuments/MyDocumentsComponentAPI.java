/*
 * Decides whether the current patient may use the documents feature and builds the web view
 * fragments that show the document center. One checkAccess method serves both checks, and a
 * missing organization or patient means not authenticated. The general check requires a documents
 * security point, while the encounter check grants access unless a deny flag for bedside consents
 * is set. Each fragment builder pairs web arguments with a MyDocumentsWebViewFragmentManager whose
 * contexts are stored before the fragment is created, so the manager can restore them later.
 */
package com.brivitra.patientengagement.mydocuments;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IMyDocumentsComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.ArrayList;

public class MyDocumentsComponentAPI implements IMyDocumentsComponentAPI {

    private ComponentAccessResult checkAccess(@NonNull PatientContext patientContext, boolean checkBedsideConsents){
        IPEOrganization organization = patientContext.getOrganization();
        IPEPatient patient = patientContext.getPatient();

        if (organization == null || patient == null){
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        // Here the security point works in the opposite sense: having it denies access.
        if (checkBedsideConsents){
            return patient.hasSecurityPoint("DENYBEDSIDECONSENTS") ?
                            ComponentAccessResult.MISSING_SECURITY :
                            ComponentAccessResult.ACCESS_ALLOWED;
        }

        return patient.hasSecurityPoint("MYDOCUMENTS") ?
                        ComponentAccessResult.ACCESS_ALLOWED :
                        ComponentAccessResult.MISSING_SECURITY;
    }

    /**
     * Uses the organization's custom name for the feature when it exists and is not blank, and
     * otherwise the default title string.
     */
    private String resolveTitle(@NonNull Context context) {
        String customName = "";
        if (ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null) {
            customName = ContextProvider.getInstance().getOrganizationContext().getOrganization().getCustomString(context, IPEOrganization.OrganizationCustomString.MyDocuments);
        }

        if (StringUtils.isBlank(customName)) {
            customName = context.getResources().getString(R.string.wp_mydocuments_activity_title);
        }

        return customName;
    }

    @Override
    public Fragment getMyDocumentsFragment(@NonNull PatientContext patientContext, Context context) {
        String epicLinkSuffix = "documentcenter";
        MyChartWebArgs args = new MyChartWebArgs(patientContext, patientContext, epicLinkSuffix, null);
        MyDocumentsWebViewFragmentManager fragmentManager = new MyDocumentsWebViewFragmentManager();
        fragmentManager.setPatientContext(patientContext);
        // The overview fragment gets the resolved title and a close button.
        return MyChartWebViewFragment.newInstance(args, fragmentManager, resolveTitle(context), MyChartWebViewFragment.ButtonStyle.CLOSE);
    }

    @Override
    public ComponentAccessResult checkMyDocumentsEncounterAccess(@NonNull EncounterContext encounter) {
        return checkAccess(encounter, true);
    }

    @Override
    public ComponentAccessResult checkMyDocumentsAccess(@NonNull PatientContext patientContext) {
        return checkAccess(patientContext, false);
    }

    @Override
    public Fragment getMyDocumentsDetailFragment(@NonNull EncounterContext encounterContext, Context context, String title, boolean isAdmissionRelated) {
        // With no current encounter no fragment is built, and callers get null.
        IPEEncounter curEnc = encounterContext.getEncounter();
        if (curEnc == null){
            return null;
        }

        ArrayList<Parameter> parameters = new ArrayList<>();
        // Passes the encounter's identifier and UCI to the web page as parameters.
        parameters.add(new Parameter("nowEncounterCSN", curEnc.getIdentifier()));
        parameters.add(new Parameter("nowEncounterUCI", curEnc.getUci()));

        // Admission-related documents load a separate page. The detail fragment shows the caller's
        // title and no button.
        String refSuffix = isAdmissionRelated ? "documentcenteradmission" : "documentcenter";
        MyChartWebArgs args = new MyChartWebArgs(encounterContext, encounterContext, refSuffix, parameters);
        MyDocumentsWebViewFragmentManager fragmentManager = new MyDocumentsWebViewFragmentManager();
        fragmentManager.setEncounterContext(encounterContext);
        // The EncounterContext also serves as the patient context, so the manager can open
        // attachments for the encounter's patient.
        fragmentManager.setPatientContext(encounterContext);
        return MyChartWebViewFragment.newInstance(args, fragmentManager, title, MyChartWebViewFragment.ButtonStyle.NONE);
    }
}
