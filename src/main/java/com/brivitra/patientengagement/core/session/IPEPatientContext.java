package com.brivitra.patientengagement.core.session;

/**
 * A context that resolves to one patient of one user of an organization.
 */
public interface IPEPatientContext extends IPEOrganizationContext {
    /**
     * The user is one of the organization's users, and the patient belongs to that user.
     */
    IPEUser getUser();

    IPEPatient getPatient();
}
