/*
 * Builds configured web service requests for sending audit log entries, through a lazily created
 * single implementation of IAuditWebServiceAPI. sendAuditLog resolves an Interconnect base URL,
 * adds a suffix and a fixed utility path, then sets the user agent, authorization token, headers,
 * JSON processors and the log list. It returns the prepared WebService without sending it.
 */
package com.brivitra.patientengagement.core.utilities;

import android.net.Uri;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import java.util.List;

public class GeneratedAuditWebServiceAPI {
    /**
     * Creates the implementation on the first call and returns that same instance on every later
     * call.
     */
    public static IAuditWebServiceAPI getInstance(){
        if (instance == null) {
            instance = new AuditWebServiceAPIImpl();
        }
        return instance;
    }

    private static IAuditWebServiceAPI instance;
    private static class AuditWebServiceAPIImpl implements IAuditWebServiceAPI {
        AuditWebServiceAPIImpl() {

        }

        @Override
        public IWebService<IAuditWebServiceAPI.E1MLogServiceResponse> sendAuditLog( UserContext userContext,  List<AuditUtil.E1MAuditLogEntry>  Logs ) {
            WebService<IAuditWebServiceAPI.E1MLogServiceResponse> webService = new WebService<>(true);
            String urlStr = null;
            Uri.Builder builder = new Uri.Builder();
            // Prefers the signed-in user's own Interconnect URL when a context and user are
            // present.
            if ((userContext != null) && (StringUtils.isBlank(urlStr)) && (userContext.getUser() != null)) {
                urlStr = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
            }
            // Falls back to the global provider when the user gave no URL or a blank one.
            if (StringUtils.isBlank(urlStr)) {
                urlStr = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
            }
            // The suffix goes on the base before the path is joined, so base X yields
            // X_2019/Utility/logSecureAudit.
            urlStr = urlStr + "_2019";
            builder.encodedPath(urlStr);
            builder.appendEncodedPath("Utility/logSecureAudit");

            webService.setUrl(builder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            webService.setAuthorization("MyChart " + userContext.getUser().getToken(TokenType.MyChart));

            webService.addHeader("X-Epic-Locale", userContext.getUser().getUsername());
            webService.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceId());
            webService.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());


            // The JSON request processor serializes the parameters put below into the request
            // body.
            webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));

            webService.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, IAuditWebServiceAPI.E1MLogServiceResponse.class, userContext));

            // The entries are sent under the key "Logs", which must match the server's expected
            // field name.
            webService.putParameter("Logs", Logs);

            return webService;
        }

    }

}
