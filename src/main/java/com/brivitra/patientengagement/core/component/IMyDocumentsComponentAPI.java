package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * My Documents offers both patient-level and encounter-level access checks; the list fragment
 * needs a patient, and the detail fragment needs an encounter.
 */
public  interface IMyDocumentsComponentAPI extends IComponentAPI{
    /**
     * Checks to see if the My Documents API has access to the given context. This will not
     * show toasts or anything like that, so
     * the given context should be an activity or ideally a fragment.
     *
     * @return a ComponentAccessResult representing the status of access to the current User Context
     */
    ComponentAccessResult checkMyDocumentsAccess(PatientContext patientContext);

    /**
     * Checks to see if the My Documents API has access to the Organization Context.
     * This will not show toasts or anything like that, so
     * the given context should be an activity or ideally a fragment.
     *
     * @param encounterContext the Organization (or Hub) context
     * @return a ComponentAccessResult representing the status of access to the given Organization Context
     */
    ComponentAccessResult checkMyDocumentsEncounterAccess(EncounterContext encounterContext);

    /**
     * Gets the My Documents fragment for the current user.
     *
     * @param patientContext the patient context
     * @param context This Context is used to get various resources like strings, and instantiate the fragment.
     * @return The My Documents fragment.
     */
    Fragment getMyDocumentsFragment(PatientContext patientContext, Context context);

    /**
     * Gets the My Documents document fragment for the current user and the given context.
     *
     * @param encounterContext the organization (or hub) context that may have identifying details
     * @param context the context to use
     * @param documentId represents the Document Id
     * @param isDocumentIdEncrypted whether the document ID is encrypted
     * @return The fragment that would be shown for the provided document ID.
     */
    Fragment getMyDocumentsDetailFragment(EncounterContext encounterContext, Context context, String documentId, boolean isDocumentIdEncrypted);

}
