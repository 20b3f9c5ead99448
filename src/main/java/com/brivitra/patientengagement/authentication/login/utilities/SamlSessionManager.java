package com.brivitra.patientengagement.authentication.login.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.AuthComponentLocator;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * samlSessionManager
 * Class used for storing SAML tokens and providing a logout option
 */
public class SamlSessionManager {
    //path to trigger saml logout flow
    private static final String SAML_LOGOUT_PATH = "/Authentication/SAML/Logout";
    /**
     * Appended to the logout domain instead of the SAML logout path when the caller asks for the
     * home endpoint.
     */
    private static final String HOME_LOGOUT_PATH = "/Home/Logout";
    /**
     * The page name and action value below identify the redirect that ends the logout flow, and
     * both are compared ignoring case.
     */
    private static final String DEFAULT_PAGE = "default.asp";
    private static final String ACTION_KEY_IN_URL = "action";
    private static final String ACTION_LOGOUT_VALUE = "logout";

    private static final String SAML_SHARED_PREFS = "SAMLSession";
    /**
     * Keeps the IdP name when no instance exists yet, so getIdpNameForSAMLSession can still answer
     * before cacheSamlCookies has run.
     */
    private static String cachedIdpName = null;
    /**
     * Prefixed with an organization identifier to form the SharedPreferences key, so each
     * organization keeps its own persisted cookie set.
     */
    public static final String SAML_LOGIN_PERSISTED_COOKIES_KEY = "PERSISTEDCOOKIESKEY";


    /**
     * LogoutListener
     * Used to communicate when a SAML logout is complete
     */
    public interface LogoutListener {
        void onLogoutComplete();
    }

    /**
     * Held as a field so the logout WebView stays reachable while its page loads.
     */
    private WebView _webViewReference;
    /**
     * Weak, so a pending logout does not keep the caller alive; fireListener does nothing once the
     * listener has been collected.
     */
    private WeakReference<LogoutListener> _listener;
    /**
     * Maps a domain to its raw cookie header string, with pairs separated by ';', so the cookies
     * can be set back on that domain before logout.
     */
    private final Map<String, String> _domainCookies = new HashMap<>();
    private String _logoutDomain;
    /**
     * Set once a logout starts and reset only if the logout page fails to load; a second call while
     * it is set gets an immediate completion instead.
     */
    private boolean _isCurrentlyLoggingOut = false;
    /**
     * Replaced outright by cacheSamlCookies and setLogoutDomainAndSkipCache, and set to null when
     * the logout page is reached, so per-session state never outlives one session.
     */
    private static SamlSessionManager _instance;
    private String _idpName;

    private String cachedSamlToken;


    /**
     * Keeps track of whether we have tried to loging into a Saml domain
     */
    private static final Set<String> domainTriedLogin = new HashSet<>();

    /**
     * Entries are matched by exact string, so a caller must pass the same URL form to add, remove
     * and query.
     */
    public static void addDomainTriedLogin(String triedUrl) {
        domainTriedLogin.add(triedUrl);
    }

    public static void removeDomainTriedLogin(String triedUrl) {
        domainTriedLogin.remove(triedUrl);
    }

    public static boolean domainDidTryLogin(String url) {
        return domainTriedLogin.contains(url);
    }

    private static String _externalJumpLogoutUrl = null;

    /**
     * Caches the external jump logout url that should be hit
     * @param loginUrlParam - The passed in login url that was used to trigger Saml login
     */
    public static void cacheExternalLogoutUrl(String loginUrlParam) {

        //Logout url is same domain, path just repalces login with /logout
        String lowercaseLoginUrl = loginUrlParam.toLowerCase();
        int loginPathNameIndex = lowercaseLoginUrl.indexOf("/authentication/saml/login");

        // indexOf returns -1 when the login path is absent, and substring then throws, so the
        // caller must pass a URL that contains the login path.
        String baseUrl = lowercaseLoginUrl.substring(0, loginPathNameIndex);

        _externalJumpLogoutUrl= baseUrl +"/Authentication/Saml/Logout";

    }


    public static void clearExternalLogoutUrl() {
        _externalJumpLogoutUrl =null;
    }


    /**
     * getExternalLogoutUrl - Retrieve the currently stored external jump logout url
     * @return the logout url that is currently stored, null if there has not been one stored, or it get reset via. clearExternalLogoutUrl
     */
    public static String getExternalLogoutUrl(){
        return _externalJumpLogoutUrl;
    }

