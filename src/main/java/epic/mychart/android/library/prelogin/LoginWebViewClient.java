package epic.mychart.android.library.prelogin;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.authentication.login.utilities.SamlSessionManager;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.IntentUtils;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.WebUtil2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Custom {@link WebViewClient} for the login screen
 */

class LoginWebViewClient extends WebViewClient {

    private final LoginViewHandler.ViewHolder viewHolder;
    private final LoginActivity activity;
    private Uri lastUri;
    /**
     * Filled once from the server; when empty, link checks fall back to the host of lastUri.
     */
    private final ArrayList<String> allowedHosts = new ArrayList<>(1);
    private final WebServer server;
    private final int position;
    /**
     * Scheme, host and path of each page loaded during a SAML flow, kept so their cookies can be
     * removed once the flow ends.
     */
    private final List<String> pendingSamlUrls = new ArrayList<>(1);
    /**
     * While true, every non-MyChart navigation is checked for a SAML error and recorded in
     * pendingSamlUrls.
     */
    private boolean samlLoginInProgress;
    private boolean redirecting;

    LoginWebViewClient(final LoginActivity activity, final LoginViewHandler.ViewHolder viewHolder, final WebServer server, final int position) {
        this.viewHolder = viewHolder;
        this.activity = activity;
        this.server = server;
        this.position = position;

        // Attempt to add any valid allowed hosts for this server
        Collection<? extends String> serverAllowedHosts = this.server.getAllowedHosts();

        if (serverAllowedHosts != null && serverAllowedHosts.size() > 0) {
            this.allowedHosts.addAll(serverAllowedHosts);
        }

        this.samlLoginInProgress = false;
    }

