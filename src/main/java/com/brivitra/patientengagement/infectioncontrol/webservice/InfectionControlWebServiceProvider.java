/*
 * Builds configured JSON requests for the infection-control endpoints and hands them out through
 * one lazily created shared instance; none of the methods sends a request. Each of the seven
 * methods resolves an Interconnect base URL by falling back from the patient to the user to the
 * app-wide default. It appends a version suffix and the endpoint path, prefixed by the patient
 * index when there is one. It then sets the user agent, authorization, locale, device and website
 * headers and JSON request and response processors, and maps its arguments to named parameters.
 * The returned IWebService is left for the caller to run, and the cached instance is the only
 * state kept between calls.
 */
package com.brivitra.patientengagement.infectioncontrol.webservice;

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
import com.brivitra.patientengagement.infectioncontrol.models.AdministeredVaccine;
import com.brivitra.patientengagement.infectioncontrol.models.CovidBarcodes;
import com.brivitra.patientengagement.infectioncontrol.models.HealthCardsResponse;
import com.brivitra.patientengagement.infectioncontrol.models.PatientCovidStatus;
import com.brivitra.patientengagement.infectioncontrol.models.QueryInfoContainer;
import com.brivitra.patientengagement.infectioncontrol.models.ReconActionLink;
import com.brivitra.patientengagement.infectioncontrol.models.ReconCovidStatus;
import com.brivitra.patientengagement.infectioncontrol.models.VaccinePdfResponse;

import java.util.List;

/**
 * Singleton WebService provider for web services for the Infection Control feature
 */
public class InfectionControlWebServiceProvider {

    /**
     * Cached implementation created on the first getInstance call; it holds no per-request data,
     * so one object serves every caller.
     */
    private static InfectionControlWebService instance;

    /**
     * Gets the instance of the InfectionControlWebService object
     * @return instance of the InfectionControlWebService object
     */
    public static InfectionControlWebService getInstance() {
        // Lazy creation: the first call builds the default implementation and later calls return
        // that same object.
        if (instance == null) {
            instance = new DefaultInfectionControlWebService();
        }
        return instance;
    }

    /**
     * DefaultInfectionControlWebService implements the InfectionControlWebService interface
     */
    private static class DefaultInfectionControlWebService implements InfectionControlWebService {
        /**
         * Endpoint paths relative to the versioned base URL; at request time each is prefixed with
         * the patient-index segment, so a leading slash here would put an empty segment into the
         * URL.
         */
        private static final String GET_COVID_STATUS_SERVICE_PATH = "InfectionControl/GetCovidStatus";
        private static final String GET_COVID_BARCODE_SERVICE_PATH = "InfectionControl/GetCovidBarcode";
        private static final String GET_COVID_PDF_SERVICE_PATH = "InfectionControl/GetCovidPDF";
        private static final String UPDATE_DISPLAY_OPTIONS_SERVICE_PATH = "InfectionControl/UpdateCovidDisplayOptions";
        private static final String GET_WALLET_EXPORT_SERVICE_PATH = "InfectionControl/GetCovidWalletExport";
        private static final String QUERY_IMMUNIZATION_REGISTRY_SERVICE_PATH = "InfectionControl/QueryImmunizationRegistry";
        private static final String RECONCILE_VACCINATION_SERVICE_PATH = "InfectionControl/ReconcileCovidVaccination";

