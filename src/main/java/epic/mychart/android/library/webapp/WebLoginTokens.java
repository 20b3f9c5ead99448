package epic.mychart.android.library.webapp;

import android.content.Context;
import android.os.AsyncTask;

import com.brivitra.patientengagement.core.mychartweb.CookieAllowListManager;
import com.brivitra.patientengagement.core.mychartweb.HttpHeaderFieldsManager;
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlWriter;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.SessionUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Handles fetching login token links to pages in the web app. */
public final class WebLoginTokens {

    /** This interface defines the protocol for response data. */
    public interface LoginTokenResult {
        /* Gets the list of allowed hosts for the response url. @return The list of allowed hosts. */
        List<String> getAllowedHosts();

        /* Gets the Url provided in the response. @return The URL. */
        String getMyChartUrl();

        /**
         * Boolean to determine if the URL need to be POSTed. @return Boolean flag of posting
         * MyChart URl.
         */
        boolean isSsoPost();

        /**
         * Returns the UrlEncoded parameters that need to be included with the URL to POST to the
         * URL. @return The URL parameters data.
         */
        String getUriEncodedSsoPostData();
    }

    /** Interface for token response callbacks. */
    public interface TokenResponseCallback {
        void onTokenReceived(String xml, boolean isExternal);

        void onTokenFailed(ServerResponse error);
    }

    /** Interface for URL response callbacks. */
    public interface UrlCreationCallback {
        void onUrlCreated(LoginTokenResult response);

        void onUrlCreationFailed(ServerResponse error);
    }

    /**
     * Clears all HTTP headers.
     */
    public static void clearHttpHeaders() {
        // These helpers delegate to the shared header manager, so changes affect every web session
        // that uses it.
        HttpHeaderFieldsManager.getInstance().clearHeaders();
    }

    /**
     * Adds an HTTP header.
     *
     * @param name The name of the header
     * @param value The value of the header
     * @return The result reported by the header manager
     */
    public static boolean putHttpHeader(final String name, final String value) {
        return HttpHeaderFieldsManager.getInstance().addHeader(name, value);
    }

    /**
     * Removes an HTTP header.
     *
     * @param name The name of the header that is to be removed.
     */
    public static void removeHttpHeader(final String name) {
        HttpHeaderFieldsManager.getInstance().removeHeader(name);
    }

    /**
     * Returns a map of all HTTP headers
     * @return A map of values that represent the HTTP Headers.
     */
    public static Map<String,String> getHttpHeaders() {
        return HttpHeaderFieldsManager.getInstance().getHeaders();
    }

    /**
     * Checks if an HTTP header is present.
     * @param name The name of the header to check.
     * @return The result reported by the header manager.
     */
    public static boolean hasHttpHeader(final String name) {
        return HttpHeaderFieldsManager.getInstance().hasHeader(name);
    }

    /**
     * Adds a cookie to the list of allowed cookies.
     *
     * @param cookieName The name of the cookie that is to be added to the list of approved cookie names.
     */
    public static void addCookieAllowed(final String cookieName) {
        CookieAllowListManager.getInstance().addAllowedCookie(cookieName);
    }

    /**
     * Removes a cookie from the list of allowed cookies.
     * @param cookieName The name of the cookie to remove.
     */
    public static void removeCookieAllowed(final String cookieName) {
        CookieAllowListManager.getInstance().removeAllowedCookie(cookieName);
    }

    /** Clears the list of allowed cookies. */
    public static void clearCookieAllowList() {
        CookieAllowListManager.getInstance().clearAllowedCookies();
    }

    /** Returns the allowed cookies */
    public static Set<String> getAllowedCookies() {
        return CookieAllowListManager.getInstance().getAllowedCookies();
    }

    /**
     * Determines if mobile optimized jumps are available.
     * @param shouldCheck2018Token Also require the NPP mobile optimized jump 2018 feature.
     * @return true if mobile optimized jumps are available. False otherwise.
     */
    public static boolean isMobileOptimizedJumpAvailable(boolean shouldCheck2018Token) {
        if (shouldCheck2018Token) {
            // With the flag set, both the 2018 NPP feature and the 2015 MobileOptimizedWeb feature
            // are required.
            return Session.hasFeature2018(AuthenticateResponse.Available2018Features.NPP_MOBILE_OPTIMIZED_JUMP) && isMobileOptimizedWebAvailable();
        }
        return isMobileOptimizedWebAvailable();
    }

    /**
     * Whether web pages can be opened signed in: the user is signed in and the server hands out
     * web login tokens (MobileOptimizedWeb).
     */
    public static boolean hasTokens() {
        return SessionUtil.isLoggedIn() && isMobileOptimizedWebAvailable();
    }

    /** Same as hasTokens. */
    public static boolean isLoggedIn() {
        return hasTokens();
    }

