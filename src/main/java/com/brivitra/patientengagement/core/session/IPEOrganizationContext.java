package com.brivitra.patientengagement.core.session;

import java.util.List;

/**
 * A context that resolves to an organization and its users.
 */
public interface IPEOrganizationContext {
    /**
     * IPEPatientContext extends this and picks one of these users and one patient.
     */
    IPEOrganization getOrganization();

    List<IPEUser> getUsers();
}
