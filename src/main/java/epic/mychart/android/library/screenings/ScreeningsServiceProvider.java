/*
 * Builds the web request that loads a patient's screenings, behind a shared ScreeningsService
 * instance that is created on first use. fetchScreenings takes the base URL from the patient, then
 * from the user, then from the app-wide UrlProvider. It adds a suffix and a patient-index path,
 * then attaches user agent, authorization, locale, device and website headers and JSON request and
 * response processors. It returns the configured request without sending it.
 */
package epic.mychart.android.library.screenings;

import android.net.Uri;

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

import epic.mychart.android.library.healthsummary.ScreeningsResponse;

public class ScreeningsServiceProvider {
    /**
     * Instance handed out by getService, created on the first call and reused after that.
     */
    private static ScreeningsService screeningsService;

    private static class ScreeningsServiceImpl implements ScreeningsService {
        @Override
        public IWebService<ScreeningsResponse> fetchScreenings(PatientContext patientContext) {
            IWebService<ScreeningsResponse> request = new WebService<>(false);

            Uri.Builder contentUri = new Uri.Builder();
            // Stays null until a source supplies a URL, so each blank result falls through to the
            // next source: patient, then user, then the global UrlProvider.
            String screeningsUrl = null;
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    screeningsUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(screeningsUrl)) {
                    if (patientContext.getUser() != null) {
                        screeningsUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                    }
                }
            }
            if (StringUtils.isBlank(screeningsUrl)) {
                screeningsUrl = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
            }
            // The URL is set as an already-encoded path with no separate scheme or host, so
            // build().toString() later yields the URL text followed by whatever is appended.
            contentUri.encodedPath(screeningsUrl + "_2019");
            // appendEncodedPath inserts the slash, so patient index 3 gives
            // <url>_2019/3/Screenings. A patient that is not an IPEPatientIndex leaves the
            // {PatientIndex} text in place.
            contentUri.appendEncodedPath((patientContext != null &&
                    patientContext.getPatient() instanceof IPEPatientIndex ?
                    "{PatientIndex}/Screenings".replace("{PatientIndex}", "" + ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex())
                    : "{PatientIndex}/Screenings"));

            request.setUrl(contentUri.build().toString());
            request.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            request.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            request.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            request.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            request.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());
            request.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // The response processor parses JSON into ScreeningsResponse and is given
            // patientContext along with the target class.
            request.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, ScreeningsResponse.class, patientContext));
            return request;
        }
    }

    public static ScreeningsService getService() {
        if (screeningsService == null) {
            screeningsService = new ScreeningsServiceImpl();
        }
        return screeningsService;
    }
}