    /** @return True if the server supports MobileOptimizedWeb. False otherwise. */
    public static boolean isMobileOptimizedWebAvailable() {
        return Session.hasFeature2015(AuthenticateResponse.Available2015Features.MobileOptimizedWeb);
    }

    /**
     * Initiates a login token request without an owning activity and returns the Task.
     */
    public static AsyncTask requestLoginToken(String pageMode, List<Parameter> parameterList, boolean shouldAppendLocale, int patientIndex, final TokenResponseCallback callback) throws IOException {
        // A null owning activity means no activity is tied to the task.
        return requestLoginTokenFor(null, pageMode, parameterList, shouldAppendLocale, patientIndex, callback);
    }

    /**
     * Method that just initiates a login token request and returns the Task.
     *
     * @param task The activity that owns the Task.
     * @param pageMode   The page mode to send to the server.
     * @param parameterList Parameters to post to the server.
     * @param localUserIndex Localized User Index.
     * @param responseCallback Callback called when the token is returned.
     * @throws IOException Throws an IOException if one is encountered.
     */
    private static AsyncTask requestLoginTokenFor(final MyChartActivity task, String pageMode, List<Parameter> parameterList, boolean shouldAppendLocale, int localUserIndex, final TokenResponseCallback responseCallback) throws IOException {
        return startLoginTokenTask(task, pageMode, parameterList, shouldAppendLocale, localUserIndex, responseCallback, false, "");
    }

    /**
     * Method that just initiates a login token request and returns the Task.
     *
     * @param task The activity that owns the Task.
     * @param pageMode   The page mode to send to the server.
     * @param shouldAppendLocale Should we append the locale preference in the token parameter result?
     * @param localUserIndex Localized User Index.
     * @param callback Callback called when the token is returned.
     * @throws IOException Throws an IOException if one is encountered.
     */
    public static AsyncTask startLoginTokenTask(final MyChartActivity task, String pageMode, List<Parameter> parameterList, boolean shouldAppendLocale, int localUserIndex, final TokenResponseCallback callback, final boolean isExternal, final String organizationId) throws IOException {
        // Returns null rather than a task when pageMode is null or nobody is logged in, after
        // reporting the failure to the callback, if there is one.
        if (pageMode == null || !SessionUtil.isLoggedIn()) {
            if (callback != null) {
                callback.onTokenFailed(new ServerResponse(new Exception("Failed to request login token")));
            }
            return null;
        }

        // The callback may be null; results are then discarded.
        CustomAsyncTask<String> requestTask = new CustomAsyncTask<>(task, new Callback<String>() {
            @Override
            public void onFailure(ServerResponse error) {
                if(callback != null) {
                    callback.onTokenFailed(error);
                }
            }

            @Override
            public void onSuccess(String xml) {
                if(callback != null) {
                    callback.onTokenReceived(xml, isExternal);
                }
            }
        });

        // An invalid index is replaced by the current local user index before the request is
        // built.
        if (!Session.isValidIndex(localUserIndex)) { // fall back to the current local user index
            localUserIndex = Session.getLocalUserIndex();
        }
        // Only the exact mode "localeawaremainpage" gets access level "7"; all other modes get
        // "2".
        String access = (pageMode.equals("localeawaremainpage") ? "7" : "2");
        CustomAsyncTask.Namespace namespace;
        String action;
        // The NPP action on the 2018 service is used only for index -1 with MobileOptimizedWeb
        // support; every other case uses the 2015 service.
        if (localUserIndex == -1 && isMobileOptimizedWebAvailable()) {
            namespace = CustomAsyncTask.Namespace.MyChart_2018_Service;
            action = "GetMyChartLoginTokenForNpp";
        } else {
            namespace = CustomAsyncTask.Namespace.MyChart_2015_Service;
            action = "GetMyChartLoginToken";
        }
        requestTask.setNamespace(namespace);
        requestTask.postWithTimeout(action, buildLoginTokenRequest(pageMode, parameterList, shouldAppendLocale, access, isExternal, organizationId), localUserIndex);
        return requestTask;
    }

    /**
     * Builds the XML string to send to the server to get a web jump token.
     *
     * @param pageMode   The page mode to send to the server.
     * @param parameterList Parameters to post to the server.
     * @param shouldAppendLocale Should we append the locale parameter/setting to the parameter list sent to the server?
     * @param access String value to send to the server for the token's access level.
     * @return The XML string to send to the server to get a web jump token.
     */
    private static String buildLoginTokenRequest(String pageMode, List<Parameter> parameterList, boolean shouldAppendLocale, String access, boolean isExternal, String organizationId) throws IOException {
        // The request body is always written in the 2015 namespace, even when posted to the 2018
        // service.
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2015_Service);
        writer.startDocument();
        writer.startTag("GetMyChartLoginTokenRequest");
        writer.writeElement("Mode", pageMode);
        writer.startTag("Parameters");

