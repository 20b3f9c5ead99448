package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Access to test result details depends on both the patient and the provider organization.
 */
public interface ITestResultDetailComponentAPI extends IComponentAPI {

    /**
     * Checks whether the Test Result Detail component has access for the given Patient Context and Provider
     * @param patientContext The patient context.
     * @param provider The provider initiating the check.
     * @return a ComponentAccessResult representing the status of access
     */
    ComponentAccessResult checkTestResultDetailAccess(PatientContext patientContext, IOrganizationInfo provider);

    /**
     * Creates an Intent to go to the Test Result Detail Activity
     * @param patientContext The patient context.
     * @param encounterContext The encounter context.
     * @param context This context is used to get access to current context.
     * @param labId The Lab Id from the clicked on item.
     * @param linkedResultId The Linked Result Id from the clicked on item.
     * @param provider The IOrganizationInfo information for the provider associated with this test.
     * @param orderName The order name
     * @param resultDate The result date
     * @param result The test result flag
     * @return the intent which can be used to view the details of the provided test.
     */
    Intent createTestResultDetailIntent(PatientContext patientContext, EncounterContext encounterContext, Context context, String labId, String linkedResultId, IOrganizationInfo provider, String orderName, String resultDate, boolean result);
}
