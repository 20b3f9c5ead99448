package com.brivitra.patientengagement.core.session;

import com.brivitra.patientengagement.core.webservice.annotation.TokenType;

/**
 * Holds the tokens for a session. ContextProvider finds a user by getIdentifier().
 */
public interface IPEUser extends IPEPerson {
    void storeToken(String token, TokenType tokenType);
    String getToken(TokenType tokenType);
    String getAccessToken();
    String getRefreshToken();
    String getSessionId();
    boolean isTokenExpired();
    String getUsername();
    /**
     * PatientContext.isPatientChanged compares this instance by reference with the patient the
     * context resolves to.
     */
    IPEPatient getPatient();

    /**
     * Check if the user has a security point
     *
     * @param securityPoint A security point code
     * @return {true} if the user has the security point, {false} otherwise
     */
    boolean hasSecurityPoint(String securityPoint);
}
