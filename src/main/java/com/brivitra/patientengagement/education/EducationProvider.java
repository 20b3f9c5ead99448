/*
 * Builds configured but unsent web service calls for education endpoints; callers receive an
 * IWebService and run it themselves. getInstance lazily creates one shared implementation, and
 * every method on it follows the same steps. It picks a base URL from the context, falling back
 * level by level to a provider default, then adds a fixed version suffix and an endpoint path
 * carrying the patient index. It then sets the user agent, token authorization and locale, device
 * and website headers, attaches JSON request and response processors, and puts the method's
 * arguments as named parameters. No state is shared between calls apart from the cached instance.
 */
package com.brivitra.patientengagement.education;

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
import com.brivitra.patientengagement.education.model.EducationChapterResponse;
import com.brivitra.patientengagement.education.model.EducationTitleResponse;
import com.brivitra.patientengagement.education.model.TitleStatusUpdate;

import java.util.List;

/**
 * The accessor that can be used for accessing and acting on an instance of the EducationService interface.
 * Returns an EducationService implementation that can be used to access the Education Web Services
 *
 */
public class EducationProvider {

    /**
     * Holds the single shared implementation; it stays null until the first getInstance call
     * creates it.
     */
    private static EducationService instance;

    /**
     * @return An instance of EducationService that can be used for working with Education service methods
     */
    public static EducationService getInstance() {
        // The object is created on the first call, and every later call returns that same object.
        if (instance == null){
            instance = new EducationWebServiceImpl();
        }
        return instance;
    }

    /**
     * Private, so callers reach it only as an EducationService through getInstance. It has no
     * fields, and each method builds a fresh request object, so calls do not affect one another.
     */
    private static class EducationWebServiceImpl implements EducationService {

        /**
         * {@inheritDoc}
         */
        @Override
        public IWebService<EducationChapterResponse> getEducationTitle(String titleID, EncounterContext encounterContext, String nowEncounterCSN, String nowEncounterId){
            // A new WebService is made on every call, so the URL, headers and parameters set below
            // belong to this request alone.
            IWebService<EducationChapterResponse> ret = new WebService<>(false);
            Uri.Builder uriBuilder = new Uri.Builder();

            // The base URL stays null until one of the context levels supplies a non-blank value.
            // The levels are tried in order: encounter, then patient, then user, then the provider
            // default. For example, if the encounter has no URL but the patient has one, the
            // patient's URL is used and the user is never consulted.
            String baseUrl = null;
            //Filter the URL based on the context, from the most specific to the least specific
            if(encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    baseUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }
                // Each fallback runs only while the previous lookups have left baseUrl blank, so a
                // more specific level always wins over a less specific one.
                if(StringUtils.isBlank(baseUrl) && encounterContext.getPatient() != null) {
                    baseUrl = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(baseUrl) && encounterContext.getUser() != null) {
                    baseUrl = encounterContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            // This also covers a null encounterContext, where none of the context lookups ran.
            if (StringUtils.isBlank(baseUrl)){
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }

            //What version are we using.
            baseUrl = baseUrl + "_2018";

            // If we are dealing with a patient append Patient number. Otherwise just the path
            String relativeUrl = (encounterContext != null && encounterContext.getPatient() instanceof IPEPatientIndex) ? "{PatientIndex}/Education/GetEducationTitles".replace("{PatientIndex}", ((IPEPatientIndex)encounterContext.getPatient()).getPatientIndex() + "") : "{PatientIndex}/Education/GetEducationTitles";
            // relativeUrl swaps the placeholder for the patient index only when the patient
            // implements IPEPatientIndex; otherwise the placeholder text stays in the path.
            // Neither builder call escapes its input, so the versioned base and, for patient index
            // 42, "42/Education/GetEducationTitles" are joined as given.
            uriBuilder.encodedPath(baseUrl).appendEncodedPath(relativeUrl);
            ret.setUrl(uriBuilder.build().toString());

            // The user agent comes from a shared provider, so every education call reports the
            // same client identity.
            ret.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            // Unlike the URL lookup above, these header lines call encounterContext, getUser() and
            // getOrganization() without null checks. Callers must therefore pass a context that
            // has a user and an organization. The authorization value is a fixed scheme word
            // followed by the user's token.
            ret.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            ret.addHeader("X-Epic-Locale", encounterContext.getUser().getLocale());
            ret.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceId());
            ret.addHeader("X-Epic-WebsiteName", encounterContext.getOrganization().getWebsiteName());

            // JSON is used in both directions. The response processor receives the target class
            // and the same context, so the reply is parsed into an EducationChapterResponse.
            ret.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            ret.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, EducationChapterResponse.class, encounterContext));

