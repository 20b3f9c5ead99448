/*
 * Lazily creates one shared PersonalPreferencesService. Its createSaveRequest builds a JSON web
 * request to the save-preferences endpoint. The base URL is the user's Interconnect URL, or the
 * global one if that is blank, plus a fixed suffix and path. Headers come from the user and
 * organization, and the item list is sent as a single body parameter.
 */
package epic.mychart.android.library.personalize;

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

/**
 * A provider that provides PersonalPreferencesService instances
 */
public class PersonalPreferencesServiceProvider {

    private static PersonalPreferencesService serviceInstance;

    public static PersonalPreferencesService getInstance() {
        // The first call creates the implementation; every later call returns that same instance.
        if (serviceInstance == null) {
            serviceInstance = new SavePreferencesServiceImpl();
        }

        return serviceInstance;
    }

    private static class SavePreferencesServiceImpl implements PersonalPreferencesService {

        @Override
        public IWebService<SaveResponse> createSaveRequest(final UserContext userContext, final List<PersonalData> items) {
            IWebService<SaveResponse> service = new WebService<>(false);
            Uri.Builder builder = new Uri.Builder();

            String interconnectUrl = null;
            if (userContext != null && StringUtils.isBlank(null)) {
                if (userContext.getUser() != null) {
                    interconnectUrl = userContext.getUser().getWebServiceUrl(UrlType.Interconnect);
                }
            }

            // A blank or missing per-user URL falls back to the app-wide Interconnect URL from
            // UrlProvider.
            String baseUrl = StringUtils.isBlank(interconnectUrl) ? UrlProvider.getInstance().getUrl(UrlType.Interconnect) : interconnectUrl;

            // "_2019" is joined to the base with no separator, and the method path is then added
            // as its own segment. For example, a base ending in "abc" gives
            // "abc_2019/Preferences/SavePersonalPreferences".
            builder.encodedPath(baseUrl + "_2019");
            builder.appendEncodedPath("Preferences/SavePersonalPreferences");
            service.setUrl(builder.build().toString());

            //Headers
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent());
            // From here on, userContext, its user and its organization are used directly, so
            // callers must pass a context that has both a user and an organization set.
            service.setAuthorization("MyChart " + userContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", userContext.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());

            //Request and Response handlers; we send a JSON of the data we're updating and get a JSON back announcing the result.
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The JSON reply is parsed into SaveResponse, whose isSuccess is what
            // PersonalPreferencesSaver checks.
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, SaveResponse.class, userContext));

            //Body
            service.putParameter("UpdatedPersonalPreferencesList", items);
            return service;
        }
    }
}