        //Add all parameters from list
        if(parameterList != null && parameterList.size()!=0) {
            for(Parameter param : parameterList) {
                writer.startTag("Parameter");
                writer.writeElement("Name",param.getName());
                writer.writeElement("Value",param.getValue());
                writer.endTag("Parameter");
            }
        }

        // The lang parameter is written after the caller's parameters, so a caller-supplied "lang"
        // appears twice.
        if (shouldAppendLocale) {
            //Add Locale parameter
            writer.startTag("Parameter");
            writer.writeElement("Name", "lang");
            String langPref = LocaleUtil.getLanguagePreference();

            // Any preference containing "mn" in any case is replaced by "zz-Epic" before sending.
            if (langPref.toLowerCase().contains("mn")) {
                langPref = "zz-Epic";
            }

            writer.writeElement("Value", langPref);
            writer.endTag("Parameter");
        }
        writer.endTag("Parameters");

        writer.writeElement("Access", access);
        writer.writeElement("WebsiteName", Session.getWebsiteName());

        writer.writeElement("IsExternal", Boolean.toString(isExternal));
        // organizationId is sent as given; the request path through requestLoginToken passes "".
        writer.writeElement("OrgID",organizationId);

        writer.endTag("GetMyChartLoginTokenRequest");
        writer.endDocument();
        return writer.toString();
    }

    /**
     * Kept in a static field, so only the latest session listener is retained and each new
     * startWebSession replaces it.
     */
    private static WebSessionManager.IWebSessionEventListener listener;

    /**
     * Starts a web session in "custommode" for the current local user and creates a URL using the given parameters.
     * @param context Context for the request
     * @param customPageMode Page mode of the URL wanting to navigate to
     * @param parameters Parameters of the URL wanting to navigate to
     * @param callback A callback once the request is complete
     */
    public static void startCustomWebSession(Context context, String customPageMode, Map<String, String> parameters, UrlCreationCallback callback) {
        // Sends page mode "custommode"; the real target mode travels as the "mode" parameter.
        startWebSession(context, "custommode", customPageMode, parameters, Session.getLocalUserIndex(), callback);
    }

    /**
     *  Starts a web session and creates a URL using the given parameters.
     * @param context Context for the request
     * @param pageMode Page mode sent with the token request
     * @param customPageMode Page mode of the URL wanting to navigate to
     * @param parameters Parameters of the URL wanting to navigate to
     * @param localUserIndex Localized User Index.
     * @param callback A callback once the request is complete, contains the GetLoginTokenResponse and ServerResponse
     */
    public static void startWebSession(Context context, String pageMode, String customPageMode, Map<String, String> parameters, int localUserIndex, UrlCreationCallback callback) {
        // A non-blank customPageMode becomes the first parameter "mode"; then one parameter per
        // map entry, in the map's iteration order. A null map throws.
        List<Parameter> unwrappedParameters = new ArrayList<>();
        if (!StringUtils.isBlank(customPageMode)) {
            unwrappedParameters.add(new Parameter("mode", customPageMode));
        }
        for (String key : parameters.keySet()) {
            unwrappedParameters.add(new Parameter(key, parameters.get(key)));
        }
        // Only one web session start may run at a time; if the previous one has not ended, this
        // fails at once without restarting anything.
        if (!WebSessionManager.isSessionEnded()) {
            callback.onUrlCreationFailed(new ServerResponse(new Exception("Failed to have jump token lock")));
            return;
        }

        // The session change must be queued before waiting, so the listener below fires once it
        // completes.
        WebSessionHelper.restartSession(context, localUserIndex);
        // Initiate listener for web session handler/session manager
        listener = new WebSessionManager.IWebSessionEventListener() {
            @Override
            public void onComplete(boolean error) {
                // The token is requested even when onComplete reports an error; the error flag is
                // not checked.
                try {
                    // Locale is always appended for web sessions started this way.
                    WebLoginTokens.requestLoginToken(pageMode, unwrappedParameters, true, localUserIndex, new TokenResponseCallback() {
                        @Override
                        public void onTokenReceived(String xml, boolean isExternal) {
                            // The raw response XML is parsed here into the fields the callback
                            // reads.
                            GetLoginTokenResponse uriInfo = XmlUtils.parseResponse(xml, "GetMyChartLoginTokenResponse", GetLoginTokenResponse.class);
                            callback.onUrlCreated(uriInfo);
                        }

                        @Override
                        public void onTokenFailed(ServerResponse error) {
                            callback.onUrlCreationFailed(error);
                        }
                    });
                } catch (IOException e) {
                    ServerResponse serverResponse = new ServerResponse();
                    serverResponse.setException(e);
                    callback.onUrlCreationFailed(serverResponse);
                }
            }
        };
        WebSessionManager.waitForSessionWithTimeout(listener);

    }
}
