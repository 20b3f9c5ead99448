/*
 * Builds the questionnaire screens and their access checks for the component layer. Each fragment
 * factory pairs a MyChartWebArgs (context, action name, optional parameters) with a fragment
 * manager. The list view gets a QuestionnairesWebViewFragmentManager. The detail view, opened from
 * an epichttp value, gets a QuestionnairesAnswerWebViewFragmentManager. The encounter view gets a
 * manager preloaded with the encounter context. Every access check uses the same order: a missing
 * organization or patient gives NOT_AUTHENTICATED, then security points are tested, then the
 * MOBILE_OPTIMIZED_WEB feature.
 */
package com.brivitra.patientengagement.questionnaires;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IQuestionnairesComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.ArrayList;

public class QuestionnairesComponentAPI implements IQuestionnairesComponentAPI {

    /**
     * The patient context fills both context arguments of MyChartWebArgs, and no parameters are
     * sent. The title is resolved once, when the fragment is created.
     */
    @Override
    public Fragment getQuestionnairesFragment(PatientContext patientContext, Context context) {
        return MyChartWebViewFragment.newInstance(
                new MyChartWebArgs(patientContext, patientContext, "Questionnaires", null),
                new QuestionnairesWebViewFragmentManager(),
                getQuestionnairesTitle(context),
                MyChartWebViewFragment.ButtonStyle.FINISH_LATER );
    }

    /**
     * This method is used to get the questionnaire title
     * 1. if the organization has a custom questionnaires string, use it
     * 2. otherwise use the default title resource
     * @param context the context to use
     * @return the questionnaires title
     */
    private String getQuestionnairesTitle(Context context) {
        // Starts empty so that, when there is no organization, the blank check below falls back to
        // the resource title.
        String title = "";

        // The organization context and its organization must both be non-null before the custom
        // string is requested. If either is missing, the title stays empty.
        if( ContextProvider.getInstance().getOrganizationContext() != null
                && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null ) {

            IPEOrganization organization = ContextProvider.getInstance().getOrganizationContext().getOrganization();
            title = organization.getCustomString( context, IPEOrganization.OrganizationCustomString.QUESTIONNAIRES );
        }
        // A custom string that StringUtils.isBlank rejects is replaced by the default title
        // resource.
        title = StringUtils.isBlank( title ) ?
                context.getResources().getString( R.string.wp_questionnaires_activity_title ) : title;

        return title;
    }

    /**
     * Uses the action "questionnaire" and passes the caller's parameter list on as given.
     */
    @Override
    public MyChartWebArgs createQuestionnairesWebArgs(PatientContext patientContext, ArrayList<Parameter> parameters) {
        return createWebArgs(patientContext, parameters, "questionnaire");
    }

    /**
     * Access needs only the HISTORYQUESTIONNAIRE security point, plus the shared authentication
     * and server-feature checks.
     */
    @Override
    public ComponentAccessResult checkQuestionnairesAccess(PatientContext patientContext) {
        return checkSecurityPointAccess(patientContext, "HISTORYQUESTIONNAIRE");
    }

    /**
     * Visibility has the same shape as the access check but needs GENERALQUESTIONNAIRE instead.
     */
    @Override
    public ComponentAccessResult checkQuestionnairesVisibility(PatientContext patientContext) {
        return checkSecurityPointAccess(patientContext, "GENERALQUESTIONNAIRE");
    }

    /**
     * The epichttp value travels as the only parameter of the "handleepichttp" action. The answer
     * manager makes listeners reload their data when this page stops.
     */
    @Override
    public Fragment getQuestionnairesDetailFragment(PatientContext patientContext, Context context, String epichttp) {
        ArrayList<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter("epichttp", epichttp));

