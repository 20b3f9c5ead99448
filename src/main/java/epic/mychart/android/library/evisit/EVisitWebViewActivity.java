/*
 * Hosts the e-visit web workflow in a WebView and reacts to signals the page sends through
 * navigation. Workflow URLs are checked for completion and close flags, and for links to check-in,
 * the visit list or visit details. Those links open native screens and then finish this activity
 * with a success result. The back button asks the page through the JavaScript bridge whether a
 * visible previous-step button exists, then either clicks it or offers logout. A custom
 * WebViewClient forwards page events to the base class and reports load errors only for the base
 * URL.
 */
package epic.mychart.android.library.evisit;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.appointments.AppointmentsListFragment;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.WebViewBridge;

/**
 * The activity for showing an E-Visit website within the app
 */
public class EVisitWebViewActivity extends JavaScriptWebViewActivity{
    @Override
    protected void handleWorkflowUrl(String url) {
        Uri uri = Uri.parse(url);

        //Check for status=finished in the URL query in order to show a toast and close the workflow
        String status = uri.getQueryParameter("status");
        // completed is true only for an exact, case-sensitive status value of "finished".
        boolean completed = false;
        if (status != null) {
            completed = status.equals("finished");
        }

        boolean closeWorkflow = false;
        //Check for moworkflow=completeandclose to close the workflow
        String notifyParent = uri.getQueryParameter("moworkflow");
        if (notifyParent != null) {
            // closeWorkflow needs the exact value "completeandclose"; any other value leaves it
            // false.
            closeWorkflow = notifyParent.equals("completeandclose");
        }

        //Close the workflow if completed or asked to complete and close
        if (completed) {
            // The submitted toast appears only on completion, not on a plain close request.
            Toast.makeText(this, R.string.wp_evisit_submitted, Toast.LENGTH_SHORT).show();
        }
        // Finishing here does not return early, so the navigation checks below still run on the
        // same URL and may open another screen and finish again.
        if (completed || closeWorkflow) {
            finishWithResult(true);
            onCloseRequested();
        }

        // Check for echeckin and visitslist parameter from server
        boolean echeckin = uri.toString().toLowerCase().contains("echeckin");
        boolean visitsList = uri.toString().toLowerCase().contains("visitslist");
        boolean visitDetails = uri.toString().toLowerCase().contains("visitdetails");
        String csn = uri.getQueryParameter("csn");

        if (echeckin || visitDetails || visitsList) {
            // When the URL holds several keywords only one target opens, in the order check-in,
            // visit list, visit details.
            if (echeckin) {
                // Go to Echeckin Web Workflow
                startActivity(WebCheckInOnlineActivity.createIntent(this, csn, new OrganizationInfo(false), null, true, true));
            } else if (visitsList) {
                startActivity(AppointmentsListFragment.createIntent(this));
            } else if (visitDetails) {
                // Visit details need a non-blank csn. Without one, the user gets a toast naming
                // the e-visit and the home page is refreshed instead, if its component API is
                // registered.
                if (!StringUtils.isBlank(csn)) {
                    startActivity(FutureAppointmentFragment.createIntentWithDetails(this, csn, true, null, null, null));
                }  else { // No visit to show: notify the user and refresh the home page
                    Toast.makeText(this, getString(R.string.wp_cross_deployment_evisit_toast, CustomStrings.lookupString(this, CustomStrings.StringType.EVISIT_TITLE)), Toast.LENGTH_LONG).show();
                    IHomePageComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
                    if (api != null) {
                        api.refreshHomePage(this);
                    }
                }
            }

            // Any matching keyword ends the activity with a success result, even when no screen
            // was opened.
            finishWithResult(true);
            onCloseRequested();
        }
    }

