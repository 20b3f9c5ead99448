/*
 * Builds configured IWebService requests for the two-factor and restricted-access-token endpoints
 * of the Interconnect web service. getInstance hands out one lazily created AuthWebServiceImpl,
 * and every one of its methods follows the same steps: resolve a base URL from the user context or
 * the app-wide UrlProvider, append a suffix and an endpoint path, set the user agent, the "MyChart
 * <token>" authorization and the locale, device and website headers, attach JSON request and
 * response processors, then put that endpoint's parameters. Every method reads the user and the
 * organization from the context it is given, so that context has to be non-null with both set.
 */
package com.brivitra.patientengagement.authentication;

import android.net.Uri;

import com.brivitra.patientengagement.authentication.models.AuthTokenResponse;
import com.brivitra.patientengagement.authentication.models.DeviceInfo;
import com.brivitra.patientengagement.authentication.models.SendCodeResponse;
import com.brivitra.patientengagement.authentication.models.SuccessResponse;
import com.brivitra.patientengagement.authentication.models.TwoFactorErrorResponse;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.authentication.models.TwoFactorOptInResponse;
import com.brivitra.patientengagement.authentication.models.ValidateCodeResponse;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import java.util.List;

public class AuthWebServiceProvider {

    /**
     * Shared by all callers; it is filled on the first getInstance call and returned unchanged
     * afterwards.
     */
    private static TwoFactorWebService instance;

    public static TwoFactorWebService getInstance() {
        if (instance == null) {
            instance = new AuthWebServiceImpl();
        }

        return instance;
    }

    /**
     * Each method creates its own WebService and Uri.Builder, so calls share no request state and
     * every returned object belongs to its caller.
     */
    private static class AuthWebServiceImpl implements TwoFactorWebService {

        /**
         * Targets <base>_2019/TwoFactorAuthentication/VerifyContactInfo and parses the reply as
         * TwoFactorErrorResponse; the email, phone, password and enrollment flag travel as request
         * parameters, not headers.
         */
        @Override
        public IWebService<TwoFactorErrorResponse> verifyContactInfo(UserContext userContext, String email, String phone, final String password, final boolean isForEnrollment) {
            IWebService<TwoFactorErrorResponse> webService = new WebService<>(false);
            Uri.Builder builder = new Uri.Builder();
            String baseUrl = null;

            // The user's own Interconnect URL is tried first; a null context or null user leaves
            // baseUrl null, so the fallback below applies.
            if (userContext != null) {
                if (StringUtils.isBlank((baseUrl)) && userContext.getUser() != null) {
                    baseUrl = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            // Blank covers both the unset case and a user URL that came back empty; either way the
            // app-wide Interconnect URL from UrlProvider is used.
            if (StringUtils.isBlank(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getWebServiceUrl(UrlType.Interconnect);
            }

            // The suffix is joined to the base with no separator, while appendEncodedPath puts a
            // slash before the endpoint: a base of "B" gives
            // "B_2019/TwoFactorAuthentication/VerifyContactInfo".
            builder.encodedPath(baseUrl + "_2019");
            builder.appendEncodedPath("TwoFactorAuthentication/VerifyContactInfo");
            // The builder has no scheme or authority set, so the resulting string is exactly the
            // path assembled above.
            webService.setUrl(builder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            String token = userContext.getUser().getToken(TokenType.MyChart);
            // A token "abc" produces the header value "MyChart abc".
            String authorizationString = "MyChart " + token;
            webService.setAuthorization(authorizationString);
            // Locale and device ID come from the user and the website name from the organization;
            // these three headers are identical on every endpoint in this class.
            webService.addHeader("X-Epic-Locale", userContext.getUser().getLocale());
            webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceId());
            webService.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());

            // Requests are written and responses parsed as JSON; the response processor receives
            // the target model class and the same user context.
            webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, TwoFactorErrorResponse.class, userContext));
            // Each key must match the name the endpoint expects, since renaming a key changes the
            // request the server receives.
            webService.putParameter("Email", email);
            webService.putParameter("Phone", phone);
            webService.putParameter("Password", password);
            webService.putParameter("IsForEnrollment", isForEnrollment);

            return webService;
        }