    /**
     * Restore any cookies persisted for this server and add them back as cookies to the cookie manager
     */
    private void restoreCookies() {
        // Existing cookies are wiped first so only this server's persisted set is present when the
        // SAML login page loads.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();

        // If we have a cookie bundle persisted for this server, then restore it
        Set<String> persistedCookies = AppPreferences.getStringSet(server.getOrgId() + "PERSISTEDCOOKIESKEY");
        if (persistedCookies != null && persistedCookies.size() > 0) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            String serverName = server.getServerUrl();
            // Add all persisted cookies back to the cookie manager
            for (String cookie : persistedCookies) {
                cookieManager.setCookie(serverName, cookie);
            }
            cookieManager.flush();
        }
    }

    /**
     * Helper method which takes a URL and adds in the standard parameters for login
     * @param url The URL to which the parameters should be added.
     * @return The URL with appended parameters (orgid, mobileVersion, scheme)
     */
    private String buildLoginUrl(String url) {
        // Org id and scheme are URI-encoded; the app version is appended as returned.
        String orgId = Uri.encode(this.server.getOrgId());
        String scheme = Uri.encode(activity.getResources().getString(R.string.Branding_Launch_Scheme));
        url = WebUtil.appendQueryParam(url, "orgid", orgId);
        url = WebUtil.appendQueryParam(url, "mobileVersion", UserAgentProvider.getInstance().getAppVersion());
        return WebUtil.appendQueryParam(url, "scheme", scheme);
    }

    /**
     * Ends the SAML flow in the web view, optionally returning to the login page with the identity provider's name
     * @param webView The web view the SAML flow was shown in
     * @param logonIdentifier The identifier that was used to login from saml
     */
    private void finishSamlLogin(final WebView webView, final String logonIdentifier) {
        // Delete any cached cookies
        for (String samlUrl : pendingSamlUrls) {
            // Cookies of every page visited during the flow are removed before the list is reset.
            WebUtil2.removeCookies(samlUrl, true);
        }
        pendingSamlUrls.clear();
        samlLoginInProgress = false;
        // Erase backwards navigation
        webView.goBackOrForward(-webView.copyBackForwardList().getCurrentIndex());
        // If we have a logon identifier, then append it to the login url.
        if (!StringUtils.isBlank(logonIdentifier)) {
            // With a blank identifier no page is loaded, so the web view stays on its first
            // history entry.
            webView.loadUrl(WebUtil.appendQueryParam(server.getLoginUrl(activity),
                    "samlloggedin", logonIdentifier));

            // Set the logon identifier for the user
            SamlSessionManager.setIdpNameForSAMLSession(logonIdentifier);
        }
        activity.updateWebViewLock(webView, false);
    }

    private String getErrorParamName(String url) {
        String paramName = null;
        // The argument is expected to be lowercased, as getSamlErrorMessage passes it; null is
        // returned for any other page.
        if (url.contains("/default.asp")) {
            paramName = "msg";
        } else if (url.contains("/authentication/saml/showmobileerrorpage?")) {
            paramName = "message";
        }
        return paramName;
    }

    /**
     * Takes in a error string and retrieves the error message if one is present in one of two ways
     * Options: server provides "status", server provides the message
     *
     * @param url url of the sign on page in case the identifier is needed.
     * @param loweredUrl url that has been lowercased
     * @return String of the error to be presented to the user
     */
    private String getSamlErrorMessage(final String url, final String loweredUrl) {
        String samlError = "";

        String paramName = getErrorParamName(loweredUrl);
        if (!StringUtils.isBlank(paramName)) {
            // Only the message parameter is registered; unregistered ones like "status" are still
            // read because unregistered parameters are allowed.
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
            sanitizer.setAllowUnregisteredParamaters(true);
            sanitizer.registerParameter(paramName, UrlQuerySanitizer.getSpaceLegal());
            sanitizer.parseUrl(url);

            // Try to get the saml error response code that was returned
            String errorCode = sanitizer.getValue("status");

            // A status code takes priority over the message text.
            if (StringUtils.isBlank(errorCode)) {
                // If no code, then get the msg and use that
                samlError = sanitizer.getValue(paramName);
            } else {
                // Parse out the error code and try to get the error string
                SamlError samlErrorObject;
                try {
                    // valueOf throws for any name not in SamlError, including case mismatches,
                    // which then fall back to UNKNOWN_ERROR.
                    samlErrorObject = SamlError.valueOf(errorCode);
                } catch (Exception exception) {
                    // If the error message returned is not one of the errors that is listed here, just set it to unknown error
                    samlErrorObject = SamlError.UNKNOWN_ERROR;
                }
                // The original url is parsed here because the query parameter name is case
                // sensitive.
                String idpName = Uri.parse(url).getQueryParameter("samlLoggedIn");
                samlError = samlErrorObject.getErrorMessageWithCode(activity, idpName);
            }
        }

        return samlError;
    }

    private void showLoadFailedDialog(final WebView webView, final String url) {
        final LoginViewHandler.ViewHolder viewHolder = this.viewHolder;
        // A page that is not showing is quietly switched back to the native sign-on view instead
        // of raising a dialog.
        if (this.activity.getCurrentPosition() != this.position) { // If not current page
            // This page will be reloaded anyway
            webView.setVisibility(View.INVISIBLE);
            viewHolder.loginScrollView.setVisibility(View.VISIBLE);
        } else {
            DialogFragment fragment = (DialogFragment) this.activity.getSupportFragmentManager().findFragmentByTag("loadFailedErrorAlertFragmentTag");

            // The fragment tag keeps at most one load-failed dialog on screen.
            if (fragment != null) // Dialog already showing
            {
                return;
            }
            final Activity activity = this.activity;
            final WebServer webServer = this.server;
            final AlertUtil.AlertDialogFragment alertDialog = AlertUtil.createAlert(activity, webServer, "", this.activity.getString(R.string.wp_extensibility_login_page_loadfailed, webServer.getOrganizationName()), false);

            alertDialog.setNeutralButton(activity.getString(R.string.wp_extensibility_login_page_loadfailed_retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                    viewHolder.webView.loadUrl(LoginWebViewClient.this.server.getLoginUrl(LoginWebViewClient.this.activity));
                }
            });
            String usesSSO = Uri.parse(url).getQueryParameter("usesSSO");
            // "Go to login" is left out when the failed url has usesSSO=1.
            if (!"1".equals(usesSSO)) {
                alertDialog.setPositiveButton(activity.getString(R.string.wp_extensibility_login_page_loadfailed_gotoLogin), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();

                        // Show login page
                        webView.setVisibility(View.INVISIBLE);
                        viewHolder.loginScrollView.setVisibility(View.VISIBLE);
                    }
                });
            }

            // Nonbranded apps and epic-submitted apps using the phonebook
            if (!MyChartManager.isBrandedApp() || MyChartManager.isEpicSubmittedApp() && WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
                alertDialog.setNegativeButton(activity.getString(R.string.wp_switch_organizations_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        LoginWebViewClient.this.activity.showSwitchOrganizations();
                    }
                });
            }

            FragmentTransaction transaction = this.activity.getSupportFragmentManager().beginTransaction();
            transaction.add(alertDialog, "loadFailedErrorAlertFragmentTag");
            transaction.commitAllowingStateLoss();
        }
    }

    private boolean isRootUrl(String url, WebView optWebView) {
        Uri uri = Uri.parse(url);
        // With no web view or with back history, the stored root is kept and compared; a web view
        // with no history makes this url the new root.
        if (optWebView == null || optWebView.canGoBack()) {
            setCurrentUri(uri, false);
            // lastUri is never null here since setCurrentUri sets it when unset.
            return lastUri.equals(uri);
        }
        setCurrentUri(uri, true);
        return true;
    }

    private void setCurrentUri(Uri uri, boolean force) {
        // Set if forced or not yet set.
        if (force || lastUri == null) {
            lastUri = uri;
        }
    }

    private void setCurrentUrl(String url, boolean isBlocked) {
        if (isBlocked || lastUri == null) {
            // Stored lowercased so it matches the lowercased urls compared in isRootUrl.
            setCurrentUri(Uri.parse(url.toLowerCase(Locale.US)), true);
        }
    }

    /**
     * Checks to see if the given URL is one that should log out of SAML
     * @param url The URL to check
     * @return True if the given URL is a logout URL, false if not.
     */
    private static boolean isLogoutUrl(String url) {
        // Uses the default locale, unlike the other lowercasing in this class, which uses
        // Locale.US.
        url = url.toLowerCase();
        return url.contains("/authentication/saml/logout") ||
                url.contains("/home/logout") ||
                url.contains("/logout.ashx");
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        url = url.toLowerCase(Locale.US);
        boolean isRoot = isRootUrl(url, view);
        if (isRoot) {
            // Reaching the root page drops the history so back cannot leave it.
            view.clearHistory();
        }

        // The web view stays locked everywhere except on the root page.
        activity.updateWebViewLock(view, !isRoot);
    }

    /**
     * Set redirect status of the web view client. This can be used to clear history once
     * redirection is complete.
     * @param redirecting Redirecting or not
     */
    public void setRedirecting(boolean redirecting) {
        this.redirecting = redirecting;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        viewHolder.urlLoading.setVisibility(View.GONE);

        boolean isRoot = isRootUrl(url.toLowerCase(Locale.US), webView);
        activity.updateWebViewLock(webView, !isRoot);

        // Clear history only when redirecting is complete
        if (this.redirecting || url.equals(server.getLoginUrl(activity))) {
            redirecting = false;
            webView.clearHistory();
        }
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
        // Sets lastUri only when it is still unset, so the first started page becomes the root.
        setCurrentUrl(url, false);
        viewHolder.urlLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);

        showLoadFailedDialog(view, request.getUrl().toString());
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);

        // Only show the dialog for HTTP errors on the server's own URI
        if (request.getUrl().equals(server.getServerUri())) {
            showLoadFailedDialog(view, request.getUrl().toString());
        }
    }

    /**
     * Decides whether the web view should load the given URL itself.
     * MyChart links, SAML steps and links to other apps are handled here instead.
     * @param url URL to check
     * @return True if the URL was handled here, false if the web view should load it.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean atDestinationPage = false;

        // All matching below uses the lowercased url, but urls passed on to load or open use the
        // original so parameter values keep their case.
        String loweredUrl = url.toLowerCase(Locale.US);
        Uri uri = Uri.parse(loweredUrl);

        if (uri == null) {
            return false;
        }

        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }

        String uriAuthority = uri.getAuthority();
        boolean isHttp = scheme.equals("http") || scheme.equals("https");

        /* it seems weird to check the scheme first but "tel:1234567890" has an authority null, so we end up checking the scheme for a url that has a null authority */
        if (uriAuthority == null) {
            if (!scheme.equals("mailto") && !scheme.equals("tel") && !scheme.equals("sms")) {
                return false;
            }
            Intent intent = IntentUtils.getViewIntent(uri, null);
            SessionUtil.launchExternalIntent(activity, intent, "UNKNOWN", false, 0, CustomFeature.WPFeatureType.UNKNOWN);
            return true;
        }
        // Detect MyChart scheme specific links
        if (scheme.equals("epicmychart")) {
            if (uriAuthority.equals("openlogin")) {
                Animation animation = AnimationUtils.loadAnimation(viewHolder.webView.getContext(), R.anim.wp_pseudo_opening_activity);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        viewHolder.webView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
                viewHolder.webView.startAnimation(animation);
                Animation buttonFadeIn = AnimationUtils.loadAnimation(viewHolder.webView.getContext(), R.anim.wp_pseudo_opened_activity);
                buttonFadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        viewHolder.webView.setTag(LoginViewHandler.WebViewAnimationState.DONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        viewHolder.loginScrollView.setVisibility(View.VISIBLE);
                    }
                });
                // have the normal sign-on page fade in when the current page fades out
                buttonFadeIn.setStartOffset(animation.getDuration() / 2);
                // The tag records the animation state, and is set to DONE when the fade-in ends.
                viewHolder.webView.setTag(LoginViewHandler.WebViewAnimationState.BECOMING_INVISIBLE);
                viewHolder.loginScrollView.setAnimation(buttonFadeIn);
                activity.updateWebViewLock(view, true);

                return true;
            }
            if (uriAuthority.equals("biologin")) {
                viewHolder.getHandler().startBiometricLogin(this.viewHolder, this.server);
                return true;
            }
            if (uriAuthority.equals("googleplay")) {
                List<String> segments = uri.getPathSegments();
                String packageName = "";
                String launchedBy = "";
                // The last path segment is the package and the one before it, if present, is the
                // launch source; e.g. /a/b gives package "b", source "a".
                if (segments.size() > 0) {
                    packageName = segments.get(segments.size() - 1);
                    launchedBy = segments.size() > 1 ? segments.get(segments.size() - 2) : "";
                }
                final Intent targetIntent = SessionUtil.getGooglePlayIntent(activity, packageName, "");
                SessionUtil.launchExternalIntent(activity, targetIntent, launchedBy, false, -1, CustomFeature.WPFeatureType.APP);
                return true;
            }
        } // SAML Flow for non-MyChart Uris
        else {
            if (loweredUrl.contains("launchsamlexternal=true")) { // if launchsamlexternal=true exists in the request.
                String urlString = buildLoginUrl(url);
                WebUtil.openInBrowser(activity, urlString);
                // Save this "final" redirect URL so that we can log out of it
                SamlSessionManager.cacheExternalLogoutUrl(loweredUrl);
                return true;
            }
            if (loweredUrl.contains("/authentication/saml/login")) // launchSAML action
            {
                // restore saved cookies before the saml/login page loads
                restoreCookies();
                // Set before the url check below so pages after this one are tracked as part of
                // the flow.
                samlLoginInProgress = true;
                // Add the domain to the list of domains that we've sent a login request to
                SamlSessionManager.addDomainTriedLogin(uri.getScheme() + "://" + uri.getHost());

                // don't append a parameter if it's already there
                if (!loweredUrl.contains("mobileversion")) {
                    // add mobile version number
                    String urlString = WebUtil.appendQueryParam(url, "mobileVersion", UserAgentProvider.getInstance().getAppVersion());
                    // reload the url with additional query params
                    view.loadUrl(urlString);
                    // The rewritten url is loaded instead, and the next call sees mobileversion
                    // and lets it load.
                    return true;
                }
                return false;
            }
            if (isLogoutUrl(loweredUrl)) // logout action
            {
                samlLoginInProgress = false;
                SamlSessionManager.logoutOfSamlSession(activity, null, false);
                return false;
            }
            // bye.asp counts as a SAML timeout only for a domain that was sent a login request.
            if (SamlSessionManager.domainDidTryLogin(uri.getScheme() + "://" + uri.getHost()) && loweredUrl.contains("/bye.asp")) // SAML timeout
            {
                // Remove the domain that caused the timeout from the list of attempted servers
                SamlSessionManager.removeDomainTriedLogin(uri.getScheme() + "://" + uri.getHost());
                // Show logout popup
                activity.showAlertDialog(activity.getString(R.string.wp_generic_logout_popup_message), "", false);
                // Go to login page
                view.loadUrl(this.server.getLoginUrl(this.activity));
                return true;
            }
            if (loweredUrl.contains("/authentication/saml/showmobileloginpage")) // Server has sent a response info back with username and token.
            {
                final String SAML_LOGIN_TOKEN = "token";
                final String SAML_LOGIN_USERNAME = "username";
                // pass username and token to login.
                UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
                sanitizer.registerParameter(SAML_LOGIN_USERNAME, UrlQuerySanitizer.getAllButNulLegal());
                sanitizer.setAllowUnregisteredParamaters(true);
                sanitizer.parseUrl(url);
                // Token is read through the unregistered-parameter path; username is registered to
                // allow all characters except NUL.
                String samlToken = sanitizer.getValue(SAML_LOGIN_TOKEN);
                String samlUsername = sanitizer.getValue(SAML_LOGIN_USERNAME) != null ? sanitizer.getValue(SAML_LOGIN_USERNAME) : "";
                // if there is a token then try to login and save the Saml cookies.
                if (!StringUtils.isBlank(samlToken)) {
                    activity.loginWithCredentials(server, samlUsername, samlToken, false);
                    String baseUrl = uri.getScheme() + "://" + uri.getHost();
                    // The app return uri is everything before this path in the lowercased url.
                    int elementIndex = loweredUrl.indexOf("/authentication/saml/showmobileloginpage");
                    String appReturnUri = loweredUrl.substring(0, elementIndex);
                    SamlSessionManager.cacheSamlCookies(activity, pendingSamlUrls, baseUrl, appReturnUri, this.server);
                    // An empty identifier means finishSamlLogin only clears state and does not
                    // reload the login page.
                    finishSamlLogin(view, "");
                    atDestinationPage = true;
                }
                // Still needed when no token is present, because finishSamlLogin, which also
                // clears the list, did not run.
                for (String samlUrl : pendingSamlUrls) {
                    WebUtil2.removeCookies(samlUrl, true);
                }
                pendingSamlUrls.clear();
                // Without a token, the page is allowed to load in the web view.
                return atDestinationPage;
            }
            if (samlLoginInProgress) {
                String samlErrorMessage = getSamlErrorMessage(url, loweredUrl);
                if (!StringUtils.isBlank(samlErrorMessage)) {
                    String idpName = Uri.parse(url).getQueryParameter("samlLoggedIn");
                    if (!StringUtils.isBlank(idpName)) {
                        String baseUrl = uri.getScheme() + "://" + uri.getHost();
                        int elementIndex = loweredUrl.indexOf("/authentication/saml/showmobileerrorpage");
                        if (elementIndex < 0) {
                            elementIndex = loweredUrl.indexOf("/default.asp");
                        }
                        String appReturnUri = loweredUrl.substring(0, elementIndex);
                        SamlSessionManager.cacheSamlCookies(activity, pendingSamlUrls, baseUrl, appReturnUri, this.server);
                    }
                    activity.showAlertDialog(samlErrorMessage, "", false);
                    finishSamlLogin(view, idpName);
                    return true;
                }
                // Non-http steps of the SAML flow, such as app redirects, go to an external app.
                if (!isHttp) {
                    Intent externalIntent = IntentUtils.getViewIntent(uri, null);
                    SessionUtil.launchExternalIntent(activity, externalIntent, "UNKNOWN", false, 0, CustomFeature.WPFeatureType.UNKNOWN);
                    return true;
                }
                pendingSamlUrls.add(uri.getScheme() + "://" + uri.getHost() + uri.getPath());
                return false;
            }
            if (isHttp) {
                boolean hasAllowedHosts = !allowedHosts.isEmpty();
                boolean isUrlRelatedServer = false;
                // Only check against the current host if there are no explicitly specified allowed hosts
                if (!hasAllowedHosts && lastUri != null) {
                    isUrlRelatedServer = WebUtil.isUrlInDomain(loweredUrl, lastUri.getHost());
                }
                boolean isAllowedHost = hasAllowedHosts && WebUtil.isUrlInDomains(loweredUrl, allowedHosts);

                // isUrlInDomains answers false for a url inside the domains, so urls inside the
                // allowed or current domains, other than pdfs, stay in the web view; urls outside
                // them, and any pdf, prompt to open a browser.
                if (!isAllowedHost && !isUrlRelatedServer && !loweredUrl.endsWith(".pdf")) {
                    activity.updateWebViewLock(view, !isRootUrl(loweredUrl, null));
                    return false;
                }

                // pop alert view to confirm opening a browser.
                activity.setPendingUrl(url);
                int message = R.string.wp_web_gotobrowser;
                int positiveButton = R.string.wp_web_yes;
                int negativeButton = R.string.wp_web_no;
                String appName = activity.getResources().getString(R.string.app_name);

                activity.showConfirmDialog(message, 0, positiveButton, negativeButton, url, appName);
                return true;
            }
        }
        // Any remaining scheme, including unmatched epicmychart authorities, is handed to an
        // external app.
        Intent externalIntent = IntentUtils.getViewIntent(uri, null);
        SessionUtil.launchExternalIntent(activity, externalIntent, "UNKNOWN", false, 0, CustomFeature.WPFeatureType.UNKNOWN);
        return true;
    }
}
