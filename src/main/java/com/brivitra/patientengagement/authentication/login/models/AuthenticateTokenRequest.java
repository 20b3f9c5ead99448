package com.brivitra.patientengagement.authentication.login.models;

/**
 * Token login (for example after a SAML sign-in): the credential is a login token.
 */
public class AuthenticateTokenRequest extends AuthenticateRequest {

    public AuthenticateTokenRequest(String username, String credential, String language, String appVersion, String websiteName,
            int screenWidth, int screenHeight, boolean rememberMe) {
        super(username, credential, language, appVersion, websiteName, screenWidth, screenHeight, rememberMe);
    }

    @Override
    protected String getCredentialName() {
        // The name the base request gives the credential; here it is labelled as a login token.
        return "Token";
    }
}