        /**
         * Uses the _2020 suffix with the auth/getRestrictedAccessToken path and parses an
         * AuthTokenResponse; tokenType is sent as the given int with no range check here.
         */
        @Override
        public IWebService<AuthTokenResponse> getRestrictedAccessToken(UserContext userContext, String deviceName, int tokenType, String appId) {
            IWebService<AuthTokenResponse> webService = new WebService<>(false);
            Uri.Builder builder = new Uri.Builder();
            String baseUrl = null;

            if (userContext != null) {
                if (StringUtils.isBlank((baseUrl)) && userContext.getUser() != null) {
                    baseUrl = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            if (StringUtils.isBlank(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getWebServiceUrl(UrlType.Interconnect);
            }

            // Unlike the TwoFactorAuthentication endpoints, this one sits under the _2020 base
            // with a lower-case auth/ path segment.
            builder.encodedPath(baseUrl + "_2020");
            builder.appendEncodedPath("auth/getRestrictedAccessToken");
            webService.setUrl(builder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            String token = userContext.getUser().getToken(TokenType.MyChart);
            String authorizationString = "MyChart " + token;
            webService.setAuthorization(authorizationString);
            webService.addHeader("X-Epic-Locale", userContext.getUser().getLocale());
            webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceId());
            webService.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());

            webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, AuthTokenResponse.class, userContext));
            // DeviceName, TokenType and AppId are the only parameters; the device's identity also
            // reaches the server through the X-Epic-DeviceID header set above.
            webService.putParameter("DeviceName", deviceName);
            webService.putParameter("TokenType", tokenType);
            webService.putParameter("AppId", appId);

            return webService;
        }

        /**
         * Posts the entered code to <base>_2019/TwoFactorAuthentication/ValidateCode and parses a
         * ValidateCodeResponse; the trust flag, the DeviceInfo object and the reauthentication
         * flag go along with it.
         */
        @Override
        public IWebService<ValidateCodeResponse> validateCode(UserContext userContext, String code, boolean trustDevice, final DeviceInfo deviceInfo, boolean isForReauthentication) {
            IWebService<ValidateCodeResponse> webService = new WebService<>(false);
            Uri.Builder builder = new Uri.Builder();
            String baseUrl = null;

            if (userContext != null) {
                if (StringUtils.isBlank((baseUrl)) && userContext.getUser() != null) {
                    baseUrl = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            if (StringUtils.isBlank(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getWebServiceUrl(UrlType.Interconnect);
            }

            builder.encodedPath(baseUrl + "_2019");
            builder.appendEncodedPath("TwoFactorAuthentication/ValidateCode");
            webService.setUrl(builder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            String token = userContext.getUser().getToken(TokenType.MyChart);
            String authorizationString = "MyChart " + token;
            webService.setAuthorization(authorizationString);
            webService.addHeader("X-Epic-Locale", userContext.getUser().getLocale());
            webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceId());
            webService.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());

            webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, ValidateCodeResponse.class, userContext));
            webService.putParameter("Code", code);
            webService.putParameter("TrustThisDevice", trustDevice);
            // The whole DeviceInfo object is placed under one key and left to the JSON request
            // processor to serialize.
            webService.putParameter("Device", deviceInfo);
            // Apart from the endpoint, IsForReauthentication is the only thing separating this
            // request from validateLegacyCode.
            webService.putParameter("IsForReauthentication", isForReauthentication);

            return webService;
        }

        /**
         * Fetches TwoFactorInformation from <base>_2019/TwoFactorAuthentication/GetInfo, sending
         * only the ReloadDuringWorkflow flag as a parameter.
         */
        @Override
        public IWebService<TwoFactorInformation> getTwoFactorInfo(UserContext userContext, boolean reloadDuringWorkflow) {
            IWebService<TwoFactorInformation> webService = new WebService<>(false);
            Uri.Builder builder = new Uri.Builder();
            String baseUrl = null;

            if (userContext != null) {
                if (StringUtils.isBlank((baseUrl)) && userContext.getUser() != null) {
                    baseUrl = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            if (StringUtils.isBlank(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getWebServiceUrl(UrlType.Interconnect);
            }

            builder.encodedPath(baseUrl + "_2019");
            builder.appendEncodedPath("TwoFactorAuthentication/GetInfo");
            webService.setUrl(builder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            String token = userContext.getUser().getToken(TokenType.MyChart);
            String authorizationString = "MyChart " + token;
            webService.setAuthorization(authorizationString);
            webService.addHeader("X-Epic-Locale", userContext.getUser().getLocale());
            webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceId());
            webService.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());

            webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, TwoFactorInformation.class, userContext));
            webService.putParameter("ReloadDuringWorkflow", reloadDuringWorkflow);

            return webService;
        }