    @Nullable
    private String getIdpName() {
        return _idpName;
    }

    /**
     * #getIdpNameForSAMLSession
     * Used to retrieve the IDPName stored for the logged in user (if they are in a Saml Session)
     * @return name of the IDP setup on the server
     */
    @Nullable
    public static String getIdpNameForSAMLSession() {
        // A null instance falls back to the last name passed to setIdpNameForSAMLSession, which
        // may come from an earlier session.
        if (_instance == null) {
            //if the instance has not been created then attempt to get it from cached value
            return cachedIdpName;
        }
        return _instance.getIdpName();
    }

    /**
     * Provides access to the Saml cached token if it exists
     * @return the token if one was returned from auth service
     */
    @Nullable
    public static String getSamlToken(){
        // The token lives on the instance, so it is lost whenever the instance is replaced or
        // cleared, unlike the IdP name.
        if(_instance == null){
            return null;
        }
        return _instance.cachedSamlToken;
    }


    /**
     * Stores the Identity Provider name used to login to the SAML session.
     * @param idpName The displayName configured for this IdP
     */
    public static void setIdpNameForSAMLSession(@Nullable String idpName) {
        // Written to the static cache first so the value survives even when no instance exists
        // yet.
        cachedIdpName = idpName;
        if (_instance == null) {
            return;
        }
        _instance.setIdpName(idpName);
    }

    /**
     * Used to store the token returned from a Saml request for later use
     * @param samlTokenParam token cached token to set
     */
    public static void setSamlToken(String samlTokenParam){
        //this might not have been set yet so return if null
        if(_instance == null){
           // With no instance the token is dropped, not queued. Call this only after the session
           // has been created.
           return;
        }
        _instance.cachedSamlToken = samlTokenParam;
    }

    private void setIdpName(String idpName) {
        _idpName = idpName;
    }

    private SamlSessionManager() {
        //private to avoid multiple instantiations of this class
    }

    /**
     * Starts a new session object that discards any earlier token, IdP name and logout state. It
     * must be set before storeCookiesForDomainsToPersistentStorage, which writes through
     * _instance.
     */
    public static void cacheSamlCookies(Context context, List<String> urls, String idpName, String logoutDomain, IPEOrganization organization) {
        _instance = new SamlSessionManager();
        CookieManager cookieManager = CookieManager.getInstance();
        _instance._domainCookies.clear();
        storeCookiesForDomainsToPersistentStorage(context, urls, idpName, organization);
        // The IdP entry is taken here even if null, so the map is never empty afterward and
        // hasSessionToClear depends only on the logout domain.
        String idpCookies = cookieManager.getCookie(idpName);
        _instance._domainCookies.put(idpName, idpCookies);
        _instance._logoutDomain = logoutDomain;
    }

