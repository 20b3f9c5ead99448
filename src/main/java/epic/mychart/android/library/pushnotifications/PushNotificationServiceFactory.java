/*
 * Supplies the push notification details web service. getService creates a
 * DefaultPushNotificationService on first use and caches it. requestDetails returns a configured
 * IWebService for the details endpoint, carrying the user's token and headers, without running it.
 * The caller attaches listeners and calls run, as PushNotificationHelper.fetchDetails does.
 */
package epic.mychart.android.library.pushnotifications;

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

public class PushNotificationServiceFactory {

    /**
     * Cached after the first getService call, so every later call returns the same object.
     */
    private static PushNotificationDetailsApi service;

    public static PushNotificationDetailsApi getService() {
        if (service == null) {
            service = new DefaultPushNotificationService();
        }

        return service;
    }

    private static class DefaultPushNotificationService implements PushNotificationDetailsApi {

        @Override
        public IWebService<PushNotificationResponse> requestDetails(UserContext context, String pnId) {
            // This local shadows the static field; a fresh WebService is built for each request.
            IWebService<PushNotificationResponse> service = new WebService<>(false);

            Uri.Builder uriBuilder = new Uri.Builder();
            String postfix = "_2019";
            String pushnotificationApiPath = "pushnotification/pushnotificationDetails";
            String interconnectUrl = null;
            // Prefers the user's own interconnect url and falls back to the UrlProvider default
            // when none is found.
            if (context != null && StringUtils.isBlank(interconnectUrl) && context.getUser() != null) {
                interconnectUrl = context.getUser().getWebServiceUrl(UrlType.Interconnect);
            }
            String encodedPath = StringUtils.isBlank(interconnectUrl) ? UrlProvider.getInstance().getUrl(UrlType.Interconnect) : interconnectUrl;
            // The suffix is glued directly onto the base before the API path is appended; e.g. a
            // base ending in "/api" becomes
            // ".../api_2019/pushnotification/pushnotificationDetails".
            encodedPath += postfix;
            uriBuilder.encodedPath(encodedPath);
            uriBuilder.appendEncodedPath(pushnotificationApiPath);
            service.setUrl(uriBuilder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            // The user's MyChart token goes in the Authorization value after the word "MyChart ".
            // Locale, device id and organization address follow as custom headers.
            service.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", context.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", context.getOrganization().getAddress());
            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON));
            // The JSON response is mapped to PushNotificationResponse, whose PushNotification
            // object holds the deep link url.
            service.setResponseProcessor(WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, PushNotificationResponse.class, context));
            service.putParameter("PushNotificationID", pnId);
            return service;
        }
    }

}
