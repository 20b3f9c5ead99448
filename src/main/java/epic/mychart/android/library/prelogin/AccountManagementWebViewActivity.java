package epic.mychart.android.library.prelogin;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.general.MyChartTheme;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.utilities.IntentUtils;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.ThemeUiUtil;
import epic.mychart.android.library.utilities.WebUtil2;
import epic.mychart.android.library.webapp.WebViewBridge;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * An Activity which loads a web page for account management.
 */

public class AccountManagementWebViewActivity extends PreLoginMyChartActivity {
    private WebView webView = null;
    private View loadingView;
    private View overlayView;
    private AcctManagementType acctType;
    private WebServer webServer;
    private boolean workflowComplete;
    private HashMap<String, String> queryParams;
    private WebViewBridge webAppBridge;
    private Uri baseUri;

    @Override
    protected boolean isSessionRequired()
    {
        return false;
    }

    @Override
    protected boolean hasSession()
    {
        return false;
    }

    @Override
    protected void loadContent()
    {
    }

    @Override
    protected Object getActivityData() {
        return null;
    }

    @Override
    protected boolean handleRestoredData(Object data) {
        return false;
    }

    @Override
    protected boolean shouldShowActionBar()
    {
        return true;
    }


    @Override
    protected void saveState(Bundle outState)
    {
        // The server is the only field saved; the workflow type and query parameters come back
        // from the launch intent in onCreate.
        outState.putParcelable("extrasserver", webServer);
    }

    @Override
    protected void showSignIn()
    {
    }

    /**
     * Create an intent to start the account management web view activity.
     *
     * @param mContext          The base context.
     * @param webServer         The web server.
     * @param acctManagementType Type of management workflow.
     */
    public static Intent createIntent(Context mContext, WebServer webServer, AcctManagementType acctManagementType) {
        Intent i = new Intent(mContext, AccountManagementWebViewActivity.class);
        i.putExtra("extrasserver", webServer);
        i.putExtra("AcctMgmtType", acctManagementType);
        // Only this workflow adds a query parameter, so the start page can tell a lockout after
        // too many failed passwords apart from a plain reset.
        if (acctManagementType == AcctManagementType.ResetPasswordOnMaxPasswordAttemptsExceeded) {
            HashMap<String, String> mParams = new HashMap<>();
            mParams.put("maxpassfail", "1");
            i.putExtra("queryparams", mParams);
        }
        return i;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState)
    {
        // Runs from the base class, so this value may be overwritten by the launch intent in
        // onCreate, which reads the same extra key.
        webServer = savedInstanceState.getParcelable("extrasserver");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent startIntent = getIntent();
        if (startIntent != null) {
            webServer = startIntent.getParcelableExtra("extrasserver");
            acctType = (AcctManagementType) startIntent.getSerializableExtra("AcctMgmtType");
            // Stays null for every workflow except the max-attempts reset, and loadStartPage
            // treats null as no extra parameters.
            queryParams = (HashMap<String, String>) startIntent.getSerializableExtra("queryparams");
        }
        setContentView(R.layout.wp_web_view_with_loader);
    }

