package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * An Activity which displays a web page representing an online checkin for a specific appointment.
 */
public class WebCheckInOnlineActivity extends JavaScriptWebViewActivity {
    private static final String APPOINTMENT_CSN_KEY = WebCheckInOnlineActivity.class.getName() + "#apptcsnkey";
    private static final String APPOINTMENT_Org_Key = WebCheckInOnlineActivity.class.getName() + "#apptorgkey";
    /**
     * Arrival keys are not prefixed with the class name, unlike the CSN and organization keys.
     */
    private static final String ARRIVALKEY = "geofence#arrivalkey";
    private static final String PATIENTINDEXKEY = "geofence#patientIndexKey";
    private static final String INPATIENT_KEY = "isInpateint";
    private static final String IS_EVISIT_KEY = "isEVisit";
    public static final String IS_ENCRYPTED = "IsEncrypted";

    /**
     * Constructs an intent for opening the Web Check-In page
     *
     * @param context The context to use to create the intent.
     * @param checkInCsn The CSN associated with the appointment.
     * @param organizationInfo The Organization which manages the appointment.
     * @param isEVisit A boolean indicating whether to display EVisit specific text.
     * @return An intent which will open a WebCheckInOnlineActivity.
     */
    public static Intent createIntent(Context context, String checkInCsn, OrganizationInfo organizationInfo,
                                      Boolean isInpateint, Boolean isEncrypted, Boolean isEVisit) {
        Intent intent = new Intent(context, WebCheckInOnlineActivity.class);
        intent.putExtra(APPOINTMENT_CSN_KEY, checkInCsn);
        intent.putExtra(APPOINTMENT_Org_Key, organizationInfo);
        intent.putExtra(INPATIENT_KEY, isInpateint);
        intent.putExtra(IS_EVISIT_KEY, isEVisit);
        // Unboxing isEncrypted throws if null is passed. Only the presence of this extra is
        // checked when reading it, not its value.
        if(isEncrypted){
            intent.putExtra(IS_ENCRYPTED, "1");
        }
        return intent;
    }

    /**
     * Constructs an intent for opening the Web Check-In page
     *
     * @param context     The context to use to create the intent.
     * @param csn         The CSN associated with the appointment.
     * @param patientIndex The patient index for which the checkIn is performed.
     *
     * @return An intent which will open a WebCheckInOnlineActivity; null if the context is null or the CSN is blank.
     */
    public static Intent createArrivalIntent(Context context, String csn, int patientIndex) {
        // Arrival intents carry no organization, so readIntentExtras falls back to a non-external
        // OrganizationInfo.
        if (context == null || StringUtils.isBlank(csn)) {
            return null;
        }

        Intent intent = new Intent(context, WebCheckInOnlineActivity.class);

        intent.putExtra(APPOINTMENT_CSN_KEY, csn);
        intent.putExtra(PATIENTINDEXKEY, patientIndex);
        intent.putExtra(ARRIVALKEY, true);

        return intent;
    }

    @Override
    protected void handleWorkflowUrl(String url) {
        Uri webPageUri = Uri.parse(url);
        String isEVisitStr = webPageUri.getQueryParameter(IS_EVISIT_KEY);

        // Only the exact value "1" marks an e-visit; a missing or other value takes the normal
        // path.
        boolean isEVisit = isEVisitStr != null && isEVisitStr.equals("1");

        if (isEVisit) {
            String csn = webPageUri.getQueryParameter("csn");
            // An e-visit opens appointment details for the CSN in the URL, then closes this page
            // without the base workflow handling.
            startActivity(FutureAppointmentFragment.createIntentWithDetails(this, csn, true, null, null, null));
            finishWithResult(true);
            onCloseRequested();
            return;
        }
        finishWithResult(true);
        super.handleWorkflowUrl(url);
    }

    @Override
    protected int getOrgId() {
        // For arrivals the organization index is the patient index from the intent, defaulting to
        // the local user.
        if (getIntent() != null && getIntent().getBooleanExtra(ARRIVALKEY, false)) {
            return getIntent().getIntExtra(PATIENTINDEXKEY, Session.getLocalUserIndex());
        }

        return super.getOrgId();
    }

    @Override
    protected String getContinueLaterScript() {
        // The page also counts as continue-later when it holds any echeckincomplete element.
        return super.getContinueLaterScript() + "||document.getElementsByClassName('echeckincomplete').length";
    }

