/*
 * Supplies a lazily created PatientAccessesApi. Its only method builds a GET web service for the
 * patientAccesses path. The base URL is the user's Interconnect web service URL when the user
 * context provides a non-blank one; otherwise it is the Interconnect URL from UrlProvider. The
 * user's token, locale and device id, and the organization's website name, become the
 * authorization value and headers. The JSON response is parsed into GetPatientAccessesResponse,
 * with the user context passed along.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

import android.net.Uri;

import com.brivitra.patientengagement.authentication.login.models.GetPatientAccessesResponse;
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

/**
 * Provider class for PatientAccessesApi singleton
 */
public class PatientAccessesApiProvider {

    /**
     * Stays null until the first getPatientAccessesApi call creates it.
     */
    private static PatientAccessesApi instance = null;

    /**
     * Retrieves PatientAccessesApi singleton
     * @return PatientAccessesApi singleton
     */
    public static PatientAccessesApi getPatientAccessesApi() {
        // Only the first call creates the implementation; later calls return the same object.
        if (instance == null) {
            instance = new PatientAccessesApiImpl();
        }
        return instance;
    }

    /**
     * Private, so it can only be reached through getPatientAccessesApi.
     */
    private static class PatientAccessesApiImpl implements PatientAccessesApi {
        @Override
        public IWebService<GetPatientAccessesResponse> getPatientAccesses(UserContext userContext) {
            WebService<GetPatientAccessesResponse> patientAccessesService = new WebService<>(false);

            Uri.Builder builder = new Uri.Builder();

            // no override URL is given, so the user's web service URL is used when available
            String baseUrl = null;
            if (userContext != null && StringUtils.isBlank(null) && userContext.getUser() != null) {
                baseUrl = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
            }

            // The fallback applies both when no user URL was found and when the user's URL is
            // blank.
            if (StringUtils.isBlank(baseUrl)) {
                UrlProvider urlProvider = UrlProvider.getInstance();
                baseUrl = urlProvider.getUrl(UrlType.Interconnect);
            }

            // Set as an already-encoded path, so the base URL is not escaped again. Concatenating
            // with an empty string always passes a String.
            builder.encodedPath(""+baseUrl);

            // Adds patientAccesses as a new segment with its own separator, so a base ending in
            // /api becomes /api/patientAccesses.
            builder.appendEncodedPath("patientAccesses");

            patientAccessesService.setUrl(builder.build().toString());

            patientAccessesService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            // The authorization value is a fixed scheme word, a space, and the user's token of
            // that type.
            patientAccessesService.setAuthorization("MyChart " + userContext.getUser().getToken(TokenType.MyChart));
            patientAccessesService.addHeader("X-Epic-Locale", userContext.getUser().getLocale());
            patientAccessesService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceId());
            patientAccessesService.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());
            // The Get request format sends no JSON body, unlike the login services.
            patientAccessesService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.Get));
            // The user context is also given to the response processor.
            patientAccessesService.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, GetPatientAccessesResponse.class, userContext));
            return patientAccessesService;
        }
    }
}
