/*
 * Builds the HTTP request objects for the care team endpoints without sending them: provider bio
 * details, encounter provider lists, the outpatient provider list and care team status updates.
 * getInstance lazily creates one shared implementation and holds it in a static field. Each
 * request method follows the same steps: it picks a server base URL from the session, appends a
 * suffix such as _2019, and appends an endpoint path with the patient index filled in. It then
 * sets the user agent, authorization, three session headers, JSON request and response processors
 * tied to the context, and the request parameters. The configured IWebService is returned to the
 * caller.
 */
package com.brivitra.patientengagement.careteam;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.careteam.enums.ProviderCareTeamStatus;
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

public class CareTeamServices {
    /**
     * Shared implementation, null until the first getInstance call and reused after that.
     */
    private static CareTeamWebServiceApi instance;

    /**
     * Creates the implementation on first use, and every later call returns the same object.
     * Sharing it is harmless because the implementation keeps no fields.
     */
    public static CareTeamWebServiceApi getInstance() {
        if (instance == null) {
            instance = new CareTeamWebService();
        }
        return instance;
    }

    /**
     * Has no fields, so each call starts from a fresh WebService and Uri.Builder and no request
     * shares state with another.
     */
    private static class CareTeamWebService implements CareTeamWebServiceApi {

        /**
         * Builds the request for one provider's details within the current encounter, against the
         * _2019 endpoint. The three strings are put into the request parameters unchanged.
         */
        @Override
        public IWebService<ProviderBioDetailsResponse> getProviderBioDetails2019(@NonNull EncounterContext encounterContext, @NonNull String nowEncounterCSN, @NonNull String nowEncounterUCI, @NonNull String providerId) {
            // A new WebService is constructed with false for each call, and nothing is cached
            // between calls.
            IWebService<ProviderBioDetailsResponse> webservice = new WebService<>(false);
            Uri.Builder builder = new Uri.Builder();
            // The base URL falls back from encounter to patient to user, taking the first
            // non-blank value. If all three are blank, the default URL for UrlType.Interconnect is
            // used.
            String serverUrl = null;
            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    serverUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(serverUrl) && encounterContext.getPatient() != null) {
                    serverUrl = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(serverUrl) && encounterContext.getUser() != null) {
                    serverUrl = encounterContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            builder.encodedPath(((StringUtils.isBlank(serverUrl) ? UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect) : serverUrl)) + "_2019");
            String path = "{PatientIndex}/ClinicalInfo/GetEncounterSpecificProviderBioDetails";
            // Only a patient implementing IPEPatientIndex fills the placeholder. Otherwise the
            // literal {PatientIndex} text stays in the path.
            if (encounterContext == null || !(encounterContext.getPatient() instanceof  IPEPatientIndex)) {
                builder.appendEncodedPath(path);
            } else {
                // Concatenating with an empty string turns the index into text, whatever its
                // numeric type.
                builder.appendEncodedPath(path.replace("{PatientIndex}", "" + ((IPEPatientIndex) encounterContext.getPatient()).getPatientIndex()));
            }
            webservice.setUrl(builder.build().toString());
            webservice.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            // The authorization value is a fixed scheme word, a space, then the user's token of
            // the matching TokenType.
            webservice.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            // Locale, device id and the organization's website name are sent as custom headers, in
            // the same way in all five request builders.
            webservice.addHeader("X-Epic-Locale", encounterContext.getUser().getLocale());
            webservice.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceId());
            webservice.addHeader("X-Epic-WebsiteName", encounterContext.getOrganization().getWebsiteName());
            webservice.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // The response processor parses JSON into ProviderBioDetailsResponse and also receives
            // the encounter context.
            webservice.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, ProviderBioDetailsResponse.class, encounterContext));
            // Parameter keys are fixed strings whose case differs from the Java names, for example
            // ProviderID versus providerId.
            webservice.putParameter("NowEncounterCSN", nowEncounterCSN);
            webservice.putParameter("NowEncounterUCI", nowEncounterUCI);
            webservice.putParameter("ProviderID", providerId);
            return webservice;
        }

        /**
         * Same request as the 2019 variant except for the _2018 suffix. Both parse into
         * ProviderBioDetailsResponse, so callers get one type whichever version they pick.
         */
        @Override
        public IWebService<ProviderBioDetailsResponse> getProviderBioDetails2018(@NonNull EncounterContext encounterContext, @NonNull String nowEncounterCSN, @NonNull String nowEncounterUCI, @NonNull String providerId) {
            IWebService<ProviderBioDetailsResponse> webservice = new WebService<>(false);
            Uri.Builder builder = new Uri.Builder();
            String serverUrl = null;
            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    serverUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(serverUrl) && encounterContext.getPatient() != null) {
                    serverUrl = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(serverUrl) && encounterContext.getUser() != null) {
                    serverUrl = encounterContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            builder.encodedPath(((StringUtils.isBlank(serverUrl) ? UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect) : serverUrl)) + "_2018");
            String path = "{PatientIndex}/ClinicalInfo/GetEncounterSpecificProviderBioDetails";
            if (encounterContext == null || !(encounterContext.getPatient() instanceof  IPEPatientIndex)) {
                builder.appendEncodedPath(path);
            } else {
                builder.appendEncodedPath(path.replace("{PatientIndex}", "" + ((IPEPatientIndex) encounterContext.getPatient()).getPatientIndex()));
            }
            webservice.setUrl(builder.build().toString());
            webservice.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            webservice.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            webservice.addHeader("X-Epic-Locale", encounterContext.getUser().getLocale());
            webservice.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceId());
            webservice.addHeader("X-Epic-WebsiteName", encounterContext.getOrganization().getWebsiteName());
            webservice.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            webservice.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, ProviderBioDetailsResponse.class, encounterContext));
            webservice.putParameter("NowEncounterCSN", nowEncounterCSN);
            webservice.putParameter("NowEncounterUCI", nowEncounterUCI);
            webservice.putParameter("ProviderID", providerId);
            return webservice;
        }


        /**
         * Builds a care team status change for one provider against the _2020 endpoint. It works
         * from a patient context, so no encounter URL is tried.
         */
        @Override
        public IWebService<SuccessResponse> updateProviderCareTeamStatus(@NonNull PatientContext patientContext, @NonNull String providerId, @Nullable ProviderCareTeamStatus providerCareTeamStatus) {
            IWebService<SuccessResponse> webservice = new WebService<>(false);
            Uri.Builder builder = new Uri.Builder();
            String serverUrl = null;
            // The base URL falls back from patient to user, then to the default, with no encounter
            // step.
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    serverUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(serverUrl) && patientContext.getUser() != null) {
                    serverUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            builder.encodedPath(((StringUtils.isBlank(serverUrl) ? UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect) : serverUrl)) + "_2020");
            String path = "{PatientIndex}/ClinicalInfo/UpdateProviderCareTeamStatus";
            if (patientContext == null || !(patientContext.getPatient() instanceof IPEPatientIndex)) {
                builder.appendEncodedPath(path);
            } else {
                builder.appendEncodedPath(path.replace("{PatientIndex}", "" + ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex()));
            }
            webservice.setUrl(builder.build().toString());
            webservice.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            webservice.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            webservice.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            webservice.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            webservice.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());
            webservice.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // The response is parsed into SuccessResponse, which holds only the Success flag.
            webservice.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, SuccessResponse.class, patientContext));
            webservice.putParameter("ProviderID", providerId);
            // The status enum goes in as-is and may be null. How it is written, null included, is
            // left to the JSON request processor.
            webservice.putParameter("ProviderCareTeamStatus", providerCareTeamStatus);
            return webservice;
        }

        /**
         * Builds the request for the patient's outpatient providers against the _2016 endpoint.
         * Source and action type arrays plus two flags are passed along as filters.
         */
        @Override
        public IWebService<OutpatientProvidersResponse> getOutpatientProviders(@NonNull PatientContext patientContext, @Nullable String[] encounterSources, @Nullable String[] acceptableActionTypes, boolean shouldShowExternal, boolean isPrimaryStandalone) {
            IWebService<OutpatientProvidersResponse> webservice = new WebService<>(false);
            Uri.Builder builder = new Uri.Builder();
            String serverUrl = null;
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    serverUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(serverUrl) && patientContext.getUser() != null) {
                    serverUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            builder.encodedPath(((StringUtils.isBlank(serverUrl) ? UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect) : serverUrl)) + "_2016");
            String path = "{PatientIndex}/ClinicalInfo/GetProviders";
            if (patientContext == null || !(patientContext.getPatient() instanceof IPEPatientIndex)) {
                builder.appendEncodedPath(path);
            } else {
                builder.appendEncodedPath(path.replace("{PatientIndex}", "" + ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex()));
            }
            webservice.setUrl(builder.build().toString());
            webservice.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            webservice.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            webservice.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            webservice.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            webservice.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());
            webservice.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            webservice.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, OutpatientProvidersResponse.class, patientContext));
            // Both arrays are nullable and put in unchanged. Their encoding, null included, is up
            // to the JSON request processor.
            webservice.putParameter("Sources", encounterSources);
            webservice.putParameter("Actions", acceptableActionTypes);
            // Keys differ from the Java names: shouldShowExternal goes out as showExternal, while
            // isPrimaryStandalone keeps its name.
            webservice.putParameter("showExternal", shouldShowExternal);
            webservice.putParameter("isPrimaryStandalone", isPrimaryStandalone);
            return webservice;
        }

        /**
         * Builds the request for the providers tied to one encounter against the _2018 endpoint.
         * It parses into ListableProvidersResponse2018, whose items use a different model from the
         * 2019 variant.
         */
        @Override
        public IWebService<ListableProvidersResponse2018> getEncounterSpecificProviders2018(@NonNull EncounterContext encounterContext, @NonNull String nowEncounterCSN, @NonNull String nowEncounterUCI, boolean shouldGetRtlsProviders) {
            IWebService<ListableProvidersResponse2018> webservice = new WebService<>(false);
            Uri.Builder builder = new Uri.Builder();
            String serverUrl = null;
            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    serverUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(serverUrl) && encounterContext.getPatient() != null) {
                    serverUrl = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(serverUrl) && encounterContext.getUser() != null) {
                    serverUrl = encounterContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            builder.encodedPath(((StringUtils.isBlank(serverUrl) ? UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect) : serverUrl)) + "_2018");
            String path = "{PatientIndex}/ClinicalInfo/GetEncounterSpecificProviders";
            if (encounterContext == null || !(encounterContext.getPatient() instanceof  IPEPatientIndex)) {
                builder.appendEncodedPath(path);
            } else {
                builder.appendEncodedPath(path.replace("{PatientIndex}", "" + ((IPEPatientIndex) encounterContext.getPatient()).getPatientIndex()));
            }
            webservice.setUrl(builder.build().toString());
            webservice.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            webservice.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            webservice.addHeader("X-Epic-Locale", encounterContext.getUser().getLocale());
            webservice.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceId());
            webservice.addHeader("X-Epic-WebsiteName", encounterContext.getOrganization().getWebsiteName());
            webservice.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            webservice.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, ListableProvidersResponse2018.class, encounterContext));
            webservice.putParameter("NowEncounterCSN", nowEncounterCSN);
            webservice.putParameter("NowEncounterUCI", nowEncounterUCI);
            // The flag's key keeps the upper-case RTLS spelling, unlike the Java parameter name.
            webservice.putParameter("ShouldGetRTLSProviders", shouldGetRtlsProviders);
            return webservice;
        }

        /**
         * Takes the same inputs and path as the 2018 list call. Only the _2019 suffix and the
         * response type differ, so a caller must pick the method whose response model it handles.
         */
        @Override
        public IWebService<ListableProvidersResponse> getEncounterSpecificProviders2019(@NonNull EncounterContext encounterContext, @NonNull String nowEncounterCSN, @NonNull String nowEncounterUCI, boolean shouldGetRtlsProviders) {
            IWebService<ListableProvidersResponse> webservice = new WebService<>(false);
            Uri.Builder builder = new Uri.Builder();
            String serverUrl = null;
            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    serverUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(serverUrl) && encounterContext.getPatient() != null) {
                    serverUrl = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(serverUrl) && encounterContext.getUser() != null) {
                    serverUrl = encounterContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            builder.encodedPath(((StringUtils.isBlank(serverUrl) ? UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect) : serverUrl)) + "_2019");
            String path = "{PatientIndex}/ClinicalInfo/GetEncounterSpecificProviders";
            if (encounterContext == null || !(encounterContext.getPatient() instanceof  IPEPatientIndex)) {
                builder.appendEncodedPath(path);
            } else {
                builder.appendEncodedPath(path.replace("{PatientIndex}", "" + ((IPEPatientIndex) encounterContext.getPatient()).getPatientIndex()));
            }
            webservice.setUrl(builder.build().toString());
            webservice.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            webservice.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            webservice.addHeader("X-Epic-Locale", encounterContext.getUser().getLocale());
            webservice.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceId());
            webservice.addHeader("X-Epic-WebsiteName", encounterContext.getOrganization().getWebsiteName());
            webservice.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // Parsing into ListableProvidersResponse yields EncounterSpecificListableProvider
            // items, not the 2018 model.
            webservice.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, ListableProvidersResponse.class, encounterContext));
            webservice.putParameter("NowEncounterCSN", nowEncounterCSN);
            webservice.putParameter("NowEncounterUCI", nowEncounterUCI);
            webservice.putParameter("ShouldGetRTLSProviders", shouldGetRtlsProviders);
            return webservice;
        }
    }
}
