/*
 * Lazily creates and caches one TestResultsWebService, by default an inner class whose three
 * methods each build a fresh WebService request. Every method follows the same steps. It picks a
 * base URL from the most specific context that has one, falling back to UrlProvider's default, and
 * appends a path with the patient index filled in. It then sets the user agent, authorization and
 * headers from the context's user and organization, attaches the processors and adds request
 * parameters. Requests are only built here; the caller runs them.
 */
package com.brivitra.patientengagement.testresults;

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
import com.brivitra.patientengagement.testresults.models.IncrementalLoadingTracker;
import com.brivitra.patientengagement.testresults.models.TestResultListResponse;

/**
 * A static provider for a {@link TestResultsWebService}.  Defaults to a provider which creates an IWebService.
 */
public class TestResultsWebServiceProvider {

    /**
     * Cached implementation: it stays null until the first getInstance call, and after that every
     * call returns the same object.
     */
    private static TestResultsWebService instance = null;

    /**
     * @return The saved instance of {@link TestResultsWebService} if one exists. If none exists, getInstance() will create the default TestResultsWebService, which builds {@link IWebService} requests, and return it.
     */
    public static TestResultsWebService getInstance() {
        if (instance == null) {
            instance = new DefaultTestResultsWebService();
        }
        return instance;
    }

    /**
     * Holds no state: each call builds and returns a new request, so nothing is shared between
     * calls.
     */
    private static class DefaultTestResultsWebService implements TestResultsWebService {

        @Override
        public IWebService<TestResultListResponse> loadTestResults(PatientContext patientContext, IncrementalLoadingTracker[] incrementalLoadingTrackers, boolean showExternal, boolean loadCachedH2GData) {
            IWebService<TestResultListResponse> testResultsWebService = new WebService<>(false);
            Uri.Builder builder = new Uri.Builder();
            String baseUrl = null;

            // The base URL lookup prefers the patient's own web-service URL and falls back to the
            // user's only when the patient's is blank.
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    baseUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if(StringUtils.isBlank(baseUrl) && patientContext.getUser() != null) {
                    baseUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            // A blank result from both falls back to the app-wide base URL from UrlProvider.
            baseUrl = StringUtils.isBlank(baseUrl) ? UrlProvider.getInstance().getBaseUrl(UrlType.Interconnect) : baseUrl;
            // The suffix is added to whichever URL was chosen. For example, base B becomes B_2017,
            // and with patient index 42 the final path is B_2017/42/TestResults/List.
            baseUrl += "_2017";
            builder.encodedPath(baseUrl);

            String path = "{PatientIndex}/TestResults/List";
            // The placeholder is replaced only when the patient implements IPEPatientIndex;
            // otherwise the literal {PatientIndex} text stays in the path.
            if (patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex) {
                long patientIndex = ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex();
                path = path.replace("{PatientIndex}", patientIndex+"");
            }
            builder.appendEncodedPath(path);
            testResultsWebService.setUrl(builder.build().toString());

            testResultsWebService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            // Authorization is a fixed scheme word followed by the user's token. The headers carry
            // the user's locale and device id and the organization's website name.
            testResultsWebService.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            testResultsWebService.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            testResultsWebService.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            testResultsWebService.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            // The request processor uses JSON format, and the response processor parses JSON into
            // TestResultListResponse with the patient context passed along.
            testResultsWebService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            testResultsWebService.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, TestResultListResponse.class, patientContext));

            // These key strings are the parameter names sent with the request, so they must stay
            // exactly as written.
            testResultsWebService.putParameter("nextLabMaps", incrementalLoadingTrackers);
            testResultsWebService.putParameter("showExternal", showExternal);
            testResultsWebService.putParameter("loadCachedH2GData", loadCachedH2GData);

            return testResultsWebService;
        }

