/*
 * Shows patient estimates in a JavaScript web view, taking optional query parameters and a mode
 * from the intent. It refreshes the current patient's alerts when it opens and every time it
 * stops.
 */
package epic.mychart.android.library.billing;

import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.Parameter;

import java.util.List;

public class WebPatientEstimatesActivity extends JavaScriptWebViewActivity {

    @Override
    protected void readIntentExtras(Intent intent) {
        buttonType = 1;
        pageTitle = BaseFeatureType.PATIENT_ESTIMATES.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);
        List<Parameter> extraParameters = null;
        // Each supplied parameter's value is replaced by its encoded form before the session
        // starts. Without this extra, null is passed as the parameter list.
        if (intent.hasExtra("queryparameters")) {
            extraParameters = intent.getParcelableArrayListExtra("queryparameters");
            for (Parameter p : extraParameters) {
                p.setValue(p.getEncodedValue());
            }
        }

        // This default mode is used unless the intent carries "estimate_mode_key".
        String mode = "patientestimates";
        if (intent.hasExtra("estimate_mode_key")) {
            mode = intent.getStringExtra("estimate_mode_key");
        }

        startWebSession(mode, extraParameters, true);
        AlertCache.getInstance().refreshPatient(this, Session.getCurrentPatientAccess());
    }

    @Override
    protected void prepareContent() {
        this.setTitle(pageTitle);
    }

    @Override
    protected void onStop() {
        // Runs on every stop, not only when finishing, unlike the financial assistance page.
        super.onStop();
        AlertCache.getInstance().refreshPatient(this, Session.getCurrentPatientAccess());
    }
}
