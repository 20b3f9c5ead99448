package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.appointments.Models.JustScheduledDetails;
import epic.mychart.android.library.campaigns.CampaignCard;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.WebUtil2;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebViewBridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity used to display web scheduling experience
 */
public class WebSchedulingActivity extends JavaScriptWebViewActivity {

    /**
     * Intent extra keys are namespaced with the full class name so they cannot collide with extras
     * added by other screens sharing the same intent.
     */
    private final static String EXTRA_MODE_KEY = "epic.mychart.android.library.appointments.WebSchedulingActivity#extramode";
    private final static String EXTRA_ORGKEY_KEY = "epic.mychart.android.library.appointments.WebSchedulingActivity#extraorgkey";

    /**
     * Enumeration to determine the type of web scheduling mode
     */
    public enum WebSchedulingType {
        /**
         * Unknown is what valueOf returns for any unmatched integer; readIntentExtras shows a
         * server error instead of loading when it sees it.
         */
        Unknown(-1),
        Scheduling(0),
        Reschedule(1),
        CareTeamDirectScheduling(2),
        CareTeamApptRequest(3),
        MessageScheduling(4),
        OnDemandTelehealth(5),
        CampaignsScheduling(6),
        TicketScheduling(7);

        private int _value;

        /**
         * The integer value, not the ordinal, is what travels in the intent, so existing numbers
         * must stay stable even if constants are reordered.
         */
        WebSchedulingType(int value) {
            _value = value;
        }

        /**
         * @return String used to determine the scheduling mode
         */
        @Nullable
        public String getMode() {
            // The constant is looked up again through its own value; two constants sharing a value
            // would make the later one map to the earlier one's mode.
            switch (WebSchedulingType.valueOf(_value)) {
                case Scheduling:
                    return "Scheduling";

                case Reschedule:
                    return "Reschedule";

                case CareTeamDirectScheduling:
                    return "CareTeamDirectScheduling";

                case CareTeamApptRequest:
                    return "CareTeamApptRequest";

                // The mode string sent to the server differs from the constant name here.
                case MessageScheduling:
                    return "MessageAppointmentMake";

                // Campaign and on-demand telehealth reuse the plain scheduling mode; they differ
                // only by extra parameters or page title.
                case CampaignsScheduling:
                case OnDemandTelehealth:
                    return "Scheduling";
                case TicketScheduling:
                    return "Ticket";


                // Unknown yields null, so callers passing this mode on must accept a null mode.
                default:
                    return null;
            }
        }

        /**
         * @return Integer representation of the enumeration value
         */
        public int getValue() {
            return _value;
        }

        /**
         * Linear search over a handful of constants; an unmatched value, including the 0 default
         * of a missing extra, never throws and returns Unknown.
         */
        public static WebSchedulingType valueOf(int val ) {
            for (WebSchedulingType item : WebSchedulingType.values()) {
                if (item.getValue() == val) {
                    return item;
                }
            }

            return Unknown;
        }
    }


    /**
     * Default intent creation method for when we don't have an appointment/appointment request to schedule
     *
     * @return Intent used to start a WebSchedulingActivity
     */
    public static Intent createDefaultIntent(Context context) {
        // With no ticket id and no message id, this produces a TicketScheduling intent without
        // extraParameters and with launchedFrom UNKNOWN.
        return createIntent(context, null, null, null, new OrganizationInfo(false), null);
    }


    /**
     * Scheduling intent that handles rescheduling of appointments and requests
     *
     * @param context current context
     * @param csn Contact serial number
     * @param orgKey organization info
     * @param launchedFrom The spot we came from to determine our back navigation
     * @return Intent used to start a WebSchedulingActivity
     */
    public static Intent createRescheduleIntent(Context context, String csn, OrganizationInfo orgKey, @Nullable SchedulingLaunchedFrom launchedFrom) {
        Intent intent = new Intent(context, WebSchedulingActivity.class);

        // Set up the scheduling mode
        intent.putExtra(EXTRA_MODE_KEY, WebSchedulingType.Reschedule.getValue());
        // The org info is stored as a Parcelable extra; readIntentExtras substitutes an empty
        // internal org when it is absent.
        intent.putExtra(EXTRA_ORGKEY_KEY, orgKey);

        // Set up the query parameters
        ArrayList<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter("csn", csn));
        intent.putParcelableArrayListExtra("extraParameters", parameters);

