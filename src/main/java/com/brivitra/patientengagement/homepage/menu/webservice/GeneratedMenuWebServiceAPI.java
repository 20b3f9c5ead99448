/*
 * Builds the home page menu request. A lazily created singleton hands out a default implementation
 * whose getMenus prepares an unsent web service with its URL, user agent, authorization, headers,
 * JSON processors and two parameters. The base URL is the user's own Interconnect URL when one is
 * set, otherwise the one held by UrlProvider, and a fixed version segment is appended to it.
 * Callers attach listeners and run the returned service themselves.
 */
package com.brivitra.patientengagement.homepage.menu.webservice;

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

import java.util.List;

public class GeneratedMenuWebServiceAPI {

    /**
     * Holds whatever getApi returns. In the code here it is assigned only by getApi itself, so
     * every call after the first returns the same object.
     */
    private static IMenuWebServiceAPI _instance;

    /**
     * Get the singleton instance of the MenuWebService - interface to web services exposed by Menus
     * If this is called before the singleton instance has been defined, this will initialize
     * the singleton as the default instance
     */
    public static IMenuWebServiceAPI getApi(){
        if(_instance == null){
            _instance = new DefaultMenuWebServiceAPI();
        }
        return _instance;
    }

    // Path: Interconnect/{InterconnectVersion}/homepage/getmenus
    private static class DefaultMenuWebServiceAPI implements IMenuWebServiceAPI {

        @Override
        public IWebService<GetMenusResponse> getMenus(UserContext context, int totalShortcutButtons,List<String> supportedApplications) {

            // The service is only configured here and is not started.
            IWebService<GetMenusResponse> service = new WebService<>(true);
            Uri.Builder uriBuilder = new Uri.Builder();
            String tempUrlProviderUrl = null;
            String tempKnownHost = null;
            String tempVersionPath = null;
            // Prefers the user's own Interconnect URL. A blank or missing one falls back to the
            // UrlProvider URL, and both branches use the same version segment.
            if (context != null) {
                if (StringUtils.isBlank(tempKnownHost) && context.getUser() != null) {
                    tempKnownHost = context.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
                if (StringUtils.isBlank(tempKnownHost)) {
                    tempUrlProviderUrl = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
                } else {
                    tempUrlProviderUrl = tempKnownHost;
                }
                tempVersionPath = "_2019";
            } else {
                tempUrlProviderUrl =  UrlProvider.getInstance().getUrl(UrlType.Interconnect);
                tempVersionPath = "_2019";
            }
            // The base URL and version segment are joined with no separator and set as one already
            // encoded path. appendEncodedPath then inserts a slash before the endpoint unless the
            // path already ends in one, giving base + version + /homepage/getmenus.
            uriBuilder.encodedPath(tempUrlProviderUrl + tempVersionPath);
            uriBuilder.appendEncodedPath("homepage/getmenus");
            service.setUrl(uriBuilder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            {
                // The authorization value is a fixed scheme word, a space, then the user's token
                // of that type. This line and the headers below read the user and organization
                // directly, so the context must be non-null with both present, as the interface
                // documents.
                String finalToken = "MyChart " + context.getUser().getToken(TokenType.MyChart);
                service.setAuthorization(finalToken);
            }
            service.addHeader("X-Epic-Locale", context.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
            // Requests and responses both use JSON. The response processor is told to build a
            // GetMenusResponse and also receives the context.
            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, GetMenusResponse.class, context));
            // These become request parameters: how many shortcut buttons to return and which
            // application keys the client supports.
            service.putParameter("TotalShortcutButtons",totalShortcutButtons);
            service.putParameter("SupportedApplications",supportedApplications);
            return service;
        }
    }
}
