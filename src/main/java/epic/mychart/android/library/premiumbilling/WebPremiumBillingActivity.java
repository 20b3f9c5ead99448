package epic.mychart.android.library.premiumbilling;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;

/**
 * A {@link JavaScriptWebViewActivity} that displays the PremiumBilling web page.
 */
public class WebPremiumBillingActivity extends JavaScriptWebViewActivity
{
    /**
     * A factory method used to obtain an intent to begin this Activity if valid for the patient the billing alert
     * has targeted.
     * @param context Android context used for creating the intent.
     * @param alert A BaseAlert containing information about the billing event.
     * @return An intent to this Activity if possible and null otherwise.
     */
    public static Intent createIntent(Context context, BaseAlert alert) {
        // The patient id from the alert decides which patient's security points are checked, so
        // the intent is only offered for the patient the alert targets.
        int patientId = alert.getPatientId();
        // Both the patient's security points and server support are required; failing either
        // returns null, and callers must handle a null intent.
        if (!Session.hasSecurityPoints(BaseFeatureType.PREMIUM_BILLING.getSecurityPointStrings(), patientId) ||
                !BaseFeatureType.PREMIUM_BILLING.isServerSupported()) {
            return null;
        }
        return new Intent(context, WebPremiumBillingActivity.class);
    }

    @Override
    protected void handleStartingIntent(Intent startingIntent)
    {
        // These fields are set before the web session starts, so the title and loading container
        // are ready once content is prepared.
        buttonType = 1;
        pageTitle = BaseFeatureType.PREMIUM_BILLING.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);

        // Extra parameters are passed through when present; otherwise the session starts with no
        // parameters.
        if (startingIntent.hasExtra("parameters")) {
            startWebSession("PremiumBilling", startingIntent.getParcelableArrayListExtra("parameters"), true);
        } else {
            startWebSession("PremiumBilling", null, true);
        }
    }

    @Override
    protected void prepareContent() {
        setTitle(pageTitle);
    }

    /**
     * Each page load refreshes the current patient's alerts, so billing changes made on the page
     * show up in the alert list.
     */
    @Override
    protected void onPageLoaded(WebView view, String url)
    {
        // Force a refresh of the alerts for the current patient
        AlertCache.getInstance().refreshPatient(this, Session.getCurrentPatientAccess());
        super.onPageLoaded(view, url);
    }
}