        /**
         * Calls the _2015 auth/twofactor/sendcode endpoint and parses a SendCodeResponse, the same
         * model the newer sendTwoFactorCode uses.
         */
        @Override
        public IWebService<SendCodeResponse> sendLegacyTwoFactorCode(UserContext userContext, String destination, String appId, final String deviceId, boolean resendCode) {
            IWebService<SendCodeResponse> webService = new WebService<>(false);
            Uri.Builder builder = new Uri.Builder();
            String baseUrl = null;

            if (userContext != null) {
                if (StringUtils.isBlank((baseUrl)) && userContext.getUser() != null) {
                    baseUrl = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            if (StringUtils.isBlank(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getWebServiceUrl(UrlType.Interconnect);
            }

            builder.encodedPath(baseUrl + "_2015");
            builder.appendEncodedPath("auth/twofactor/sendcode");
            webService.setUrl(builder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            String token = userContext.getUser().getToken(TokenType.MyChart);
            String authorizationString = "MyChart " + token;
            webService.setAuthorization(authorizationString);
            webService.addHeader("X-Epic-Locale", userContext.getUser().getLocale());
            webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceId());
            webService.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());

            webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, SendCodeResponse.class, userContext));
            webService.putParameter("Destination", destination);
            webService.putParameter("AppID", appId);
            // This legacy request carries the caller-supplied deviceId as a parameter in addition
            // to the X-Epic-DeviceID header taken from the user; sendTwoFactorCode sends no such
            // parameter.
            webService.putParameter("DeviceID", deviceId);
            webService.putParameter("ResendCode", resendCode);

            return webService;
        }

        /**
         * Legacy counterpart of validateCode on <base>_2015/auth/twofactor/validatecode, sharing
         * the ValidateCodeResponse model so callers can handle both replies alike.
         */
        @Override
        public IWebService<ValidateCodeResponse> validateLegacyCode(UserContext userContext, String code, boolean trustDevice, final DeviceInfo deviceInfo) {
            IWebService<ValidateCodeResponse> webService = new WebService<>(false);
            Uri.Builder builder = new Uri.Builder();
            String baseUrl = null;

            if (userContext != null) {
                if (StringUtils.isBlank((baseUrl)) && userContext.getUser() != null) {
                    baseUrl = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            if (StringUtils.isBlank(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getWebServiceUrl(UrlType.Interconnect);
            }

            builder.encodedPath(baseUrl + "_2015");
            builder.appendEncodedPath("auth/twofactor/validatecode");
            webService.setUrl(builder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            String token = userContext.getUser().getToken(TokenType.MyChart);
            String authorizationString = "MyChart " + token;
            webService.setAuthorization(authorizationString);
            webService.addHeader("X-Epic-Locale", userContext.getUser().getLocale());
            webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceId());
            webService.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());

            webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, ValidateCodeResponse.class, userContext));
            webService.putParameter("Code", code);
            webService.putParameter("TrustThisDevice", trustDevice);
            webService.putParameter("Device", deviceInfo);

            return webService;
        }

        /**
         * Targets <base>_2019/TwoFactorAuthentication/UpdateOptInStatus and puts no parameters, so
         * the request holds only the URL, the authorization and the headers.
         */
        @Override
        public IWebService<TwoFactorOptInResponse> updateOptInStatus(UserContext userContext) {
            IWebService<TwoFactorOptInResponse> webService = new WebService<>(false);
            Uri.Builder builder = new Uri.Builder();
            String baseUrl = null;

            if (userContext != null) {
                if (StringUtils.isBlank((baseUrl)) && userContext.getUser() != null) {
                    baseUrl = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            if (StringUtils.isBlank(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getWebServiceUrl(UrlType.Interconnect);
            }

            builder.encodedPath(baseUrl + "_2019");
            builder.appendEncodedPath("TwoFactorAuthentication/UpdateOptInStatus");
            webService.setUrl(builder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            String token = userContext.getUser().getToken(TokenType.MyChart);
            String authorizationString = "MyChart " + token;
            webService.setAuthorization(authorizationString);
            webService.addHeader("X-Epic-Locale", userContext.getUser().getLocale());
            webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceId());
            webService.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());

            webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, TwoFactorOptInResponse.class, userContext));

            return webService;
        }

