package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The To-Do contract separates visibility, access and setup checks; callers run the relevant check
 * before building a To-Do fragment or web view.
 */
public interface IToDoComponentAPI extends IComponentAPI {
    /**
     * Checks to see if the To-do component should show. This will not
     * show toasts or anything like that, so the given context should be an activity or ideally a fragment.
     *
     * @return a ComponentAccessResult representing the visibility of To-do
     */
    ComponentAccessResult checkToDoVisibility(PatientContext patientContext);

    /**
     * Checks to see if the To-do API has access to the given context. This will not
     * show toasts or anything like that, so
     * the given context should be an activity or ideally a fragment.
     *
     * @return a ComponentAccessResult representing the status of access to the current User Context
     */
    ComponentAccessResult checkToDoAccess(PatientContext patientContext);

    /**
     * Checks whether setup is needed for ToDo
     * @param patientContext the patient context
     * @return A ComponentAccessResult indicating whether setup is needed.
     */
    ComponentAccessResult checkToDoSetupAccess(PatientContext patientContext);

    /**
     * Gets the To-Do fragment to show the list of all items to do for the given context.
     * @param patientContext the patient context
     * @param context the context to use
     * @return The fragment that should be shown, which represents a set of To-Do items
     */
    Fragment getToDoListFragment(PatientContext patientContext, Context context);

    /**
     * Gets the To-Do fragment to show the list of all items to do for the given context.
     *
     * @param patientContext the patient context
     * @param context This Context is used to get various resources like strings, and instantiate the fragment.
     * @param instanceTag The instance tag which may contain identifying details
     * @param contextTitle the context title
     * @return The fragment that should be shown, which represents a set of To-Do items for the given context
     */
    Fragment getToDoFragment(PatientContext patientContext, Context context, String instanceTag, String contextTitle);

    /**
     * Gets the To-Do fragment to show the details of a single To-Do item.
     *
     * @param patientContext the patient context
     * @param context the context to use
     * @param isTaskIdEncrypted whether the task ID is encrypted
     * @return The fragment that should be shown, which represents a single To Do item from the given context
     */
    Fragment getToDoDetailFragment(PatientContext patientContext, Context context, boolean isTaskIdEncrypted);

    /**
     * Updates a To-do item.
     *
     * @param patientContext the patient context
     * @param context the context to use
     * @param instanceTag the instance tag which may contain identifying details
     * @param taskId The id of the To Do Item being updated
     * @param response an Integer representing the item's response
     * @param meaningId the meaning id
     */
    void updateToDoItem(PatientContext patientContext, Context context, String instanceTag, String taskId, int response, int meaningId);

    /**
     * Create a To Do web view fragment.
     *
     * @param patientContext the patient context
     * @param context This Context is used to get various resources like strings, and instantiate the MyChartWebViewFragment.
     * @param instanceTag the instance tag which may contain identifying details
     * @param contextTitle the context title
     * @return The created To Do web view fragment
     */
    MyChartWebViewFragment createToDoWebView(PatientContext patientContext, Context context, String instanceTag, String contextTitle);

    /**
     * Launches To Do
     *
     * @param patientContext the patient context
     * @param context This Context is used to get various resources like strings.
     * @param instanceTag The instance tag which may contain identifying information
     * @param contextTitle the context title
     * @param switchToOrganizationContext whether to switch to the organization context
     */
    void launchToDo(PatientContext patientContext, Context context, String instanceTag, String contextTitle, boolean switchToOrganizationContext);

    /**
     * Creates the To-Do Items web fragment.
     *
     * @param patientContext the patient context
     * @param context the context to use
     * @param instanceTag The instance tag which may contain identifying information
     * @param contextTitle the context title
     * @param meaningId the meaning id
     * @return MyChartWebViewFragment
     */
    MyChartWebViewFragment createToDoWebFragment(PatientContext patientContext, Context context, String instanceTag, String contextTitle, int meaningId);

    /**
     * Create web args for the To Do items.
     *
     * @param patientContext the patient context
     * @param context the context to use
     * @param instanceTag the instance tag which may contain identifying information
     * @param contextTitle the context title
     * @param isNoEmbed the no-embed flag
     * @return the create web args
     */
    Bundle createToDoArgs(PatientContext patientContext, Context context, String instanceTag, String contextTitle, boolean isNoEmbed);
}
