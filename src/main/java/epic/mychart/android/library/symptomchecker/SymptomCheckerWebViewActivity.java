/*
 * Hosts the symptom checker web page in a JavaScript web view and maps the page's links and back
 * presses to native behaviour. readIntentExtras builds the query parameters and starts the web
 * session: a telehealth flag, plus a treeid and a title override taken from the launching intent.
 * prepareContent then shows the chosen title. On a back press, the page is asked through the
 * JavaScript bridge whether popups are open, and they are closed if so. Otherwise the web view
 * goes back. Link interception in openPdfFragment opens native screens for visit, e-check-in and
 * message links. When a tree id is present, it also ends the session once the page returns to its
 * start.
 */
package epic.mychart.android.library.symptomchecker;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.appointments.WPAPIAppointments;
import epic.mychart.android.library.appointments.AppointmentsListFragment;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.utilities.WebUtil2;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebViewBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class SymptomCheckerWebViewActivity extends JavaScriptWebViewActivity {
    /**
     * This is set only when the intent supplied a treeid. openPdfFragment then treats a return to
     * the symptomchecker page, or to inside.asp without a mode, as the end of the session.
     */
    private boolean hasTreeId = false;

    /**
     * Opens the detail of the given message.
     *
     * @param messageId The ID of the message to open.
     */
    public void openMessageDetail(String messageId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("messageid", messageId);
        params.put("isencrypted", Boolean.toString(true));
        DeepLinkManager.handleDeepLink(this, DeepLinkManager.buildEpicHttpUrl("messagedetail", params), null);
    }

    @Override
    protected void webLogout() {
        // The page's close handler runs first, and the inherited logout runs only from its
        // callback, after the script has finished.
        webView.evaluateJavascript("$$WPSelfTriageUtil.OnMobileClose()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                SymptomCheckerWebViewActivity.super.webLogout();
            }
        });
    }

    @Override
    protected void goBackInWebView() {
        // Back presses never go straight to web history; dismissPopups chooses between closing a
        // popup and going back.
        dismissPopups();
    }

    @Override
    protected void readIntentExtras(Intent intent) {
        buttonType = 1;
        pageTitle = BaseFeatureType.SYMPTOMCHECKER.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);
        List<Parameter> queryParameters = new ArrayList<>();

        // Add in whether or not the Xorg feature is enabled as a query parameter
        queryParameters.add(new Parameter("isXorgFeatureAvailable", Boolean.toString(TelemedicineUtil.isTelehealthEnabled())));

        if (getIntent() != null && getIntent().hasExtra("queryparameters")) {
            List<Parameter> parameters = getIntent().getParcelableArrayListExtra("queryparameters");
            if (parameters != null) {
                for (Parameter parameter : parameters) {
                    // Names match case-insensitively. A treeid is re-added under the lower-case
                    // name, a title only replaces pageTitle, and any other parameter is dropped.
                    if ("treeid".equalsIgnoreCase(parameter.getName())) {
                        queryParameters.add(new Parameter("treeid", parameter.getValue()));
                        hasTreeId = true;
                    } else if ("title".equalsIgnoreCase(parameter.getName())) {
                        pageTitle = parameter.getValue();
                    }
                }
            }
        }

        startWebSession("symptomchecker", queryParameters, true);
    }

    @Override
    protected void prepareContent() {
        setTitle(pageTitle);
    }

    @Override
    protected void dismissPopups() {
        // The listener is registered before the probe script below runs, so the bridge's answer to
        // Android.findElement reaches it.
        jsBridge.setConditionListener(new WebViewBridge.ConditionListener() {
            @Override
            public void onTrue() {
                // The script clicks every visible lightbox overlay, and falls back to
                // Android.closeWindow() if that throws.
                loadJavascript(
                    "javascript:(function(){"
                        + "try{"
                        + "$(\".lightbox_overlay:visible\").each("
                        + "function(index){$(this).click();});"
                        + "}catch(err){Android.closeWindow();}"
                        + "})()");
            }

            @Override
            public void onFalse() {
                // runOnUiThread keeps the WebView calls on the UI thread, which Android requires
                // for WebView methods.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (webView.canGoBack()) {
                            webView.goBack();
                            // Clearing actionPending after an in-page back lets the next back
                            // press be handled; goBackWorkflow takes over once no web history is
                            // left.
                            actionPending.set(false);
                        } else {
                            goBackWorkflow();
                        }
                    }
                });
            }
        });

        loadJavascript(
            "javascript:(function(){"
                + "Android.findElement(document.getElementsByClassName('Popup').length);"
                + "})()");
    }

    @Override
    protected boolean openPdfFragment(Uri uri) {
        // The lower-cased full URL drives the provider bio and path checks, while csn and the
        // later checks read the original uri.
        String scheme = uri.toString().toLowerCase();
        String csn = uri.getQueryParameter("csn");

        if (openProviderBio(scheme)) {
            return true;
        }

        // providerbio=true is stripped before the path checks so that it does not affect them.
        String nonProviderBioUrl = WebUtil2.removeQueryParameter(
            Uri.parse(scheme), "providerbio", "true").toString();

        // These are substring matches tried in order. For example, a URL containing both
        // visitslist and visitdetails opens the visits list.
        if (nonProviderBioUrl.contains("visitslist")) {
            Intent intent = AppointmentsListFragment.createIntent(this);
            startActivity(intent);
            return true;
        } else if (nonProviderBioUrl.contains("visitdetails")) {
            Intent intent = FutureAppointmentFragment.createIntentWithDetails(this, csn,
                true, null, null, null);
            startActivity(intent);
            return true;
        } else if (nonProviderBioUrl.contains("echeckin")) {
            Intent intent = WPAPIAppointments.makeECheckInIntent(this, csn, true);
            startActivity(intent);
            return true;
        }

        if (hasTreeId) {
            // With a tree id, reaching the symptomchecker page again, or inside.asp with no mode
            // parameter, logs out of the session instead of loading the page.
            if ("symptomchecker".equalsIgnoreCase(uri.getLastPathSegment())) {
                webLogout();
                return true;
            } else if ("inside.asp".equalsIgnoreCase(uri.getLastPathSegment())
                && uri.getQueryParameter("mode") == null) {
                webLogout();
                return true;
            }
        }

        Set<String> queryParamKeys = uri.getQueryParameterNames();

        // A mode=messages link with an emid opens that message natively. mode is lower-cased
        // first, so Messages also matches.
        if (queryParamKeys.contains("mode") && "messages".equals(uri.getQueryParameter("mode").toLowerCase())
            && queryParamKeys.contains("emid") && uri.getQueryParameter("emid") != null) {

            openMessageDetail(uri.getQueryParameter("emid"));
            return true;
        }

        // false means none of the native routes matched this URL.
        return false;
    }
}
