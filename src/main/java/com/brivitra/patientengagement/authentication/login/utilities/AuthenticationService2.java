/*
 * Builds the web services that send login requests. createLoginService reads the organization URL
 * and website name, the screen size, the app version and the language. It then picks a request
 * model and an endpoint from the login request's auth type and passes them to
 * createAuthenticateService. That method sets up a JSON web service with the user agent and
 * headers. It wraps the caller's complete handler so that one home redirect is followed by
 * building and running a second service for the returned home URL, using the same request model.
 * Errors go straight to the caller's error handler. getInstance shares one lazily created
 * instance.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

import android.content.res.Resources;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateDeviceRequest;
import com.brivitra.patientengagement.authentication.login.models.AuthenticatePasswordRequest;
import com.brivitra.patientengagement.authentication.login.models.AuthenticateRequest;
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.authentication.login.models.AuthenticateTokenRequest;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;

/**
 * AuthenticationService2
 * Creates the authentication web services for login requests.
 * <p>
 * This is a singleton
 */
public class AuthenticationService2 {

    /**
     * Null until the first getInstance call, then kept for all later calls.
     */
    private static AuthenticationService2 instance;

    /**
     * Package-private, so code in this package can still create extra instances alongside the
     * shared one.
     */
    AuthenticationService2(){

    }

    /**
     * getInstance
     *
     * @return instance of this singleton
     */

    public static AuthenticationService2 getInstance() {
        // Only the first call creates the object; later calls return the same one.
        if (instance == null) {
            instance = new AuthenticationService2();
        }
        return instance;
    }

    /**
     * createLoginService
     * creates the correct authentication web service for the provided loginRequest
     *
     * @param loginRequest    the requested login attempt to base the service off
     * @param completeHandler the complete handler used to handle a completed authentication request
     * @param errorHandler    the error handler used to handle an authentication service error
     * @return WebService representing the backend login request specified by loginRequest
     */

    public WebService<AuthenticateResponse> createLoginService(IAuthenticationComponentAPI.LoginRequest loginRequest,
                                                               OnWebServiceCompleteListener<AuthenticateResponse> completeHandler,
                                                               OnWebServiceErrorListener errorHandler) {
        // fullUrl is the base that each endpoint suffix below is appended to. The website name
        // goes to the request model and, later, to the website-name header.
        String fullUrl = loginRequest.getOrganization().getUrl();
        String baseUrl = loginRequest.getOrganization().getWebsiteName();
        // Resources.getSystem() gives metrics for the whole display, not for any particular
        // window.
        int devicePixelWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int devicePixelHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        String appVersion = applicationComponentAPI.getAppVersion();
        String language = applicationComponentAPI.getLanguage();

        // Each case below fills in both the request model and its endpoint.
        String url = null;
        AuthenticateRequest authenticateRequest = null;
        switch (loginRequest.getAuthType()) {
            case TOKEN:
                authenticateRequest = new AuthenticateTokenRequest(loginRequest.getUserName(), loginRequest.getPassword(), language, appVersion, baseUrl, devicePixelWidth, devicePixelHeight, loginRequest.isRememberMe());
                // The token endpoint version depends on the username: a blank username selects the
                // 2021 path, any other selects the 2016 path. The suffix has no leading slash, so
                // a base X becomes X_2021/token/authenticate.
                url = StringUtils.isBlank(loginRequest.getUserName()) ? fullUrl + "_2021/token/authenticate" : fullUrl + "_2016/token/authenticate";
                break;
            case PASSWORD:
                authenticateRequest = new AuthenticatePasswordRequest(loginRequest.getUserName(), loginRequest.getPassword(), language, appVersion, baseUrl, devicePixelWidth, devicePixelHeight, loginRequest.isRememberMe());
                // Unlike the token and device suffixes, this one starts with a slash, so it adds a
                // new path segment instead of extending the last one.
                url = fullUrl + "/authenticate";
                break;
            case DEVICE_TOKEN:
                authenticateRequest = new AuthenticateDeviceRequest(loginRequest.getUserName(), loginRequest.getPassword(), language, appVersion, baseUrl, devicePixelWidth, devicePixelHeight, loginRequest.isRememberMe());
                url = fullUrl + "_2015/auth/device/authenticate";
                break;
        }

        // Passes false so that the response to this first request may trigger one redirect.
        return createAuthenticateService(url, authenticateRequest, loginRequest.getOrganization().getWebsiteName(), completeHandler, errorHandler, false);
    }

    /**
     * The final flag is true only for a service built for a redirect; its response is then
     * delivered as is instead of being redirected again.
     */
    private WebService<AuthenticateResponse> createAuthenticateService(String url, AuthenticateRequest authenticateRequest, String baseUrl, OnWebServiceCompleteListener<AuthenticateResponse> completeHandler, OnWebServiceErrorListener errorHandler, boolean urlChangedAlreadyRecursePrevention) {
        WebService<AuthenticateResponse> authenticateService = new WebService<>(true);
        authenticateService.setUrl(url);
        // The request model writes its own fields into the service. The same model is reused
        // unchanged if a redirect is followed.
        authenticateRequest.addParameters(authenticateService);
        authenticateService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
        authenticateService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
        authenticateService.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, AuthenticateResponse.class));
        // Looked up on each call, including the call made for a redirected service.
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        authenticateService.addHeader("X-Epic-Locale", myChartRefComponentAPI.getMyChartRefSessionId());
        authenticateService.addHeader("X-Epic-WebsiteName", baseUrl);

        authenticateService.setCompleteListener(new OnWebServiceCompleteListener<AuthenticateResponse>() {
            @Override
            public void onWebServiceComplete(AuthenticateResponse response) {
                // Example: the first response has RedirectToHome, so a second service is built
                // with the flag set to true. If that service also returns RedirectToHome, its
                // response goes to completeHandler, so a login makes at most two requests.
                if (response.getStatus() == AuthenticateResponse.LoginStatus.RedirectToHome && !urlChangedAlreadyRecursePrevention) {
                    String redirectedUrl = response.getHomeUrl();
                    // The service built for the redirect is started here and reports to the same handlers.
                    createAuthenticateService(redirectedUrl, authenticateRequest, baseUrl, completeHandler, errorHandler, true).run();
                } else {
                    // Every response that is not redirected reaches the caller here, including
                    // each response from the redirected service.
                    completeHandler.onWebServiceComplete(response);
                }
            }
        });
        // Errors skip the redirect logic. The redirected service reports to this same handler.
        authenticateService.setErrorListener(errorHandler);

        // Returned without being run; the redirect path above is the only place this class runs a
        // service.
        return authenticateService;
    }
}
