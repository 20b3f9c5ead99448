/*
 * Builds configured IWebService objects for the four explore-more audit calls, behind a lazily
 * created ExploreMoreApi. Each method resolves an interconnect base URL from the context or the
 * default, adds a "_2019" suffix, and appends a homepage/{PatientIndex}/ path ending in
 * AuditExploreMoreView or AuditExploreMoreAction. It then sets the user agent, a token
 * authorization, locale, device and website headers, JSON processors for the matching response
 * class, and the request as the "Request" parameter. The service object is returned to the caller;
 * nothing here sends it.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.exploremore;

import android.net.Uri;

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
import com.brivitra.patientengagement.homepage.itemfeed.webservice.EmptyFeedResponse;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.EncryptedAuditRequest;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.EncryptedCctIdsRequest;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.ExploreMoreActionResponse;

public class ExploreMoreServiceProvider {

    /**
     * Has no fields, so every method builds and returns a fresh IWebService on each call.
     */
    private static class ExploreMoreServiceImpl implements ExploreMoreApi{
        @Override
        public IWebService<EmptyFeedResponse> getAuditExploreMoreViewForUser(UserContext userContext,
                                                                                   EncryptedCctIdsRequest request) {
            IWebService<EmptyFeedResponse> wsImpl = new WebService<>(true);
            Uri.Builder builder = new Uri.Builder();
            // The {PatientIndex} placeholder is filled in below once the context type is known.
            String url = "homepage/{PatientIndex}/AuditExploreMoreView";

            // With a user present its interconnect URL is used, otherwise the shared default
            // interconnect URL.
            String baseUrl = null;
            if (userContext != null && StringUtils.isBlank(null) && userContext.getUser()!=null) {
                baseUrl = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
            }
            if (StringUtils.isBlank(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }
            // The suffix is appended to the base text itself, not as a new segment: a base of X
            // becomes X_2019.
            builder.encodedPath(baseUrl + "_2019");

            // A UserContext may also be a PatientContext; only then, and only when the patient
            // implements IPEPatientIndex, is the real index put in.
            if (userContext != null && userContext instanceof PatientContext) {
                PatientContext patientContext = (PatientContext) userContext;
                if (patientContext.getPatient() instanceof IPEPatientIndex) {
                    url = url.replace("{PatientIndex}",
                            ((IPEPatientIndex)patientContext.getPatient()).getPatientIndex() + "");
                }
            }

            // Without a patient index the placeholder falls back to -1
            builder.appendEncodedPath(url.replace("{PatientIndex}", "-1"));
            // Example: patient index 3 gives base_2019/homepage/3/AuditExploreMoreView, since
            // appendEncodedPath adds the slash between the two parts.
            String builtUrl = builder.build().toString();
            wsImpl.setUrl(builtUrl);
            wsImpl.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            // From here on, the context, its user and its organization must be non-null; the
            // earlier checks guard only the base URL lookup.
            wsImpl.setAuthorization("MyChart " + userContext.getUser().getToken(TokenType.MyChart));
            wsImpl.addHeader("X-Epic-Locale", userContext.getUser().getLocale());
            wsImpl.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceId());
            wsImpl.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());
            // Both directions use JSON; the class passed to the response processor decides what
            // the caller's IWebService yields.
            wsImpl.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            wsImpl.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON,
                    EmptyFeedResponse.class, userContext));

            // The whole request object goes under the single parameter name "Request".
            wsImpl.putParameter("Request", request);

            return wsImpl;
        }

        @Override
        public IWebService<ExploreMoreActionResponse> getAuditExploreMoreActionForPatient(PatientContext patientContext,
                                                                                      EncryptedAuditRequest request) {
            IWebService<ExploreMoreActionResponse> wsImpl = new WebService<>(true);
            Uri.Builder builder = new Uri.Builder();

            // Base URL lookup order: the patient's interconnect URL, then the user's, then the
            // default, each step taken only while the result is still blank.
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
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }
            builder.encodedPath(baseUrl + "_2019");

            String url = "homepage/{PatientIndex}/AuditExploreMoreAction";
            // Example: a patient implementing IPEPatientIndex with index 12 gives
            // homepage/12/AuditExploreMoreAction.
            if (patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex) {
                url = url.replace("{PatientIndex}",
                        ((IPEPatientIndex)patientContext.getPatient()).getPatientIndex() + "");
            }
            builder.appendEncodedPath(url);

            String builtUrl = builder.build().toString();
            wsImpl.setUrl(builtUrl);
            wsImpl.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            // Authorization and headers come from the context's user and organization, so both
            // must be set even though the base URL lookup allows a missing patient or user.
            wsImpl.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            wsImpl.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            wsImpl.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            wsImpl.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());
            wsImpl.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            wsImpl.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON,
                    ExploreMoreActionResponse.class, patientContext));

            wsImpl.putParameter("Request", request);

            return wsImpl;
        }

        @Override
        public IWebService<EmptyFeedResponse> getAuditExploreMoreViewForPatient(PatientContext patientContext,
                                                                                      EncryptedCctIdsRequest request) {
            // Same steps as the patient action call; only the final path segment and the
            // EmptyFeedResponse parsing differ.
            IWebService<EmptyFeedResponse> wsImpl = new WebService<>(true);
            Uri.Builder builder = new Uri.Builder();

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
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }
            builder.encodedPath(baseUrl + "_2019");

            String url = "homepage/{PatientIndex}/AuditExploreMoreView";
            if (patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex) {
                url = url.replace("{PatientIndex}",
                        ((IPEPatientIndex)patientContext.getPatient()).getPatientIndex() + "");
            }
            builder.appendEncodedPath(url);

            String builtUrl = builder.build().toString();
            wsImpl.setUrl(builtUrl);
            wsImpl.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            wsImpl.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            wsImpl.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            wsImpl.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            wsImpl.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());
            wsImpl.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            wsImpl.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON,
                    EmptyFeedResponse.class, patientContext));

            wsImpl.putParameter("Request", request);

            return wsImpl;
        }

        @Override
        public IWebService<ExploreMoreActionResponse> getAuditExploreMoreActionForUser(UserContext userContext,
                                                                                      EncryptedAuditRequest request) {
            // Mirrors the user view call; only the AuditExploreMoreAction path and the
            // ExploreMoreActionResponse parsing differ.
            IWebService<ExploreMoreActionResponse> wsImpl = new WebService<>(true);
            Uri.Builder builder = new Uri.Builder();
            String url = "homepage/{PatientIndex}/AuditExploreMoreAction";

            String baseUrl = null;
            if (userContext != null && StringUtils.isBlank(null) && userContext.getUser()!=null) {
                baseUrl = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
            }
            if (StringUtils.isBlank(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }
            builder.encodedPath(baseUrl + "_2019");

            if (userContext != null && userContext instanceof PatientContext) {
                PatientContext patientContext = (PatientContext) userContext;
                if (patientContext.getPatient() instanceof IPEPatientIndex) {
                    url = url.replace("{PatientIndex}",
                            ((IPEPatientIndex)patientContext.getPatient()).getPatientIndex() + "");
                }
            }

            // Without a patient index the placeholder falls back to -1
            builder.appendEncodedPath(url.replace("{PatientIndex}", "-1"));
            String builtUrl = builder.build().toString();
            wsImpl.setUrl(builtUrl);
            wsImpl.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            wsImpl.setAuthorization("MyChart " + userContext.getUser().getToken(TokenType.MyChart));
            wsImpl.addHeader("X-Epic-Locale", userContext.getUser().getLocale());
            wsImpl.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceId());
            wsImpl.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());
            wsImpl.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            wsImpl.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON,
                    ExploreMoreActionResponse.class, userContext));

            wsImpl.putParameter("Request", request);

            return wsImpl;
        }
    }


    /**
     * Created on the first getInstance call and shared after that.
     */
    private static ExploreMoreApi instance;

    public static ExploreMoreApi getInstance() {
        if (instance == null) {
            instance = new ExploreMoreServiceImpl();
        }

        return instance;
    }
}
