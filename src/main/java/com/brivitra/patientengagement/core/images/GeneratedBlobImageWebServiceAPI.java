/*
 * Builds the web request that fetches a provider's stored photo as JSON. One lazily created
 * implementation is handed out by getInstance. Each call to getProviderBlobPhoto assembles a fresh
 * request: it picks a base URL from the patient, then the user, then the global provider, and adds
 * the endpoint path. It then sets the agent, authorization and header values from the context and
 * stores the four arguments as parameters. The caller attaches listeners and runs the request.
 */
package com.brivitra.patientengagement.core.images;

import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;

public class GeneratedBlobImageWebServiceAPI {
    private static IBlobImageWebServiceAPI instance;
    /**
     * The implementation is created on the first call, and the same object is returned on every
     * later call.
     */
    public static IBlobImageWebServiceAPI getInstance() {
        if (instance == null) {
            instance = new BlobImageWebServiceAPIImpl();
        }
        return instance;
    }

    private static class BlobImageWebServiceAPIImpl implements IBlobImageWebServiceAPI {
        @Override
        public IWebService<ProviderBlobPhotoResponse> getProviderBlobPhoto(PatientContext context, String serID, String organizationID, boolean isExternalProvider, boolean isSerIDEncrypted)  {
            com.brivitra.patientengagement.core.webservice.WebService<ProviderBlobPhotoResponse> webService = new com.brivitra.patientengagement.core.webservice.WebService<>(false);

            android.net.Uri.Builder uriBuilder = new android.net.Uri.Builder();
            // The base URL is chosen in this order: the patient's Interconnect URL, then the
            // user's if that is blank, then the global one; a null context goes straight to the
            // global one.
            String fullPath = null;
            if (context != null) {
                if(context.getPatient() != null)
                    fullPath = context.getPatient().getWebServiceUrl(com.brivitra.patientengagement.core.webservice.annotation.UrlType.Interconnect);
                if(StringUtils.isBlank(fullPath) && context.getUser() != null)
                    fullPath = context.getUser().getWebServiceUrl(com.brivitra.patientengagement.core.webservice.annotation.UrlType.Interconnect);
            }
            if(StringUtils.isBlank(fullPath))
            fullPath = UrlProvider.getInstance().getUrl(com.brivitra.patientengagement.core.webservice.annotation.UrlType.Interconnect);
            // The suffix goes on whichever base was chosen, before the endpoint path is appended.
            fullPath += "_2016";
            String webServicePath = "{PatientIndex}/Shared/GetProviderBlobPhoto";
            uriBuilder.encodedPath(fullPath);
            // Only a patient implementing IPEPatientIndex fills the placeholder, so with index 3
            // the path becomes 3/Shared/GetProviderBlobPhoto; otherwise the literal {PatientIndex}
            // segment stays in the URL.
            if(context != null && context.getPatient() instanceof IPEPatientIndex)
                uriBuilder.appendEncodedPath(webServicePath.replace("{PatientIndex}", ((IPEPatientIndex)context.getPatient()).getPatientIndex() + ""));
            else uriBuilder.appendEncodedPath(webServicePath);
            String url = uriBuilder.build().toString();
            webService.setUrl(url);
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            webService.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", context.getUser().getLocale());
            webService.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId());
            webService.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
            webService.setRequestProcessor( WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // The JSON response is parsed into a ProviderBlobPhotoResponse, and the context is
            // passed along to the response processor.
            webService.setResponseProcessor( WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, ProviderBlobPhotoResponse.class, context));
            // These values are handed to the JSON request processor under these names, and the two
            // flags are sent as booleans.
            webService.putParameter("SerID", serID);
            webService.putParameter("OrganizationID", organizationID);
            webService.putParameter("IsExternal", isExternalProvider);
            webService.putParameter("IsSerIdEncrypted", isSerIDEncrypted);

            return webService;
        }
    }
}
