/*
 * Decides whether a patient or encounter context may use education features, and builds the
 * fragments that show them. Each access check returns a result based on whether a patient and
 * organization are present, which security points the patient holds, and which features the
 * organization supports. The checks test these conditions in different orders. The fragment
 * factories choose between a web view fragment and a titles fragment, and they build web view
 * fragments with request parameters and with the context placed in their argument bundle.
 */
package com.brivitra.patientengagement.education;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IEducationComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.education.titles.EducationTitlesFragment;
import com.brivitra.patientengagement.education.views.EducationWebViewFragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The Education component API.
 */
public class EducationComponentAPI implements IEducationComponentAPI {

    @Override
    public ComponentAccessResult checkPatientEducationAccess(PatientContext patientContext) {
        // Requires the EDUCATIONLIST security point; patientContext must not be null, because
        // checkAccess reads from it directly.
        return checkAccess(patientContext, false);
    }

    @Override
    public ComponentAccessResult checkEducationAccess(PatientContext patientContext) {
        // Unlike checkAccess, this check handles a null context, and it tests the feature before
        // security. An organization lacking the feature therefore reports MISSING_SERVER_UPDATE
        // even when the patient also lacks PATIENTHANDOUTS.
        if (patientContext == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
            
        }else if (patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;

        }else if (!patientContext.getOrganization().supportsFeature(SupportedFeature.EDUCATION)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;

        }else if (!patientContext.getPatient().hasSecurityPoint(HANDOUT_VIEW)) {
            return ComponentAccessResult.MISSING_SECURITY;

        } else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }

    @Override
    public ComponentAccessResult checkEncounterEducationAccess(EncounterContext encounterContext) {
        // The encounter check inverts the security rule: access requires the deny point to be
        // absent.
        return checkAccess(encounterContext, true);
    }

    @Override
    public Fragment getEducationFragment(PatientContext patientContext, String educationId) {

        // When the organization supports MO_EDUCATION, the web fragment is returned and
        // educationId is not used.
        if (isMoEducationEnabled(patientContext)) {
            return createEducationFragment(patientContext);
        }

        return EducationTitlesFragment.newPatientInstance(patientContext, educationId);
    }

    /**
     * To be used with Mo Education.
     * @param patientContext The patient context for the current session.
     * @return The education web view fragment based on the given configuration.
     */
    public MyChartWebViewFragment createEducationFragment(PatientContext patientContext) {
        EducationWebViewFragmentManager educationFragmentManager = new EducationWebViewFragmentManager(patientContext);
        List<Parameter> additionalParameters = new ArrayList<>();

        // For an encounter, the encounter identifier and UCI are sent as extra parameters, and the
        // encounter context is passed as both context arguments.
        boolean isEncounter = patientContext instanceof EncounterContext;
        MyChartWebArgs myChartWebArgs;
        if (isEncounter) {
            EncounterContext encounterContext = (EncounterContext) patientContext;
            additionalParameters.add(new Parameter(NOW_ENCOUNTER_CSN, encounterContext.getEncounter().getIdentifier()));
            additionalParameters.add(new Parameter(NOW_ENCOUNTER_UCI, encounterContext.getEncounter().getUci()));
            myChartWebArgs = new MyChartWebArgs(encounterContext, encounterContext, URL_FRAGMENT_FOR_EDUCATION, additionalParameters, new PEOrganizationInfo());
        }else{
            myChartWebArgs = new MyChartWebArgs(patientContext, patientContext, URL_FRAGMENT_FOR_EDUCATION, additionalParameters, new PEOrganizationInfo());
        }

        MyChartWebViewFragment myChartWebViewFragment = MyChartWebViewFragment.newInstance(myChartWebArgs, educationFragmentManager, null, MyChartWebViewFragment.ButtonStyle.CLOSE);

        // The context is stored in the fragment's arguments under a key that names its kind. If
        // newInstance left no bundle, a new one is created and attached so the key is still
        // present.
        Bundle arguments = myChartWebViewFragment.getArguments();
        if (arguments != null){
            if (isEncounter) {
                arguments.putParcelable("KEY_ENCOUNTER_CONTEXT", patientContext);
            }else{
                arguments.putParcelable("KEY_PATIENT_CONTEXT", patientContext);
            }
        }else{
            arguments = new Bundle();
            if (isEncounter) {
                arguments.putParcelable("KEY_ENCOUNTER_CONTEXT", patientContext);
            } else {
                arguments.putParcelable("KEY_PATIENT_CONTEXT", patientContext);
            }
            myChartWebViewFragment.setArguments(arguments);
        }

        return myChartWebViewFragment;
    }

