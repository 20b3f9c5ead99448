/*
 * Supplies a lazily created factory that builds the web service for loading an encounter's problem
 * list. The factory takes the base URL from the encounter, then the patient, then the user, then
 * the global default. It appends a fixed suffix and the patient-indexed path, then sets the user
 * agent, authorization and headers. The service is returned without being run, with a JSON request
 * processor and a JSON response processor typed to EncounterSpecificProblemArray.
 */
package com.brivitra.patientengagement.problemlist;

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
import com.brivitra.patientengagement.problemlist.models.EncounterSpecificProblemArray;

public class ProblemListWebServiceProvider {
    /**
     * Null until the first getInstance call; after that the same factory is returned every time.
     */
    private static EncounterSpecificProblemWebService instance;

    /**
     * Return the supplied implementation of the problem list web service factory.
     * @return The Problem List web service provider instance.
     */
    public static EncounterSpecificProblemWebService getInstance() {
        if(instance == null) {
            instance = new DefaultWebServiceFactory();
        }
        return instance;
    }

    /**
     * Concrete factory implementation for the supplied Problem List web service provider.
     */
    private static class DefaultWebServiceFactory implements EncounterSpecificProblemWebService {

        /**
         * {@inheritDoc}
         */
        @Override
        public IWebService<EncounterSpecificProblemArray> loadEncounterProblems(
                EncounterContext encounterContext ) {
            IWebService<EncounterSpecificProblemArray> webService = new WebService<>( false );

            Uri.Builder url = new Uri.Builder();
            String baseUrl = null;
            // Each later source is consulted only while the URL found so far is null or empty.
            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    baseUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(baseUrl) && encounterContext.getPatient() != null) {
                    baseUrl = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(baseUrl) && encounterContext.getUser() != null) {
                    baseUrl = encounterContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            // Also reached when encounterContext is null.
            if (StringUtils.isNullOrEmpty(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }

            // The suffix is appended to the whole base string; for example, a base ending in
            // /Interconnect becomes /Interconnect_2018.
            baseUrl += "_2018";
            url.encodedPath( baseUrl );
            // {PatientIndex} is a placeholder; with a patient index of 3 the appended path becomes
            // 3/ClinicalInfo/GetEncounterSpecificProblemList.
            String path = "{PatientIndex}/ClinicalInfo/GetEncounterSpecificProblemList";

            // Only patients implementing IPEPatientIndex supply the index that replaces the
            // placeholder.
            if (encounterContext != null && encounterContext.getPatient() instanceof IPEPatientIndex) {
                int patientIndex = ((IPEPatientIndex) encounterContext.getPatient()).getPatientIndex();
                path = path.replace("{PatientIndex}", patientIndex + "");
            }

            // Added without further encoding, after the base path.
            url.appendEncodedPath( path );

            webService.setUrl( url.build().toString() );
            webService.setUserAgent( UserAgentProvider.getInstance().getUserAgent() );
            // The token, locale and device ID all come from the user; the website name comes from
            // the organization.
            webService.setAuthorization("MyChart "+ encounterContext.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", encounterContext.getUser().getLocale());
            webService.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceId());
            webService.addHeader("X-Epic-WebsiteName", encounterContext.getOrganization().getAddress());
            webService.setRequestProcessor( WebProcessorProvider.createRequestProcessor(RequestFormat.JSON) );
            // The response processor receives encounterContext along with the target type.
            webService.setResponseProcessor( WebProcessorProvider.createResponseProcessor( ResponseFormat.JSON, EncounterSpecificProblemArray.class, encounterContext ) );
            // The service is not run here; callers add parameters and listeners and then call
            // run().
            return webService;
        }
    }
}
