/*
 * Opens the financial assistance web page in a JavaScript web view. It refreshes the current
 * patient's alerts when it opens and again when it pauses while finishing.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;

import java.util.Collections;

public class WebFinancialAssistanceActivity extends JavaScriptWebViewActivity {

    /**
     * Returns null instead of an intent when patientAccess grants none of the billing account
     * list's security points, so callers must check for null.
     */
    public static Intent newIfAccessibleIntent(Context context, int patientAccess) {
        if (!Session.hasAccessToAnyAt(Collections.unmodifiableSet(BaseFeatureType.BILLING_ACCOUNTS_LIST.getSecurityPointStrings()), patientAccess)) {
            return null;
        } else {
            return new Intent(context, WebFinancialAssistanceActivity.class);
        }
    }

    @Override
    protected void readIntentExtras(Intent intent) {
        buttonType = 1;
        pageTitle = getString(R.string.wp_fa_title);
        loadingContainer = findViewById(R.id.Loading_Container);
        startWebSession("financialassistance", null, true);
        AlertCache.getInstance().refreshPatient(this, Session.getCurrentPatientAccess());
    }


    @Override
    protected void prepareContent() {
        this.setTitle(pageTitle);
    }


    @Override
    protected void onPause() {
        // Refreshes alerts only when the activity is finishing, not on every pause, such as when
        // the user switches to another app.
        if (this.isFinishing()) {
            AlertCache.getInstance().refreshPatient(this, Session.getCurrentPatientAccess());
        }
        super.onPause();
    }
}
