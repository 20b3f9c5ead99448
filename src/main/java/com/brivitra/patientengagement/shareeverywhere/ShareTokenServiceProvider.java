/*
 * Builds the web request that obtains a Share Everywhere token, behind a lazily created shared
 * ShareTokenServiceFactory. The host comes from the patient first, then the user, then the global
 * UrlProvider. A fixed suffix and a path holding the patient index are appended to it. The request
 * gets user-agent, authorization and locale, device and website headers from the context. It uses
 * JSON request and response processors and carries the accessor name as a parameter.
 */
package com.brivitra.patientengagement.shareeverywhere;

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

/**
 * Factory class that is used to obtain a Share Everywhere token.
 */
public class ShareTokenServiceProvider {
    /**
     * Created on first use and then shared by every caller of getInstance.
     */
    private static ShareTokenServiceFactory instance;

    /**
     * Gets the instance of the implementation of the {@link ShareTokenServiceFactory} interface.
     *
     * @return The instance of the implementation of the {@link ShareTokenServiceFactory} interface.
     */
    public static ShareTokenServiceFactory getInstance() {
        if (instance == null) {
            instance = new ShareTokenServiceImpl();
        }
        return instance;
    }

    private static class ShareTokenServiceImpl implements ShareTokenServiceFactory {
        private ShareTokenServiceImpl() {}

        /**
         * Creates the share token request.
         *
         * @return The share token request.
         */
        @Override
        public IWebService<ShareEverywhereToken> createShareTokenRequest(PatientContext context, String accessorName) {
            IWebService<ShareEverywhereToken> request = new WebService<>(false);

            Uri.Builder builder = new Uri.Builder();
            String host = null;

            // Fallback order for the host: the patient's Interconnect URL, then the user's if that
            // is blank, then the global one below.
            if (context != null) {
                if(context.getPatient() != null) {
                    host = context.getPatient().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(host) && context.getUser() != null){
                    host = context.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            if (StringUtils.isBlank(host)) {
                host = UrlProvider.getInstance().getWebServiceUrl(UrlType.Interconnect);
            }

            // The host string is set as an already-encoded path, with the suffix joined directly
            // and no separator.
            builder.encodedPath(host + "_2017");

            // An index is found only when the patient implements IPEPatientIndex. For example,
            // index 3 gives "3/ShareEverywhere/GetShareToken"; without one, the placeholder text
            // stays in the path.
            String patientIndex = context != null && context.getPatient() instanceof IPEPatientIndex
                    ? String.valueOf(((IPEPatientIndex) context.getPatient()).getPatientIndex()) : null;
            String url = patientIndex == null
                    ? "{PatientIndex}/ShareEverywhere/GetShareToken"
                    : "{PatientIndex}/ShareEverywhere/GetShareToken".replace("{PatientIndex}", patientIndex);
            builder.appendEncodedPath(url);
            // The URL is built from the Uri.Builder holding the host path and the appended
            // relative path.
            request.setUrl(builder.build().toString());
            request.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            // The authorization value is a fixed scheme prefix followed by the user's token of the
            // named TokenType.
            request.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            request.addHeader("X-Epic-Locale", context.getUser().getLocale());
            request.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId());
            request.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());

            request.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // The response processor parses the JSON body into a ShareEverywhereToken and is given
            // the context.
            request.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, ShareEverywhereToken.class, context));

            // The alias the user typed is sent as the AccessorName parameter and encoded by the
            // JSON request processor.
            request.putParameter("AccessorName", accessorName);

            return request;
        }
    }
}
