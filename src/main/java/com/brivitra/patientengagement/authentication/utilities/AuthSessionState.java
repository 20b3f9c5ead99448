/*
 * Process-wide holder for the signed-in session: a single instance exposes static fields for the
 * organization, patient, access model, restricted-access patient context and theme. initialize
 * builds the first four from an authentication response and a phonebook entry and returns the new
 * patient context; the theme is set only through setTheme. clear nulls all five fields, so the
 * getters return null until initialize runs again.
 */
package com.brivitra.patientengagement.authentication.utilities;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.authentication.models.AuthenticatedOrganization;
import com.brivitra.patientengagement.authentication.models.AuthenticatedPatient;
import com.brivitra.patientengagement.authentication.models.AuthenticatedUser;
import com.brivitra.patientengagement.authentication.models.RestrictedAccessPatientContext;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;

/*
Loads the necessary models and holds globally accessible instances once given a phonebook entry and auth response model
*/

public class AuthSessionState {

    /**
     * Created eagerly, and the private constructor keeps it the only instance. The data itself
     * lives in static fields shared regardless of instance.
     */
    private static final AuthSessionState instance = new AuthSessionState();
    private static RestrictedAccessPatientContext patientContext;
    private static AuthenticatedPatient userModel;
    private static AuthenticatedUser accessModel;
    private static AuthenticatedOrganization organization;
    private static IPETheme theme;

    private AuthSessionState() {}

    public static AuthSessionState getInstance() {
        return instance;
    }


    private void setOrganization(AuthenticatedOrganization org) {
        organization = org;
    }
    private void setUserModel(AuthenticatedPatient userModel) {
        AuthSessionState.userModel = userModel;
    }

    private void setPatientContext(RestrictedAccessPatientContext patientContext) {
        AuthSessionState.patientContext = patientContext;
    }

    private void setAccessModel(AuthenticatedUser accessModel) {
        AuthSessionState.accessModel = accessModel;
    }

    /**
     * This also drops the theme, so after clear and a new initialize, setTheme must be called
     * again.
     */
    public void clear() {
        AuthSessionState.patientContext = null;
        AuthSessionState.userModel = null;
        AuthSessionState.accessModel = null;
        AuthSessionState.organization = null;
        AuthSessionState.theme = null;
    }


    /**
     * The stored AuthenticatedOrganization is returned through the IPEOrganization interface it
     * implements.
     */
    public IPEOrganization getOrganization() {
        return organization;
    }

    public AuthenticatedPatient getUserModel() {
        return userModel;
    }

    public RestrictedAccessPatientContext getPatientContext() {
        return patientContext;
    }

    public IPETheme getTheme() { return theme; }

    public AuthenticatedUser getAccessModel() { return accessModel; }

    public void setTheme(IPETheme theme) {
        AuthSessionState.theme = theme;
    }

    /**
     * Overwrites any previous session fields without clearing them first; the theme keeps whatever
     * value it had.
     */
    public RestrictedAccessPatientContext initialize(AuthenticateResponse authResponse, IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry) {
        AuthenticatedOrganization org = new AuthenticatedOrganization(authResponse, phonebookEntry);
        setOrganization(org);
        // create a patient object
        AuthenticatedPatient patient = new AuthenticatedPatient(authResponse, phonebookEntry);
        setUserModel(patient);
        setAccessModel(new AuthenticatedUser(authResponse, phonebookEntry));
        String email = phonebookEntry.getIdentifier();
        // Username and profile ID both take the account ID, while the email is the entry's
        // identifier.
        String username = authResponse.getAccountID();
        String profileID = authResponse.getAccountID();
        setPatientContext(new RestrictedAccessPatientContext(email, username, profileID));

        return patientContext;
    }

}