        return MyChartWebViewFragment.newInstance(
                new MyChartWebArgs(patientContext, patientContext, "handleepichttp", parameters),
                new QuestionnairesAnswerWebViewFragmentManager(),
                getQuestionnairesTitle(context),
                MyChartWebViewFragment.ButtonStyle.FINISH_LATER);
    }

    /**
     * Same as createQuestionnairesWebArgs except for the action name "historyquestionnaire".
     */
    @Override
    public MyChartWebArgs createQuestionnairesArgs(PatientContext patientContext, ArrayList<Parameter> parameters) {
        return createWebArgs(patientContext, parameters, "historyquestionnaire");
    }

    /**
     * Uses the non-bedside rule, so a patient holding either general or history questionnaire
     * security is allowed.
     */
    @Override
    public ComponentAccessResult checkQuestionnairesSetupAccess(PatientContext patientContext) {
        return checkQuestionnaireAccess(patientContext, false);
    }

    /**
     * Returns null when the encounter context holds no encounter, so callers must handle a missing
     * fragment. Here tutorialLocation takes the slot the other factories fill with the title.
     */
    @Override
    public Fragment getEncounterQuestionnairesFragment(EncounterContext encounterContext, Context context, String tutorialLocation) {
        IPEEncounter encounter = encounterContext.getEncounter();
        if (encounter == null) {
            return null;
        }
        // The encounter's identifier and UCI go to the web page as nowencountercsn and
        // nowencounteruci.
        ArrayList<Parameter> parameterList = new ArrayList<>();
        parameterList.add(new Parameter("nowencountercsn", encounter.getIdentifier()));
        parameterList.add(new Parameter("nowencounteruci", encounter.getUci()));

        MyChartWebArgs args = new MyChartWebArgs(encounterContext, encounterContext,
                                                 "Questionnaires", parameterList);
        QuestionnairesWebViewFragmentManager manager = new QuestionnairesWebViewFragmentManager();
        // Stores the encounter in the manager's saved state before the fragment exists, so
        // onFragmentCreate can restore it and load the tutorial.
        manager.saveEncounterContext(encounterContext);

        return MyChartWebViewFragment.newInstance(
                args,
                manager,
                tutorialLocation,
                MyChartWebViewFragment.ButtonStyle.FINISH_LATER);
    }

    /**
     * Uses the bedside rule: access is refused only when the patient holds the deny point.
     */
    @Override
    public ComponentAccessResult checkQuestionnairesEncounterAccess(EncounterContext encounterContext) {
        return checkQuestionnaireAccess(encounterContext, true);
    }

    /**
     * Checks if user can access bedside or general questionnaires.
     * @param patientContext the context to check
     * @param bedside whether to check bedside access
     * @return the resulting error if any
     */
    private ComponentAccessResult checkQuestionnaireAccess(PatientContext patientContext, boolean bedside) {
        IPEOrganization organization = patientContext.getOrganization();
        IPEPatient patient = patientContext.getPatient();
        if( organization != null && patient != null ) {
            // Example for bedside=false: a patient with only GENERALQUESTIONNAIRE gives !true &&
            // !false = false and passes, while a patient with neither point gives true and is
            // refused. For bedside=true, the deny point alone decides.
            if (bedside ? patient.hasSecurityPoint("DENYBEDSIDEGENERALQUESTIONNAIRES") :
                          !patient.hasSecurityPoint("GENERALQUESTIONNAIRE") &&
                          !patient.hasSecurityPoint("HISTORYQUESTIONNAIRE")) {
                return ComponentAccessResult.MISSING_SECURITY;
            }
            // The feature is checked only after security passes. A patient lacking both gets
            // MISSING_SECURITY, not MISSING_SERVER_UPDATE.
            if(!organization.supportsFeature(SupportedFeature.MOBILE_OPTIMIZED_WEB)) {
                return ComponentAccessResult.MISSING_SERVER_UPDATE;
            }
        } else {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Same ordering as checkQuestionnaireAccess, but with exactly one required security point.
     */
    private ComponentAccessResult checkSecurityPointAccess(PatientContext patientContext, String securityPoint) {
        IPEOrganization organization = patientContext.getOrganization();
        IPEPatient patient = patientContext.getPatient();
        if( organization != null && patient != null ) {
            if (!patient.hasSecurityPoint(securityPoint)) {
                return ComponentAccessResult.MISSING_SECURITY;
            }
            if (!organization.supportsFeature(SupportedFeature.MOBILE_OPTIMIZED_WEB)) {
                return ComponentAccessResult.MISSING_SERVER_UPDATE;
            }
        } else {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Used to create the MyChartWebArgs object for questionnaires using the parameters the user passed in and the action
     * @param patientContext the context to use
     * @param parameters the parameters to pass
     * @param action the web action
     * @return the created web args
     */
    private MyChartWebArgs createWebArgs(PatientContext patientContext, ArrayList<Parameter> parameters, String action) {
        // A thin wrapper: both context arguments are the same patient context.
        return new MyChartWebArgs(patientContext, patientContext, action, parameters);
    }
}