    /**
     * Whether there is a SAML session whose logout should be performed
     * @return true if a logout domain is set and cookies are cached or caching is skipped
     */
    public static boolean hasSessionToClear() {
        if (_instance != null && !StringUtils.isBlank(_instance._logoutDomain)) {
            // In skip-cache mode there are no stored cookies to restore, so the logout domain
            // alone is enough to count as a session.
            if (_instance.canSkipCache || _instance._domainCookies.size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Retrieves the cookies persisted for the given organization
     * @param organizationIdentifier identifier of the organization the cookies were stored for
     * @return a copy of the stored cookies, or an empty set if none were stored
     */
    public static Set<String> getStoredCookiesForSAML(Context context, String organizationIdentifier) {
        Set<String> storedCookies = context.getSharedPreferences(SAML_SHARED_PREFS, Context.MODE_PRIVATE)
                .getStringSet(organizationIdentifier + SAML_LOGIN_PERSISTED_COOKIES_KEY, new HashSet<>());
        // Only a HashSet is copied back. Any other set type yields an empty set, and the caller
        // always gets its own mutable copy.
        if (storedCookies instanceof HashSet) {
            return new HashSet<>(storedCookies);
        }
        return new HashSet<>();
    }



    /**
     * Used to store the configured cookies to device persistent storage if any were returned in the SAML response cookies
     *
     * @param context - Application context
     * @param org - Organization that was just Logged into
     * @param responseUrl - url of response we check cookies for, should match the Org displayName one, otherwise we know we are moving off domain and don't care about cookies
     * @param responseCookieHeader - String containing the cookies provided in the response header Set-Cookie:
     */
    private static void storeCookiesForDomainToPersistentStorage(Context context, IPEOrganization org, String responseUrl, String responseCookieHeader) {

        ArrayList<String> cookiesForPersistence = getCookiesToPersist(org, responseUrl, responseCookieHeader);

        //If there are cookies that should be stored to persist
        if (cookiesForPersistence != null && cookiesForPersistence.size() > 0) {
            //Store the cookies to be persisted in local storage
            SharedPreferences.Editor editor = context.getSharedPreferences(SAML_SHARED_PREFS, Context.MODE_PRIVATE).edit();
            // Replaces any earlier set for the organization. When several domains match in one
            // login, only the last domain's cookies remain.
            editor.putStringSet(org.getIdentifier() + SAML_LOGIN_PERSISTED_COOKIES_KEY, new HashSet<>(cookiesForPersistence));
            // commit writes synchronously, so the value is on disk before the next login step
            // reads it.
            editor.commit();
        }

    }

    /**
     * Returns null when nothing should be persisted: the organization has no display name, the URL
     * host differs from it, or no cookie names are configured. An empty list means names are
     * configured but none appeared in the header.
     */
    public static ArrayList<String> getCookiesToPersist(IPEOrganization org, String url, String responseCookieHeader) {

        //Not blank and valid uri
        String organizationDisplayName = org.getDisplayName();

        if (StringUtils.isBlank(organizationDisplayName)) {
            return null;
        }

        // URI.create throws on a malformed URL. A URL with no host gives null, which then fails
        // the comparison.
        String host = URI.create(url).getHost();

        //If this url does not match the display name, then we know we have switched off the org domain
        if (!StringUtils.equalsIgnoreCaseNullSafe(host,organizationDisplayName)) {
            return null;
        }

        //Get the configured list of cookies to look out for
        ArrayList<String> cookieGuids = org.getAvailableTabs();

        if (cookieGuids == null || cookieGuids.isEmpty()) {
            // If no cookies to look for, return nothing
            return null;
        } else {
            // Each ';' piece is one "name=value" pair. The name is the text before the first '=',
            // trimmed, and the whole trimmed pair is kept for storage.
            String[] cookieStrings = responseCookieHeader.split(";");

            //The List of Cookies that will be stored that were returned
            ArrayList<String> persistedCookies = new ArrayList<>();

            for (String cookieString : cookieStrings) {
                String[] cookieNameAndVal = cookieString.split("=");

                //If the cookie guid matches one in the available list, add it to the persist list
                if (cookieGuids.contains(cookieNameAndVal[0].trim())) {
                    persistedCookies.add(cookieString.trim());
                }
            }

            return persistedCookies;
        }


    }

    /**
     * Function to store all SAML cookies from the web session when SAML login completes.
     *
     * @param context The app context
     * @param location The organization used to log in
     * @param woolSamlResponseCookies The domains whose cookies should be stored
     */
    public static void storeCookiesForDomainsToPersistentStorage(Context context, List<String> woolSamlResponseCookies, String logoutDomainParam, IPEOrganization location) {
        CookieManager cookieManager = CookieManager.getInstance();
        //If there were any previously stored cookies to be persisted and reused on uninstall, clear them
        SharedPreferences.Editor editor = context.getSharedPreferences(SAML_SHARED_PREFS, Context.MODE_PRIVATE).edit();
        // The old persisted set is cleared before looping, so an organization whose new login
        // yields no matching cookies ends up with nothing stored.
        editor.remove(location.getIdentifier() + SAML_LOGIN_PERSISTED_COOKIES_KEY);
        editor.commit();

        for (String domain : woolSamlResponseCookies)
        {
            String cookies = cookieManager.getCookie(domain);
            if (cookies == null) continue;
            // Dereferences _instance without a null check, so this must run after an instance has
            // been created.
            if (!_instance.canSkipCache)
                _instance._domainCookies.put(domain, cookies);

            AuthComponentLocator.getHostingApplication();
            storeCookiesForDomainToPersistentStorage(context, location, domain, cookies);

        }
    }


    /**
     * Static create instance function used to take current Saml trail details and store for later use for logout
     *
     * @param logoutDomainParam Domain to hit to logout of SAML session
     */
    public static void setLogoutDomainAndSkipCache(String logoutDomainParam) {
        // Starts a session that logs out by domain alone, without restoring saved cookies.
        _instance = new SamlSessionManager();
        _instance._logoutDomain = logoutDomainParam;
        _instance.canSkipCache = true;
    }

    /**
     * logoutOfSamlSession
     * Function used to perform the logout of the saml session
     */
    public static void logoutOfSamlSession(Context context,  @Nullable LogoutListener listener, boolean useHomeEndpoint) {

        // A duplicate call during a logout, or a call with no session, completes at once. In the
        // duplicate case the first call's listener still waits for the real completion.
        if (_instance == null || _instance._isCurrentlyLoggingOut) {
            //not currently in a saml session, or a logout is in progress
            //so just post the complete message
            if (listener != null) {
                listener.onLogoutComplete();
            }
        } else {
            _instance._isCurrentlyLoggingOut = true;
            _instance.logoutOfSaml(context, listener, useHomeEndpoint);
        }
    }

    private boolean canSkipCache = false;

    private void logoutOfSaml( final Context context,  @Nullable LogoutListener listener, boolean useHomeEndpoint) {


        if (listener != null) {
            _listener = new WeakReference<>(listener);
        }

        // Returns without creating a WebView. The instance stays marked as logging out, so later
        // calls report completion at once.
        if (StringUtils.isBlank(_logoutDomain)) {
            fireListener();
            return; //If no URL is set for the SAML logout, just immediately fire the listener and exit.
        }

        if (!canSkipCache) {
            CookieManager cookieManager = CookieManager.getInstance();
            //Put our saved cookies back so that we can log out
            for (String cookieDomain : _domainCookies.keySet()) {
                String cookieSet = _domainCookies.get(cookieDomain);
                if (cookieSet == null) continue;

                // Each stored "name=value" pair is set separately, because setCookie takes one
                // cookie at a time.
                String[] cookies = cookieSet.split(";");
                for (String cookie : cookies) {
                    cookieManager.setCookie(cookieDomain, cookie);
                }
            }

        }

        // The WebView needs a Context that can host views. JavaScript is enabled and caching is
        // off so each logout redirect is fetched fresh.
        _webViewReference = new WebView(context);
        WebSettings webSettings = _webViewReference.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        _webViewReference.setWebChromeClient(new WebChromeClient());
        _webViewReference.setWebViewClient(new WebViewClient() {



            /**
             * Checks whether the passed in Uri points to an IDP's Default.asp file
             * with the correct logout action parameter
             *
             * @param requestUri
             * @return true if the default logout url was entered, false otherwise
             */
            private boolean isLogoutUrl(Uri requestUri) {
                String path = requestUri.getLastPathSegment();
                if (StringUtils.isBlank(path))
                    return false;

                String actionVal = requestUri.getQueryParameter(ACTION_KEY_IN_URL);

                return path.equalsIgnoreCase(DEFAULT_PAGE) && ACTION_LOGOUT_VALUE.equalsIgnoreCase(actionVal);
            }

            private void onLogoutLoadFailed(WebResourceRequest request) {
                if (!request.isForMainFrame() || !_isCurrentlyLoggingOut || _instance != SamlSessionManager.this) {
                    return;
                }
                _isCurrentlyLoggingOut = false;
                if (listener != null) {
                    listener.onLogoutComplete();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                onLogoutLoadFailed(request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                onLogoutLoadFailed(request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                // Completion is detected by the IdP redirecting to default.asp with action=logout.
                // The listener is called directly, not through the weak reference.
                if (isLogoutUrl(request.getUrl())) {
                    if(listener != null)
                    {

                                    listener.onLogoutComplete();


                    }
                    // Dropping the instance ends the session, so a later logout or
                    // hasSessionToClear sees no session.
                    _instance = null;

                }

                // The default return lets the WebView continue loading the logout URL.
                return super.shouldOverrideUrlLoading(view, request);
            }

        });

        String logoutPath = "";
        logoutPath = useHomeEndpoint ? (_logoutDomain + HOME_LOGOUT_PATH) : (_logoutDomain + SAML_LOGOUT_PATH);
        _webViewReference.loadUrl(logoutPath);
    }

    /**
     * fireListener
     * function used to notify the logout listener that logout complete
     */
    private void fireListener() {
        if (_listener != null) {
            LogoutListener listener = _listener.get();
            if (listener != null) {
                listener.onLogoutComplete();
            }
        }
    }

}
