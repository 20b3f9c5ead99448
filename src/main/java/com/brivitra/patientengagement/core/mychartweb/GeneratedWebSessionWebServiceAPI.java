/*
 * Builds the request objects for the web-session service calls: a lazily created implementation
 * configures each IWebService with its URL, user agent, authorization, headers, JSON processors
 * and body fields, then returns it without sending it. Every method follows the same steps:
 * resolve a base URL from the context, fall back to the app-wide UrlProvider, append a versioned
 * suffix and an endpoint path, then copy identity headers from the context's user and
 * organization. The user-context methods take the base URL from the user; the patient-context
 * methods try the patient first, then the user.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.net.Uri;

import com.brivitra.patientengagement.core.session.IPEPatientIndex;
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

/**
 * A factory class for building an instance of the WebSessionWebServiceAPIImpl
 */
public class GeneratedWebSessionWebServiceAPI {

    private static IWebSessionWebServiceAPI instance;
    /**
     * Created on the first getInstance call and returned on every later call; the implementation
     * holds no fields, so one instance serves all callers.
     */
    public static IWebSessionWebServiceAPI getInstance() {
        if (instance == null) {
            instance = new WebSessionWebServiceAPIImpl();
        }
        return instance;
    }

    /**
     * Each method builds a fresh WebService, so the returned objects share no state with each
     * other.
     */
    private static class WebSessionWebServiceAPIImpl implements IWebSessionWebServiceAPI {


        @Override
        public IWebService<GetLoginTokenResponse> getLoginToken(com.brivitra.patientengagement.core.session.UserContext userContext, java.lang.String mode, java.util.List<com.brivitra.patientengagement.core.mychartweb.Parameter> parameters, java.lang.String access, java.lang.String websiteName, boolean isExternal, java.lang.String orgId) {
            //Build the web service
            IWebService<GetLoginTokenResponse> ws = new WebService<>(false);

                    Uri.Builder builder = new Uri.Builder();

            //Set the url path
            String baseUrl = null;
            // The user's own service URL is preferred whenever a user is present, so a per-user
            // endpoint overrides the app default.
            if (userContext != null && StringUtils.isBlank(null) && userContext.getUser() != null) {
                baseUrl = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
            }

            // A blank or missing user URL falls back to the app-wide Interconnect URL from
            // UrlProvider.
            if (StringUtils.isBlank(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
            }
            // The suffix is joined to the base with no separator, and appendEncodedPath then adds
            // the endpoint after a slash: a base ending in /svc becomes …/svc_2018/ followed by
            // the endpoint name.
            builder.encodedPath(baseUrl + "_2018");

            builder.appendEncodedPath("GetMyChartLoginTokenForNpp");

            //Set the built URL
            ws.setUrl(builder.build().toString());

            //Set the User Agent
            ws.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            //Set the authorization token and headers
            ws.setAuthorization("MyChart " + userContext.getUser().getToken(TokenType.MyChart));
            // These headers, like the authorization value set just above, read the context's user
            // and organization directly, so the context, its user and its organization must all be
            // non-null.
            ws.addHeader("X-Epic-Locale", userContext.getUser().getLocale());
            ws.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceId());
            ws.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());

