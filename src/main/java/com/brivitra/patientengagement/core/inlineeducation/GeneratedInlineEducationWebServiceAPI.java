/*
 * Builds, but does not run, configured web service objects that request a link (parsed as WebUrl)
 * for a patient or an encounter. A lazily created singleton hands out the one implementation. Each
 * of its two methods resolves a root URL from the most specific object in the context, falls back
 * to the UrlProvider default, and appends a fixed suffix and a patient-index path. It then sets
 * the user agent, authorization, three headers and JSON request and response processors. The two
 * methods differ only in the context type and in the encounter step that starts the URL fallback
 * chain.
 */
package com.brivitra.patientengagement.core.inlineeducation;

import android.net.Uri;

import com.brivitra.patientengagement.core.model.WebUrl;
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

public class GeneratedInlineEducationWebServiceAPI {
    /**
     * Keeps no state, so the single shared instance can serve every caller.
     */
    private static class InlineEducationWebServiceAPIImpl implements IInlineEducationWebServiceAPI {

        @Override
        public IWebService<WebUrl> getPatientLinkService(PatientContext context) {
            IWebService<WebUrl> service = new WebService<>(false);

            Uri.Builder webserviceBuilder = new Uri.Builder();
            // Attempt to retrieve the root URL for this web service from the context,
            // Or the session based on the context.
            String rootUrl = null;
            // The patient's URL is tried first, and a blank result, not only a null one, moves on
            // to the user's URL below.
            if (context != null) {
                if (context.getPatient() != null) {
                    rootUrl = context.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(rootUrl) && context.getUser() != null) {
                    rootUrl = context.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            // Use default URL if not specified in context.
            rootUrl = (StringUtils.isBlank(rootUrl)) ? UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect) : rootUrl;
            // The suffix is joined to the root as raw text with no separator, so a root ending in
            // "svc" gives a path ending "svc_2016". encodedPath keeps any slashes or escapes
            // already in the root.
            webserviceBuilder.encodedPath(rootUrl + "_2016");
            // When the patient implements IPEPatientIndex, its index replaces the placeholder, so
            // index 3 appends "3/Extensibility/GetExtensibleLink". For any other patient, or a
            // null context, the placeholder text is appended unchanged.
            webserviceBuilder.appendEncodedPath((context !=null && context.getPatient() instanceof IPEPatientIndex) ? "{PatientIndex}/Extensibility/GetExtensibleLink".replace("{PatientIndex}", context.getPatient() instanceof IPEPatientIndex ? "" + ((IPEPatientIndex)context.getPatient()).getPatientIndex() : "") : "{PatientIndex}/Extensibility/GetExtensibleLink");
            service.setUrl(webserviceBuilder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            // The authorization value is a fixed scheme prefix and a space, followed by the user's
            // token of the given type.
            service.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", context.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());


            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));

            service.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, WebUrl.class, context));
            return service;
        }

        @Override
        public IWebService<WebUrl> getEncounterLinkService(EncounterContext context) {
            IWebService<WebUrl> service = new WebService<>(false);

            Uri.Builder webserviceBuilder = new Uri.Builder();
            // Attempt to retrieve the root URL for this web service from the context,
            // Or the session based on the context.
            String rootUrl = null;
            // The fallback order here is encounter, then patient, then user, and each step is
            // taken only while the URL found so far is blank.
            if (context != null) {
                if (context.getEncounter() != null) {
                    rootUrl = context.getEncounter().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(rootUrl) && context.getPatient() != null) {
                    rootUrl = context.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(rootUrl) && context.getUser() != null) {
                    rootUrl = context.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }
            // Use default URL if not specified in context.
            rootUrl = (StringUtils.isBlank(rootUrl)) ? UrlProvider.getInstance().getDefaultUrl(UrlType.Interconnect) : rootUrl;
            webserviceBuilder.encodedPath(rootUrl + "_2016");
            // The index still comes from the patient, not the encounter, so an encounter context
            // without an indexed patient leaves the placeholder in the path.
            webserviceBuilder.appendEncodedPath((context !=null && context.getPatient() instanceof IPEPatientIndex) ? "{PatientIndex}/Extensibility/GetExtensibleLink".replace("{PatientIndex}", context.getPatient() instanceof IPEPatientIndex ? "" + ((IPEPatientIndex)context.getPatient()).getPatientIndex() : "") : "{PatientIndex}/Extensibility/GetExtensibleLink");
            service.setUrl(webserviceBuilder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            service.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", context.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());


            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));

            service.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, WebUrl.class, context));
            return service;
        }

    }

    /**
     * Created on first use by getInstance and then reused; nothing in this class resets it.
     */
    private static IInlineEducationWebServiceAPI instance;
    public static IInlineEducationWebServiceAPI getInstance() {
        if (instance == null) {
            instance = new InlineEducationWebServiceAPIImpl();
        }
        return instance;
    }
}
