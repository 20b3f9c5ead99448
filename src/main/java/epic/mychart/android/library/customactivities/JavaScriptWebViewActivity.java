package epic.mychart.android.library.customactivities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.DirectUrlArgs;
import com.brivitra.patientengagement.core.mychartweb.FileDownloadArgs;
import com.brivitra.patientengagement.core.mychartweb.GetMyChartUrlResponse;
import com.brivitra.patientengagement.core.mychartweb.IGooglePayListener;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.mychartweb.WebSessionWebServiceAPIHelper;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.DeviceUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.messages.Message;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.WebUtil2;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.webapp.GetLoginTokenResponse;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebLoginTokens;
import epic.mychart.android.library.webapp.WebSessionHelper;
import epic.mychart.android.library.webapp.WebViewBridge;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class JavaScriptWebViewActivity extends TitledWebViewActivity implements WebViewBridge.TitleListener
{
    protected boolean pageFinished = false;
    protected boolean loggedOut = false;
    protected boolean menuEnabled = true;
    protected boolean downloadInProgress = false;

    protected final AtomicBoolean actionPending = new AtomicBoolean(false);

    protected View loadingContainer;
    protected WebViewBridge jsBridge;

    private Timer pageTimeoutTimer = null;
    private Timer progressTimer = null;

    private String originUrl;

    private boolean serviceUrlLoaded;
    private boolean usesWebSession = false;
    protected OrganizationInfo organizationInfo = new OrganizationInfo();
    private LinearLayout orgInfoView;
    private ImageView orgIconView;
    private TextView orgNameView;
    private PendingWebSession pendingSession;

    /** The screen's title, as the subclasses work it out (shown by their prepareContent). */
    protected String title;
    /** Which state or mode of its page a subclass is in (the subclass's own numbering). */
    protected int pageState;
    protected int modeType;
    protected int displayMode;
    /** A link the page asked to open outside the app, until the user confirms. */
    protected String outUrl;
    /** Set by subclasses once they took care of a workflow url themselves. */
    private boolean workflowUrlHandled;
    private WebSessionManager.IWebSessionEventListener sessionEventListener;
    private WebSessionManager.IWebSessionEventListener pendingSessionListener;

    /**
     * Clears all session cookies.
     */
    private void clearSessionCookies()
    {
        WebUtil2.clearCookies(originUrl, true);
    }

    /**
     * Uses information from pendingSession to create and start a new web session, getting the login token for that session.
     */
    private void requestLoginToken()
    {
        // Reached when a login redirect or service failure happens with no queued request, for
        // example after the queued one has been used.
        if (pendingSession == null)
        {
            Toast.makeText(this, getResources().getString(R.string.wp_generic_servererror), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        //Clear this so that if the login token works and later there is another redirect, we will -not- use the service url
        serviceUrlLoaded = false;

        //Request a web login token and load the landing page
        try
        {
            WebLoginTokens.TokenResponseCallback tokenCallback = new WebLoginTokens.TokenResponseCallback()
            {
                @Override
                public void onTokenReceived(String responseString, boolean isSSOPostLogin)
                {
                    // The body is XML under the GetMyChartLoginTokenResponse root; it is mapped to
                    // the same handler used for a service-url redirect.
                    GetLoginTokenResponse response = XmlUtils.deserialize(responseString, "GetMyChartLoginTokenResponse", GetLoginTokenResponse.class);
                    onLoginTokenReceived(response.getRedirectUrl(), response.getAllowedHosts(), response.isSsoPost(), response.getUriEncodedSsoPostData(), response.getOrganizationInfo());
                }

                @Override
                public void onTokenFailed(ServerResponse serverResponse)
                {
                    handleErrorResult(serverResponse, true);
                }
            };

            WebLoginTokens.startLoginTokenTask(null, pendingSession.getUrl(), pendingSession.getParameters(),
                    pendingSession.isAutoLogin(), pendingSession.getOrganizationIndex(), tokenCallback,
                    pendingSession.isSessionSkipped(), pendingSession.getLinkTarget());
            // Cleared only after the task has been started, so a later login redirect with no new
            // request reaches the null check above, shows an error and closes instead of reusing
            // the same parameters.
            pendingSession = null;
        }
        catch (IOException ioException)
        {
            ServerResponse serverError = new ServerResponse();
            serverError.setException(ioException);
            handleErrorResult(serverError, true);
        }
    }

    /**
     * Triggers a mobile_back event on the web page, defaulting to Android going back in the WebView if there
     * is no JavaScript listener handling the event.
     */
    private void triggerWebBack()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Asks the page, through jQuery's internal event table, whether anything listens
                // for mobile_back; the result arrives as a JSON-encoded string, so a match reads
                // "\"true\"" with the quotes and anything else, including null, means no listener.
                webView.evaluateJavascript("(function(){if($._data(window, \"events\") && $._data(window, \"events\")['mobile_back']) {return \"true\"}})();", new ValueCallback<String>()
                {
                    @Override
                    public void onReceiveValue(String value)
                    {
                        // If no events listening to mobile_back in OP then mimic default Android behavior
                        if (StringUtilities.isEmpty(value) || !value.equals("\"true\""))
                        {
                            goBackInWebView();
                        }
                        else
                        {
                            loadJavascript("javascript:(function(){$afe.jq(window).trigger(\"mobile_back\");})()");
                        }
                    }
                });
            }
        });
    }

    /**
     * @param uri The uri to check
     * @return True if the page is a login page
     */
    private boolean isLoginUri(Uri uri)
    {
        String lastPathSegment = uri.getLastPathSegment();

        //If we don't have a last path segment we can't be on the login page
        if (StringUtilities.isEmpty(lastPathSegment))
        {
            return false;
        }

        String token = uri.getQueryParameter("token");
        String action = uri.getQueryParameter("action");

        // Matches "/login" with no token and any action except logout, e.g.
        // ".../login?action=logout" is false and ".../Login" with no query is true.
        return (lastPathSegment.equalsIgnoreCase("login") &&
                !("logout".equalsIgnoreCase(action)) &&
                StringUtils.isBlank(token));
    }

    /**
     * Response will come back with logged in state if the request action isn't "logout"
     *
     * @param uri The uri to check
     * @return True if the page is a login page
     */
    private boolean isDefaultAspLoginUri(Uri uri)
    {
        String lastPathSegment = uri.getLastPathSegment();
        if (StringUtilities.isEmpty(lastPathSegment))
        {
            return false;
        }

        String token = uri.getQueryParameter("token");
        String action = uri.getQueryParameter("action");

        // Same rule as isLoginUri, for the default.asp page.
        return (lastPathSegment.equalsIgnoreCase("default.asp") &&
                !("logout".equalsIgnoreCase(action)) &&
                StringUtils.isBlank(token));
    }

    /**
     * @param uri The uri to check
     * @return True if the user is redirected to the login page (in most cases this means that our web session has
     * expired)
     */
    private boolean isLoginRedirect(Uri uri)
    {
        // Login and default.asp pages only count as a redirect on the same host as baseUrl; a
        // login page on any other host is left alone.
        if (baseUrl != null)
        {
            Uri baseUri = Uri.parse(baseUrl);
            // getHost can return null for a url with no host, and equalsIgnoreCase is called on
            // the base url's host, so baseUrl has to hold a host here.
            if (baseUri != null && baseUri.getHost().equalsIgnoreCase(uri.getHost()))
            {
                if (isLoginUri(uri))
                {
                    return true;
                }
                else if (isDefaultAspLoginUri(uri))
                {
                    return true;
                }
            }
        }

        //Occasionally we get a Uri carrying a status=ErrorDuringLogin parameter.
        //We need to redirect in these cases to your original target, so we just do another
        //login which will work.
        if (hasErrorStatus(uri))
        {
            return true;
        }

        return false;
    }

    /**
     * @param uri The uri to check
     * @return True if the uri has an ErrorDuringLogin status parameter
     */
    private boolean hasErrorStatus(Uri uri)
    {
        List<String> statuses = uri.getQueryParameters("status");
        // getQueryParameters returns an empty list when the parameter is absent, so the loop is
        // what decides the result.
        if (statuses == null)
        {
            return false;
        }

        for (String status : statuses)
        {
            // Comparing each value ignoring case means "status=errorduringlogin" also matches, and
            // a repeated status parameter is matched if any of its values match.
            if (!StringUtils.isBlank(status) && "ErrorDuringLogin".equalsIgnoreCase(status))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * handles a custom service href.
     *
     * @param uri The uri to check
     * @return True if the uri leads to a compose activity
     */
    private boolean handleCustomerServiceUri(Uri uri)
    {
        String messageInfo = uri.getQueryParameter("messageinfo");
        Intent i = null;

        if (!StringUtils.isBlank(messageInfo))
        {
            String messageInfoDecoded = "";

            try{
                messageInfoDecoded = URLDecoder.decode(messageInfo, "UTF-8");
                // The decoder turns '+' into a space; this puts the pluses back, so a base64-style
                // value survives decoding, e.g. "a+b" decodes to "a b" and comes back as "a+b".
                messageInfoDecoded = messageInfoDecoded.replace(' ', '+');
            }
            catch(UnsupportedEncodingException ex) {
                //fail silently
            }

            i = ComposeActivity.createMessageInfoIntent(this, messageInfoDecoded);
        }

        // Falls back to a blank customer service message when no messageinfo was given, or when
        // the intent could not be built from it.
        if (i == null)
        {
            i = ComposeActivity.createIntent(JavaScriptWebViewActivity.this, Message.MessageType.kMessageTypeCustomerService);
        }

        startActivity(i);
        return true;
    }

    private boolean canUseWebSession(boolean sessionSkipped)
    {
        if (sessionSkipped)
        {
            return false;
        }

        if (!WebSessionHelper.hasActiveSession())
        {
            return false;
        }

        if (!WebSessionManager.isSessionAlive())
        {
            return false;
        }

        int currentPatientIndex = WebSessionHelper.getCurrentPatientIndex();
        // The web session only counts as usable when it belongs to the same index that getOrgId
        // reports for this activity.
        return currentPatientIndex == getOrgId();
    }

    /**
     * Common operations needed for web apps.
     * Sets view
     * Creates bridge
     */
    @SuppressLint("AddJavascriptInterface")
    protected void initWebView()
    {
        // Calls the parent's prepareContent directly; this class overrides prepareContent to wait
        // for the session, and calling its own version here would register the listener again.
        super.prepareContent();

        orgInfoView = findViewById(R.id.webview_orgInfoView);
        orgIconView = findViewById(R.id.webview_orgIconView);
        orgNameView = findViewById(R.id.webview_orgNameView);
        if (organizationInfo.isExternal())
        {
            orgInfoView.setVisibility(View.VISIBLE);
            CommunityUtil.loadOrganizationLogo(this, organizationInfo, orgIconView);
            orgNameView.setText(organizationInfo.getOrganizationName());
        }

        // Only fills in a default when nothing was set before; hosts added by onLoginTokenReceived
        // are kept.
        if (allowedHosts == null)
        {
            Uri baseUri = Uri.parse(baseUrl);
            if (baseUri != null)
            {
                String hostOfBaseUrl = baseUri.getHost();
                if (!StringUtilities.isEmpty(hostOfBaseUrl))
                {
                    allowedHosts = new ArrayList<>();
                    allowedHosts.add(hostOfBaseUrl);
                }
            }
        }

        jsBridge = new WebViewBridge(this);

        // The download listener and the bridge flag are set together, so a subclass that returns
        // false from allowsDownloads turns off both.
        if (allowsDownloads())
        {
            webView.setDownloadListener(createDownloadListener());
            jsBridge.setDownloadEnabled(true);
        }

        jsBridge.setGooglePayListener(new IGooglePayListener()
        {
            @Override
            public void onGooglePaySupportChanged(boolean shouldEnable)
            {
                if (shouldEnable)
                {
                    enableGooglePay();
                }
                else
                {
                    disableGooglePay();
                }
            }
        });

        jsBridge.setTitleListener(this);

        // Page scripts reach the bridge as window.Android; the findElement, closeWindow and
        // getUriPath calls in the scripts of this class depend on this name.
        webView.addJavascriptInterface(jsBridge, "Android");
    }

    /**
     * Called when the user chooses to cancel a workflow. Normally logs out, but may not be necessary
     * in all cases.
     */
    protected void onWorkflowCancelled()
    {
        webLogout();
    }

    /** This method works with 3rd party links. Currently supports ProviderBio links that do not redirect to organization's sign in page.
     * @param url URL to be used for WebViewFragment
     * @return True if uri was handled by any existing component
     */
    @SuppressWarnings("RedundantIfStatement")
    protected boolean openProviderBio(String url)
    {
        // Handle thirdparty links that lead to ProviderBio
        Uri uri = Uri.parse(url);

        if (null != uri)
        {
            String scheme = uri.getScheme();

            if (null != scheme) {
                // Only http and https links are checked for the providerbio flag.
                if (scheme.equals("http") || scheme.equals("https"))
                {
                    if ("true".equals(uri.getQueryParameter("providerbio")))
                    {
                        // The flag is removed from the url first, so the fragment loads the url
                        // without it.
                        url = WebUtil2.removeQueryParameter(uri, "providerbio", "true").toString();

                        // If this link isn't meant to be opened externally
                        if (!shouldOpenExternally(url))
                        {
                            // Create DirectUrlInstance of MyChartFragmentViewWeb since ProviderBio should behave the same as external browser
                            MyChartWebViewFragment fragment = MyChartWebViewFragment.newDirectUrlInstance(
                                    new DirectUrlArgs(url, allowedHosts, WebUtil.getHost(baseUrl), null));
                            startActivity(ComponentActivity.createIntent(getBaseContext(), fragment));
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Given a url, parse it to handle workflow controls
     * @param url The url to check for a moworkflow parameter
     */
    protected void handleWorkflowUrl(String url)
    {
        Uri uri = Uri.parse(url);
        if (uri.getQueryParameterNames().contains("moworkflow"))
        {
            String moworkflowStatus = uri.getQueryParameter("moworkflow");

            //End the workflow without closing webview
            if (moworkflowStatus.equalsIgnoreCase("complete"))
            {
                onWorkflowComplete(uri);
            }

            //End the workflow and close webview
            else if (moworkflowStatus.equalsIgnoreCase("completeandclose"))
            {
                onWorkflowCompleteAndClose(uri);
            }

            //Starting a workflow needs no extra handling
            else if (moworkflowStatus.equalsIgnoreCase("start"))
            {
                // This call only builds a string; a start status changes nothing.
                uri.toString();
            }
        }
    }

    /**
     * Logout, then when logout is opened, push the logout callback through the bridge to trigger the cookie wipe.
     */
    protected void webLogout()
    {
        if (jsBridge != null)
        {
            jsBridge.setUrlListener(new WebViewBridge.UrlListener()
            {
                @Override
                public void onCloseWindow()
                {
                    finish();
                }

                @Override
                public void onUriPath(String path)
                {
                    final Uri uri = Uri.parse(baseUrl);
                    // onUriPath gets the logout path from the page and loads it on the base url's
                    // scheme and host.
                    loadJavascript(uri.getScheme() + "://" + uri.getHost() + path);
                }
            });
        }
        // A sessioned activity just closes and leaves the shared web session alone; without one,
        // the web app's logout page has to be loaded.
        if (usesWebSession)
        {
            finish();
        }
        else
        {
            //We have to load logout and then click our own close button
            final String logoutScript = "javascript:(function(){try{makeLink('Home/Logout?skipCommunityLogout=1');}catch(err){Android.closeWindow();}Android.getUriPath(makeLink('Home/Logout?skipCommunityLogout=1'));})()";
            loadJavascript(logoutScript);
        }
    }

    /**
     * Calls client-side JS functions to allow Google Pay as a payment option.
     */
    protected void enableGooglePay()
    {
        // Script to update client-side JavaScript with Google Pay supported by this app
        loadJavascript("javascript:(function(){try {if ($$WP && $$WP.Payments && $$WP.Payments.MobileSupportedDigitalWallets != null) {$$WP.Payments.MobileSupportedDigitalWallets.push({digitalWallet: 2, isSupported: true});}} catch(err) { return String(err); }})()");
    }

    /**
     * Calls client-side JS functions to remove Google Pay as a payment option.
     */
    protected void disableGooglePay()
    {
        // Script to update client-side JavaScript with Google Pay not supported by this app
        loadJavascript("javascript:(function(){try {if ($$WP && $$WP.Payments && $$WP.Payments.MobileSupportedDigitalWallets != null) {$$WP.Payments.MobileSupportedDigitalWallets.push({digitalWallet: 2, isSupported: false});}} catch(err) { return String(err); }})()");
    }

    /**
     * Change the alpha value of the web view (0.5 if not pageloaded, 1.0 if pageloaded)
     *
     * @param pageloaded Whether the page has finished loading
     */
    @SuppressLint("NewApi")
    protected void setWebViewAlpha(boolean pageloaded)
    {
        if (webView.getVisibility() != View.VISIBLE)
        {
            webView.setVisibility(View.VISIBLE);
        }
        // Half-transparent while loading, fully opaque once loaded.
        float alpha = pageloaded ? 1.0f : 0.5f;
        webView.setAlpha(alpha);
    }

    /**
     * Goes back in the web view if the web view can go back, otherwise triggers
     * goBackWorkflow to go to (attempt) to load the previousStep page of the workflow.
     */
    protected void goBackInWebView()
    {
        if (webView.canGoBack())
        {
            webView.goBack();
            // goBack does not pass through loadJavascript, so the pending flag set by
            // onBackPressed has to be cleared here.
            actionPending.set(false);
        }
        else
        {
            goBackWorkflow();
        }
    }

    /**
     * Returns a DownloadListener to use if our web page has download capabilities. By default,
     * the listener will check if the downloaded URL uses our main app URL, and saves the file.
     */
    protected DownloadListener createDownloadListener()
    {
        DownloadListener downloadListener = new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
            {
                if (url == null)
                    return;
                Uri uri = Uri.parse(url);
                if (uri == null)
                    return;
                String downloadFileHost = uri.getHost();
                // Only try to download from the host of the base url
                if (StringUtilities.isEmpty(downloadFileHost) || !downloadFileHost.equalsIgnoreCase(Uri.parse(baseUrl).getHost()))
                    return;

                // Ask user if they want to download the file
                downloadInProgress = true;
                AlertDialog.Builder downloadAlertBuilder = new AlertDialog.Builder(JavaScriptWebViewActivity.this);
                final FileDownloadArgs downloadArgs = new FileDownloadArgs(uri, userAgent, contentDisposition, mimeType, contentLength);
                final OrganizationContext organizationContext = ContextProvider.getInstance().getOrganizationContext();
                downloadAlertBuilder.setMessage(getString(R.string.wp_webview_download_prompt))
                        .setPositiveButton(getString(R.string.wp_generic_yes), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                DownloadManager.Request request = downloadArgs.buildRequest(JavaScriptWebViewActivity.this, organizationContext);
                                ((DownloadManager)getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
                                Toast.makeText(JavaScriptWebViewActivity.this, getString(R.string.wp_webview_downloading_toast), Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton(getString(R.string.wp_generic_no), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                dismissProgressDialog();
                            }
                        }).setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        downloadInProgress = false;
                    }
                });
                downloadAlertBuilder.show();
            }
        };
        return downloadListener;
    }

    /**
     * Closes if no page has loaded yet, otherwise tries to continue the workflow later.
     */
    @Override
    protected void onFinishLater()
    {
        if (!pageFinished)
        {
            finish();
        } else
        {
            // getAndSet makes the check and the claim one step, so a second tap while a
            // continue-later round trip is still waiting for the page is dropped instead of
            // starting another.
            if (!actionPending.getAndSet(true))
            {
                continueLater();
            }
        }
    }

    protected String getCancelWorkflowScript()
    {
        return "try{document.getElementsByClassName('button cancelworkflow')[0].click();}catch(err){Android.closeWindow();}";
    }

    /**
     * When we see the close on a non-workflow page
     */
    @Override
    protected void onCloseRequested()
    {
        if (!pageFinished)
        {
            finish();
        } else
        {
            webLogout();
        }
    }

    /**
     * Returns the number of Cancel Workflow buttons on the page
     */
    protected String getCancelWorkflowCountScript()
    {
        return "document.getElementsByClassName('button cancelworkflow').length";
    }

    protected int getOrgId()
    {
        return Session.getLocalUserIndex();
    }

    @Override
    protected void showServerError()
    {
        Toast.makeText(this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        webLogout();
    }

    /**
     * Redirects the url in the webview.
     *
     * @param url The url to redirect
     * @return true if the url was redirected, false otherwise (protocol is not http or https or reidrect is not needed)
     */
    protected boolean handleHttpRedirect(String url)
    {
        Uri uri = Uri.parse(url);
        if (uri == null)
        {
            return false;
        }

        String scheme = uri.getScheme();
        if (scheme == null || !(scheme.equals("http") || scheme.equals("https")))
        {
            // don't handle other protocols
            return false;
        }

        // Check to see if we are on the login page
        if (isLoginRedirect(uri))
        {
            // There are two ways we could have gotten to this point.  Either we set up a web session and are loading
            // a target url, or we have not set up a web session (in the case of a Login 'webview').  Determine this
            // based on serviceUrlLoaded boolean, which is true when a web session is used.
            if (serviceUrlLoaded)
            {
                // if we loaded a service url (ie. we are using a webSession) and we are being redirected to
                // the login page, generally that means web session has expired.  Need to request a new login
                // token with pending session parameters and load it.
                serviceUrlLoaded = false;
                requestLoginToken();
            }
            else
            {
                // if we are not using web session, we are on the main login web page
                // and something bad has happened on the server side to cause us to be re-directed.
                // this code will also execute for a Login 'webview'
                Toast.makeText(this, getResources().getString(R.string.wp_generic_servererror), Toast.LENGTH_SHORT).show();
                finish();
            }

            // The redirect is reported as handled in both branches, so the WebView never loads the
            // login page itself.
            return true;
        }

        return false;
    }

    @Override
    protected boolean shouldShowMenu()
    {
        return menuEnabled;
    }

    /**
     * Checks if the provided URL is a valid location in the web app.
     *
     * @param url The url to check
     * @return false if the url is not a valid location
     */
    protected boolean isValidPage(String url)
    {
        Uri uri = Uri.parse(url);
        String lastPathSegment = uri.getLastPathSegment();
        // A url with no path segment is accepted as valid.
        if (StringUtilities.isEmpty(lastPathSegment))
        {
            return true;
        }

        String mode = uri.getQueryParameter("mode");
        String action = uri.getQueryParameter("action");

        // err.asp is always treated as an error page.
        if (lastPathSegment.equalsIgnoreCase("err.asp"))
        {
            return false;
        }

        // default.asp with no mode and no action is treated as invalid; with either one it is
        // accepted.
        if (lastPathSegment.equalsIgnoreCase("default.asp") && mode == null && action == null)
        {
            return false;
        }

        if (lastPathSegment.equalsIgnoreCase("inside.asp") && mode != null)
        {
            // Only the first comma-separated mode value is checked, e.g. "error,123" is invalid
            // and "view,error" is valid.
            String[] modeSplit = mode.split(",");

            if (modeSplit.length > 0 && modeSplit[0].equalsIgnoreCase("error"))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Called when a login token is received. Sets up allowed hosts and loads the landing page.
     *
     * @param url             The baseURL of the response.
     * @param hosts           A list of allowed hosts.
     * @param isSSOPostLogin  True if this logged in an SSO user, false otherwise.
     * @param uriEncodedSsoPostData  The encoded ssoPostData parameter.
     * @param loginOrgDetails The organizationInfo associated with the login
     */
    protected void onLoginTokenReceived(String url, List<String> hosts, boolean isSSOPostLogin, String uriEncodedSsoPostData, OrganizationInfo loginOrgDetails)
    {
        if(loginOrgDetails != null){
            organizationInfo = loginOrgDetails;
        }

        if (hosts != null)
        {
            Iterator<String> host = hosts.iterator();
            while (host.hasNext())
            {
                addAllowedHost(host.next());
            }
        }

        // baseUrl is replaced before the check below, so an empty url leaves baseUrl empty and
        // shows a server error, which in turn logs out.
        baseUrl = url;

        if (isSSOPostLogin)
        {
            // postData is replaced only for SSO logins; otherwise any earlier value is kept.
            postData = uriEncodedSsoPostData;
        }

        if (!StringUtilities.isEmpty(baseUrl))
        {
            // The host of the new base url is added after the server's list; duplicates are not
            // removed.
            addAllowedHost(Uri.parse(baseUrl).getHost());
            // The WebView is built only once the session manager calls back, not here.
            registerSessionListener();
        }
        else
        {
            showServerError();
        }
    }

    protected void startWebSession(String url, List<Parameter> parameters, boolean autoLogin)
    {
        startWebSessionForOrg(url, parameters, autoLogin, getOrgId());
    }

    protected void startWebSessionForOrg(String url, List<Parameter> parameters, boolean autoLogin, int orgId)
    {
        requestWebSession(url, parameters, autoLogin, orgId, false, "");
    }

    protected void requestWebSession(String url, List<Parameter> parameters, boolean autoLogin, int organizationID, boolean skipSession, String linkTarget)
    {
        // Drops any earlier queued request, so a token request made before the new callback fires
        // shows an error and closes.
        pendingSession = null;

        pendingSessionListener = new WebSessionManager.IWebSessionEventListener()
        {
            @Override
            public void onComplete(boolean success)
            {
                // The request is queued before any branch, so every path that falls back to
                // requestLoginToken finds its parameters.
                pendingSession = new PendingWebSession(url, parameters, autoLogin, organizationID, skipSession, linkTarget);
                // Recorded before the checks below; onDestroy uses it to choose between clearing
                // cookies and restarting the session.
                usesWebSession = !skipSession && WebSessionHelper.hasActiveSession();
                if (canUseWebSession(skipSession) && usesWebSession)
                {

                    UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
                    PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getPatientAccess(organizationID));

                    // Stays null when no parameters were given, so a null list is passed on rather
                    // than an empty one.
                    ArrayList<com.brivitra.patientengagement.core.mychartweb.Parameter> epicParams = null;
                    if (parameters != null)
                    {
                        epicParams = new ArrayList<>();
                        for (Parameter parameter : parameters)
                        {
                            epicParams.add(new com.brivitra.patientengagement.core.mychartweb.Parameter(parameter.getName(), parameter.getValue()));
                        }
                    }

                    IWebService<GetMyChartUrlResponse> myChartWebService = WebSessionWebServiceAPIHelper.createMyChartUrlService(new MyChartWebArgs(userContext, patientContext, url, epicParams));
                    if (myChartWebService != null)
                    {
                        myChartWebService.setCompleteListener(new OnWebServiceCompleteListener<GetMyChartUrlResponse>()
                        {

                            @Override
                            public void onWebServiceComplete(GetMyChartUrlResponse response)
                            {
                                // A blank redirect means the service gave no usable url; fall back
                                // to a full login token request.
                                if (StringUtils.isBlank(response.getRedirectUrl()))
                                {
                                    requestLoginToken();
                                }
                                else
                                {
                                    //Prevent another token request from occurring if a session timeout occurs
                                    serviceUrlLoaded = true;
                                    onLoginTokenReceived(response.getRedirectUrl(), response.getAllowedHosts(), false, "", null);
                                }
                            }
                        }).setErrorListener(new OnWebServiceErrorListener()
                        {

                            @Override
                            public void onWebServiceError(WebServiceFailedException webServiceFailedException)
                            {
                                requestLoginToken();
                            }
                        }).run();
                    }
                    else
                    {
                        requestLoginToken();
                    }
                }
                else
                {
                    requestLoginToken();
                }
            }
        };

        // The listener is added here and does nothing until the session manager reports a check,
        // so all of the work above runs only when that callback fires.
        WebSessionManager.addSessionEventListener(pendingSessionListener);
    }

    protected void requestWebSessionWithFlag(String url, List<Parameter> parameters, boolean autoLogin, boolean skipSession, String linkTarget)
    {
        requestWebSession(url, parameters, autoLogin, getOrgId(), skipSession, linkTarget);
    }

    @Override
    public void onTitleChanged(final String title)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                setTitle(title);
            }
        });
    }

    /**
     * Holds the parameters of a web session request until the login token is requested.
     */
    private class PendingWebSession
    {
        private String url;
        private List<Parameter> parameters;
        private boolean autoLogin;
        private boolean sessionSkipped;
        private int organizationIndex;
        private String linkTarget;

        public PendingWebSession(String url, List<Parameter> parameters, boolean autologin, int organizationIndex, boolean sessionSkipped, String linkTarget)
        {
            this.url = url;
            this.parameters = parameters;
            this.autoLogin = autologin;
            this.organizationIndex = organizationIndex;
            this.sessionSkipped = sessionSkipped;
            this.linkTarget = linkTarget;
        }

        public boolean isAutoLogin()
        {
            return autoLogin;
        }

        public String getUrl()
        {
            return url;
        }

        public String getLinkTarget()
        {
            return linkTarget;
        }

        public List<Parameter> getParameters()
        {
            return parameters;
        }

        public int getOrganizationIndex()
        {
            return organizationIndex;
        }

        public boolean isSessionSkipped()
        {
            return sessionSkipped;
        }
    }

    /**
     * Performs the code necessary to load a new web session (cookies, getting login token, etc.)
     */
    protected void registerSessionListener()
    {
        sessionEventListener = new WebSessionManager.IWebSessionEventListener()
        {
            @Override
            public void onComplete(boolean success)
            {
                //Regardless of whether the session is alive, we are able to load the starting URL. It's just whether or not
                //it'll launch in the sessioned state or persist its session.
                initWebView();
            }
        };
        WebSessionManager.addSessionEventListener(sessionEventListener);
    }

    /*
     * Finds the loading container and waits for the web session before setting up the web view
     */
    @Override
    protected void prepareContent()
    {
        loadingContainer = findViewById(R.id.Loading_Container);
        registerSessionListener();
    }

    @Override
    protected boolean handleUrlOverride(WebView view, String url)
    {
        // The login redirect check comes first, so an expired session is caught before the parent
        // class can load or open the url.
        boolean handled = handleHttpRedirect(url);

        // Let the base class try to handle the url
        if (!handled)
        {
            handled = super.handleUrlOverride(view, url);
        }

        //Once a logout page has loaded, the next navigation closes the activity
        if (!handled)
        {
            // loggedOut is set by an earlier navigation to a logout url, so the first navigation
            // after it closes the activity.
            if (loggedOut) {
                finish();
            }
            else
            {
                // Overwritten on every unhandled navigation, so it only stays true until the next
                // one.
                loggedOut = isLogoutUrl(url);

                // Otherwise check whether the url controls a workflow
                handleWorkflowUrl(url);
            }
        }

        return handled;
    }

    /**
     * Loads a javascript url in the web view on the UI thread.
     *
     * @param script Script to be executed in javascript and then processed by the web bridge
     */
    protected void loadJavascript(final String script)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (webView != null)
                {
                    webView.loadUrl(script);
                }
                // Clearing the flag here means a back or finish-later request that set
                // actionPending is released once its script has been handed to the WebView, so the
                // next request can run; without it every later request would be ignored.
                actionPending.set(false);
            }
        });
    }

    @Override
    protected void onPageLoaded(WebView view, String url)
    {
        // A page has finished loading or failed to load
        if (pageTimeoutTimer != null)
        {
            pageTimeoutTimer.cancel();
        }

        // A blank url counts as a failed load.
        if (StringUtils.isBlank(url))
        {
            super.showServerError();
        } else if (loggedOut)
        {
            webView.setVisibility(View.GONE);
            finish();
        } else
        {
            if (!pageFinished)
            {
                pageFinished = true;
            }

            // This activity loaded successfully on screen.
            didLoadOnce = true;

            if (!isValidPage(url))
            {
                showServerError();
            } else
            {
                waitForPageElement();
                if (StringUtilities.isEmpty(originUrl))
                {
                    final Uri urlUri = Uri.parse(url);
                    originUrl = urlUri.getScheme() + "://" + urlUri.getHost();
                }
            }
        }
    }

    @Override
    protected void onPageLoadStarted(WebView view, String url, Bitmap favicon)
    {
        if (!loggedOut)
        {
            //Cancel any existing pageloadTimeout just in case
            if (pageTimeoutTimer != null)
            {
                pageTimeoutTimer.cancel();
            }

            // Show the server error if the page has not finished loading within 20 seconds
            pageTimeoutTimer = new Timer();
            pageTimeoutTimer.schedule(new TimerTask()
            {
                public void run()
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Calls the parent's version, which, unlike the override in this
                            // class, does not log out.
                            JavaScriptWebViewActivity.super.showServerError();
                        }
                    });
                }
            }, 20000L);
        }

    }

    /**
     * Sets up regular checks for the presence of UI elements indicating where we are in the visit.
     */
    protected void waitForPageElement()
    {
        // The continue-later watch and the menu toggling are only set up for buttonType 2.
        if (buttonType == 2)
        {
            jsBridge.setConditionListener(new WebViewBridge.ConditionListener()
            {
                @Override
                public void onElementFound()
                {
                    // Update the appbar when one of the flows or when overview is shown
                    if (!menuEnabled)
                    {
                        menuEnabled = true;
                        refreshOptionsMenu();
                    }
                }

                @Override
                public void onElementNotFound()
                {
                    // Update the appbar when the buttons are hidden because of popups and going to results
                    if (menuEnabled)
                    {
                        menuEnabled = false;
                        refreshOptionsMenu();
                    }
                }
            });
            // Each page load replaces the bridge's condition listener; a later back or cancel
            // request replaces this one in turn.
            String js = "javascript:(function(){Android.findElement(" + getContinueLaterScript() + ");})()";
            loadJavascript(js);
        }
    }

    @Override
    protected void onProgressUpdated(WebView view, int newProgress)
    {
        if (newProgress == 100)
        {
            if (progressTimer != null)
            {
                progressTimer.cancel();
                // Set back to null so the next load can start a new timer.
                progressTimer = null;
            }
            // loadingContainer is set in prepareContent, so this assumes prepareContent ran before
            // progress started.
            if (loadingContainer.getVisibility() == View.VISIBLE)
            {
                // Layout
                loadingContainer.setVisibility(View.GONE);
                setWebViewAlpha(true);
            }

            view.setClickable(true);
        } else
        {
            // The timer is only created when none is running, so many progress updates during one
            // load share one 1000 ms delay before the loader shows.
            if (progressTimer == null)
            {
                // Clicks are blocked until progress reaches 100.
                view.setClickable(false);
                // Start loading progress dialog if it takes more than 1 sec for webview to load
                progressTimer = new Timer();
                progressTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                setWebViewAlpha(false);
                                loadingContainer.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }, 1000);
            }
        }
    }

    /**
     * Redraws the options menu.
     */
    protected void refreshOptionsMenu()
    {
        invalidateOptionsMenu();
    }

    @Override
    protected void onLoadError(WebView view, int errorCode, String description, String failingUrl)
    {
        // WebView may be in download phase, customized alert dialog may be taking over the focus
        // Check for flag and ignore loading errors and return
        if (downloadInProgress)
        {
            Log.d("JavaScriptWebView", "ReceivedError called while downloading:" + description);
            return;
        }

        // A DNS failure is reported as a network problem; every other error is reported as a
        // server error and leads to logout.
        if (errorCode == WebViewClient.ERROR_HOST_LOOKUP)
        {
            showNetworkOrServerError(true, new ServerResponse(), false);
        } else
        {
            showServerError();
        }
    }

    /**
     * Sets the result of this Activity to RESULT_OK or RESULT_CANCELED based on the given value,
     * without an Intent.
     *
     * @param locationRequested Whether the result is RESULT_OK
     */
    protected void finishWithResult(boolean locationRequested)
    {
        setActivityResult(locationRequested, null);
    }

    //region Activity

    @Override
    public void onBackPressed()
    {
        // Before any page has loaded, just close.
        if (!pageFinished)
        {
            finish();
        }
        else
        {
            //trigger a web viewBack event and allow the app decide what to do
            if (!actionPending.getAndSet(true)) {
                handleBackButton();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The session is retained before the parent's onCreate, and onDestroy releases it, so the
        // two calls pair up over the life of the activity.
        WebSessionManager.reactivateSession();
        WebSessionHelper.restartSession(this, getOrgId());

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (pageTimeoutTimer != null)
        {
            pageTimeoutTimer.cancel();
        }

        //Stops and releases the session. If any activities are bound to the session, it will release when they are done.
        WebSessionManager.endSession();


        //Make sure to clear cookies when going back to home screen
        if (!usesWebSession)
        {
            clearSessionCookies();
        }
        else
        {
            //Look for a session if we were originally built on a webSession
            WebSessionHelper.startSession(getApplicationContext(), getOrgId());
        }
        IHomePageComponentAPI homePageAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        if (homePageAPI != null)
        {
            homePageAPI.refreshHomePage(this);
        }
    }

    @Override
    protected void onResume()
    {
        // We were downloading and going back to our webview
        if (DeviceUtil.getOverrideFlag())
        {
            DeviceUtil.setOverrideFlag(false);
        }

        super.onResume();
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.wp_web_view_with_loader;
    }

    @Override
    protected void onHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
    {
        showServerError();
    }

    protected boolean addAllowedHost(String hostname)
    {
        // Blank hosts, which Uri.getHost can return as null, are skipped and reported as false.
        if (StringUtils.isBlank(hostname))
        {
            return false;
        }

        if (allowedHosts == null)
        {
            allowedHosts = new ArrayList<>();
        }

        // Lower-cased with Locale.US so the hosts do not depend on the device language.
        allowedHosts.add(hostname.toLowerCase(Locale.US));
        return true;
    }

    protected void setActivityResult(boolean locationRequested, Intent intent)
    {
        // The field is set along with the activity result, so both always agree.
        this.locationRequested = locationRequested;

        int resultCode;
        if (locationRequested)
        {
            resultCode = RESULT_OK;
        }
        else
        {
            resultCode = RESULT_CANCELED;
        }

        if (intent == null)
        {
            setResult(resultCode);
        } else
        {
            setResult(resultCode, intent);
        }
    }

    /**
     * @param url The url
     * @return true if the passed url is for a logout page.
     */
    protected boolean isLogoutUrl(String url)
    {
        final Uri uri = Uri.parse(url);
        String lastPathSegment = uri.getLastPathSegment();
        if (StringUtilities.isEmpty(lastPathSegment))
        {
            return false;
        }

        // bye.asp counts as logout whatever its query string.
        if (lastPathSegment.equalsIgnoreCase("bye.asp"))
        {
            return true;
        }

        url = StringUtilities.toLowerCaseSafe(url);
        // Matched anywhere in the lower-cased url, so "Action=LogOut" also counts.
        if(url.contains("action=logout"))
        {
            return true;
        }

        return false;
    }

    /**
     * Adjusts size and position of the webView in the layout container when the top of the screen is overlaid with some control
     * @param appBarLayout The app bar whose offset changed
     * @param verticalOffset The new vertical offset
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
    {
        super.onOffsetChanged(appBarLayout, verticalOffset);
        RelativeLayout wpWebViewContainer = findViewById(R.id.wp_web_view_container);

        if(wpWebViewContainer != null && appBarLayout != null)
        {
            ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) wpWebViewContainer.getLayoutParams();
            // The bottom margin tracks the visible part of the app bar, e.g. a 56 px bar with an
            // offset of -20 gives a margin of 36 px.
            mp.setMargins(0, 0, 0, appBarLayout.getMeasuredHeight() + verticalOffset);
            wpWebViewContainer.requestLayout();
        }
    }

    /**
     * Attempts to dismiss any existing popups. If no popups are being shown, then goes to the previous
     * step
     */
    protected void dismissPopups()
    {
        jsBridge.setConditionListener(new WebViewBridge.ConditionListener()
        {
            @Override
            public void onElementFound()
            {
                // Workflows and overview page
                final String clickThrough = "javascript:(function(){try{$(\".lightbox_overlay:visible\").each(function(index){$(this).click();});}catch(err){Android.closeWindow();}})()";
                loadJavascript(clickThrough);
            }

            @Override
            public void onElementNotFound()
            {
                goBackWorkflow();
            }
        });

        // Asks the page for its Popup count; the listener set just above handles the answer.
        String js = "javascript:(function(){Android.findElement(document.getElementsByClassName('Popup').length);})()";
        loadJavascript(js);
     }

    @Override
    protected boolean openPdfFragment(Uri pdfUri)
    {
        // Only the mode parameter is read; a missing one gives an empty string, which matches no
        // case and goes to the parent.
        String path = pdfUri.getQueryParameterNames().contains("mode") ? pdfUri.getQueryParameter("mode") : "";

        if (path != null)
        {
            // Lower-cased with the default locale.
            path = path.toLowerCase();
            switch (path)
            {
                case "custsvc":
                    boolean wasHandled = handleCustomerServiceUri(pdfUri);
                    if (wasHandled)
                    {
                        return true;
                    }
                    break;
            }
        }
        return super.openPdfFragment(pdfUri);
    }

    /**
     * Attemps to click the Cancel button on the web page. If the button is not on screen, then
     * reverts back to the calling Activity.
     */
    protected void cancelWorkflow()
    {
        jsBridge.setConditionListener(new WebViewBridge.ConditionListener()
        {
            @Override
            public void onElementFound()
            {
                String js = "javascript:(function(){" + getCancelWorkflowScript() + "})()";
                loadJavascript(js);
            }

            @Override
            public void onElementNotFound()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Posted to the UI thread because bridge callbacks can arrive on another
                        // thread.
                        onWorkflowCancelled();
                    }
                });
            }
        });
        // The listener is replaced before the count script runs, so the answer goes to this cancel
        // handler and not to an earlier one.
        String js = "javascript:(function(){Android.findElement(" + getCancelWorkflowCountScript() + ");})()";
        loadJavascript(js);
    }

    @Override
    public void setTitle(CharSequence title)
    {
        super.setTitle(title);
    }

    protected String getContinueLaterScript()
    {
        return "document.getElementsByClassName('button continuelater').length";
    }

    protected void continueLater()
    {
        jsBridge.setConditionListener(new WebViewBridge.ConditionListener()
        {
            @Override
            public void onElementFound()
            {
                String js = "javascript:(function(){try{document.getElementsByClassName('button continuelater')[0].click();}catch(err){Android.closeWindow();}})()";
                loadJavascript(js);
            }

            @Override
            public void onElementNotFound()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // With no continue-later button on the page, finishing later becomes a
                        // logout.
                        webLogout();
                    }
                });
            }
        });
        String js = "javascript:(function(){Android.findElement(document.getElementsByClassName('button continuelater').length);})()";
        loadJavascript(js);

    }

    /**
     * Attemps to click the Previous Visit button on the web page. If the button is not on screen, then
     * closes the web view.
     */
    protected void goBackWorkflow()
    {
        jsBridge.setConditionListener(new WebViewBridge.ConditionListener()
        {
            @Override
            public void onElementFound()
            {
                // Workflows and overview page
                final String clickThrough = "javascript:(function(){try{$('.button.previousstep').filter(':visible').each(function(){if($(this).css('display')==='none'){return;}$(this).click();return false;});}catch(err){Android.closeWindow();}})()";
                loadJavascript(clickThrough);
            }

            @Override
            public void onElementNotFound()
            {
                // With no previous step, going back becomes a cancel, which can end in logout.
                cancelWorkflow();
            }
        });

        // Counts previous-step buttons that are visible and not hidden by CSS, giving 1 or 0, and
        // 0 on any script error, so onElementFound only runs when a button can be clicked.
        final String js = "javascript:(function(){Android.findElement((function(){try{var n=0;$('.button.previousstep').filter(':visible').each(function(){if($(this).css('display')!=='none'){n=1;return;}});return n;}catch(err){return 0;}})());})()";
        loadJavascript(js);
    }

    /**
     * Called when the web page indicates that a workflow is ending without closing the web view.
     * Marks the page as not finished so that back and close simply finish the activity.
     *
     * @param uri The Uri which was provided.
     */
    protected void onWorkflowComplete(Uri uri)
    {
        // With pageFinished false, back, close and finish-later all close the activity until the
        // next page finishes loading.
        pageFinished = false;
    }

    /**
     * Called when the web page indicates that a workflow is ending and the web view should close.
     *
     * @param uri The Uri which was provided.
     */
    protected void onWorkflowCompleteAndClose(Uri uri)
    {
        webLogout();
    }

    /**
     * By default, allows downloads from the web view, subclasses can override to disallow.
     *
     * @return True by default, true if downloads are allowed.
     */
    protected boolean allowsDownloads()
    {
        return true;
    }

    // region hooks of the subclasses

    /** The back button once a page has loaded: by default the page handles it (mobile_back). */
    protected void handleBackButton()
    {
        triggerWebBack();
    }

    /** The page could not be loaded: the server error is shown. */
    protected void showLoadError()
    {
        showServerError();
    }

    /** Leaves the whole workflow: the result is set and the screen closes. */
    protected void closeWorkflow()
    {
        finishWithResult(locationRequested);
        finish();
    }

    protected void setWorkflowUrlHandled(boolean handled)
    {
        workflowUrlHandled = handled;
    }

    protected boolean isWorkflowUrlHandled()
    {
        return workflowUrlHandled;
    }

    /** The user asked for help on the page; screens that offer help show it. */
    protected void onHelpRequested()
    {
    }

    // endregion
}