    @Override
    protected void readIntentExtras(Intent startingIntent) {
        boolean isEVisit = false;
        boolean isInpatient = false;
        String checkInCsn = null;
        OrganizationInfo orgInfo = null;
        boolean isEncrypted = false;
        boolean fromArrival = false;

        // Get the CSN from the request
        if (startingIntent != null && startingIntent.hasExtra("queryparameters")) {
            ArrayList<Parameter> queryParameters = startingIntent.getParcelableArrayListExtra("queryparameters");
            String isCsnEncrypted = null;
            for(Parameter queryParameter : queryParameters){
                if(queryParameter.getName().equalsIgnoreCase("csn")){
                    checkInCsn = queryParameter.getValue();
                    // A csn from query parameters is assumed encrypted unless isCsnEncrypted says
                    // otherwise.
                    isEncrypted = true;
                }
                if(queryParameter.getName().equalsIgnoreCase("isCsnEncrypted")) {
                    isCsnEncrypted = queryParameter.getValue();
                }
                if(queryParameter.getName().equalsIgnoreCase("h2g_org_id")) {
                    // An h2g_org_id parameter builds an OrganizationInfo with external set to
                    // true.
                    orgInfo = new OrganizationInfo(queryParameter.getValue(), null, true);
                }
            }

            if (isCsnEncrypted != null) {
                // Boolean.valueOf reads only "true", ignoring case, as true; any other value makes
                // it false.
                isEncrypted = Boolean.valueOf(isCsnEncrypted);
            }
        } else if (startingIntent != null) {
            isEVisit = startingIntent.getBooleanExtra(IS_EVISIT_KEY, false);
            isInpatient = startingIntent.getBooleanExtra(INPATIENT_KEY, false);
            checkInCsn = startingIntent.getStringExtra(APPOINTMENT_CSN_KEY);
            orgInfo = startingIntent.getParcelableExtra(APPOINTMENT_Org_Key);
            fromArrival = startingIntent.getBooleanExtra(ARRIVALKEY, false);
            isEncrypted = startingIntent.hasExtra(IS_ENCRYPTED);
        }

        buttonType = 2;
        // Pick the title for an e-visit, an inpatient check-in or a regular check-in
        if (isEVisit) {
            pageTitle = CustomStrings.lookupString(this, CustomStrings.StringType.EVISIT_TITLE);
        } else if(isInpatient) {
            pageTitle = CustomStrings.lookupString(this, CustomStrings.StringType.ECHECKIN_FOR_INPATIENT);
        } else{
            pageTitle = CustomStrings.lookupString(this, CustomStrings.StringType.ECHECKIN);
        }
        loadingContainer = findViewById(R.id.Loading_Container);

        if(orgInfo == null) {
            // initialize organizationInfo to empty OrganizationInfo passing in false for external
            organizationInfo = new OrganizationInfo(false);
        } else {
            organizationInfo = orgInfo;
        }

        if (StringUtils.isBlank(checkInCsn)) {
            showServerError();
        } else {
            List<Parameter> requestParameters = new ArrayList<Parameter>();
            requestParameters.add(new Parameter("csn", checkInCsn));
            // This marks the client as aware of the standalone workflow.
            requestParameters.add(new Parameter("isStandaloneSupported", "1")); // tells the server we are aware of the standalone workflow

            if(isEncrypted){
                requestParameters.add(new Parameter(IS_ENCRYPTED, "1"));
            }

            if (!fromArrival) {
                requestWebSessionWithFlag("Echeckin", requestParameters, true, organizationInfo.getExternal(), organizationInfo.getOrganizationId());
            } else {
                // Started from an arrival; update the title for the patient index passed in.
                int patIndex = startingIntent.getIntExtra(PATIENTINDEXKEY, Session.getLocalUserIndex());
                updateActionBarForAccess(Session.getPatientAccess(patIndex));
                // Arrivals start the session by patient index, not by organization, matching
                // getOrgId.
                startWebSessionForOrg("Echeckin", requestParameters, true, patIndex);
            }
        }
    }

    @Override
    protected void prepareContent() {
        setTitle(pageTitle);
    }

    @Override
    public void onBackPressed() {
        // Back closes the page before it finishes loading. Afterwards only one popup dismissal
        // runs at a time, guarded by actionPending.
        if (!pageFinished) {
            finish();
        } else if (!actionPending.getAndSet(true)) {
            dismissPopups();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Alerts are refreshed for the patient this page used, including the arrival patient
        // index.
        AlertCache.getInstance().refreshPatient(this, Session.getPatientAccess(getOrgId()));

        // Refresh the future appointment list.
        Intent refreshIntent = new Intent("epic.mychart.android.library.AppointmentListFragment.Broadcast_Refresh_Future_Appointments");
        LocalBroadcastManager.getInstance(this).sendBroadcast(refreshIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // These broadcasts are sent only when the activity is really finishing, not on every
        // pause.
        if (isFinishing()) {
            AppointmentLocationManager.setUpdating(false);
            // When started from an arrival, announce that the arrival status changed.
            if (getIntent() != null && getIntent().getBooleanExtra(ARRIVALKEY, false)) {
                // Arrival listeners are told that the arrival status may have changed.
                Intent msgIntent = new Intent("APPOINTMENT_ARRIVAL_STATUS_CHANGED");
                LocalBroadcastManager.getInstance(WebCheckInOnlineActivity.this).sendBroadcast(msgIntent);
            }

            // Ask the web view fragments to refresh.
            Intent intent = new Intent("MyChartWebViewFragmentManager.ACTION_REFRESH");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        }
    }

    /**
     * Script errors count as 0, so a page without jQuery reports no cancel button.
     */
    @Override
    protected String getCancelWorkflowCountScript() {
        // Returns 1 if a visible cancel workflow button whose display is not none is on the page, 0 otherwise.
        return "(function(){"
                + "try{"
                + "var n=0;"
                + "$('.button.cancelworkflow').filter(':visible').each(function(){"
                + "if($(this).css('display')!=='none'){"
                + "n=1;"
                + "return;"
                + "}"
                + "});"
                + "return n;"
                + "}catch(err){"
                + "return 0;"
                + "}"
                + "})()";
    }
}
