/*
 * Opens a web session in a server-defined mode, chosen either by a "webmode" query parameter or by
 * the extras that createLaunchIntent and putActivityExtras put on the intent. readIntentExtras
 * picks the mode, organization and extra parameters, and loadMode turns them into a "custommode"
 * session request. The mode it stores in the mode field then changes logout handling for
 * "medslist" and "pregnancyhubenroll", and link handling for "pregnancyhubenroll".
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.familyaccess.WebFamilyAccessActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads web with the given mode
 */
public class CustomWebModeJumpActivity extends JavaScriptWebViewActivity {

    /**
     * EXTRA_ACTIVITY carries the page title, not an activity; readIntentExtras reads it back into
     * pageTitle.
     */
    private static final String EXTRA_ACTIVITY = "extraActivity";
    private static final String EXTRA_MODE = "extraMode";

    /**
     * Set only by loadMode, and only for a non-blank mode; webLogout and openPdfFragment compare
     * against it.
     */
    private String mode; // Mode to send to web for this open

    /**
     * Prepares an Intent for the CustomWebModeJumpActivity
     * @param cxt The context to create the intent.
     * @param title The title string to display details about the jump to web.
     * @param mode Web mode to display.
     * @return The created Intent.
     */
    public static Intent createLaunchIntent(Context cxt, String title, String mode) {
        Intent intent = new Intent(cxt, CustomWebModeJumpActivity.class);
        intent.putExtra(EXTRA_ACTIVITY, title);
        intent.putExtra(EXTRA_MODE, mode);
        return intent;
    }

    /**
     * Puts the same two extras on an intent built elsewhere, so readIntentExtras reads it the same
     * way as one from createLaunchIntent.
     */
    public static void putActivityExtras(Intent intent, String title, String mode) {
        intent.putExtra(EXTRA_ACTIVITY, title);
        intent.putExtra(EXTRA_MODE, mode);
    }

    @Override
    protected void readIntentExtras(Intent intent) {
        super.readIntentExtras(intent);
        buttonType = 1;
        loadingContainer = findViewById(R.id.Loading_Container);
        // This local shadows the mode field; the field is assigned later, in loadMode.
        String mode = null;
        OrganizationInfo orgInfo = null;
        Bundle extras;
        if (getIntent() != null && (extras = getIntent().getExtras()) != null) {
            ArrayList<Parameter> queryParams = getIntent().getParcelableArrayListExtra("queryparameters");
            HashMap<String, String> extraParameters = new HashMap<>();
            String h2gOrgId = null;
            if (queryParams != null) {
                for (Parameter parameter : queryParams) {
                    // Names are compared ignoring case: "webmode" and "h2g_org_id" are pulled out,
                    // and every other parameter is passed on unchanged.
                    if ("webmode".equalsIgnoreCase(parameter.getName())) {
                        mode = parameter.getValue();
                    } else if (parameter.getName().equalsIgnoreCase("h2g_org_id")) {
                        h2gOrgId = parameter.getValue();
                    } else {
                        extraParameters.put(parameter.getName(), parameter.getValue());
                    }
                }
            }

            // A mode from the query parameters wins over the intent extras. For example,
            // webmode=medslist, h2g_org_id=X and foo=bar become loadMode("medslist",
            // OrganizationInfo(X, "", true), {foo=bar}).
            if (!StringUtils.isBlank(mode)) {
                if (StringUtils.isBlank(h2gOrgId)) {
                    orgInfo = new OrganizationInfo();
                } else {
                    orgInfo = new OrganizationInfo(h2gOrgId, "", true);
                }
                loadMode(mode, orgInfo, extraParameters);
            } else {
                // Fallback path: the mode, title, parameter map and organization fields all come
                // from the intent extras.
                mode = extras.getString(EXTRA_MODE);
                pageTitle = extras.getString(EXTRA_ACTIVITY);

                extraParameters = (HashMap<String, String>) extras.getSerializable("extraParameters");
                orgInfo = new OrganizationInfo(extras.getString("extraOrgID"),
                    extras.getString("extraOrgName"),
                    extras.getBoolean("extraIsExternal"));
                loadMode(mode, orgInfo, extraParameters);
            }


        }
    }

    private void loadMode(String mode, OrganizationInfo orgInfo, HashMap<String, String> extraParameters) {
        this.organizationInfo = orgInfo;
        // The fallback path can pass a null map when the "extraParameters" extra is absent, so a
        // fresh map is made before "mode" is added.
        if (extraParameters == null) {
            extraParameters = new HashMap<>();
        }

        if (!StringUtils.isBlank(mode)) {
            extraParameters.put("mode", mode);
            this.mode = mode;

            // With mode "symptomchecker" the request sends mode=symptomchecker plus
            // isXorgFeatureAvailable set to "true" or "false", depending on whether telehealth is
            // enabled.
            if (mode.equals("symptomchecker")) {
                extraParameters.put("isXorgFeatureAvailable", Boolean.toString(TelemedicineUtil.isTelehealthEnabled()));
            }
        }

        List<Parameter> parameters = new ArrayList<>();
        if (extraParameters != null && !extraParameters.isEmpty()) {
            for (Map.Entry pair : extraParameters.entrySet()) {
                parameters.add(new Parameter((String) pair.getKey(), (String) pair.getValue()));
            }
        }

        // Both paths in readIntentExtras build a non-null orgInfo before calling here, and this
        // line dereferences it.
        requestWebSessionWithFlag("custommode", parameters, true, orgInfo.getExternal(), orgInfo.getOrganizationId());
    }

    @Override
    protected void webLogout() {
        // Some modes announce when they finish before the normal webLogout handling runs: medslist
        // sends a local broadcast, and pregnancyhubenroll refreshes the home page.
        if ("medslist".equals(mode)) {
            // Notify that the med refill flow is complete
            LocalBroadcastManager.getInstance(CustomWebModeJumpActivity.this).sendBroadcast(new Intent("epic.mychart.android.library.utilities.COMMUNITY_MEDREFILL_COMPLETE"));
        }else if("pregnancyhubenroll".equals(mode)){
            // Refresh the home page
            IHomePageComponentAPI homePageAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
            // The context comes from the web view; the home page refresh is skipped if the context
            // or the home page API is null.
            Context context = webView.getContext();
            if(context != null && homePageAPI != null) {
                homePageAPI.refreshHomePage(context);
            }
        }

        super.webLogout();
    }

    @Override
    protected void prepareContent() {
        // Uses pageTitle, which only the extras path in readIntentExtras assigns.
        setTitle(pageTitle);
    }

    @Override
    protected boolean openPdfFragment(Uri uri) {
        // Only the "pregnancyhubenroll" mode checks clicked links for family access; every other
        // mode keeps the default handling.
        if("pregnancyhubenroll".equals(mode)){
            return handleFamilyAccessUri(uri);
        }else{
            return super.openPdfFragment(uri);
        }
    }

    /**
     * Check to see if this is a family access intent, and redirect if so
     * @param uri Link clicked
     * @return True if we redirect to family access. Otherwise, the result of the default handling.
     */
    private boolean handleFamilyAccessUri(Uri uri){
        // Requires a "mode" query parameter, which is then compared case-insensitively, so
        // mode=FamilyAccess also redirects.
        if (uri.getQueryParameterNames().contains("mode") && uri.getQueryParameter("mode") != null) {
            if (uri.getQueryParameter("mode").toLowerCase().equals("familyaccess")) {
                Intent intent = WebFamilyAccessActivity.createIntent(this);
                startActivity(intent);
                return true;
            }
        }
        return super.openPdfFragment(uri);
    }
}