    @Override
    protected void webLogout() {
        // Runs the page's before-unload hook first; the base logout runs only in the callback,
        // after the script has been evaluated.
        String jsCall = "$$WP.EVisit.EVisitWorkflowController.triggerBeforeUnload()";
        webView.evaluateJavascript(jsCall, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                EVisitWebViewActivity.super.webLogout();
            }
        });
    }

    @Override
    protected void goBackInWebView() {
        // Steps back in the WebView history and clears the pending-action flag so another action
        // can run; with no history it only dismisses popups.
        if (webView.canGoBack()){
            webView.goBack();
            actionPending.set(false);
        }else{
            dismissPopups();
        }
    }

    @Override
    protected void readIntentExtras(Intent extras) {
        // Sets the title and loading view before starting the "evisit" web session, then refreshes
        // alerts for the current patient.
        buttonType = 1;
        pageTitle = BaseFeatureType.EVISIT.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);

        startWebSession("evisit", null, true);
        AlertCache.getInstance().refreshPatient(this, Session.getCurrentPatientAccess());
    }

    @Override
    protected void prepareContent() {
        setTitle(pageTitle);
    }

    @Override
    protected void handleBackButton() {
        // Click a visible "previous step" button if the page has one, otherwise offer to log out
        jsBridge.setFindElementListener(new WebViewBridge.FindElementListener() {
            @Override
            public void onElementFound() {
                // Clicks the first visible previous-step button; returning false stops the jQuery
                // loop after one click, and a script error calls the bridge's closeWindow.
                EVisitWebViewActivity.this.loadJavascript("javascript:(function(){try{$('.button.previousstep').filter(':visible').each(function(){if($(this).css('display')==='none'){return;}$(this).click();return false;});}catch(err){Android.closeWindow();}})()");
            }

            @Override
            public void onElementNotFound() {
                // If the session lacks the logout feature, back does nothing when no previous-step
                // button is visible.
                if (Session.isFeatureAvailable(AuthenticateResponse.Available2018Features.LOGOUT)) {
                    EVisitWebViewActivity.this.promptLogout();
                }
            }
        });
        // The listener is set before this script runs. The script passes 1 to findElement when a
        // visible previous-step button exists, and 0 when none does or on error, and the bridge
        // reports the result to the listener set above.
        loadJavascript("javascript:(function(){Android.findElement((function(){try{var n=0;$('.button.previousstep').filter(':visible').each(function(){if($(this).css('display')!=='none'){n=1;return;}});return n;}catch(err){return 0;}})());})()");
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                onPageLoaded(view, url);
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                onPageLoadStarted(webView, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Forwards every error from this older callback without filtering by URL.
                onLoadError(view, errorCode, description, failingUrl);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                //Don't send error responses for any files referenced on the page
                if (baseUrl != null && request.getUrl() != null &&
                        request.getUrl().toString().equalsIgnoreCase(baseUrl)){
                    // Reached only when the failing request's URL equals baseUrl, ignoring case.
                    onLoadError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                //Don't send error responses for any files referenced on the page (javascript, css, images) except for the base url
                if (baseUrl != null && request.getUrl() != null &&
                        request.getUrl().toString().equalsIgnoreCase(baseUrl)){
                    onHttpError(view, request, errorResponse);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Passing the handler to onSslError leaves the choice to proceed or cancel to that
                // method.
                onSslError(view, handler, error);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
                // shouldInterceptRequest runs off the UI thread, so the dialog and stopLoading are
                // posted to the UI thread, and the request itself still goes through the default
                // handling returned below. For a URL within allowedHosts, outUrl is stored and the
                // user is asked whether to open it in a browser.
                EVisitWebViewActivity.this.runOnUiThread(() -> {
                    String url = request.getUrl().toString();
                    if (WebUtil.isUrlInDomains(url, allowedHosts)){
                        outUrl = url;
                        showConfirmDialog(R.string.wp_web_gotobrowser, 0, R.string.wp_web_yes, R.string.wp_web_no, url, getString(R.string.app_name));
                        view.stopLoading();
                    }
                });
                
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // When handleUrlOverride claims the URL, loading stops and returning true keeps
                // the WebView from navigating; otherwise the WebView loads the URL itself.
                if (handleUrlOverride(view, url)) {
                    view.stopLoading();
                    return true;
                } else {
                    return false;
                }
            }
        };
    }
}
