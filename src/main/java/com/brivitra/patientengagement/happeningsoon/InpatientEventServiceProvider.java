/*
 * Supplies one shared InpatientEventService whose methods each build and return a configured
 * IWebService for a single inpatient schedule endpoint. getInstance creates the private
 * DefaultInpatientEventService on its first call and hands back that same object afterwards. Every
 * method runs the same sequence: pick a base URL from the encounter, then the patient, then the
 * user, then the provider default; append a path segment carrying the patient index; attach the
 * user agent, an authorization token and session headers; set JSON request and response processors
 * typed to the method's response model; and put the request parameters. Only the endpoint name,
 * the response class and the parameter set differ between the methods.
 */
package com.brivitra.patientengagement.happeningsoon;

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
import com.brivitra.patientengagement.happeningsoon.inpatient.models.EventDetailsResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.MedAdminEventResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.ScheduleResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.TaskEventResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.LinkedEventResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InstructionDetailsResponse;

import java.util.Date;

/**
 * Provider for the scheduling event service.
 */
public class InpatientEventServiceProvider {
    /**
     * Shared service object, null until the first getInstance call; from then on every caller
     * receives this same instance.
     */
    private static InpatientEventService instance;

    /**
     * Retrieves the {@link InpatientEventService} instance.
     *
     * @return the {@link InpatientEventService} instance
     */
    public static InpatientEventService getInstance() {
        // The service is created on demand, so nothing is allocated until some code first asks for
        // it.
        if (instance == null) {
            instance = new DefaultInpatientEventService();
        }

        // Later calls skip the branch above and return the object created on the first call.
        return instance;
    }

    /**
     * The default implementation of the {@link InpatientEventService}.
     */
    private static class DefaultInpatientEventService implements InpatientEventService {

        /**
         * Builds the request for one task event's details: the body is parsed as
         * TaskEventResponse, and eventId is sent as EventID next to the visit's encounter id and
         * mnemonic.
         */
        @Override
        public IWebService<TaskEventResponse> getInpatientTaskEventDetails(EncounterContext encounterContext, String encounterId, String edgMnemonic, String eventId) {

            // A new WebService is created on every call, so the URL, headers and parameters set
            // below never carry over from one request to the next.
            IWebService service = new WebService(false);

            // The builder takes the base URL as an already encoded path and then the endpoint
            // segment as an encoded path, so Uri.Builder does not escape either piece again.
            Uri.Builder uriBuilder = new Uri.Builder();

            // Get our url based on our context
            String baseUrl = null;

            // Each source below is consulted only while baseUrl is still blank, so the first
            // usable URL wins in the order encounter, patient, user; a null encounterContext skips
            // all three and goes straight to the default.
            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    baseUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }

                // Reached with a usable URL already in hand only if the encounter supplied one;
                // otherwise the patient is asked next.
                if (StringUtils.isBlank(baseUrl) && encounterContext.getPatient() != null) {
                    baseUrl = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }

                // Last context source: the user's URL is taken only when neither the encounter nor
                // the patient gave a non-blank one.
                if (StringUtils.isBlank(baseUrl) && encounterContext.getUser() != null) {
                    baseUrl = encounterContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            // If we were unable to retrieve a url, use the default interconnect location
            if (StringUtils.isBlank(baseUrl)) {
                // Fallback from the shared UrlProvider, also the only source when encounterContext
                // is null.
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }

            // Build our web service path
            uriBuilder.encodedPath(baseUrl + "_2018");

            // Append the patient index to our url path
            String sessionPatientPath = encounterContext == null || !(encounterContext.getPatient() instanceof IPEPatientIndex) ? "{PatientIndex}/EncounterSchedule/GetInpatientTaskEventDetails" : "{PatientIndex}/EncounterSchedule/GetInpatientTaskEventDetails".replace("{PatientIndex}", "" + ((IPEPatientIndex) encounterContext.getPatient()).getPatientIndex());

            // For a base URL B and patient index 2 the path becomes
            // B_2018/2/EncounterSchedule/GetInpatientTaskEventDetails, since appendEncodedPath
            // adds the separating slash and the "" + concatenation turns the index into text. When
            // there is no context or the patient does not implement IPEPatientIndex, the literal
            // {PatientIndex} placeholder stays in the path.
            uriBuilder.appendEncodedPath(sessionPatientPath);

            // Set our api url & user agent
            service.setUrl(uriBuilder.build().toString());
            // The user agent comes from the shared UserAgentProvider rather than from the context,
            // so every request built here carries the same value.
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            // Add the necessary headers
            service.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            // Locale and device id are read from the session user, and the website-name header
            // from the organization's address; the authorization line above puts a fixed scheme
            // word and a space before the user's token.
            service.addHeader("X-Epic-Locale", encounterContext.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", encounterContext.getOrganization().getAddress());

            // Define our request format
            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));

