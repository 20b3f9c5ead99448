/*
 * Shows the OnMyWay feature in a JavaScript web view and routes its links. Starting sets the
 * title, loading view and web session. Links carrying a destination open directions, and other
 * links go to the base handling. Logging out refreshes patient alerts and stops appointment
 * location updates.
 */
package epic.mychart.android.library.onmyway;

import android.content.Intent;
import android.net.Uri;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;

import java.util.Set;

public class WebOnMyWayActivity extends JavaScriptWebViewActivity
{
    /**
     * Alerts are refreshed and location updating stopped before the base logout runs, so this
     * state is settled when the web session ends.
     */
    @Override
    protected void webLogout()
    {
        // Refresh the current patient's alert cache
        AlertCache.getInstance().refreshPatient(this, Session.getCurrentPatientAccess());
        AppointmentLocationManager.setUpdating(false);
        super.webLogout();
    }

    /**
     * Although named for reading extras, this ignores the intent and fixes the page setup; the web
     * session starts here with the feature name "OnMyWay".
     */
    @Override
    protected void readIntentExtras(Intent myIntent) {
        buttonType = 1;
        pageTitle = BaseFeatureType.ONMYWAY.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);

        startWebSession("OnMyWay", null, true);
    }

    @Override
    protected void prepareContent() {
        setTitle(pageTitle);
    }

    /**
     * A link such as one ending in "?destination=Main+Clinic" opens directions to "Main Clinic"
     * and returns true; links without that parameter fall through to the base PDF handling.
     */
    @Override
    protected boolean openPdfFragment(Uri pdfUri)
    {
        Set<String> queryParameters = pdfUri.getQueryParameterNames();
        String destinationValue = pdfUri.getQueryParameter("destination");

        if (queryParameters.contains("destination") && destinationValue != null)
        {
            SessionUtil.openDirections(WebOnMyWayActivity.this,
                    destinationValue,
                    "for on my way",
                    webView);
            return true;
        }

        return super.openPdfFragment(pdfUri);
    }
}
