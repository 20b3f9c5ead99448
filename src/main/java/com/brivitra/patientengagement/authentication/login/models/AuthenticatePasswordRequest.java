/*
 * Supplies the credential name for a password login. Everything else, including how addParameters
 * writes the JSON body, comes from AuthenticateRequest, which sends the credential under the name
 * returned here.
 */
package com.brivitra.patientengagement.authentication.login.models;

/**
 * Password login: the credential is the user's password.
 */
public class AuthenticatePasswordRequest extends AuthenticateRequest {

    public AuthenticatePasswordRequest(String username, String credential, String language, String appVersion, String websiteName,
            int screenWidth, int screenHeight, boolean rememberMe) {
        super(username, credential, language, appVersion, websiteName, screenWidth, screenHeight, rememberMe);
    }

    @Override
    protected String getCredentialName() {
        return "Password";
    }
}
