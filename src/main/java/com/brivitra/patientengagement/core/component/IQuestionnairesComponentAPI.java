package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.ArrayList;

/**
 * Questionnaires functionality that allows users to complete questionnaires via a web view.
 */
public interface IQuestionnairesComponentAPI extends IComponentAPI {
    /**
     * Checks to see if the Questionnaires API has access to the given User context. This will not
     * show toasts or anything like that, so
     * the given context should be an activity or ideally a fragment.
     *
     * @return a ComponentAccessResult representing the status of access to the current User Context
     */
    ComponentAccessResult checkQuestionnairesAccess(PatientContext patientContext);

    /**
     * Gets the list of questionnaires for the current user.
     *
     * @param patientContext the patient context
     * @param context the context to use
     * @return The fragment to be shown for the Questionnaire fragment
     */
    Fragment getQuestionnairesFragment(PatientContext patientContext, Context context);

    /**
     * Checks to see if the Questionnaires component should show. This will not
     * show toasts or anything like that, so the given context should be an activity or ideally a fragment.
     *
     * @return a ComponentAccessResult representing the visibility of Questionnaires
     */
    ComponentAccessResult checkQuestionnairesVisibility(PatientContext patientContext);

    /**
     * Gets the Questionnaire Detail fragment for the current user.
     *
     * @param patientContext the patient context
     * @param context the context to use
     * @param questionId The string questionnaire ID used to display the correct questionnaire details.
     * @return The detail fragment that would be shown of a given questionnaire.
     */
    Fragment getQuestionnairesDetailFragment(PatientContext patientContext, Context context, String questionId);

    /**
     * Checks to see that the current user has access to questionnaires. This will not
     * show toasts or anything like that, so the given context should be an activity or ideally a fragment.
     *
     * @return ComponentAccessResult for the User Context being checked.
     */
    ComponentAccessResult checkQuestionnairesEncounterAccess(EncounterContext encounterContext);

    /**
     * Gets the Questionnaires fragment for the given encounter context.
     *
     * @param encounterContext The organization context within which questionnaires should be shown
     * @param context the context
     * @param csn The CSN from the organization context
     * @return The Questionnaires fragment for the current encounter
     */
    Fragment getEncounterQuestionnairesFragment(EncounterContext encounterContext, Context context, String csn);

    /**
     * Checks to see that the current user has access to setup for questionnaires. This will not
     * show toasts or anything like that, so the given context should be an activity or ideally a fragment.
     *
     * @return a ComponentAccessResult representing the status of access to the Patient Context
     */
    ComponentAccessResult checkQuestionnairesSetupAccess(PatientContext patientContext);

    /**
     * Create the MyChartWeb Args associated with Questionnaires.
     * @param patientContext The PatientContext of the Questionnaires to be retrieved.
     * @param args The Parameters array which contains all Args.
     * @return The resulting MyChartWebArgs for Questionnaires.
     */
    MyChartWebArgs createQuestionnairesWebArgs(PatientContext patientContext, ArrayList<Parameter> args);

    /**
     * Create the MyChartWeb args associated with Questionnaires.
     * @param patientContext The PatientContext of the Questionnaires to be retrieved.
     * @param args The Parameters array which contains all Args.
     * @return The resulting MyChartWebArgs for Questionnaires.
     */
    MyChartWebArgs createQuestionnairesArgs(PatientContext patientContext, ArrayList<Parameter> args);
}
