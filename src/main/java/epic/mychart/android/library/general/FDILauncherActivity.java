/*
 * Reads launch parameters from the intent's "queryparameters" list and picks one target in a fixed
 * priority: a custom feature by app id (falling back to the web id), then an installed app by
 * package, then an app URI with a store fallback, then a browser url, and otherwise a
 * not-supported toast. Results come back through onResult, which finishes the activity once. A
 * boolean kept across recreation and set by reload() makes a restored instance skip relaunching
 * and finish in onResume instead.
 */
package epic.mychart.android.library.general;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.custominterfaces.DataReloader;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.FeatureItem;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Launches a custom feature (FDI), an external app or a url described by the intent's query parameters,
 * then finishes.
 */
public class FDILauncherActivity extends TitledMyChartActivity implements CustomFeature.FeatureCallback, DataReloader {
    // this will be set to true if the onResult() was called
    private boolean finishCalled;
    /**
     * Set by reload() and restored from the saved bundle; when true, onCreate skips launching and
     * onResume finishes the activity.
     */
    private boolean finishOnResume = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_general_fragment_container;
    }

    @Override
    protected void prepareContent() {
    }

    @Override
    protected boolean hasSession() {
        return false;
    }

    @Override
    protected boolean isSessionRequired() {
        return false;
    }

    @Override
    protected void onAfterCreate() {
        super.onAfterCreate();
        // The loading container is made visible while the launch runs; the null check covers a
        // layout without this view.
        View loadingContainer = findViewById(R.id.Loading_Container);
        if (loadingContainer != null) {
            loadingContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void loadContent() {
    }

    @Override
    protected void showSignIn() {
    }

    @Override
    protected Object getActivityData() {
        return null;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void saveState(Bundle bundle) {
    }

    @Override
    protected boolean handleRestoredData(Object restoredData) {
        return false;
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onResult(boolean didAttemptLoadAppLink) {
        // Guards against reporting twice, so the toast and finish() happen at most once even if a
        // callback and a fallback path both report a result.
        if (finishCalled) { // This method has already been called, leave this method.
            return;
        }
        finishCalled = true;
        // True means a launch was tried but nothing could handle it; for example, onCreate with no
        // intent or no usable target calls onResult(true), which shows the not-supported toast.
        if (didAttemptLoadAppLink) {
            Toast.makeText(this, getString(R.string.wp_deeplink_notsupported), Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Intent intent = getIntent();
        if (intent != null) {
            String webId = null;
            String appId = null;
            String platform = null;
            String appUrl = null;
            String incompatMessage = null;
            String csn = null;
            String documentId = null;
            String nowEncounterCsn = null;
            String nowEncounterUci = null;
            String appUri = null;
            String ltkId = null;
            // Parse out all the parameter values from the Parameters passed in with the intent.
            ArrayList<Parameter> params = intent.getParcelableArrayListExtra("queryparameters");
            // Names are matched case-insensitively, and a repeated name keeps its last value:
            // url=a followed by URL=b leaves appUrl as b.
            for (Parameter param : params) {
                if ("webid".equalsIgnoreCase(param.getName())) {
                    webId = param.getValue();
                }
                if ("androidid".equalsIgnoreCase(param.getName())) {
                    appId = param.getValue();
                }
                if ("package".equalsIgnoreCase(param.getName())) {
                    platform = param.getValue();
                }
                if ("url".equalsIgnoreCase(param.getName())) {
                    appUrl = param.getValue();
                }
                if ("documentid".equalsIgnoreCase(param.getName())) {
                    documentId = param.getValue();
                }
                if ("csn".equalsIgnoreCase(param.getName())) {
                    csn = param.getValue();
                }
                if ("nowencountercsn".equalsIgnoreCase(param.getName())) {
                    nowEncounterCsn = param.getValue();
                }
                if ("nowencounteruci".equalsIgnoreCase(param.getName())) {
                    nowEncounterUci = param.getValue();
                }
                if ("appuri".equalsIgnoreCase(param.getName())) {
                    appUri = param.getValue();
                }
                if ("appstoreurl".equalsIgnoreCase(param.getName())) {
                    // This value is passed to launchAppOrStore as its last argument in the app-URI
                    // branch.
                    incompatMessage = param.getValue();
                }
                if ("ltkid".equalsIgnoreCase(param.getName())) {
                    ltkId = param.getValue();
                }
            }
            // A blank android id falls back to the web id: androidid="" and webid="123" give
            // finalAppId "123", while androidid="abc" wins over any web id.
            String finalAppId = StringUtils.isBlank(appId) ? webId : appId;

            // If a savedInstanceState exists, see if we should finish the Activity
            if (b != null) {
                // On recreation with the flag set, nothing is launched again; returning here
                // leaves the finish to onResume.
                finishOnResume = b.getBoolean("finishonresume");
                if (finishOnResume) {
                    return;
                }
            }
            // Only the first non-empty target in this chain is used; an app id takes precedence
            // even if package, appuri or url are also present.
            if (!StringUtilities.isEmpty(finalAppId)) {
                List<FeatureItem> featureItems = null;
                if (!StringUtilities.isEmpty(csn)) {
                    // A feature item list is built only for a non-empty CSN; otherwise null is
                    // passed.
                    featureItems = new ArrayList<>();
                    featureItems.add(new FeatureItem("1", "CSN", csn));
                }
                // This activity is both the context and the callback, so the outcome of the
                // feature arrives in onResult.
                CustomFeature.createFdi(finalAppId, true, documentId, nowEncounterCsn, nowEncounterUci, ltkId)
                        .openWithCallbackAndFlag(this, featureItems, null, this, true);
            } else if (!StringUtilities.isEmpty(platform)) {
                // A null intent means the package has nothing to launch, and that is reported like
                // an unsupported link.
                Intent intentApp = SessionUtil.getAppLaunchIntent(this, platform, null);
                if (intentApp != null) {
                    // Request code 423 is also used by the app-URI branch.
                    SessionUtil.launchApp(this, intentApp, null, false, 423, CustomFeature.WPFeatureType.APP, true);
                } else {
                    onResult(true);
                }
            } else if (!StringUtilities.isEmpty(appUri)) {
                Intent intentApp = new Intent(Intent.ACTION_VIEW, Uri.parse(appUri));
                SessionUtil.launchAppOrStore(this, intentApp, null, false, 423, CustomFeature.WPFeatureType.APP, true, incompatMessage);
            } else if (!StringUtilities.isEmpty(appUrl)) {
                // In this branch the finish comes from showExternalLaunchDialog, not from
                // onResult.
                showExternalLaunchDialog(appUrl);
            } else { // Trying to open an app we don't have an appId for
                onResult(true);
            }
        } else { // No intent to read the parameters from
            onResult(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (finishOnResume) {
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Persists the flag so a recreated instance reads it in onCreate and finishes instead of
        // launching again.
        bundle.putBoolean("finishonresume", finishOnResume);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void reload() {
        // Does not finish right away; the finish waits for the next onResume, or for recreation
        // via the saved flag.
        finishOnResume = true;
    }

    /**
     * Opens the url in the browser and finishes; when accessibility is enabled the user is asked first.
     * @param url the url to navigate to
     */
    private void showExternalLaunchDialog(final String url) {
        // With accessibility on, the user confirms first, and the positive button, negative button
        // and dismissal all call finish(), so the screen closes whichever way the dialog ends.
        if (AccessibilityUtil.isAccessibilityEnabled(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.wp_mychart_custom_feature_external_launch_title);
            builder.setPositiveButton(R.string.wp_mychart_custom_feature_external_launch_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WebUtil.openInBrowser(FDILauncherActivity.this, url);
                    finish();
                }
            });
            builder.setNegativeButton(R.string.wp_mychart_custom_feature_external_launch_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            AlertDialog noMaterialAlertDialog = builder.create();
            noMaterialAlertDialog.show();
        } else {
            // Without accessibility the browser opens at once and the activity finishes
            // immediately.
            WebUtil.openInBrowser(this, url);
            finish();
        }
    }
}