    @Override
    public Fragment getEncounterEducationFragment(EncounterContext patientContext, String educationId) {
        return EducationTitlesFragment.newEncounterInstance(patientContext, educationId);
    }
    @Override
    public MyChartWebViewFragment createEducationWebFragment(PatientContext patientContext, String iedId, String ltkId, String ltkInstant, String iedInstant, boolean isReport, MyChartWebViewFragment.ButtonStyle buttonStyle, String iedKey) {
        // Returns null unless the context, patient and organization are all present.
        if (checkContextAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        ArrayList<Parameter> additionalParameters = new ArrayList<>();
        additionalParameters.add(new Parameter("iedID", iedId));
        additionalParameters.add(new Parameter("ltkID", ltkId));
        additionalParameters.add(new Parameter("ltkInstant", ltkInstant));
        IPEOrganization organization = patientContext.getOrganization();
        // The iedKey parameter is added only when the organization supports EMMI_EDUCATION.
        if(organization != null && organization.supportsFeature(SupportedFeature.EMMI_EDUCATION)){
            additionalParameters.add(new Parameter("iedKey", iedKey));
        }

        if(patientContext != null) {
            // The page name and the iedID, ltkID and ltkInstant parameters go into the args, while
            // iedInstant is passed to both the manager and the fragment.
            MyChartWebArgs myChartWebArgs = new MyChartWebArgs(patientContext, patientContext, "patienteducation", additionalParameters);
            EducationWebViewFragmentManager educationWebViewFragmentManager = new EducationWebViewFragmentManager(isReport, iedInstant, patientContext, ltkId,ltkInstant);
            return MyChartWebViewFragment.newInstance(myChartWebArgs, educationWebViewFragmentManager, iedInstant, buttonStyle);
        }else{
            return null;
        }
    }

    /**
     * Shared by the patient and encounter checks. A missing patient or organization gives
     * NOT_AUTHENTICATED. Security is checked before the feature, so a patient lacking security
     * gets MISSING_SECURITY even on an organization without the feature.
     */
    private ComponentAccessResult checkAccess(PatientContext patientContext, boolean isEncounter) {
        IPEPatient patient = patientContext.getPatient();
        IPEOrganization organization = patientContext.getOrganization();

        if (patient == null || organization == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;

        }else{
            boolean hasRequiredSecurity;
            if (isEncounter) {
                hasRequiredSecurity = !patient.hasSecurityPoint(BEDSIDE_EDUCATION_DENY);
            }else{
                hasRequiredSecurity = patient.hasSecurityPoint(EDUCATION_ENABLE);
            }

            if (!hasRequiredSecurity) {
                return ComponentAccessResult.MISSING_SECURITY;

            }else if (!organization.supportsFeature(SupportedFeature.EDUCATION)) {
                return ComponentAccessResult.MISSING_SERVER_UPDATE;

            } else {
                return ComponentAccessResult.ACCESS_ALLOWED;
            }
        }
    }

    /**
     * A null organization counts as disabled.
     */
    private boolean isMoEducationEnabled(PatientContext patientContext) {
        IPEOrganization organization = patientContext.getOrganization();
        return organization != null && organization.supportsFeature(SupportedFeature.MO_EDUCATION);
    }

    /**
     * Security point names checked against the patient; the encounter deny point blocks access
     * when the patient holds it.
     */
    private static final String HANDOUT_VIEW = "PATIENTHANDOUTS";
    private static final String EDUCATION_ENABLE = "EDUCATIONLIST";
    private static final String BEDSIDE_EDUCATION_DENY = "DENYBEDSIDEEDUCATION";
    private static final String NOW_ENCOUNTER_CSN = "nowEncounterCSN";
    private static final String NOW_ENCOUNTER_UCI = "nowEncounterUCI";
    private static final String URL_FRAGMENT_FOR_EDUCATION = "education";

    /**
     * Checks only that the context, patient and organization are present, not security points or
     * features.
     */
    public ComponentAccessResult checkContextAccess(PatientContext patientContext) {
        if(patientContext != null && patientContext.getPatient() != null && patientContext.getOrganization() != null){
            return ComponentAccessResult.ACCESS_ALLOWED;
        }else{
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
    }
}