        // launchedFrom is always written, defaulting to UNKNOWN, so the activity can rely on it
        // being present.
        if(launchedFrom != null) {
            intent.putExtra("epic.mychart.android.library.appointments.WebSchedulingActivity#extralaunchedfrom", launchedFrom.getValue());
        }
        else {
            intent.putExtra("epic.mychart.android.library.appointments.WebSchedulingActivity#extralaunchedfrom", SchedulingLaunchedFrom.UNKNOWN.getValue());
        }

        return intent;
    }


    /**
     * Scheduling intent for ticket or message scheduling
     *
     * @param context current context
     * @param ticketId the ticket ID for scheduling
     * @param mid the message ID
     * @param task the message task
     * @param organizationInfo the organization info for this message
     * @param launchedFrom The spot we came from to determine our back navigation
     * @return Intent used to start a WebSchedulingActivity
     */
    public static Intent createIntent(Context context,
                                 @Nullable String ticketId,
                                 @Nullable String mid,
                                 @Nullable String task,
                                 OrganizationInfo organizationInfo,
                                 @Nullable SchedulingLaunchedFrom launchedFrom) {
        Intent intent = null;
        intent = new Intent(context, WebSchedulingActivity.class);

        // Set up the scheduling mode
        if(!StringUtils.isBlank(mid)) {
            intent.putExtra(EXTRA_MODE_KEY, WebSchedulingType.MessageScheduling.getValue());
        }
        else {
            intent.putExtra(EXTRA_MODE_KEY, WebSchedulingType.TicketScheduling.getValue());
        }

        intent.putExtra(EXTRA_ORGKEY_KEY, organizationInfo);

        // Set up the query parameters
        if (!StringUtilities.isEmpty(ticketId)) {
            ArrayList<Parameter> parameters = new ArrayList<>();
            parameters.add(new Parameter("ticketId", ticketId));
            if (!StringUtils.isBlank(mid)) {
                parameters.add(new Parameter("mid", mid));
                if (!StringUtils.isBlank(task)) {
                    parameters.add(new Parameter("task", task));
                }
            }
            intent.putParcelableArrayListExtra("extraParameters", parameters);
        }

        if(launchedFrom != null) {
            intent.putExtra("epic.mychart.android.library.appointments.WebSchedulingActivity#extralaunchedfrom", launchedFrom.getValue());
        }
        else {
            intent.putExtra("epic.mychart.android.library.appointments.WebSchedulingActivity#extralaunchedfrom", SchedulingLaunchedFrom.UNKNOWN.getValue());
        }

        return intent;
    }

    public static Intent createTicketIntent(Context context, @Nullable String ticketId, @Nullable String mid, @Nullable String task, OrganizationInfo organizationInfo) {
        return createIntent(context, ticketId, mid, task, organizationInfo, null);
    }

    /**
     * Scheduling intent for a message
     *
     * @param context: active context
     * @param messageId: the message id
     * @param task: the message task
     * @param organizationInfo: the organization info
     * @return a new Intent
     */
    public static Intent createMessageIntent(Context context, String messageId, String task, OrganizationInfo organizationInfo) {
        // Set up the scheduling mode
        Intent intent = new Intent(context, WebSchedulingActivity.class);

        // Unlike createIntent, mid and task are added even when empty or null, and no launchedFrom
        // extra is written, so it reads back as UNKNOWN (0).
        intent.putExtra(EXTRA_MODE_KEY, WebSchedulingType.MessageScheduling.getValue());
        intent.putExtra(EXTRA_ORGKEY_KEY, organizationInfo);

        // Set up the query parameters
        ArrayList<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter("mid", messageId));
        parameters.add(new Parameter("task", task));
        intent.putParcelableArrayListExtra("extraParameters", parameters);

        return intent;
    }


    /**
     * No mode extra is set, so the activity reads mode 0 and treats it as Scheduling.
     */
    public static Intent createProcedureIntent(Context context, String rfvId, String topic, boolean dontEncryptTopic) {
        // No scheduling mode is specified
        Intent intent = new Intent(context, WebSchedulingActivity.class);

        // Set up the query parameters
        ArrayList<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter("rfvId", rfvId));
        parameters.add(new Parameter("workflow", "procedure"));
        parameters.add(new Parameter("topic", topic));

        // The flag is sent as "1" for true and as an empty value for false rather than being
        // omitted.
        String dontEncryptTopicString = dontEncryptTopic ? "1" : "";
        parameters.add(new Parameter("dontEncryptTopic", dontEncryptTopicString));

        intent.putParcelableArrayListExtra("extraParameters", parameters);

        return intent;
    }


    /**
     * Scheduling intent that is supposed to be started from launchedfrom parameter
     *
     * @param context current context
     * @param launchedFrom The spot we came from to determine our back navigation
     * @return Intent used to start a WebSchedulingActivity
     */
    public static Intent createLaunchedFromIntent(Context context, SchedulingLaunchedFrom launchedFrom) {
        Intent intent = new Intent(context, WebSchedulingActivity.class);
        // No mode extra is set, so this launches in Scheduling mode with no extra parameters.
        intent.putExtra("epic.mychart.android.library.appointments.WebSchedulingActivity#extralaunchedfrom", launchedFrom.getValue());

        return intent;
    }

    public enum SchedulingLaunchedFrom {
        UNKNOWN(0),
        VISITSLIST(1),
        VISITDETAILS(2);

        private int _value;

        SchedulingLaunchedFrom(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }
        /**
         * Unmatched values, including the 0 default when the extra is missing, map to UNKNOWN.
         */
        public static SchedulingLaunchedFrom valueOf(int value) {
            for (SchedulingLaunchedFrom svalue : SchedulingLaunchedFrom.values()) {
                if (svalue.getValue() == value) {
                    return svalue;
                }

            }
            return UNKNOWN;
        }
    }

    /**
     * Scheduling intent that is supposed to be started from Campaigns card
     *
     * @param context current context
     * @param card campaign card information
     * @return Intent used to start a WebSchedulingActivity
     */
    public static Intent createCampaignIntent(Context context, CampaignCard card) {
        Intent intent = new Intent(context, WebSchedulingActivity.class);
        // No org key is set, so the activity falls back to an empty, non-external org.
        intent.putExtra(EXTRA_MODE_KEY, WebSchedulingType.CampaignsScheduling.getValue());

        ArrayList<Parameter> parameters = new ArrayList<>();

        String workflow = card.getActionButton().getWorkflow();
        if (!StringUtilities.isEmpty(workflow)) {
            parameters.add(new Parameter("workflow", workflow));
        }

        String rfvId = card.getActionButton().getRfvId();
        // Supplying a reason-for-visit id also asks the web flow to hide its reason-for-visit
        // step.
        if (!StringUtils.isBlank(rfvId)) {
            parameters.add(new Parameter("selRfvId", rfvId));
            parameters.add(new Parameter("rfvStep", "hide"));
        }

        parameters.add(new Parameter("campaignID", card.getCampaignId()));

        intent.putParcelableArrayListExtra("extraParameters", parameters);

        return intent;
    }

    /**
     * Scheduling intent for a care team provider
     * @param context: active context
     * @param provider: the provider
     * @return a new Intent
     */
    public static Intent createCareTeamIntent(Context context, IAppointmentComponentAPI.IAppointmentProvider provider) {

        Intent intent = new Intent(context, WebSchedulingActivity.class);

        // Set up the scheduling mode
        if (provider.isAvailable()) {
            intent.putExtra(EXTRA_MODE_KEY, WebSchedulingType.CareTeamDirectScheduling.getValue());
        } else {
            intent.putExtra(EXTRA_MODE_KEY, WebSchedulingType.CareTeamApptRequest.getValue());
        }

        // The provider's organization is only forwarded when the session has H2G actions;
        // otherwise the default org is used.
        if (Session.hasH2GActions()) {
            PEOrganizationInfo pOrganizationInfo = provider.getOrganizationInfo();
            intent.putExtra(EXTRA_ORGKEY_KEY, new OrganizationInfo(pOrganizationInfo));
        }

        // Set up the query parameters
        ArrayList<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter("prov", provider.getId()));
        intent.putParcelableArrayListExtra("extraParameters", parameters);

        return intent;
    }

    private SchedulingLaunchedFrom launchedFrom = SchedulingLaunchedFrom.UNKNOWN;
    private WebSchedulingType schedulingType;
    private boolean resultHandled = false;
    /**
     * Adds the default parameters used by web scheduling
     * @param parameters Pre-existing extra parameters (can be null)
     * @return List containing default params, extra params, and extras passed by query string
     */
    private List<Parameter> addDefaultParameters(@Nullable List<Parameter> parameters) {
        // The caller's list is modified in place and returned, not copied.
        if (parameters == null) parameters = new ArrayList<>();

        // These two flags are appended last, after query-string and extra parameters, so
        // duplicates of these names are not filtered.
        final String TRUE = "1";

        parameters.add(new Parameter("supportsmobilebannerlinks", TRUE));
        parameters.add(new Parameter("skipmobilelogout", TRUE));

        return parameters;
    }

    @Override
    protected void handleWorkflowUrl(String url) {
        // Ignores workflow URLs that arrive after logout.
        if (loggedOut) return;
        int workflowComplete = 0;
        // When apptcount is absent, one scheduled appointment is assumed.
        int appointCount = 1; // Default value

        Uri uri = Uri.parse(url);
        final String WORKFLOWCOMPLETE = "workflowcomplete";
        String workflowCompleteValue = uri.getQueryParameter(WORKFLOWCOMPLETE);
        if (workflowCompleteValue != null && workflowCompleteValue.equals("1")) {
            workflowComplete = 1;
        }

        final String MODE = "mode";
        String urlMode = uri.getQueryParameter(MODE);

        final String APPOINTMENTS_SCHEDULED = "scheduled";
        String urlScheduled = uri.getQueryParameter(APPOINTMENTS_SCHEDULED);

        final String VISITSLIST = "visitslist";
        String visitsList = uri.getQueryParameter(VISITSLIST);

        final String ORGANIZATION_ID_URL = "xorgid";
        String orgId = uri.getQueryParameter(ORGANIZATION_ID_URL);

        // Only a completed workflow or a redirect to visit details triggers refresh and result
        // handling; any other workflow URL is ignored.
        if (workflowComplete != 0 || "visitdetails".equalsIgnoreCase(urlMode)) {
            AppointmentLocationManager.setUpdating(false);
            AlertCache.getInstance().refreshPatient(this, Session.getCurrentPatientAccess());
            Intent refreshIntent = new Intent("MyChartWebViewFragmentManager.ACTION_REFRESH");
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(refreshIntent);
            final String APPCOUNT = "apptcount";
            String appCountValue = uri.getQueryParameter(APPCOUNT);

            if (!StringUtils.isBlank(appCountValue)) {
                // Integer.valueOf throws NumberFormatException on a non-numeric apptcount.
                appointCount = Integer.valueOf(appCountValue);
            }

            // Parse the appointment action from the urlMode
            JustScheduledDetails.ScheduleWebViewMode mode;
            // Reschedule is decided by the launch mode, not by the URL, so it wins over any mode
            // the server sends back.
            if (schedulingType == WebSchedulingType.Reschedule) {
                mode = JustScheduledDetails.ScheduleWebViewMode.Reschedule;
            }
            else if ("apptmake".equalsIgnoreCase(urlMode)) {
                mode = JustScheduledDetails.ScheduleWebViewMode.Schedule;
            }
            else if (urlScheduled != null || "OnDemandTelehealth".equalsIgnoreCase(urlMode) || url.toLowerCase().contains("ondemandvideovisits")) {
                // Scheduled, on-demand telehealth and video visit workflows have no specific mode
                mode = JustScheduledDetails.ScheduleWebViewMode.Unknown;
            }
            else {
                mode = JustScheduledDetails.ScheduleWebViewMode.ApptRequest;
            }

            JustScheduledDetails details = new JustScheduledDetails(true, mode, appointCount);

            String eCSN = uri.getQueryParameter("eCSN");
            // eCSN is preferred; csn is only consulted when eCSN is absent entirely.
            if (eCSN == null) eCSN = uri.getQueryParameter("csn");
            // resultHandled keeps a repeated completion URL from navigating or posting results a
            // second time.
            if (!StringUtilities.isEmpty(eCSN) && !resultHandled) {
                // When opened from visit details, the result is returned to that caller instead of
                // opening a new details screen.
                if(this.launchedFrom == SchedulingLaunchedFrom.VISITDETAILS) {
                    Intent intent = new Intent();
                    intent.putExtra("eCSN", eCSN);
                    intent.putExtra("justScheduledDetails", details);
                    setActivityResult(true, intent);
                }
                else {
                    if (FutureAppointmentFragment.isFeatureEnabled()) {
                        OrganizationInfo orgInfo = null;
                        if(!StringUtils.isBlank(orgId)) {
                            orgInfo = new OrganizationInfo();
                            orgInfo.setOrganizationId(orgId);
                            orgInfo.setExternal(true);
                        }
                        Intent intent = FutureAppointmentFragment.createIntentWithDetails(this, eCSN, true, orgInfo, null, details);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    // The visit-details redirect finishes immediately; finishWithResult follows
                    // regardless.
                    if ("visitdetails".equalsIgnoreCase(urlMode)) {
                        finish();
                    }
                    finishWithResult(true);
                }
                resultHandled = true;
            }
            else {
                boolean apptList = !(StringUtilities.isEmpty(visitsList));
                boolean justScheduled = workflowComplete != 0 && this.launchedFrom != SchedulingLaunchedFrom.VISITSLIST;
                // With no visits-list flag and no fresh completion (or a completion while launched
                // from the visits list), only a refresh broadcast is sent; a later call with
                // resultHandled set skips it.
                if (!apptList && !justScheduled || resultHandled) {
                    if (!resultHandled) {
                        Intent intentJustScheduled = new Intent("epic.mychart.android.library.WebSchedulingActivity.Broadcast_refresh_just_scheduled");
                        intentJustScheduled.putExtra("justScheduledDetails", details);
                        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intentJustScheduled);

                        resultHandled = true;
                    }
                }
                else {
                    Intent intent = AppointmentsListFragment.createIntentWithCsn(this, null, details);
                    // The appointments list opens only if the intent exists and the feature passes
                    // its security check, but resultHandled is set either way.
                    if (intent != null && BaseFeatureType.APPOINTMENTS_LIST.isSecurityEnabled()) {
                        startActivity(intent);
                    }
                    resultHandled = true;
                }
                finishWithResult(true);
            }

            // Runs after every handled completion, whichever branch was taken.
            goBackWorkflow();
        }
    }

    @Override
    protected void readIntentExtras(Intent intent) {
        // Also resets default values first: with no extras at all, the mode stays Scheduling and
        // organizationInfo keeps whatever it held.
        buttonType = 1;
        loadingContainer = findViewById(R.id.Loading_Container);

        List<Parameter> extraParameters = new ArrayList<>();
        schedulingType = WebSchedulingType.Scheduling;

        // Set up the appropriate request based on the provided mode
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            schedulingType = WebSchedulingType.valueOf(extras.getInt(EXTRA_MODE_KEY));
            organizationInfo = extras.getParcelable(EXTRA_ORGKEY_KEY);
            if (organizationInfo == null) {
                organizationInfo = new OrganizationInfo("", "", false);
            }

            // Stops before requesting a web session, so an unknown mode never loads a page.
            if (schedulingType == WebSchedulingType.Unknown) {
                showServerError();
                return;
            }

            this.launchedFrom = SchedulingLaunchedFrom.valueOf(extras.getInt("epic.mychart.android.library.appointments.WebSchedulingActivity#extralaunchedfrom"));
        }

        if (schedulingType == WebSchedulingType.Reschedule) {
            pageTitle = getString(R.string.wp_futureappointment_rescheduletitle);
        }
        else if (schedulingType == WebSchedulingType.OnDemandTelehealth) {
            pageTitle = BaseFeatureType.QUICKSCHEDULE.getName(this);
        }
        else {
            pageTitle = BaseFeatureType.WEB_SCHEDULE_APPOINTMENT.getName(this);
        }
        // First add the parameters passed by the query string
        if(intent.hasExtra("queryparameters")){
            List<Parameter> parameters = intent.getParcelableArrayListExtra("queryparameters");
            if (parameters != null && !parameters.isEmpty()) {
                for (Parameter param: parameters) {
                    final String H2G_ORG_ID = "h2g_org_id";
                    // The h2g_org_id parameter is consumed as an external organization and is not
                    // forwarded, overriding any org from the intent.
                    if (H2G_ORG_ID.equalsIgnoreCase(param.getName())) {
                        organizationInfo = new OrganizationInfo(param.getValue(), "", true);
                    }
                    else {
                        // Use the encoded value of the parameter
                        param.setValue(param.getEncodedValue());
                        extraParameters.add(param);
                    }
                }
            }
        }

        // Then add the extra parameters that are not already defined by the query string
        if (intent.hasExtra("extraParameters")) {
            ArrayList<Parameter> intentParameters = intent.getParcelableArrayListExtra("extraParameters");
            // Name matching is case-sensitive here, unlike the h2g_org_id check; duplicates within
            // extraParameters itself are all kept.
            for (Parameter param : intentParameters) {
                boolean alreadyExists = false;
                for (Parameter p1: extraParameters) {
                    if (p1.getName().equals(param.getName())) {
                        alreadyExists = true;
                    }
                }
                if (!alreadyExists) {
                    extraParameters.add(param);
                }
            }
        }

        extraParameters = addDefaultParameters(extraParameters);

        // A null mode is passed through unchanged for types with no mode string.
        requestWebSessionWithFlag(schedulingType.getMode(),
                extraParameters,
                true,
                organizationInfo.getExternal(),
                organizationInfo.getOrganizationId());
    }

    @Override
    protected void prepareContent() {
        setTitle(pageTitle);
    }

    /**
     * Opens the provider bio if requested, otherwise loads the url without its 'providerbio=true' parameter
     * @param view web view
     * @param url current url
     * @return whether the link was overriden
     */
    @Override
    protected boolean handleUrlOverride(WebView view, final String url) {

        // A provider-bio link is consumed here and never reaches the web view.
        if (openProviderBio(url)) {
            return true;
        }

        // Remove the 'providerbio=true' parameter from the url so we don't attempt to retrigger opening the
        // provider bio after it's been closed
        Uri copy = Uri.parse(url);
        // Removing only providerbio=true prevents reopening the bio when the page is reloaded
        // after the bio closes.
        copy = WebUtil2.removeQueryParameter( copy, "providerbio", "true");
        return super.handleUrlOverride(view, copy.toString() );
    }

    @Override
    public void onBackPressed() {
        // Before the page finishes loading there is nothing to dismiss, so back simply closes.
        if (!pageFinished) {
            finish();
        }
        else if (!actionPending.getAndSet(true)) {
            dismissPopups();
        }
    }

    @Override
    protected void dismissPopups() {

            // The listener must be set before the query runs, because the page answers
            // asynchronously through Android.findElement.
            jsBridge.setConditionListener(new WebViewBridge.ConditionListener() {
                @Override
                public void onTrue() {
                    // Click the last known calendar date, or close the window if that fails
                    final String CLICK_CALENDAR = "javascript:(function(){try{var calendarAnchors = $('#calendar a'); calendarAnchors[calendarAnchors.length-1].click();}catch(err){Android.closeWindow();}})()";
                    loadJavascript(CLICK_CALENDAR);
                }

                @Override
                public void onFalse() {
                    // With no calendar on the page, back closes the whole workflow.
                    closeWorkflow();
                }
            });
            final String ITEM_LABEL = "$('#calendar')";
            final String DISMISS_POPUPS = "javascript:(function(){Android.findElement(" + ITEM_LABEL + ".length);})()";
            loadJavascript(DISMISS_POPUPS);
    }
}