            // Set our response processor & return type
            service.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, TaskEventResponse.class, encounterContext));

            // Add parameters to our request
            service.putParameter("NowEncounterCSN", encounterId);
            // The visit is identified by two parameters: encounterId under NowEncounterCSN and
            // edgMnemonic under NowEncounterUCI.
            service.putParameter("NowEncounterUCI", edgMnemonic);
            // The event id picks one task event within that visit.
            service.putParameter("EventID", eventId);

            // The request is returned fully configured; its JSON response processor turns the
            // reply into a TaskEventResponse.
            return service;
        }

        /**
         * Same construction as the task event request, but it targets
         * GetInpatientSurgeryEventDetails and parses the body as EventDetailsResponse.
         */
        @Override
        public IWebService<EventDetailsResponse> getInpatientSurgeryEventDetails(EncounterContext encounterContext, String encounterId, String edgMnemonic, String eventId) {
            // Fresh service per call, so nothing is shared with earlier requests.
            IWebService service = new WebService(false);

            Uri.Builder uriBuilder = new Uri.Builder();

            // Get our url based on our context
            String baseUrl = null;

            // Same encounter, patient, user priority for the base URL; a null context falls
            // through to the provider default below.
            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    baseUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isBlank(baseUrl) && encounterContext.getPatient() != null) {
                    baseUrl = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isBlank(baseUrl) && encounterContext.getUser() != null) {
                    baseUrl = encounterContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            // If we were unable to retrieve a url, use the default interconnect location
            if (StringUtils.isBlank(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }

            // Build our web service path
            uriBuilder.encodedPath(baseUrl + "_2018");

            // Append the patient index to our url path
            String sessionPatientPath = encounterContext == null || !(encounterContext.getPatient() instanceof IPEPatientIndex) ? "{PatientIndex}/EncounterSchedule/GetInpatientSurgeryEventDetails" : "{PatientIndex}/EncounterSchedule/GetInpatientSurgeryEventDetails".replace("{PatientIndex}", "" + ((IPEPatientIndex) encounterContext.getPatient()).getPatientIndex());

            // With patient index 5 this yields
            // B_2018/5/EncounterSchedule/GetInpatientSurgeryEventDetails for base URL B; a patient
            // without an index leaves the placeholder in place.
            uriBuilder.appendEncodedPath(sessionPatientPath);

            // Set our api url & user agent
            service.setUrl(uriBuilder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            // Add the necessary headers
            service.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            // Same locale, device id and website-name headers as every other method, taken from
            // the context's user and organization.
            service.addHeader("X-Epic-Locale", encounterContext.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", encounterContext.getOrganization().getAddress());

            // Define our request format
            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));

            // Set our response processor & return type
            service.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, EventDetailsResponse.class, encounterContext));

            // Add parameters to our request
            service.putParameter("NowEncounterCSN", encounterId);
            service.putParameter("NowEncounterUCI", edgMnemonic);
            // The surgery event id goes under the same EventID key that the task request uses.
            service.putParameter("EventID", eventId);

            // Returns the configured request, whose replies are parsed into EventDetailsResponse
            // objects.
            return service;
        }

        /**
         * Appointment event details follow the shared pattern against
         * GetInpatientAppointmentEventDetails, with the body parsed as InstructionDetailsResponse.
         */
        @Override
        public IWebService<InstructionDetailsResponse> getInpatientAppointmentEventDetails(EncounterContext encounterContext, String encounterId, String edgMnemonic, String eventId) {
            // New service instance per call, as in the other detail requests.
            IWebService service = new WebService(false);

            Uri.Builder uriBuilder = new Uri.Builder();

            // Get our url based on our context
            String baseUrl = null;

            // Base URL resolution identical to the other methods: encounter, then patient, then
            // user, then default.
            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    baseUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isBlank(baseUrl) && encounterContext.getPatient() != null) {
                    baseUrl = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isBlank(baseUrl) && encounterContext.getUser() != null) {
                    baseUrl = encounterContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            // If we were unable to retrieve a url, use the default interconnect location
            if (StringUtils.isBlank(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }

            // Build our web service path
            uriBuilder.encodedPath(baseUrl + "_2018");

            // Append the patient index to our url path
            String sessionPatientPath = encounterContext == null || !(encounterContext.getPatient() instanceof IPEPatientIndex) ? "{PatientIndex}/EncounterSchedule/GetInpatientAppointmentEventDetails" : "{PatientIndex}/EncounterSchedule/GetInpatientAppointmentEventDetails".replace("{PatientIndex}", "" + ((IPEPatientIndex) encounterContext.getPatient()).getPatientIndex());

            // For patient index 7 and base URL B the path is
            // B_2018/7/EncounterSchedule/GetInpatientAppointmentEventDetails.
            uriBuilder.appendEncodedPath(sessionPatientPath);

            // Set our api url & user agent
            service.setUrl(uriBuilder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            // Add the necessary headers
            service.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", encounterContext.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceId());
            // Website-name header value is the organization's address, as in the other requests.
            service.addHeader("X-Epic-WebsiteName", encounterContext.getOrganization().getAddress());

            // Define our request format
            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));

            // Set our response processor & return type
            service.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, InstructionDetailsResponse.class, encounterContext));

            // Add parameters to our request
            service.putParameter("NowEncounterCSN", encounterId);
            service.putParameter("NowEncounterUCI", edgMnemonic);
            // The appointment event id is sent as EventID.
            service.putParameter("EventID", eventId);

            // Returns the appointment request, parsed into InstructionDetailsResponse on reply.
            return service;
        }

        /**
         * User event details use the shared pattern with endpoint GetInpatientUserEventDetails and
         * response type LinkedEventResponse; parameters match the other detail requests.
         */
        @Override
        public IWebService<LinkedEventResponse> getInpatientUserEventDetails(EncounterContext encounterContext, String encounterId, String edgMnemonic, String eventId) {
            IWebService service = new WebService(false);

            Uri.Builder uriBuilder = new Uri.Builder();

            // Get our url based on our context
            String baseUrl = null;

            // Context lookups are skipped entirely for a null context, leaving the default URL
            // below.
            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    baseUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isBlank(baseUrl) && encounterContext.getPatient() != null) {
                    baseUrl = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isBlank(baseUrl) && encounterContext.getUser() != null) {
                    baseUrl = encounterContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            // If we were unable to retrieve a url, use the default interconnect location
            if (StringUtils.isBlank(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }

            // Build our web service path
            uriBuilder.encodedPath(baseUrl + "_2018");

            // Append the patient index to our url path
            String sessionPatientPath = encounterContext == null || !(encounterContext.getPatient() instanceof IPEPatientIndex) ? "{PatientIndex}/EncounterSchedule/GetInpatientUserEventDetails" : "{PatientIndex}/EncounterSchedule/GetInpatientUserEventDetails".replace("{PatientIndex}", "" + ((IPEPatientIndex) encounterContext.getPatient()).getPatientIndex());

            // Example path for patient index 3 and base URL B:
            // B_2018/3/EncounterSchedule/GetInpatientUserEventDetails.
            uriBuilder.appendEncodedPath(sessionPatientPath);

            // Set our api url & user agent
            service.setUrl(uriBuilder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            // Add the necessary headers
            service.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", encounterContext.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", encounterContext.getOrganization().getAddress());

            // Define our request format
            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));

            // Set our response processor & return type
            service.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, LinkedEventResponse.class, encounterContext));

            // Add parameters to our request
            service.putParameter("NowEncounterCSN", encounterId);
            service.putParameter("NowEncounterUCI", edgMnemonic);
            // The user event id travels under EventID.
            service.putParameter("EventID", eventId);

            // Returns the user event request, whose reply becomes a LinkedEventResponse.
            return service;
        }

        /**
         * Med admin event details: same construction, endpoint GetInpatientMedAdminEventDetails,
         * body parsed as MedAdminEventResponse.
         */
        @Override
        public IWebService<MedAdminEventResponse> getInpatientMedAdminEventDetails(EncounterContext encounterContext, String encounterId, String edgMnemonic, String eventId) {
            IWebService service = new WebService(false);

            Uri.Builder uriBuilder = new Uri.Builder();

            // Get our url based on our context
            String baseUrl = null;

            // Same priority order for the base URL as the other methods.
            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    baseUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isBlank(baseUrl) && encounterContext.getPatient() != null) {
                    baseUrl = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isBlank(baseUrl) && encounterContext.getUser() != null) {
                    baseUrl = encounterContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            // If we were unable to retrieve a url, use the default interconnect location
            if (StringUtils.isBlank(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }

            // Build our web service path
            uriBuilder.encodedPath(baseUrl + "_2018");

            // Append the patient index to our url path
            String sessionPatientPath = encounterContext == null || !(encounterContext.getPatient() instanceof IPEPatientIndex) ? "{PatientIndex}/EncounterSchedule/GetInpatientMedAdminEventDetails" : "{PatientIndex}/EncounterSchedule/GetInpatientMedAdminEventDetails".replace("{PatientIndex}", "" + ((IPEPatientIndex) encounterContext.getPatient()).getPatientIndex());

            // The patient index replaces the placeholder only when the patient implements
            // IPEPatientIndex; otherwise {PatientIndex} is sent literally.
            uriBuilder.appendEncodedPath(sessionPatientPath);

            // Set our api url & user agent
            service.setUrl(uriBuilder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            // Add the necessary headers
            service.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", encounterContext.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", encounterContext.getOrganization().getAddress());

            // Define our request format
            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));

            // Set our response processor & return type
            service.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, MedAdminEventResponse.class, encounterContext));

            // Add parameters to our request
            service.putParameter("NowEncounterCSN", encounterId);
            service.putParameter("NowEncounterUCI", edgMnemonic);
            // The med admin event id is sent as EventID, alongside the two visit parameters.
            service.putParameter("EventID", eventId);

            // Returns the med admin request, parsed into MedAdminEventResponse on reply.
            return service;
        }

        /**
         * Unlike the detail requests, the schedule request sends a date range instead of an event
         * id, and its reply is parsed as ScheduleResponse.
         */
        @Override
        public IWebService<ScheduleResponse> getInpatientSchedule(EncounterContext encounterContext, String encounterId, String edgMnemonic, Date startDate, Date endDate) {

            // A separate service per call keeps one schedule range from leaking into another
            // request.
            IWebService service = new WebService(false);

            Uri.Builder uriBuilder = new Uri.Builder();

            // Get our url based on our context
            String baseUrl = null;

            // Base URL chosen by the same encounter, patient, user, default sequence.
            if (encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    baseUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isBlank(baseUrl) && encounterContext.getPatient() != null) {
                    baseUrl = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }

                if (StringUtils.isBlank(baseUrl) && encounterContext.getUser() != null) {
                    baseUrl = encounterContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            // If we were unable to retrieve a url, use the default interconnect location
            if (StringUtils.isBlank(baseUrl)) {
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }

            // Build our web service path
            uriBuilder.encodedPath(baseUrl + "_2018");

            // Append the patient index to our url path
            String sessionPatientPath = encounterContext == null || !(encounterContext.getPatient() instanceof IPEPatientIndex) ? "{PatientIndex}/EncounterSchedule/GetInpatientSchedule" : "{PatientIndex}/EncounterSchedule/GetInpatientSchedule".replace("{PatientIndex}", "" + ((IPEPatientIndex) encounterContext.getPatient()).getPatientIndex());

            // For patient index 4 and base URL B the path is
            // B_2018/4/EncounterSchedule/GetInpatientSchedule.
            uriBuilder.appendEncodedPath(sessionPatientPath);

            // Set our api url & user agent
            service.setUrl(uriBuilder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());

            // Add the necessary headers
            service.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", encounterContext.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceId());
            // Website-name header set from the organization's address, matching the detail
            // requests.
            service.addHeader("X-Epic-WebsiteName", encounterContext.getOrganization().getAddress());

            // Define our request format
            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));

            // Set our response processor & return type
            service.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, ScheduleResponse.class, encounterContext));

            // Add parameters to our request
            service.putParameter("NowEncounterCSN", encounterId);
            // The visit parameters use the same two keys as the detail requests, so both kinds of
            // call identify the visit the same way.
            service.putParameter("NowEncounterUCI", edgMnemonic);
            // The Date objects are passed to putParameter as they are; this method does no date
            // formatting of its own.
            service.putParameter("Start", startDate);
            // The interface names these bounds lowerBound and upperBound; here the same values
            // arrive as startDate and endDate and are sent under Start and End.
            service.putParameter("End", endDate);

            // Returns the schedule request, configured like the detail requests apart from its
            // endpoint, response type and parameters.
            return service;
        }
    }
}