            //Set the request and response processors
            ws.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // The reply is parsed from JSON into GetLoginTokenResponse, and the context is handed
            // to the processor along with the target type.
            ws.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, GetLoginTokenResponse.class, userContext));

            //Add method parameters

            
            ws.putParameter("Mode", mode);
            
            // Parameters is a list of Parameter objects and goes into the JSON body through the
            // request processor set above.
            ws.putParameter("Parameters", parameters);
            
            ws.putParameter("Access", access);
            
            ws.putParameter("WebsiteName", websiteName);
            
            // IsExternal and OrgID appear only on the login-token calls; the URL calls send just
            // Mode, WebsiteName, Access and Parameters.
            ws.putParameter("IsExternal", isExternal);
            
            ws.putParameter("OrgID", orgId);
            
            //Return the built web service
            return ws;
        }

        /**
         * Follows the same pattern as getLoginToken, but targets a different endpoint, parses into
         * GetMyChartUrlResponse and sends four body fields instead of six.
         */
        @Override
        public IWebService<GetMyChartUrlResponse> getMyChartUrl(com.brivitra.patientengagement.core.session.UserContext userContext, java.lang.String mode, java.lang.String websiteName, java.lang.String access, java.util.List<com.brivitra.patientengagement.core.mychartweb.Parameter> parameters) {
            //Build the web service
            IWebService<GetMyChartUrlResponse> ws = new WebService<>(false);

                    Uri.Builder builder = new Uri.Builder();

            //Set the url path
            String baseUrl = null;
            // Base URL resolution is the same as in getLoginToken: the user's service URL first,
            // then the app-wide default.
            if (userContext != null && StringUtils.isBlank(null) && userContext.getUser() != null) {
                baseUrl = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
            }

            if (StringUtils.isBlank(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
            }
            // Uses the same _2018 suffix as the user-context token call, so both user-context
            // endpoints resolve under one versioned base.
            builder.encodedPath(baseUrl + "_2018");

            builder.appendEncodedPath("GetMyChartUrl");

            //Set the built URL
            ws.setUrl(builder.build().toString());

            //Set the User Agent
            ws.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            //Set the authorization token and headers
            ws.setAuthorization("MyChart " + userContext.getUser().getToken(TokenType.MyChart));
            ws.addHeader("X-Epic-Locale", userContext.getUser().getLocale());
            ws.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceId());
            // As in getLoginToken, these reads need a non-null context, user and organization.
            ws.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());

            //Set the request and response processors
            ws.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            ws.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, GetMyChartUrlResponse.class, userContext));

            //Add method parameters

            
            ws.putParameter("Mode", mode);
            
            // The body field order here is Mode, WebsiteName, Access, Parameters, which matches
            // this call's argument order in the interface.
            ws.putParameter("WebsiteName", websiteName);
            
            ws.putParameter("Access", access);
            
            ws.putParameter("Parameters", parameters);
            
            //Return the built web service
            return ws;
        }

        /**
         * Patient-context variant of getMyChartUrl; only the base URL resolution and the context
         * given to the response processor differ.
         */
        @Override
        public IWebService<GetMyChartUrlResponse> getMyChartUrlForPatient(com.brivitra.patientengagement.core.session.PatientContext patientContext, java.lang.String mode, java.lang.String websiteName, java.lang.String access, java.util.List<com.brivitra.patientengagement.core.mychartweb.Parameter> parameters) {
            //Build the web service
            IWebService<GetMyChartUrlResponse> ws = new WebService<>(false);

                    Uri.Builder builder = new Uri.Builder();

            //Set the url path
            String baseUrl = null;
            // The patient URL wins over the user URL: the user's URL is used only when the patient
            // has none or it is blank, and the app-wide URL only when both are blank.
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    baseUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(baseUrl) && patientContext.getUser() != null) {
                    baseUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            if (StringUtils.isBlank(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
            }
            builder.encodedPath(baseUrl + "_2018");

            builder.appendEncodedPath("GetMyChartUrl");

            //Set the built URL
            ws.setUrl(builder.build().toString());

            //Set the User Agent
            ws.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            //Set the authorization token and headers
            ws.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            ws.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            ws.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            // Authorization and headers come from the patient context's user and organization, not
            // from the patient, so those must be set even when the patient supplies the base URL.
            ws.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            //Set the request and response processors
            ws.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // The patient context, not a user context, is passed to the response processor.
            ws.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, GetMyChartUrlResponse.class, patientContext));

            //Add method parameters

            
            ws.putParameter("Mode", mode);
            
            ws.putParameter("WebsiteName", websiteName);
            
            ws.putParameter("Access", access);
            
            ws.putParameter("Parameters", parameters);
            
            //Return the built web service
            return ws;
        }

        /**
         * Patient-context counterpart of getLoginToken, but it uses the _2015 suffix and a path
         * built around the patient instead of the fixed endpoint name used there.
         */
        @Override
        public IWebService<GetLoginTokenResponse> getLoginTokenForPatient(com.brivitra.patientengagement.core.session.PatientContext patientContext, java.lang.String mode, java.util.List<com.brivitra.patientengagement.core.mychartweb.Parameter> parameters, java.lang.String access, java.lang.String websiteName, boolean isExternal, java.lang.String orgId) {
            //Build the web service
            IWebService<GetLoginTokenResponse> ws = new WebService<>(false);

                    Uri.Builder builder = new Uri.Builder();

            //Set the url path
            String baseUrl = null;
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    baseUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(baseUrl) && patientContext.getUser() != null) {
                    baseUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            if (StringUtils.isBlank(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
            }
            // This base differs from getLoginToken's, so the two token calls reach different
            // endpoints even for the same user.
            builder.encodedPath(baseUrl + "_2015");

            String pathSubstitution;
            // When the patient exposes a patient index, its value fills the {PatientIndex}
            // segment, turned into text by string concatenation: an index of 3 gives the segment 3
            // followed by the endpoint name, appended after …_2015/.
            if(patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex) {
                pathSubstitution = "{PatientIndex}/GetMyChartLoginToken".replace("{PatientIndex}", ((IPEPatientIndex)patientContext.getPatient()).getPatientIndex() + "");
            } else {
                pathSubstitution = "{PatientIndex}/GetMyChartLoginToken";
            }

            
            builder.appendEncodedPath(pathSubstitution);

            //Set the built URL
            ws.setUrl(builder.build().toString());

            //Set the User Agent
            ws.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            //Set the authorization token and headers
            ws.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            ws.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            ws.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            // This call has the same non-null needs as the other patient call, since the context's
            // user and organization are read directly.
            ws.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            //Set the request and response processors
            ws.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            ws.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, GetLoginTokenResponse.class, patientContext));

            //Add method parameters

            
            ws.putParameter("Mode", mode);
            
            ws.putParameter("Parameters", parameters);
            
            ws.putParameter("Access", access);
            
            ws.putParameter("WebsiteName", websiteName);
            
            ws.putParameter("IsExternal", isExternal);
            
            // OrgID is the last body field; the field set matches getLoginToken's exactly, so both
            // token calls send the same request shape.
            ws.putParameter("OrgID", orgId);
            
            //Return the built web service
            return ws;
        }
    }
}