        /**
         * The only method whose path carries a patient index segment; it parses a SuccessResponse
         * from <base>_2020/<index>/auth/removeRestrictedAccessTokens.
         */
        @Override
        public IWebService<SuccessResponse> removeRestrictedAccessTokens(UserContext userContext, String deviceId, List<String> tokens, int tokenType) {
            IWebService<SuccessResponse> webService = new WebService<>(false);
            Uri.Builder builder = new Uri.Builder();
            String baseUrl = null;

            if (userContext != null) {
                if (StringUtils.isBlank((baseUrl)) && userContext.getUser() != null) {
                    baseUrl = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            if (StringUtils.isBlank(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getWebServiceUrl(UrlType.Interconnect);
            }

            builder.encodedPath(baseUrl + "_2020");
            // Starts with the {PatientIndex} placeholder so the replace further down can fill it
            // when no index is found.
            String path = "{PatientIndex}/auth/removeRestrictedAccessTokens";
            // A plain UserContext, or a PatientContext whose patient lacks IPEPatientIndex, keeps
            // the placeholder untouched.
            if (userContext != null) {
                if (userContext instanceof PatientContext) {
                    PatientContext patientContext = (PatientContext) userContext;

                    // The index is put in only when the context is a PatientContext whose
                    // getPatient() implements IPEPatientIndex. For example, index 3 gives
                    // "3/auth/removeRestrictedAccessTokens".
                    if (patientContext.getPatient() instanceof IPEPatientIndex) {
                        IPEPatientIndex pit = (IPEPatientIndex) patientContext.getPatient();
                        path = "{PatientIndex}/auth/removeRestrictedAccessTokens".replace("{PatientIndex}", "" + pit.getPatientIndex());
                    }
                }
            }

            // Any remaining placeholder becomes -1, giving "-1/auth/removeRestrictedAccessTokens";
            // after a substitution above, the replace finds nothing and
            // "3/auth/removeRestrictedAccessTokens" stays as it is.
            builder.appendEncodedPath(path.replace("{PatientIndex}", "-1"));
            webService.setUrl(builder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            String token = userContext.getUser().getToken(TokenType.MyChart);
            String authorizationString = "MyChart " + token;
            webService.setAuthorization(authorizationString);
            webService.addHeader("X-Epic-Locale", userContext.getUser().getLocale());
            webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceId());
            webService.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());

            webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, SuccessResponse.class, userContext));
            webService.putParameter("DeviceId", deviceId);
            // The token list goes under one key for the JSON processor to serialize; deviceId here
            // is the caller's argument, not the user's device ID used in the header.
            webService.putParameter("Tokens", tokens);
            webService.putParameter("TokenType", tokenType);

            return webService;
        }

        /**
         * Newer send-code request to <base>_2019/TwoFactorAuthentication/SendCode, returning the
         * same SendCodeResponse model as the legacy call.
         */
        @Override
        public IWebService<SendCodeResponse> sendTwoFactorCode(UserContext userContext, String destination, String appId, boolean resendCode) {
            IWebService<SendCodeResponse> webService = new WebService<>(false);
            Uri.Builder builder = new Uri.Builder();
            String baseUrl = null;

            if (userContext != null) {
                if (StringUtils.isBlank((baseUrl)) && userContext.getUser() != null) {
                    baseUrl = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            if (StringUtils.isBlank(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getWebServiceUrl(UrlType.Interconnect);
            }

            builder.encodedPath(baseUrl + "_2019");
            builder.appendEncodedPath("TwoFactorAuthentication/SendCode");
            webService.setUrl(builder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            String token = userContext.getUser().getToken(TokenType.MyChart);
            String authorizationString = "MyChart " + token;
            webService.setAuthorization(authorizationString);
            webService.addHeader("X-Epic-Locale", userContext.getUser().getLocale());
            webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceId());
            webService.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());

            webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, SendCodeResponse.class, userContext));
            // The keys Destination, AppID and ResendCode match the legacy request, including the
            // AppID spelling that differs from AppId in getRestrictedAccessToken.
            webService.putParameter("Destination", destination);
            webService.putParameter("AppID", appId);
            webService.putParameter("ResendCode", resendCode);

            return webService;
        }
    }
}
