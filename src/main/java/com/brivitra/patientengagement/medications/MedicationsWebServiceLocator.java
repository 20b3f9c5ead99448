/*
 * Builds the HTTP request that fetches encounter-specific medications. getService creates one
 * DefaultMedicationsWebService on first use and returns that same object afterwards. The request
 * builder resolves a base URL, appends a versioned suffix and a patient-indexed endpoint path,
 * then sets authorization, headers and JSON processors. The returned request is not started; the
 * caller adds parameters and listeners and then runs it.
 */
package com.brivitra.patientengagement.medications;

import android.net.Uri;

import com.brivitra.patientengagement.core.session.EncounterContext;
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
import com.brivitra.patientengagement.medications.models.encounter.EncounterSpecificMedications;

public class MedicationsWebServiceLocator {
    /**
     * Created lazily by the first getService call and reused by every later call.
     */
    private static MedicationsWebService instance;

    public static MedicationsWebService getService() {
        if (instance == null) {
            instance = new DefaultMedicationsWebService();
        }
        return instance;
    }

    private static class DefaultMedicationsWebService implements MedicationsWebService {

        @Override
        public IWebService<EncounterSpecificMedications> createEncounterMedicationsRequest(EncounterContext context) {
            IWebService<EncounterSpecificMedications> request = new WebService<>(false);

            Uri.Builder uriBuilder = new Uri.Builder();
            String url = null;
            // Takes the first non-blank Interconnect URL from the encounter, then the patient,
            // then the user. For example, a blank encounter URL combined with a set patient URL
            // uses the patient's URL.
            if (context != null) {
                if (context.getEncounter() != null) {
                    url = context.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(url) && context.getPatient() != null) {
                    url = context.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(url) && context.getUser() != null) {
                    url = context.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            // Reached when the context is null or all three sources returned blank URLs.
            if (StringUtils.isBlank(url)) {
                url = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }

            // The suffix is joined to the whole base path before the endpoint is added, so a base
            // path "x/api" becomes "x/api_2018".
            uriBuilder.encodedPath(url + "_2018");

            String path = "{PatientIndex}/ClinicalInfo/GetEncounterSpecificMedications";
            // The placeholder is filled only when the patient implements IPEPatientIndex;
            // otherwise the literal "{PatientIndex}" text stays in the path.
            if (context != null && context.getPatient() instanceof IPEPatientIndex) {
                IPEPatientIndex patientIndex = (IPEPatientIndex) context.getPatient();
                path = path.replace("{PatientIndex}", "" + patientIndex.getPatientIndex());
            }

            uriBuilder.appendEncodedPath(path);
            request.setUrl(uriBuilder.build().toString());
            request.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            // These lines read the user and organization without null checks, so callers must pass
            // a context that has both.
            request.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));

            request.addHeader("X-Epic-Locale", context.getUser().getLocale());
            request.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId());
            request.addHeader("X-Epic-WebsiteName", context.getOrganization().getAddress());

            request.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // The context is handed to the response processor along with the target class, and the
            // processor parses the JSON body into EncounterSpecificMedications.
            request.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, EncounterSpecificMedications.class, context));
            return request;
        }

    }
}