        /**
         * Builds the status request. It is the only method in this class that uses the "_2020"
         * suffix instead of "_2021", so copying the shared URL code into a new endpoint means
         * choosing the suffix deliberately.
         */
        @Override
        public IWebService<PatientCovidStatus> getCovidStatus(PatientContext patientContext, String recentVaccinationExternalIDTypeName, boolean loadData) {
            IWebService<PatientCovidStatus> service = new WebService<>(true);
            Uri.Builder uriBuilder = new Uri.Builder();
            String baseUrl = null;
            // Base URL resolution order: the patient's own Interconnect URL, then the logged-in
            // user's if that is blank, then the application default. With a null context both
            // lookups are skipped and the default is used directly.
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    baseUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isBlank(baseUrl) && patientContext.getUser() != null) {
                    baseUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isBlank(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getBaseUrl(UrlType.Interconnect);
            }

            // instanceof is false for a null patient, so the cast in the following branch is
            // reached only for a patient that carries an index.
            boolean isPatientIndex = patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex;
            String wsPath = "{PatientIndex}/" + GET_COVID_STATUS_SERVICE_PATH;
            // The placeholder is only filled in when the patient has an index
            if (isPatientIndex) {
                // The empty-string concatenation turns the index value into text; for example,
                // index 3 turns the path into "3/InfectionControl/GetCovidStatus".
                wsPath = wsPath.replace("{PatientIndex}", "" + ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex());
            }
            // No scheme or authority is set on the builder, so the built string is just the base
            // URL plus suffix plus path. For example, base "/svc" with index 3 gives
            // "/svc_2020/3/InfectionControl/GetCovidStatus", because appendEncodedPath adds the
            // separating slash.
            uriBuilder.encodedPath(baseUrl + "_2020");
            uriBuilder.appendEncodedPath(wsPath);

            // The URL is fixed here, before headers and parameters, and the builder is not reused
            // afterwards.
            service.setUrl(uriBuilder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            // The authorization value is the literal scheme word, a space, and the user's token of
            // that type; the token is read while the request is built, so a token refreshed later
            // is not picked up by this service object.
            service.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            // Locale, device ID and website name are sent as custom headers on every request built
            // in this class; the website name comes from the organization in the context rather
            // than from the user.
            service.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());
            // Parameters are serialized as a JSON body, and the response is parsed as JSON into
            // PatientCovidStatus with the patient context passed along to the response processor.
            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, PatientCovidStatus.class, patientContext));
            // Request keys differ from the Java argument names: the external-ID type name is sent
            // as "Platform" and loadData as "LoadExternal", so renaming either key changes what
            // the server receives.
            service.putParameter("Platform", recentVaccinationExternalIDTypeName);
            service.putParameter("LoadExternal", loadData);
            return service;
        }

        /**
         * Barcode request: same URL and header construction as the status call, but under the
         * "_2021" suffix and with five body parameters.
         */
        @Override
        public IWebService<CovidBarcodes> getCovidBarcode(PatientContext patientContext, boolean generateBarcodesForAllImmunizations, boolean vaccinationIsExternal, String vaccinationOrganizationId, boolean testResultsAreExternal, String testResultsOrganizationId) {
            IWebService<CovidBarcodes> service = new WebService<>(true);
            Uri.Builder uriBuilder = new Uri.Builder();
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
                baseUrl = UrlProvider.getInstance().getBaseUrl(UrlType.Interconnect);
            }

            boolean isPatientIndex = patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex;
            String wsPath = "{PatientIndex}/" + GET_COVID_BARCODE_SERVICE_PATH;
            // The placeholder is only filled in when the patient has an index
            if (isPatientIndex) {
                wsPath = wsPath.replace("{PatientIndex}", "" + ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex());
            }
            // Example: base "/svc" and patient index 3 give
            // "/svc_2021/3/InfectionControl/GetCovidBarcode".
            uriBuilder.encodedPath(baseUrl + "_2021");
            uriBuilder.appendEncodedPath(wsPath);

            service.setUrl(uriBuilder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            service.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());
            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, CovidBarcodes.class, patientContext));
            // Vaccine and test-result sources are sent as separate flag and organization pairs, so
            // a caller can mix an external vaccine with internal results; the organization ID
            // strings are passed through unchecked and may be null.
            service.putParameter("ShouldGenerateBarcodes", generateBarcodesForAllImmunizations);
            service.putParameter("IsVaccineExternal", vaccinationIsExternal);
            service.putParameter("VaccineOrganizationID", vaccinationOrganizationId);
            service.putParameter("IsTestResultExternal", testResultsAreExternal);
            service.putParameter("TestResultsOrganizationID", testResultsOrganizationId);
            return service;
        }

        /**
         * PDF request: it covers only the vaccine source, and uses the shorter keys "IsExternal"
         * and "OrganizationID" rather than the vaccine-prefixed keys of the barcode and wallet
         * calls.
         */
        @Override
        public IWebService<VaccinePdfResponse> getCovidPdf(PatientContext patientContext, boolean vaccineIsExternal, String vaccineOrganizationId) {
            IWebService<VaccinePdfResponse> service = new WebService<>(true);
            Uri.Builder uriBuilder = new Uri.Builder();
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
                baseUrl = UrlProvider.getInstance().getBaseUrl(UrlType.Interconnect);
            }

            boolean isPatientIndex = patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex;
            String wsPath = "{PatientIndex}/" + GET_COVID_PDF_SERVICE_PATH;
            // The placeholder is only filled in when the patient has an index
            if (isPatientIndex) {
                wsPath = wsPath.replace("{PatientIndex}", "" + ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex());
            }
            uriBuilder.encodedPath(baseUrl + "_2021");
            uriBuilder.appendEncodedPath(wsPath);

            service.setUrl(uriBuilder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            service.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());
            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // The response is parsed into VaccinePdfResponse; this method does no other
            // conversion, so any decoding of the PDF content is left to whoever reads that object.
            service.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, VaccinePdfResponse.class, patientContext));
            service.putParameter("IsExternal", vaccineIsExternal);
            service.putParameter("OrganizationID", vaccineOrganizationId);
            return service;
        }

        /**
         * Settings update: the server sends no response body, so the service is typed to Void.
         */
        @Override
        public IWebService<Void> updateDisplayOptions(PatientContext patientContext, boolean hideDisplay) {
            IWebService<Void> service = new WebService<>(true);
            Uri.Builder uriBuilder = new Uri.Builder();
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
                baseUrl = UrlProvider.getInstance().getBaseUrl(UrlType.Interconnect);
            }

            boolean isPatientIndex = patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex;
            String wsPath = "{PatientIndex}/" + UPDATE_DISPLAY_OPTIONS_SERVICE_PATH;
            // The placeholder is only filled in when the patient has an index
            if (isPatientIndex) {
                wsPath = wsPath.replace("{PatientIndex}", "" + ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex());
            }
            uriBuilder.encodedPath(baseUrl + "_2021");
            uriBuilder.appendEncodedPath(wsPath);

            service.setUrl(uriBuilder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            service.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());
            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // Void.class is still given to the JSON response processor, so this request is set up
            // the same way as the others even though no result object is expected.
            service.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, Void.class, patientContext));
            // True asks the server to hide the item from quick access and false to show it; the
            // value goes out under the key "HideCovidQuickAccess".
            service.putParameter("HideCovidQuickAccess", hideDisplay);
            return service;
        }

        /**
         * Wallet export request: it takes the same four source parameters, under the same keys, as
         * the barcode call, but omits the barcode-generation flag and parses into
         * HealthCardsResponse.
         */
        @Override
        public IWebService<HealthCardsResponse> getWalletExport(PatientContext patientContext, boolean vaccinationIsExternal, String vaccinationOrganizationId, boolean testResultsAreExternal, String testResultsOrganizationId) {
            IWebService<HealthCardsResponse> service = new WebService<>(true);
            Uri.Builder uriBuilder = new Uri.Builder();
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
                baseUrl = UrlProvider.getInstance().getBaseUrl(UrlType.Interconnect);
            }

            boolean isPatientIndex = patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex;
            String wsPath = "{PatientIndex}/" + GET_WALLET_EXPORT_SERVICE_PATH;
            // The placeholder is only filled in when the patient has an index
            if (isPatientIndex) {
                wsPath = wsPath.replace("{PatientIndex}", "" + ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex());
            }
            uriBuilder.encodedPath(baseUrl + "_2021");
            uriBuilder.appendEncodedPath(wsPath);

            service.setUrl(uriBuilder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            service.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());
            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, HealthCardsResponse.class, patientContext));
            // These keys must stay identical to the barcode call's keys where the same sources are
            // described, because both calls send the same four values.
            service.putParameter("IsVaccineExternal", vaccinationIsExternal);
            service.putParameter("VaccineOrganizationID", vaccinationOrganizationId);
            service.putParameter("IsTestResultExternal", testResultsAreExternal);
            service.putParameter("TestResultsOrganizationID", testResultsOrganizationId);
            return service;
        }

        /**
         * Registry query request: its only body parameter is the banner flag, so a single call can
         * both query and dismiss the banner.
         */
        @Override
        public IWebService<QueryInfoContainer> queryImmunizationRegistry(PatientContext patientContext, boolean dismissQueryBanner) {
            IWebService<QueryInfoContainer> service = new WebService<>(true);
            Uri.Builder uriBuilder = new Uri.Builder();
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
                baseUrl = UrlProvider.getInstance().getBaseUrl(UrlType.Interconnect);
            }

            boolean isPatientIndex = patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex;
            String wsPath = "{PatientIndex}/" + QUERY_IMMUNIZATION_REGISTRY_SERVICE_PATH;
            // The placeholder is only filled in when the patient has an index
            if (isPatientIndex) {
                wsPath = wsPath.replace("{PatientIndex}", "" + ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex());
            }
            uriBuilder.encodedPath(baseUrl + "_2021");
            uriBuilder.appendEncodedPath(wsPath);

            service.setUrl(uriBuilder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            service.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());
            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // The reply is parsed into QueryInfoContainer; this method itself interprets nothing
            // in it.
            service.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, QueryInfoContainer.class, patientContext));
            service.putParameter("DismissQueryBanner", dismissQueryBanner);
            return service;
        }

        /**
         * Reconciliation request: it carries the most parameters of any method here, including a
         * whole ReconActionLink object and a list, which the JSON request processor must be able
         * to serialize.
         */
        @Override
        public IWebService<ReconCovidStatus> reconcileVaccination(PatientContext patientContext, boolean vaccinationIsExternal, String vaccinationOrganizationId, ReconActionLink reconActionLink, boolean reconciledImmunizationFromFeedback, List<AdministeredVaccine> oldAdministeredImmunizations) {
            IWebService<ReconCovidStatus> service = new WebService<>(true);
            Uri.Builder uriBuilder = new Uri.Builder();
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
                baseUrl = UrlProvider.getInstance().getBaseUrl(UrlType.Interconnect);
            }

            boolean isPatientIndex = patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex;
            String wsPath = "{PatientIndex}/" + RECONCILE_VACCINATION_SERVICE_PATH;
            // The placeholder is only filled in when the patient has an index
            if (isPatientIndex) {
                wsPath = wsPath.replace("{PatientIndex}", "" + ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex());
            }
            uriBuilder.encodedPath(baseUrl + "_2021");
            uriBuilder.appendEncodedPath(wsPath);

            service.setUrl(uriBuilder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            service.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());
            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, ReconCovidStatus.class, patientContext));
            // Like the PDF call, this one uses the unprefixed "IsExternal" and "OrganizationID"
            // keys for the vaccine source.
            service.putParameter("IsExternal", vaccinationIsExternal);
            service.putParameter("OrganizationID", vaccinationOrganizationId);
            // The reconciled vaccine is sent as "ReconciledVaccine" and the feedback flag as
            // "ReloadCovidStatus"; these wire keys do not match the parameter names, so look up a
            // key here before changing the server contract.
            service.putParameter("ReconciledVaccine", reconActionLink);
            service.putParameter("ReloadCovidStatus", reconciledImmunizationFromFeedback);
            // The list of earlier vaccines is passed as given; an empty list and a null one are
            // both handed unchanged to the request processor.
            service.putParameter("OldAdministeredVaccines", oldAdministeredImmunizations);
            return service;
        }
    }
}
