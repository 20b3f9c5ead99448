package com.brivitra.patientengagement.authentication.models;

import com.brivitra.patientengagement.authentication.utilities.AuthSessionState;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * A {@link PatientContext} for a user with restricted access. The organization, user and patient
 * are taken from the authentication session state.
 */
public class RestrictedAccessPatientContext extends PatientContext {

    public RestrictedAccessPatientContext(String patientId, String orgId, String userId) {
        super(patientId, orgId, userId);
    }

    @Override
    public IPEOrganization getOrganization() {
        // Each getter reads the current session singleton on every call, so the ids passed to the
        // constructor are not used to resolve these objects.
        return AuthSessionState.getInstance().getOrganization();
    }

    @Override
    public IPEUser getUser() {
        return AuthSessionState.getInstance().getAccessModel();
    }

    @Override
    public IPEPatient getPatient() {
        return AuthSessionState.getInstance().getUserModel();
    }


}
