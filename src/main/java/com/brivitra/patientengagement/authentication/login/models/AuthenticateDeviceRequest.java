package com.brivitra.patientengagement.authentication.login.models;

/**
 * Device login (passcode or fingerprint): the credential is the device's authentication token.
 */
public class AuthenticateDeviceRequest extends AuthenticateRequest {

    public AuthenticateDeviceRequest(String username, String credential, String language, String appVersion, String websiteName,
            int screenWidth, int screenHeight, boolean rememberMe) {
        super(username, credential, language, appVersion, websiteName, screenWidth, screenHeight, rememberMe);
    }

    @Override
    protected String getCredentialName() {
        // Sent as the parameter name of the credential; see AuthenticateRequest.getCredentialName.
        return "AuthenticationToken";
    }
}
