/*
 * Supplies one shared DocumentWebRequest and builds the document web call. The base URL comes from
 * the patient first, then the user, then an app-wide default. A fixed suffix and a patient-index
 * path are added, and authorization and headers come from the session. JSON request and response
 * processors make the reply parse into DocumentResponse. The returned call is not started; the
 * caller attaches listeners and runs it.
 */
package epic.mychart.android.library.documentcenter;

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

public class DocumentServiceProvider {
    /**
     * Created by getService on first use and reused by every later call.
     */
    private static DocumentWebRequest service;

    /**
     * Returns an instance of {@link DocumentWebRequest}.
     * @return an instance of {@link DocumentWebRequest}.
     */
    public static DocumentWebRequest getService() {
        if (service == null) {
            service = new DocumentWebServiceImpl();
        }
        return service;
    }

    private static class DocumentWebServiceImpl implements DocumentWebRequest {

        @Override
        public IWebService<DocumentResponse> fetchDocument(PatientContext session, String dcsId, String orgId, boolean isExternal) {
            // Each fetch builds a new web service object, so settings from one request do not
            // carry into the next.
            IWebService<DocumentResponse> service = new WebService<>(false);

            String interconnectURL = null;

            Uri.Builder builder = new Uri.Builder();

            if (session != null) {
                if (session.getPatient() != null) {
                    interconnectURL = session.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }

                // The user's URL is used only when the patient is absent or gave a blank URL.
                if (StringUtils.isBlank(interconnectURL) && session.getUser() != null) {
                     interconnectURL = session.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            // Falls back to the app-wide URL when neither patient nor user supplied one, which
            // includes the case of a null session.
            if (StringUtils.isBlank(interconnectURL)) {
                interconnectURL = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
            }

            // The path is the base URL with "_2019" appended; for example, base "svc" becomes
            // "svc_2019".
            builder.encodedPath(interconnectURL + "_2019");
            String urlPath;

            // Only a patient that implements IPEPatientIndex supplies an index; with index 3 the
            // path becomes "3/Document/getDocument".
            if (session != null && session.getPatient() instanceof IPEPatientIndex) {
                urlPath = "{PatientIndex}/Document/getDocument";
                urlPath = urlPath.replace("{PatientIndex}", ((IPEPatientIndex) session.getPatient()).getPatientIndex() + "");
            } else {
                urlPath = "{PatientIndex}/Document/getDocument";
            }

            builder.appendEncodedPath(urlPath);

            service.setUrl(builder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            // These lines read the user and organization from session with no null check, so they
            // require a non-null session that has both.
            service.setAuthorization("MyChart " + session.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", session.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", session.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", session.getOrganization().getWebsiteName());

            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, DocumentResponse.class, session));

            // Request parameters are the document id, the organization id (which may be null or
            // blank) and the external flag the caller derived from it.
            service.putParameter("DcsId", dcsId);
            service.putParameter("OrgID", orgId);
            service.putParameter("IsExternal", isExternal);

            return service;
        }
    }
}
