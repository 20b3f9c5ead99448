/*
 * Builds the request that posts a batch of home page menu audit events to the server. getApi hands
 * out one lazily created DefaultHomePageMenuAuditWebServiceAPI. Each call to auditMenuActions
 * returns a new IWebService that is not yet sent. It already carries its URL, user agent,
 * authorization, headers, JSON request and response processors and the two body parameters. The
 * caller still has to run the returned service, because nothing here sends it.
 */
package com.brivitra.patientengagement.homepage.audit;

import android.net.Uri;

import com.brivitra.patientengagement.core.session.UserContext;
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
 * Factory for the home page menu audit web service API; getApi() lazily creates one shared
 * instance that is kept for the life of the process.
 */
public class GeneratedHomePageMenuAuditWebServiceAPI {

    /**
     * Created on the first getApi call and returned by every later one. The implementation has no
     * fields, so one instance can serve all callers.
     */
    private static IHomePageMenuAuditWebServiceAPI _instance;

    public static IHomePageMenuAuditWebServiceAPI getApi() {
        if (_instance == null) {
            _instance = new DefaultHomePageMenuAuditWebServiceAPI();
        }
        return _instance;
    }

    // Path: Interconnect/{InterconnectVersion}/homepage/auditmenuactions
    private static class DefaultHomePageMenuAuditWebServiceAPI implements IHomePageMenuAuditWebServiceAPI {

        @Override
        public IWebService<HomePageMenuAuditResponse> auditMenuActions(UserContext context, String deviceSource, HomePageMenuAuditEvent[] menuActions) {
            // A fresh service per call, so the headers and parameters of one audit batch are never
            // mixed into another.
            IWebService<HomePageMenuAuditResponse> service = new WebService<>(true);
            Uri.Builder uriBuilder = new Uri.Builder();
            String tempUrlProviderUrl = null;
            // The base URL comes from the signed-in user when it has one for the Interconnect
            // type. A missing user, or a blank result, falls back to the process-wide UrlProvider
            // value.
            if (context != null && context.getUser() != null) {
                tempUrlProviderUrl = context.getUser().getWebServiceUrl(UrlType.Interconnect);
            }
            if (StringUtils.isBlank(tempUrlProviderUrl)) {
                tempUrlProviderUrl = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
            }
            // The fixed suffix is glued straight onto the base string before the path segment is
            // added. A base ending in "Interconnect" therefore yields a path ending in
            // "Interconnect_2019/homepage/auditmenuactions".
            uriBuilder.encodedPath(tempUrlProviderUrl + "_2019");
            uriBuilder.appendEncodedPath("homepage/auditmenuactions");
            service.setUrl(uriBuilder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            // Authorization, locale, device id and website name are all read from the context now,
            // so they reflect the session as it was when the request was built, not when it is
            // sent.
            service.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", context.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
            // Parameters are sent as JSON, and the reply is parsed from JSON into
            // HomePageMenuAuditResponse, with the user context handed to the response processor.
            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, HomePageMenuAuditResponse.class, context));
            // These body parameter names are what the endpoint reads. The menu actions array is
            // passed as given, keeping the caller's order.
            service.putParameter("DeviceSource", deviceSource);
            service.putParameter("MenuActions", menuActions);
            return service;
        }
    }
}