            // Parameter keys are the names the server expects; nowEncounterId is sent under the
            // UCI key, not under an Id key.
            ret.putParameter("TitleId", titleID);
            ret.putParameter("NowEncounterCSN", nowEncounterCSN);
            ret.putParameter("NowEncounterUCI", nowEncounterId);

            return ret;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public IWebService<EducationChapterResponse> getEducationTitleForPatient(String titleID, PatientContext patientContext){
            // This is a patient-scoped variant: there is no encounter level, so the URL search
            // starts at the patient and then tries the user.
            IWebService<EducationChapterResponse> ret = new WebService<>(false);
            Uri.Builder uriBuilder = new Uri.Builder();

            String baseUrl = null;
            //Filter the URL based on the context. Start with patient/user (if we have a patient context we should use that, otherwise user)
            if(patientContext != null) {
                // The patient's URL is preferred, and the user's URL is used only when the patient
                // has none.
                if (patientContext.getPatient() != null) {
                    baseUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(baseUrl) && patientContext.getUser() != null) {
                    baseUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            // This default also applies when patientContext is null.
            if (StringUtils.isBlank(baseUrl)){
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }

            //What version are we using.
            baseUrl = baseUrl + "_2018";

            // If we are dealing with a patient append Patient number. Otherwise just the path
            String relativeUrl = (patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex) ? "{PatientIndex}/Education/GetEducationTitles".replace("{PatientIndex}", ((IPEPatientIndex)patientContext.getPatient()).getPatientIndex() + "") : "{PatientIndex}/Education/GetEducationTitles";
            // Same path rule as the encounter variant: the patient index is filled in only for
            // patients implementing IPEPatientIndex.
            uriBuilder.encodedPath(baseUrl).appendEncodedPath(relativeUrl);
            ret.setUrl(uriBuilder.build().toString());

            ret.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            // These lines dereference patientContext, its user and its organization directly, so a
            // null context or a missing user or organization is not handled here.
            ret.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            ret.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            ret.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            ret.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            ret.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // The context passed to the response processor is the patient context, not an
            // encounter context.
            ret.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, EducationChapterResponse.class, patientContext));

            // Only the title id is sent; this variant carries no encounter identifiers.
            ret.putParameter("TitleId", titleID);

            return ret;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public IWebService<Void> updateEducationStatuses(List<TitleStatusUpdate> statusUpdates, EncounterContext encounterContext, String nowEncounterCSN, String nowEncounterId){
            // The result type is Void, so the call is used for its effect on the server, not for
            // returned data.
            IWebService<Void> ret = new WebService<>(false);
            Uri.Builder uriBuilder = new Uri.Builder();

            // URL resolution is identical to getEducationTitle: encounter, patient, user, then the
            // provider default.
            String baseUrl = null;
            //Filter the URL based on the context, from the most specific to the least specific
            if(encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    baseUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }
                if(StringUtils.isBlank(baseUrl) && encounterContext.getPatient() != null) {
                    baseUrl = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(baseUrl) && encounterContext.getUser() != null) {
                    baseUrl = encounterContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isBlank(baseUrl)){
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }

            //What version are we using.
            baseUrl = baseUrl + "_2018";

            // If we are dealing with a patient append Patient number. Otherwise just the path
            String relativeUrl = (encounterContext != null && encounterContext.getPatient() instanceof IPEPatientIndex) ? "{PatientIndex}/Education/UpdateEducationStatus".replace("{PatientIndex}", ((IPEPatientIndex)encounterContext.getPatient()).getPatientIndex() + "") : "{PatientIndex}/Education/UpdateEducationStatus";
            // The endpoint here is UpdateEducationStatus, and the patient index placeholder
            // follows the same replacement rule as the fetch calls.
            uriBuilder.encodedPath(baseUrl).appendEncodedPath(relativeUrl);
            ret.setUrl(uriBuilder.build().toString());

            ret.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            // As in the other encounter methods, encounterContext must be non-null and have a user
            // and an organization by this point.
            ret.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            ret.addHeader("X-Epic-Locale", encounterContext.getUser().getLocale());
            ret.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceId());
            ret.addHeader("X-Epic-WebsiteName", encounterContext.getOrganization().getWebsiteName());

            ret.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // Void.class is passed to the response processor, matching the Void result type
            // declared by this method.
            ret.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, Void.class, encounterContext));

            // The whole list is put as one parameter value for the JSON request processor to
            // serialize, and nowEncounterId again goes under the UCI key.
            ret.putParameter("Statuses", statusUpdates);
            ret.putParameter("NowEncounterCSN", nowEncounterCSN);
            ret.putParameter("NowEncounterUCI", nowEncounterId);

            return ret;
        }

        /**
         * {@inheritDoc}
         *
         */
        @Override
        public IWebService<EducationTitleResponse> getEducationTopic(String titleId, PatientContext patientContext){
            // This builds the same kind of patient-scoped request as getEducationTitleForPatient,
            // with the same relative path and TitleId parameter. The difference is that the reply
            // is parsed into an EducationTitleResponse.
            IWebService<EducationTitleResponse> ret = new WebService<>(false);
            Uri.Builder uriBuilder = new Uri.Builder();

            String baseUrl = null;
            //Filter the URL based on the context. Start with patient/user (if we have a patient context we should use that, otherwise user)
            if(patientContext != null) {
                // The patient is tried first, then the user, then the provider default, with no
                // encounter level.
                if (patientContext.getPatient() != null) {
                    baseUrl = patientContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(baseUrl) && patientContext.getUser() != null) {
                    baseUrl = patientContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isBlank(baseUrl)){
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }

            //What version are we using.
            baseUrl = baseUrl + "_2018";

            // If we are dealing with a patient append Patient number. Otherwise just the path
            String relativeUrl = (patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex) ? "{PatientIndex}/Education/GetEducationTitles".replace("{PatientIndex}", ((IPEPatientIndex)patientContext.getPatient()).getPatientIndex() + "") : "{PatientIndex}/Education/GetEducationTitles";
            uriBuilder.encodedPath(baseUrl).appendEncodedPath(relativeUrl);
            ret.setUrl(uriBuilder.build().toString());

            ret.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            // The same precondition as the other patient methods applies: patientContext, its user
            // and its organization are used here without checks.
            ret.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            ret.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            ret.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            ret.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            ret.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // The response class is EducationTitleResponse, and the patient context is passed
            // through to the processor.
            ret.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, EducationTitleResponse.class, patientContext));

            ret.putParameter("TitleId", titleId);

            return ret;
        }

        /**
         * {@inheritDoc}
         *
         */
        @Override
        public IWebService<EducationTitleResponse> getEducationTopicsForEncounter(EncounterContext encounterContext, String nowEncounterCSN, String nowEncounterUCI) {
            // This encounter-scoped request names no title; the encounter identifiers are the only
            // parameters it sends.
            IWebService<EducationTitleResponse> ret = new WebService<>(false);
            Uri.Builder uriBuilder = new Uri.Builder();

            // URL resolution matches the other encounter methods, from most to least specific,
            // ending with the provider default.
            String baseUrl = null;
            //Filter the URL based on the context, from the most specific to the least specific
            if(encounterContext != null) {
                if (encounterContext.getEncounter() != null) {
                    baseUrl = encounterContext.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }
                if(StringUtils.isBlank(baseUrl) && encounterContext.getPatient() != null) {
                    baseUrl = encounterContext.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(baseUrl) && encounterContext.getUser() != null) {
                    baseUrl = encounterContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            if (StringUtils.isBlank(baseUrl)){
                baseUrl = UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect);
            }

            //What version are we using.
            baseUrl = baseUrl + "_2018";

            // If we are dealing with a patient append Patient number. Otherwise just the path
            String relativeUrl = (encounterContext != null && encounterContext.getPatient() instanceof IPEPatientIndex) ? "{PatientIndex}/Education/GetEducationTitles".replace("{PatientIndex}", ((IPEPatientIndex)encounterContext.getPatient()).getPatientIndex() + "") : "{PatientIndex}/Education/GetEducationTitles";
            // The same title-listing path is used, with the patient index filled in when the
            // patient implements IPEPatientIndex.
            uriBuilder.encodedPath(baseUrl).appendEncodedPath(relativeUrl);
            ret.setUrl(uriBuilder.build().toString());

            ret.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            // encounterContext, its user and its organization must all be non-null here; only the
            // URL lookup above guards against null.
            ret.setAuthorization("MyChart " + encounterContext.getUser().getToken(TokenType.MyChart));
            ret.addHeader("X-Epic-Locale", encounterContext.getUser().getLocale());
            ret.addHeader("X-Epic-DeviceID", encounterContext.getUser().getDeviceId());
            ret.addHeader("X-Epic-WebsiteName", encounterContext.getOrganization().getWebsiteName());

            ret.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // The reply is parsed into an EducationTitleResponse using the encounter context.
            ret.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, EducationTitleResponse.class, encounterContext));

            // Only the two encounter identifiers are sent, under the CSN and UCI keys, with no
            // TitleId parameter.
            ret.putParameter("NowEncounterCSN", nowEncounterCSN);
            ret.putParameter("NowEncounterUCI", nowEncounterUCI);

            return ret;
        }
    }
}