    /**
     * Set the appropriate title and configure the web view.
     */
    @Override
    protected void prepareContent() {
        // A null acctType throws here, so the launch intent must carry the workflow type; Unknown
        // leaves the title unchanged.
        switch (acctType) {
            case SignUp:
                setTitle(getString(R.string.wp_prelogin_signup_title));
                break;
            case PasswordRecovery:
                setTitle(getString(R.string.wp_prelogin_recover_username_or_password, webServer.getPasswordLabel(this)));
                break;
            case UsernameRecovery:
                setTitle(getString(R.string.wp_prelogin_recover_username_or_password, webServer.getUsernameLabel(this)));
                break;
            case ResetPassword:
            case ResetPasswordOnMaxPasswordAttemptsExceeded:
                setTitle(getString(R.string.wp_alert_option_reset_password_on_invalid_credentials, webServer.getPasswordLabel(this)));
                break;
        }

        if (actionBar != null) {
            IPETheme theme = MyChartTheme.getInstance();
            int color = theme.getBrandedColor(this, IPETheme.BrandedColor.BAR_TINT_COLOR);
            actionBar.setBackgroundDrawable(new ColorDrawable(color));

            ThemeUiUtil.setStatusBarColor(this, theme.getBrandedColor(this, IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR));
        }

        webView = findViewById(R.id.WebView_WebView);
        loadingView = findViewById(R.id.Loading_Container);
        overlayView = findViewById(R.id.wp_webview_overlay);
        webView.setVisibility(View.VISIBLE);
        // Hardware layer rendering for the page content.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true); //we'll need this turned on no matter what
        webSettings.setBuiltInZoomControls(false);
        // Returning true consumes every long press, so no link context menu or text selection
        // appears.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true; //disable context on link.
            }
        });

        WebChromeClient chromeClient = createWebChromeClient();
        if(chromeClient != null) {
            webView.setWebChromeClient(chromeClient);
        }

        WebViewClient client = createWebViewClient();
        if(client != null) {
            webView.setWebViewClient(client);
        }

        webAppBridge = new WebViewBridge(this);
        // The page calls back into the app as "Android", for example the closeWindow and
        // getUriPath calls used by logOut.
        webView.addJavascriptInterface(webAppBridge, "Android");

        //Start without cookies left from earlier WebViews.
        clearCookies();

        // Cookies are cleared before the first load so the workflow starts with no session left
        // from another WebView.
        loadStartPage();
    }

    /**
     * Protected method intended to be overridden by subclasses if a different WebChromeClient is needed
     *
     * @return WebChromeClient
     */
    protected WebChromeClient createWebChromeClient() {
        return new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                hideWebAndFinish();
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                // RegEx and String check to see if the server is down.
                // If the title contains a 3 digit number with a prefix/suffix of a non-number (likely
                // a space) that begins with the digits 4 or 5, it shows an error message and close the activity.
                // We also verify if the message contains the string "Service Unavailable".
                if (title.matches("(^|.*\\D)[45]\\d\\d(\\D.*|$)")
                        || title.equalsIgnoreCase("Service Unavailable")) {
                    showServerError();
                }
            }
        };
    }

    /**
     * Protected method intended to be overridden by subclasses if a different WebViewClient is needed
     *
     * @return WebViewCient
     */
    protected WebViewClient createWebViewClient() {
        return new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Both loading layers are hidden once any page finishes, including pages after the
                // first.
                overlayView.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Uri uri = Uri.parse(url);
                // The same check runs here and in shouldOverrideUrlLoading, so a handled URL can
                // trigger its alert or finish twice when both callbacks fire.
                boolean loadUrl = shouldLoadUrl(uri);
                if (loadUrl) {
                    super.onPageStarted(view, url, favicon);
                    overlayView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.VISIBLE);
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                showServerError();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                boolean loadUrl = shouldLoadUrl(uri);
                if (loadUrl) {
                    overlayView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.VISIBLE);
                }
                // True tells the WebView the app handled the URL and it must not load it.
                return !loadUrl;
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // An error loading the main page closes the activity with a server error toast;
                // a failed subresource such as an image or script is ignored.
                if (request.isForMainFrame()) {
                    showServerError();
                }
                return;
            }
        };
    }

    /**
     * Build the start url for the selected workflow and load it in the web view.
     */
    private void loadStartPage() {
        String formatterLang = "";
        String url = "";
        // Determine which url to go to based on which action was selected.
        switch (acctType) {
            case ResetPassword:
            case PasswordRecovery:
            case ResetPasswordOnMaxPasswordAttemptsExceeded:
                url = webServer.getPasswordRecoveryUrl();
                break;
            case UsernameRecovery:
                url = webServer.getUsernameRecoveryUrl();
                break;
            case SignUp:
                url = webServer.getSignupUrl();
                break;
            default:
                break;
        }

        // A blank URL still falls through to normalize and load after the error toast, while the
        // activity is finishing.
        if (StringUtils.isBlank(url)) {
            showServerError();
        }
        String signupUrl = WebUtil2.normalizeUrl(url);

        // Get language for parameter.
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();

        HashMap<String, String> options = webServer.getOptions();
        if (options.containsKey("FORMATTERLOCALE")) {
            String formatter = options.get("FORMATTERLOCALE");
            //Grab everything after the delimiter
            formatterLang = formatter.substring(formatter.indexOf('-') + 1);
        }

        //Add deviceLang as a query param.
        final Uri baseUri = Uri.parse(signupUrl);
        this.baseUri = baseUri;
        Uri uriBuilder = baseUri;
        if(queryParams != null) {
            for(String paramName : queryParams.keySet()){
                uriBuilder = uriBuilder.buildUpon().appendQueryParameter(paramName, queryParams.get(paramName)).build();
            }
        }
        // Always sent last, e.g. English with "en-US" gives lang=en-US; without FORMATTERLOCALE
        // the value ends in a bare "-", like "en-".
        uriBuilder = uriBuilder.buildUpon().appendQueryParameter("lang", lang + "-" + formatterLang).build();
        webView.loadUrl(uriBuilder.toString());
    }

    /**
     * Attempt to log the user out of their session.
     */
    private void logOutOfAccountManagement() {
        // This finishes but does not return, so the logout script below still runs.
        if(baseUri == null || StringUtils.isBlank(baseUri.toString())) {
            hideWebAndFinish();
        }

        //Load the logout path reported by the page, or close when none is reported
        if (webAppBridge != null) {
            webAppBridge.setUrlListener(new WebViewBridge.UrlListener() {
                @Override
                public void onEmptyUrl() {
                    hideWebAndFinish();
                }

                @Override
                public void onUrl(String uri) {
                    // Rebuilds the logout URL on the start page's scheme and host; the path
                    // reported by the page must begin with "/".
                    final String fullBackUrl = baseUri.getScheme() + "://" + baseUri.getHost() + uri;
                    // The bridge callback may not arrive on the UI thread, and WebView calls must
                    // run there.
                    runOnUiThread(() -> {
                        if (webView != null) {
                            webView.loadUrl(fullBackUrl);
                        }
                    });
                }
            });
        }
        //make sure the webview action is done on the ui thread
        runOnUiThread(() -> {
            if (webView != null) {
                // If makeLink is missing the page is asked to close the window; the path is then
                // reported back through getUriPath to the listener set above.
                webView.loadUrl("javascript:(function(){try{makeLink('Home/Logout');}catch(err){Android.closeWindow();}Android.getUriPath(makeLink('Home/Logout'));})()");
            }
        });
    }

    /**
     * Should we load this page by the webview or not.
     *
     * @param uri Uri to be loaded by the webview.
     * @return True if we should load the url content, else false.
     */
    private boolean shouldLoadUrl(Uri uri) {

        // A null URI is let through to the WebView unchanged.
        if (uri == null) {
            return true;
        }

        // Protocol
        if (handleMailtoUri(uri)) return false;

        if (handleDefaultAspUri(uri)) return false;

        // Workflow
        if (handleWorkflowUri(uri)) return false;

        return true;
    }



    /**
     * Handle a workflow uri which reports the state of this workflow.
     * @param uri The uri to check.
     * @return True if we handled the uri, false otherwise.
     */
    private boolean handleWorkflowUri(Uri uri)
    {
        boolean canHandleUri = false;
        final String workflowParamName = "moworkflow";
        Set<String> queryParameterNames = uri.getQueryParameterNames();
        // A blank value is left to the WebView; an unknown value keeps type -1 and is also loaded
        // normally.
        if (queryParameterNames.contains(workflowParamName)) {
            String workflowValue = uri.getQueryParameter(workflowParamName);
            if (StringUtils.isBlank(workflowValue)) {
                return canHandleUri;
            }
            int type = -1;
            switch (workflowValue) {
                case "signupcomplete":
                    type = 1;
                    //User signed up successfully.
                    break;
                case "passwordresetcomplete":
                    //User reset password successfully.
                    type = 2;
                    break;
                case "complete":
                    type = 3;
                    break;
                case "completeandclose":
                    type = 0;
                    break;
            }
            if (type == 0) {
                canHandleUri = true;
                logOutOfAccountManagement();
            } else if (type == 1) {
                canHandleUri = true;
                String title = getString(R.string.wp_prelogin_signup_complete_title);
                String message = getString(R.string.wp_prelogin_signup_complete_message, webServer.getUsernameLabel(this), webServer.getPasswordLabel(this));
                showAlertDialog(title, message);
            } else if (type == 2) {
                canHandleUri = true;
                String title = getString(R.string.wp_prelogin_password_recover_complete_title);
                String message = getString(R.string.wp_prelogin_password_recover_complete_message, webServer.getPasswordLabel(this));
                showAlertDialog(title, message);

                //Clear any restricted access session once the password has been reset.
                IAuthenticationComponentAPI authenticationAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
                if (authenticationAPI != null) {
                    authenticationAPI.clearCurrentRestrictedAccessSession();
                }

            } else if (type == 3) {
                // "complete" still loads the page but marks the workflow done, so Back then logs
                // out instead of asking to leave.
                canHandleUri = false;
                workflowComplete = true;
            }
        }

        return canHandleUri;
    }

    /**
     * Handle mailto://, tel:// or sms:// uri
     * @param uri The uri to check.
     * @return True if we handled the uri, false otherwise.
     */
    private boolean handleMailtoUri(Uri uri)
    {
        boolean canHandleUri = false;
        String scheme = uri.getScheme();
        if (StringUtils.isBlank(scheme)) {
            return canHandleUri;
        }

        if (scheme.equals("mailto") || scheme.equals("tel") || scheme.equals("sms")) {
            SessionUtil.openLink(this, IntentUtils.buildLinkUri(uri, null), "UNKNOWN", false, 0, CustomFeature.WPFeatureType.UNKNOWN);
            canHandleUri = true;
        }
        return canHandleUri;
    }

    /**
     * Handle default.asp uri
     * @param uri The uri to check.
     * @return True if we handled the uri, false otherwise.
     */
    private boolean handleDefaultAspUri(Uri uri)
    {
        boolean canHandleUri = false;
        String path = uri.getPath();
        if (StringUtils.isBlank(path)) {
            return canHandleUri;
        }

        String page = path.substring(path.lastIndexOf('/') + 1);
        if (page.equals("default.asp")) {
            // Only default.asp without a token is intercepted; with a token the page loads
            // normally.
            String token = uri.getQueryParameter("token");
            if (StringUtils.isBlank(token)) {
                canHandleUri = true;
                String title = getString(R.string.wp_generic_alert_title);
                String moaction = uri.getQueryParameter("moaction");
                String action = uri.getQueryParameter("action");
                if (!StringUtils.isBlank(moaction)) {
                    try {
                        // moaction is the numeric login result; Unknown and any unlisted value
                        // close the activity, as does a non-numeric value below.
                        LoginResult result = LoginResult.getEnum(Integer.parseInt(moaction));
                        switch (result) {
                            case LoginInactive:
                                String message = getString(R.string.wp_prelogin_recover_password_error_login_inactive);
                                showAlertDialog(title, message);
                                break;
                            case LoginDeleted:
                                message = getString(R.string.wp_prelogin_recover_password_error_login_deleted);
                                showAlertDialog(title, message);
                                break;
                            case LoginExpired:
                                message = getString(R.string.wp_prelogin_recover_password_error_login_expired);
                                showAlertDialog(title, message);
                                break;
                            case UnauthWebsite:
                                message = getString(R.string.wp_prelogin_recover_password_error_unauth);
                                showAlertDialog(title, message);
                                break;
                            case ProxyOnly:
                                message = getString(R.string.wp_prelogin_recover_password_error_login_proxy_only);
                                showAlertDialog(title, message);
                                break;
                            default:
                                hideWebAndFinish();
                        }
                    } catch (NumberFormatException nfe) {
                        hideWebAndFinish();
                    }
                } else if (!StringUtils.isBlank(action)) {
                    // Any other action value is still intercepted but shows nothing and leaves the
                    // page as it is.
                    if (action.equalsIgnoreCase("novalidoptions")) {
                            String message = getString(R.string.wp_prelogin_no_valid_options, webServer.getDisplayName());
                            showAlertDialog(title, message);
                    }
                } else {
                    hideWebAndFinish();
                }
            }
        } else if (path.toLowerCase().contains("bye.asp")) {
            hideWebAndFinish();
        }
        return canHandleUri;
    }

    /**
     * Show an alert dialog with title and message. When the dialog is
     * dismissed, a logout is attempted.
     *
     * @param title The title for the alert dialog.
     * @param message The message for the alert dialog.
     */
    private void showAlertDialog(String title, String message) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        AlertDialog alert = alertBuilder.create();
        alert.setTitle(title);
        alert.setMessage(message);
        // Touching outside cannot dismiss it; the OK button or Back dismisses it, and each
        // dismissal starts logOut.
        alert.setCanceledOnTouchOutside(false);
        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.wp_generic_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissProgressDialog();
            }
        });
        alert.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //If the dialog is dismissed, try to logout.
                logOutOfAccountManagement();
            }
        });
        alert.show();
        // The page is hidden behind the dialog so it cannot be used while the result is shown.
        webView.setVisibility(View.INVISIBLE);
        overlayView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Complete the workflow and close the activity.
     */
    private void hideWebAndFinish() {
        webView.setVisibility(View.INVISIBLE);
        overlayView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        finish();
    }

    /**
     * Complete the workflow and close the activity due to server error.
     */
    private void showServerError() {
        int toastDuration = Toast.LENGTH_SHORT;
        Context context = this;
        Toast toast = Toast.makeText(context, R.string.wp_generic_servererror, toastDuration);
        toast.show();
        // No return follows, so callers continue running after the activity starts finishing.
        finish();
    }

    /**
     * Clears Cookies saved for WebViews in this application.
     */
    public void clearCookies() {
        // removeAllCookies and flush exist from Lollipop; older devices use the deprecated synced
        // CookieManager calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSync = CookieSyncManager.createInstance(this);
            cookieSync.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSync.stopSync();
            cookieSync.sync();
        }
    }

    @Override
    public void onBackPressed() {
        // Before the workflow reports completion, Back asks for confirmation; afterwards it logs
        // out, which ends up closing the activity.
        if (!workflowComplete) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            AlertDialog alert = alertBuilder.create();
            alert.setTitle(getString(R.string.wp_prelogin_leave_workflow_title));
            switch (acctType) {
                case SignUp: {
                    alert.setMessage(getString(R.string.wp_prelogin_leave_signup));
                    break;
                }
                case PasswordRecovery:
                case ResetPassword:
                case ResetPasswordOnMaxPasswordAttemptsExceeded:{
                    alert.setMessage(getString(R.string.wp_prelogin_leave_password_recovery, webServer.getPasswordLabel(this)));
                    break;
                }
                case UsernameRecovery: {
                    alert.setMessage(getString(R.string.wp_prelogin_leave_username_recovery, webServer.getUsernameLabel(this)));
                    break;
                }
            }
            // "Stay" only dismisses this dialog; it has no dismiss listener, so no logout follows.
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.wp_prelogin_workflow_stay_button), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.wp_prelogin_workflow_leave_button), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hideWebAndFinish();
                }
            });

            alert.show();
        }else{
            logOutOfAccountManagement();
        }
    }

    /**
     * Types of recoveries for webserver.
     */
    public enum AcctManagementType {
        /**
         * The numbers are stable values for getEnum; unmatched values map to Unknown.
         */
        Unknown(0), SignUp(1), PasswordRecovery(2), UsernameRecovery(3), ResetPassword(4), ResetPasswordOnMaxPasswordAttemptsExceeded(5);
        private final int _value;

        AcctManagementType(int value) {
            _value = value;
        }

        /**
         * Returns the enum type for the requested value
         *
         * @param value    The int value of the enum of interest
         * @return The enum object of value
         */
        public static AcctManagementType getEnum(int value) {
            for (AcctManagementType types : AcctManagementType.values()) {
                if (types.getValue() == value) {
                    return types;
                }
            }
            return Unknown;
        }

        public int getValue() {
            return _value;
        }
    }

    enum LoginResult {
        /**
         * The numbers are the moaction codes the server sends to default.asp; unmatched codes map
         * to Unknown.
         */
        Unknown(0), LoginInactive(4), LoginDeleted(5), LoginExpired(6), UnauthWebsite(7), ProxyOnly(15);
        private final int _value;

        LoginResult(int value) {
            _value = value;
        }

        /**
         * Returns the enum type for the requested value
         *
         * @param value    The int value of the enum of interest
         * @return The enum object of value
         */
        public static LoginResult getEnum(int value) {
            for (LoginResult types : LoginResult.values()) {
                if (types.getValue() == value) {
                    return types;
                }
            }
            return Unknown;
        }

        public int getValue() {
            return _value;
        }
    }
}
