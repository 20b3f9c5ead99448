/*
 * Builds the home feed web requests. Each method resolves a base URL from the user, falling back
 * to the UrlProvider, then appends a version suffix and an endpoint path. It then attaches the
 * user agent, authorization token, locale, device and website headers, and JSON processors. The
 * returned IWebService is only configured here; sending it is left to the caller. getInstance
 * lazily creates one shared implementation.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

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

public class ItemFeedWebServices {

    /**
     * Created on the first getInstance call and reused afterwards; the null check is not
     * synchronized.
     */
    private static ItemFeedWebService instance;
    public static ItemFeedWebService getInstance() {
        if(instance == null){
            instance = new ItemFeedWebServiceImpl();
        }
        return instance;
    }

    /**
     * Stateless, so sharing one instance is fine: every call builds a fresh WebService and
     * Uri.Builder.
     */
    private static class ItemFeedWebServiceImpl implements ItemFeedWebService {

        /**
         * Builds a GET request to homepage/{patient index}/{heartbeat token} that is parsed as
         * EmptyFeedResponse.
         */
        @Override
        public IWebService<EmptyFeedResponse> getItemFeed(UserContext user, String heartbeatToken) {
            boolean isGetRequest = true;
            IWebService<EmptyFeedResponse> itemFeedResponseIWebService = new WebService<>(isGetRequest);

            Uri.Builder uriBuilder = new Uri.Builder();
            // Release version 2019 is hard-coded.
            String epicVersion = null;
            // Only the user's own URL is consulted here, not the patient's, unlike
            // getRespondToOffer.
            if (user != null) {
                if (StringUtils.isBlank(epicVersion) && user.getUser() != null) {
                    epicVersion = user.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            //noinspection ReplaceNullCheck
            if (StringUtils.isBlank(epicVersion)) {
                // Fall back on the UrlProvider's URL.
                epicVersion = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
            }
            // The suffix is appended to whatever base was chosen, so a base "X" becomes the path
            // "X_2019".
            epicVersion += "_2019";
            // The base URL is stored as an already-encoded path on a builder with no scheme or
            // host, so toString later returns it verbatim with the endpoint joined by a slash.
            uriBuilder.encodedPath(epicVersion);

            String url = "homepage/{PatientIndex}/{actionAndQuerystring}";
            // The token is inserted raw, and appendEncodedPath does not escape it, so it must
            // already be URL-safe; query characters such as "?" pass through unchanged.
            url = url.replace("{actionAndQuerystring}", heartbeatToken);

            // Only a PatientContext whose patient carries an index fills the placeholder, for
            // example index 3 with token "t" giving "homepage/3/t".
            if (user != null && user instanceof PatientContext) {
                if (((PatientContext) user).getPatient() instanceof IPEPatientIndex) {
                    String replacePatientIndex = "" + ((IPEPatientIndex) ((PatientContext) user).getPatient()).getPatientIndex();
                    url = url.replace("{PatientIndex}", replacePatientIndex);
                }
            }
            // Runs unconditionally, but after a successful replacement the placeholder is gone, so
            // "-1" applies only when no patient index was found, giving "homepage/-1/t".
            String replacePatientIndex = "-1";
            url = url.replace("{PatientIndex}", replacePatientIndex);
            uriBuilder.appendEncodedPath(url);

            itemFeedResponseIWebService.setUrl(uriBuilder.build().toString());
            itemFeedResponseIWebService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            // Dereferences user, getUser() and getOrganization() without checks, so a usable
            // request requires a non-null user with both set.
            itemFeedResponseIWebService.setAuthorization("MyChart " + user.getUser().getToken(TokenType.MyChart));
            itemFeedResponseIWebService.addHeader("X-Epic-Locale", user.getUser().getLocale());
            itemFeedResponseIWebService.addHeader("X-Epic-DeviceID", user.getUser().getDeviceId());
            itemFeedResponseIWebService.addHeader("X-Epic-WebsiteName", user.getOrganization().getWebsiteName());

            itemFeedResponseIWebService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // The response processor receives the user context as well as the target class
            // EmptyFeedResponse.
            itemFeedResponseIWebService.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, EmptyFeedResponse.class, user));
            return itemFeedResponseIWebService;
        }

        /**
         * Same URL pattern as getItemFeed, with the query as the final segment, but parsed as
         * RespondToOfferResponse.
         */
        @Override
        public IWebService<RespondToOfferResponse> getRespondToOffer(PatientContext user, String query) {
            boolean isGetRequest = true;
            IWebService<RespondToOfferResponse> respondToOfferResponseIWebService = new WebService<>(isGetRequest);

            Uri.Builder uriUserBuilder = new Uri.Builder();
            String epicVersion = null;
            // The patient's own service URL wins; the user's URL is tried only when the patient's
            // is blank or there is no patient.
            if (user != null) {
                if (user.getPatient() != null) {
                    epicVersion = user.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(epicVersion)) {
                    if (user.getUser() != null) {
                        epicVersion = user.getUser().getWebServiceUrl(UrlType.Interconnect);
                    }
                }
            }
            //noinspection ReplaceNullCheck
            if (StringUtils.isBlank(epicVersion)) {
                // Fall back on the UrlProvider's URL.
                epicVersion = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
            }
            epicVersion += "_2019";
            uriUserBuilder.encodedPath(epicVersion);

            String url = "homepage/{PatientIndex}/{actionAndQuerystring}";
            url = url.replace("{actionAndQuerystring}", query);

            // The parameter is already a PatientContext, so only the patient-index check matters
            // here.
            if (user != null && user instanceof PatientContext) {
                if (user.getPatient() instanceof IPEPatientIndex) {
                    String replacePatientIndex = "" + ((IPEPatientIndex) user.getPatient()).getPatientIndex();
                    url = url.replace("{PatientIndex}", replacePatientIndex);
                }
            }
            // No "-1" substitution is done in this method, so the placeholder is only replaced
            // when the patient has an index.
            uriUserBuilder.appendEncodedPath(url);

            respondToOfferResponseIWebService.setUrl(uriUserBuilder.build().toString());
            respondToOfferResponseIWebService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            respondToOfferResponseIWebService.setAuthorization("MyChart " + user.getUser().getToken(TokenType.MyChart));
            respondToOfferResponseIWebService.addHeader("X-Epic-Locale", user.getUser().getLocale());
            respondToOfferResponseIWebService.addHeader("X-Epic-DeviceID", user.getUser().getDeviceId());
            respondToOfferResponseIWebService.addHeader("X-Epic-WebsiteName", user.getOrganization().getWebsiteName());

            respondToOfferResponseIWebService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            respondToOfferResponseIWebService.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, RespondToOfferResponse.class, user));
            return respondToOfferResponseIWebService;
        }

        /**
         * Builds a GET to homepage/{patient index}/AuditFeedItemAction, with the audit request
         * attached as the "Request" parameter.
         */
        @Override
        public IWebService<EmptyFeedResponse> getAuditFeedItem(UserContext user, TopicAuditRequest auditRequest) {
            boolean isGetRequest = true;
            IWebService<EmptyFeedResponse> auditFeedItemWebService = new WebService<>(isGetRequest);

            Uri.Builder uriUserBuilder = new Uri.Builder();
            String epicVersion = null;
            if (user != null) {
                if (StringUtils.isBlank(epicVersion) && user.getUser() != null) {
                    epicVersion = user.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            //noinspection ReplaceNullCheck
            if (StringUtils.isBlank(epicVersion)) {
                // Fall back on the UrlProvider's URL.
                epicVersion = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
            }
            epicVersion += "_2019";
            uriUserBuilder.encodedPath(epicVersion);

            // The action is fixed in the template, so only the patient index varies; it falls back
            // to "-1" below in the same way as getItemFeed.
            String url = "homepage/{PatientIndex}/AuditFeedItemAction";
            if (user != null && user instanceof PatientContext) {
                if (((PatientContext) user).getPatient() instanceof IPEPatientIndex) {
                    String replacePatientIndex = "" + ((IPEPatientIndex) ((PatientContext) user).getPatient()).getPatientIndex();
                    url = url.replace("{PatientIndex}", replacePatientIndex);
                }
            }
            String replacePatientIndex = "-1";
            url = url.replace("{PatientIndex}", replacePatientIndex);
            uriUserBuilder.appendEncodedPath(url);

            auditFeedItemWebService.setUrl(uriUserBuilder.build().toString());
            auditFeedItemWebService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            auditFeedItemWebService.setAuthorization("MyChart " + user.getUser().getToken(TokenType.MyChart));
            auditFeedItemWebService.addHeader("X-Epic-Locale", user.getUser().getLocale());
            auditFeedItemWebService.addHeader("X-Epic-DeviceID", user.getUser().getDeviceId());
            auditFeedItemWebService.addHeader("X-Epic-WebsiteName", user.getOrganization().getWebsiteName());

            auditFeedItemWebService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            auditFeedItemWebService.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, EmptyFeedResponse.class, user));

            // Added after the processors are set; the JSON request processor is configured to
            // format this parameter.
            auditFeedItemWebService.putParameter("Request", auditRequest);
            return auditFeedItemWebService;
        }

        /**
         * Builds a GET to homepage/getmixeditemfeed, whose response is parsed as SubjectsResponse,
         * a list of ItemFeedGroup.
         */
        @Override
        public IWebService<SubjectsResponse> getMixedItemFeed(UserContext user, ClientCapabilities clientCapabilities) {
            boolean isGetRequest = true;
            IWebService<SubjectsResponse> subjectsMixedResponseIWebService = new WebService<>(isGetRequest);

            Uri.Builder uriBuilder = new Uri.Builder();
            String epicVersion = null;
            if (user != null) {
                if (StringUtils.isBlank(epicVersion) && user.getUser() != null) {
                    epicVersion = user.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            //noinspection ReplaceNullCheck
            if (StringUtils.isBlank(epicVersion)) {
                // Fall back on the UrlProvider's URL.
                epicVersion = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
            }
            epicVersion += "_2019";
            uriBuilder.encodedPath(epicVersion);

            // Unlike the other calls, this path has no patient index placeholder, so the patient
            // context plays no part in the URL.
            String url = "homepage/getmixeditemfeed";
            uriBuilder.appendEncodedPath(url);

            subjectsMixedResponseIWebService.setUrl(uriBuilder.build().toString());
            subjectsMixedResponseIWebService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            subjectsMixedResponseIWebService.setAuthorization("MyChart " + user.getUser().getToken(TokenType.MyChart));
            subjectsMixedResponseIWebService.addHeader("X-Epic-Locale", user.getUser().getLocale());
            subjectsMixedResponseIWebService.addHeader("X-Epic-DeviceID", user.getUser().getDeviceId());
            subjectsMixedResponseIWebService.addHeader("X-Epic-WebsiteName", user.getOrganization().getWebsiteName());

            subjectsMixedResponseIWebService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            subjectsMixedResponseIWebService.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, SubjectsResponse.class, user));

            // The ClientCapabilities object travels under the same "Request" key that
            // getAuditFeedItem uses.
            subjectsMixedResponseIWebService.putParameter("Request", clientCapabilities);

            return subjectsMixedResponseIWebService;
        }

    }

}
