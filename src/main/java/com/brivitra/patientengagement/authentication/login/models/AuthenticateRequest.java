package com.brivitra.patientengagement.authentication.login.models;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;

/**
 * The JSON body of an authenticate request. Each kind of login sends its credential under its
 * own name (Password, Token, AuthenticationToken).
 */
public abstract class AuthenticateRequest {

    /**
     * All values are fixed when the request is built and are written as they are by addParameters.
     */
    protected final String username;
    protected final String credential;
    protected final String language;
    protected final String appVersion;
    protected final String websiteName;
    protected final int screenWidth;
    protected final int screenHeight;
    protected final boolean rememberMe;

    protected AuthenticateRequest(String username, String credential, String language, String appVersion, String websiteName,
                                  int screenWidth, int screenHeight, boolean rememberMe) {
        this.username = username;
        this.credential = credential;
        this.language = language;
        this.appVersion = appVersion;
        this.websiteName = websiteName;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.rememberMe = rememberMe;
    }

    /**
     * @return The name the credential is sent under
     */
    protected abstract String getCredentialName();

    /**
     * Puts the request's values into the service's JSON body. A blank website name is left out.
     */
    public void addParameters(IWebService<?> service) {
        service.putParameter("Username", username);
        // The parameter name comes from the subclass, so each kind of login sends its credential
        // under its own name.
        service.putParameter(getCredentialName(), credential);
        service.putParameter("Language", language);
        service.putParameter("AppVersion", appVersion);
        // A null, empty or whitespace-only website name is not sent at all.
        if (!StringUtils.isBlank(websiteName)) {
            service.putParameter("WebsiteName", websiteName);
        }
        // Screen size and remember-me are always sent, including zero and false.
        service.putParameter("ScreenWidth", screenWidth);
        service.putParameter("ScreenHeight", screenHeight);
        service.putParameter("RememberMe", rememberMe);
    }
}
