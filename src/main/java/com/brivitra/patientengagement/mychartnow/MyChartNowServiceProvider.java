/*
 * Supplies the Now web service as one lazily created instance whose default implementation builds
 * the HTTP requests for the current context and for badge counts. Both request builders follow the
 * same steps: choose a base URL from the most specific context that has one, falling back to the
 * provider default, then add a versioned suffix and the patient-index path, then set authorization
 * and headers from the user and organization, then set JSON processors and body parameters. The
 * requests are returned unrun, so callers attach listeners and call run themselves.
 */
package com.brivitra.patientengagement.mychartnow;

import android.net.Uri;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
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
import com.brivitra.patientengagement.mychartnow.models.BadgeCount;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

public class MyChartNowServiceProvider {
    private static MyChartNowWebService service;

    /**
     * The instance is created on first use and then reused for every later call.
     */
    public static MyChartNowWebService getService() {
        if (service == null) {
            service = new DefaultMyChartNowWebService();
        }

        return service;
    }

    private static class DefaultMyChartNowWebService implements MyChartNowWebService {

        @Override
        public IWebService<NowInfo> getCurrentContext(PatientContext patientContext, boolean includeNonOriginal) {
            final WebService<NowInfo> request = new WebService<>(false);

            // BuildUrl
            Uri.Builder builder = new Uri.Builder();
            // The base URL is taken from the patient if it has one, otherwise from the user,
            // otherwise from the app-wide default for the same URL type.
            String baseUrl = null;
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    baseUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(baseUrl)) {
                    if (patientContext.getUser() != null) {
                        baseUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                    }
                }
            }
            if (StringUtils.isBlank(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }
            // The suffix is added to the base path, and appendEncodedPath then adds a separator,
            // so a base "B" with patient index 3 gives "B_2018/3/Now/GetCurrentContext".
            builder.encodedPath(baseUrl + "_2018");
            // Only patients that implement IPEPatientIndex get their index substituted; any other
            // patient leaves the "{PatientIndex}" placeholder in the path.
            builder.appendEncodedPath((patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex
                    ? "{PatientIndex}/Now/GetCurrentContext".replace("{PatientIndex}", "" + ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex())
                    : "{PatientIndex}/Now/GetCurrentContext"));

            request.setUrl(builder.build().toString());

            //Security
            request.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            // The MyChart-type token from the user is sent with this prefix as the authorization
            // value, along with locale, device id and website name headers.
            request.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            request.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            request.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            request.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            request.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // The response is parsed as JSON into NowInfo, and the patient context is handed to
            // the processor.
            request.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, NowInfo.class, patientContext));

            // This flag is sent as a request parameter and controls whether non-original features
            // are requested.
            request.putParameter("IncludeNonOriginalFeatures", includeNonOriginal);
            return request;
        }

        @Override
        public IWebService<BadgeCount> getBadgeCount(String commaSeparatedFeaturesFriendlyVals, EncounterContext encounterContext, String nowEncounterCsn, String additionalUci) {
            final WebService<BadgeCount> request = new WebService<>(false);

            // BuildUrl
            Uri.Builder builder = new Uri.Builder();
            // The fallback chain here starts one level deeper than in getCurrentContext:
            // encounter, then patient, then user, then the app default.
            String baseUrl = null;
            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    baseUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(baseUrl)) {
                    if (encounterContext.getPatient() != null) {
                        baseUrl = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                    }
                }
                if (StringUtils.isBlank(baseUrl)) {
                    if (encounterContext.getUser() != null) {
                        baseUrl = encounterContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                    }
                }
            }
            if (StringUtils.isBlank(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }
            // This request uses a different suffix from the current-context request, so a base "B"
            // with patient index 3 gives "B_2019/3/Now/GetBadgeCount".
            builder.encodedPath(baseUrl + "_2019");
            builder.appendEncodedPath((encounterContext != null && encounterContext.getPatient() instanceof IPEPatientIndex
                    ? "{PatientIndex}/Now/GetBadgeCount"
                    .replace("{PatientIndex}", "" + ((IPEPatientIndex) encounterContext.getPatient()).getPatientIndex())
                    : "{PatientIndex}/Now/GetBadgeCount"));

            request.setUrl(builder.build().toString());

            //Security
            request.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            request.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            request.addHeader("X-Epic-Locale", encounterContext.getUser().getLocale());
            request.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceId());
            request.addHeader("X-Epic-WebsiteName", encounterContext.getOrganization().getWebsiteName());

            request.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            request.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, BadgeCount.class, encounterContext));

            // The feature names are sent as one comma-separated string together with the encounter
            // identifiers, and none of them is checked or escaped here.
            request.putParameter("Name", commaSeparatedFeaturesFriendlyVals);
            request.putParameter("NowEncounterCSN", nowEncounterCsn);
            request.putParameter("NowEncounterUCI", additionalUci);
            return request;
        }
    }
}