        /**
         * Built the same way as loadTestResults except for four things: no _2017 suffix, the path
         * testList/ with a trailing slash, the Get request format, and no parameters.
         */
        @Override
        public IWebService<TestResultListResponse> loadTestList(PatientContext patientContext) {
            IWebService<TestResultListResponse> testResultsWebService = new WebService<>(false);
            Uri.Builder builder = new Uri.Builder();
            String baseUrl = null;

            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    baseUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if(StringUtils.isBlank(baseUrl) && patientContext.getUser() != null) {
                    baseUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            baseUrl = StringUtils.isBlank(baseUrl) ? UrlProvider.getInstance().getBaseUrl(UrlType.Interconnect) : baseUrl;
            builder.encodedPath(baseUrl+"");

            String path = "{PatientIndex}/testList/";
            if (patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex) {
                long patientIndex = ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex();
                path = path.replace("{PatientIndex}", patientIndex+"");
            }
            builder.appendEncodedPath(path);
            testResultsWebService.setUrl(builder.build().toString());

            testResultsWebService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            testResultsWebService.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            testResultsWebService.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            testResultsWebService.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            testResultsWebService.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            // Get format, unlike the other two methods, and no parameters are added below.
            testResultsWebService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.Get));
            testResultsWebService.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, TestResultListResponse.class, patientContext));
            return testResultsWebService;
        }

        /**
         * Encounter version of loadTestResults. The URL lookup has an extra first step at the
         * encounter, and the auth, headers and response processor all take the encounter context.
         */
        @Override
        public IWebService<TestResultListResponse> loadEncounterTestResults(EncounterContext encounterContext, IncrementalLoadingTracker[] incrementalLoadingTrackers, boolean showExternal, String nowEncounterCsn, String nowEncounterUci, boolean loadCachedH2GData) {
            IWebService<TestResultListResponse> testResultsWebService = new WebService<>(false);
            Uri.Builder builder = new Uri.Builder();
            String baseUrl = null;

            // Lookup order is encounter, then patient, then user, and each is consulted only when
            // every earlier source gave a blank URL.
            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    baseUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }
                if(StringUtils.isBlank(baseUrl) && encounterContext.getPatient() != null) {
                    baseUrl = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if(StringUtils.isBlank(baseUrl) && encounterContext.getUser() != null) {
                    baseUrl = encounterContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            baseUrl = StringUtils.isBlank(baseUrl) ? UrlProvider.getInstance().getBaseUrl(UrlType.Interconnect) : baseUrl;
            baseUrl += "_2017";
            builder.encodedPath(baseUrl);

            String path = "{PatientIndex}/TestResults/List";
            // The patient index comes from the encounter context's patient, so the path matches
            // loadTestResults for the same patient.
            if (encounterContext != null && encounterContext.getPatient() instanceof IPEPatientIndex) {
                long patientIndex = ((IPEPatientIndex) encounterContext.getPatient()).getPatientIndex();
                path = path.replace("{PatientIndex}", patientIndex+"");
            }
            builder.appendEncodedPath(path);
            testResultsWebService.setUrl(builder.build().toString());

            testResultsWebService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            testResultsWebService.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            testResultsWebService.addHeader("X-Epic-Locale", encounterContext.getUser().getLocale());
            testResultsWebService.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceId());
            testResultsWebService.addHeader("X-Epic-WebsiteName", encounterContext.getOrganization().getWebsiteName());

            testResultsWebService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            testResultsWebService.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, TestResultListResponse.class, encounterContext));

            testResultsWebService.putParameter("nextLabMaps", incrementalLoadingTrackers);
            testResultsWebService.putParameter("showExternal", showExternal);
            // The encounter identifiers are sent as given under NowEncounterCSN and
            // NowEncounterUCI, alongside the same trackers and flags as loadTestResults.
            testResultsWebService.putParameter("NowEncounterCSN", nowEncounterCsn);
            testResultsWebService.putParameter("NowEncounterUCI", nowEncounterUci);
            testResultsWebService.putParameter("loadCachedH2GData", loadCachedH2GData);

            return testResultsWebService;
        }
    }

}
