package epic.mychart.android.library.location;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganizationContext;
import com.brivitra.patientengagement.core.session.IPEPatientContext;
import com.brivitra.patientengagement.core.session.IPEUser;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.general.WPAppointmentSelfArrivalMechanism;
import epic.mychart.android.library.api.geolocation.IWPAppointment;
import epic.mychart.android.library.api.geolocation.WPAPIAppointmentLocationManager;
import epic.mychart.android.library.api.user.WPAPIUserManager;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentListResponse;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.location.activities.AppointmentArrivalCheckInActivity;
import epic.mychart.android.library.location.activities.AppointmentArrivalSetupActivity;
import epic.mychart.android.library.location.models.AppointmentArrivalFeatureStatus;
import epic.mychart.android.library.location.models.CheckInData;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.pushnotifications.PushNotificationHelper;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.ArrivalFeatureUtil;
import epic.mychart.android.library.utilities.IntentUtils;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Manages location-based scenarios using geolocation and on-device bluetooth beacons
 */
public final class AppointmentLocationManager {

    /**
     * Flag indicating whether an update of scheduled appointments is in progress
     */
    protected static final AtomicBoolean updatePending = new AtomicBoolean(false);

    // Flag indicating whether the workflow has already been started or not
    private static final AtomicBoolean workflowStarted = new AtomicBoolean(false);

    // Model representing an arrival monitored appointment
    private static MonitoredForArrivalAppointment monitoredAppointment;

    // Listener to notify when location workflow completes
    private static UpdateListener workflowListener = createDefaultListener();

    // Listener to notify user check-in actions
    private static CheckInListener checkInListener;

    // App's override for handling arrivals.
    private static ArrivalHandler arrivalHandler;

    // Default handler for arrivals when an app does not set one.
    private static ArrivalHandler defaultArrivalHandler = new ArrivalHandler() {
        @Override
        public void onArrival(Context context, MonitoredForArrivalAppointment monitoredForArrivalAppointment) {
            if (monitoredForArrivalAppointment != null) {
                handleArrival(context, monitoredForArrivalAppointment);
            }
        }
    };

    /**
     * The different ways that a user can self-arrive for an appointment
     */

    public enum SelfArrivalMechanism {
        GEOLOCATION(1),
        BLUETOOTH_BEACON(2),
        USER_INITIATED_SELF_ARRIVAL(3);

        private int _value;

        SelfArrivalMechanism(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }
    }

    // region API

    /**
     * Begins monitoring single appointment context will be the currently active user
     *
     * @param appointment
     * @param orgId
     */
    public static void startMonitoring(Context context, Appointment appointment, int orgId) {
        final MonitoredForArrivalAppointment arrivalAppointment = new MonitoredForArrivalAppointment(appointment, orgId);

        notifyAppointmentUpdated(context, arrivalAppointment);

        // A user already inside the geofence during the arrival window is arrived right away
        if (ArrivalFeatureUtil.isGeofenceMonitored(arrivalAppointment)
                && arrivalAppointment.isWithinGeofence(LocationFetcher.getInstance(context).getLastLocation())
                && arrivalAppointment.isInArrivalWindow()) {
            getArrivalHandler().onArrival(context, arrivalAppointment);
        } else {
            AppointmentArrivalMonitoringManager.refreshMonitoring(context, arrivalAppointment);
        }
    }

    /**
     * Starts the appointment arrival workflow managed by the manager.
     * @param context
     */
    public static void startWorkflow(Context context) {
        startWorkflowWithListener(context, workflowListener);
    }

    /**
     * Starts the appointment arrival workflow managed by the manager.
     * @param context
     * @param listener - The listener to be used after the workflow runs
     */
    public static void startWorkflowWithListener(Context context, UpdateListener listener) {
        // Only the caller that flips the flag from false to true goes on. Every exit below ends in
        // notifyAppointmentUpdated, which clears the flag so a later call can run again.
        if (!tryBeginWorkflow()) {
            //we have already launched the workflow
            return;
        }
        workflowListener = listener;

        // Check to see if the user is not logged into MyChart
        boolean userAuthenticated = WPAPIUserManager.getAuthenticationStatus() == WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED;
        if (!userAuthenticated) {
            // A user who is not fully authenticated gets a null result. This still releases the
            // workflow flag and notifies the listener passed in earlier.
            notifyAppointmentUpdated(context, null);
            return;
        }

        if (Session.getPatientAccessCount() == 0) {
            // The user has no patient access and therefore cannot have an appointment
            notifyAppointmentUpdated(context, AppointmentArrivalMonitoringManager.getCurrentAppointment(context));
            return;
        }

        // Check to see if they are not allowed to monitor by access configuration
        WPAccessResult accessResult = WPAPIAppointmentLocationManager.accessResultForAppointmentMonitoring(context);
        if (accessResult != WPAccessResult.ACCESS_ALLOWED) {
            notifyAppointmentUpdated(context, AppointmentArrivalMonitoringManager.getCurrentAppointment(context));
            // Access is refused, so any appointment still registered from an earlier run is
            // dropped. The listener is told about it first.
            AppointmentArrivalMonitoringManager.stopAnyMonitoring(context); // deregister if there's an existing appt
            return;
        }

        // check to see if an appointment is in progress
        if (monitoredAppointment != null) {
            String monitoredApptOrgId = monitoredAppointment.getOrgId();
            String monitoredApptFirstUserId = monitoredAppointment.getFirstUserId();

            // Identifier of the first user in the organization context
            String fhirId = null;

            // fhirId stays null if the organization context, its user list or its first user is
            // missing. userIdsMatch is then false.
            IPEOrganizationContext context_fhiriid = ContextProvider.getInstance().getOrganizationContext();
            if (context_fhiriid != null) {
                List<? extends IPEUser> fhirUserList = context_fhiriid.getUsers();
                if (fhirUserList != null) {
                    IPEUser activeFhirUser = fhirUserList.get(0);
                    if (activeFhirUser != null) {
                        fhirId = activeFhirUser.getIdentifier();
                    }
                }
            }

            // Both IDs must be non-empty. The user IDs are compared ignoring case, so "AB12"
            // matches "ab12".
            boolean orgIdMatches = !StringUtilities.isEmpty(monitoredApptOrgId) && PushNotificationHelper.matchesServer(monitoredApptOrgId);
            boolean userIdsMatch = !(StringUtilities.isEmpty(fhirId) || StringUtilities.isEmpty(monitoredApptFirstUserId))
                    && fhirId.equalsIgnoreCase(monitoredApptFirstUserId);
            if (orgIdMatches && userIdsMatch) {
                // The arrival is handed off before the pending appointment is cleared and the
                // workflow released. Clearing it first would pass null to the handler.
                getArrivalHandler().onArrival(context, monitoredAppointment);
                setMonitoredAppointment(null);
                notifyAppointmentUpdated(context, null);
                return;
            }

            // The pending appointment belongs to another server or user, so it is discarded and a
            // fresh fetch decides what to monitor.
            setMonitoredAppointment(null);
        }

        // Location is refreshed only when the feature is enabled, so startMonitoring can read a
        // recent last location.
        if (ArrivalFeatureUtil.isArrivalMonitoringEnabled()) {
            LocationFetcher.getInstance(context).refresh();
        }

        // This runs asynchronously. The workflow stays started until the last request callback
        // calls selectNextArrival or handleFetchFailure.
        fetchFutureAppointments(context);
    }

    /**
     * Adds the specified appointment CSN to the blacklist
     *
     * @param context current context
     * @param appointmentCSN appointment CSN to blacklist
     */
    public static void blacklistAppointment(Context context, String appointmentCSN) {
        // Stop monitoring existing appointment since its blacklisted
        AppointmentArrivalMonitoringManager.stopAnyMonitoring(context);

        // The blacklist is a set of CSNs, so adding a CSN twice has no effect. The whole set is
        // written back.
        Set<String> blacklist = AppPreferences.getStringSet("wp_arrival_blacklist");
        blacklist.add(appointmentCSN);
        AppPreferences.putStringSet("wp_arrival_blacklist", blacklist);

        // The workflow is rerun so the next eligible appointment, excluding this one, gets
        // selected.
        startWorkflow(context);
    }

    /**
     * Routes to the arrival setup or starts monitoring the given appointment.
     *
     * @param context current context
     * @param arrivalAppt arrival appointment, if any, to select as monitored appointment
     * @param orgId server orgId to which checkin appt belongs
     */
    public static void routeToArrivalSetup(Context context, Appointment arrivalAppt, int orgId) {
        // Any current monitoring is stopped before choosing, so at most the selected appointment
        // ends up monitored.
        AppointmentArrivalMonitoringManager.stopAnyMonitoring(context);
        // A null appointment (selectNextArrival passes null with orgId -1 when nothing qualifies)
        // just releases the workflow.
        if (arrivalAppt == null) {
            notifyAppointmentUpdated(context, null);
            return;
        }
        // The onboarding screen is launched only from an Activity context. From other contexts the
        // feature check below decides instead.
        boolean showTutorial = !ArrivalFeatureUtil.isOnboardingShown() && context instanceof Activity;
        if (showTutorial) {
            context.startActivity(
                    AppointmentArrivalSetupActivity.createAppointmentIntent(
                            context,
                            ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser()),
                            arrivalAppt, orgId
                    )
            );

        } else if (!ArrivalFeatureUtil.isArrivalMonitoringEnabled()) {
            notifyAppointmentUpdated(context, null);
        } else {
            startMonitoring(context, arrivalAppt, orgId);
        }
    }

    /**
     * Resets the workflow for monitoring an upcoming appointment to its default values
     *
     * @param context current context
     */
    synchronized public static void resetWorkflow(Context context) {
        // A pending listener is completed with the currently monitored appointment before the
        // state is reset.
        if (workflowListener != null) {
            workflowListener.didFinishUpdate(AppointmentArrivalMonitoringManager.getCurrentAppointment(context));
        }

        workflowListener = createDefaultListener();
        setUpdating(false);
        setWorkflowStarted(false);
    }

    public static boolean tryBeginWorkflow() {
        // Returns true only for the one caller that changes false to true. Concurrent callers get
        // false.
        return workflowStarted.compareAndSet(false, true);
    }
    // Helper to get the user's next eligible monitored appointment.
    private static void selectNextArrival(Context context, Map<Integer, ArrayList<Appointment>> appointmentMap) {
        // With no eligible appointment, these stay null and -1, and routeToArrivalSetup treats
        // that as "nothing to monitor".
        Appointment selectedAppt = null;
        int selectedOrgId = -1;

        // Grab blacklist of appointments to ignore
        Set<String> blacklist = AppPreferences.getStringSet("wp_arrival_blacklist");
        Set<String> expiredBlacklistCSNs = new HashSet<>();

        // The earliest candidate across all orgs wins by adjusted start time. For example, if org
        // 0 offers 10:00 and org 1 offers 9:30, org 1 is chosen. On equal times the org iterated
        // first is kept.
        for (Integer orgId : appointmentMap.keySet()) {
            ArrayList<Appointment> appointments = appointmentMap.get(orgId);

            for (Appointment appt : appointments) {
                // If blacklisted, add this to list, so we can later clear appointments no longer present in schedule
                if (blacklist.contains(appt.getVisitName())) {
                    expiredBlacklistCSNs.add(appt.getVisitName());
                    continue;
                }

                // Only the first eligible appointment of each org is considered
                if (ArrivalFeatureUtil.shouldMonitorForArrival(appt)) {
                    // if there is no previous selected appointment use this one and stop iterating
                    if (selectedAppt == null ||
                            // select this appointment if it is earlier than the current selected appt
                            appt.getAdjustedStartDateTime().before(selectedAppt.getAdjustedStartDateTime())) {
                        selectedAppt = appt;
                        selectedOrgId = orgId;
                    }
                    break;
                }
            }
        }

        // Update blacklist to remove entries now expired
        AppPreferences.putStringSet("wp_arrival_blacklist", expiredBlacklistCSNs);

        AppointmentLocationManager.routeToArrivalSetup(context, selectedAppt, selectedOrgId);
    }

    // endregion

    // region Getters/Setters

    /**
     * Returns the arrival handler.
     *
     * @return {@link ArrivalHandler} instance
     */
    public static ArrivalHandler getArrivalHandler() {
        return arrivalHandler == null ? defaultArrivalHandler : arrivalHandler;
    }

    /**
     * Sets the arrival handler.
     *
     * @param arrivalHandler {@link ArrivalHandler} instance
     */
    public static void setArrivalHandler(ArrivalHandler arrivalHandler) {
        AppointmentLocationManager.arrivalHandler = arrivalHandler;
    }

    /**
     * Gets the check in listener
     *
     * @return CheckInListener instance set by the calling application
     */
    public static CheckInListener getCheckInListener() {
        return checkInListener;
    }

    /**
     * Clears the check in listener
     */
    public static void clearCheckInListener() {
        AppointmentLocationManager.checkInListener = null;
    }

    /**
     * Sets the check in listener
     *
     * @param checkInListener CheckInListener instance
     */
    public static void setCheckInListener(CheckInListener checkInListener) {
        AppointmentLocationManager.checkInListener = checkInListener;
    }

    /**
     * Sets the monitored appointment for an ongoing workflow
     *
     * @param appointment The monitored appointment to set
     */
    public static void setMonitoredAppointment(MonitoredForArrivalAppointment appointment) {
        monitoredAppointment = appointment;
    }

    // endregion

    // region Helpers

    /**
     * Marks that an appointment update will occur
     */
    public static boolean markUpdating() {
        // Returns the previous value. True means an update was already pending when this call was
        // made.
        return updatePending.getAndSet(true);
    }

    /**
     * Flag indicating whether the update of scheduled appointments is in progress or not.
     *
     * @param updating {@code true} if the update of scheduled appointments is in progress or {@code false} otherwise.
     */
    public static void setUpdating(boolean updating) {
        updatePending.set(updating);
    }

    /**
     * Flag indicating whether the workflow has been started or not.
     *
     * @param started {@code true} if the workflow has been started or {@code false} otherwise.
     */
    public static void setWorkflowStarted(boolean started) {
        workflowStarted.set(started);
    }

    /**
     * Gets the status of appointment arrival detection feature
     *
     * @param context Context of call
     * @return The status of appointment arrival detection feature
     */
    public static AppointmentArrivalFeatureStatus getFeatureStatus(Context context) {
        // The order matters. An enabled feature reports ENABLED even if onboarding was never
        // shown. Onboarding is checked before setup requirements.
        if (ArrivalFeatureUtil.isArrivalMonitoringEnabled()) {
            return AppointmentArrivalFeatureStatus.ENABLED;
        }

        if (!ArrivalFeatureUtil.isOnboardingShown()) {
            return AppointmentArrivalFeatureStatus.ONBOARDING_NOT_SHOWN;
        }

        if (ArrivalFeatureUtil.hasMissingSetupRequirement()) {
            return AppointmentArrivalFeatureStatus.MISSING_SETUP_REQUIREMENT;
        }

        return AppointmentArrivalFeatureStatus.DISABLED;
    }

    /**
     * Creates the check in intent
     *
     * @param context Context of call
     * @param appointmentCSN CSN of the appointment being arrived for
     * @param appointmentTime Time of the appointment being arrived for
     * @param patientAccess Patient for the specified appointment
     * @param useBLE Specifies whether arrival is via BLE or user initiated
     * @param isUserInitiated Specifies whether arrival is iniitiated by the user
     * @return Intent to initiate checkin workflow
     */
    public static Intent createCheckInIntent(Context context, String appointmentCSN, Date appointmentTime, PatientAccess patientAccess, boolean useBLE, boolean isUserInitiated) {
        // Defaults to no immediate proxy submission and no monitored appointment metadata.
        return createCheckInIntentWithAppointment(context, appointmentCSN, appointmentTime, patientAccess, useBLE, isUserInitiated, false, null);
    }

    /**
     * Creates the check in intent
     *
     * @param context Context of call
     * @param appointmentCSN CSN of the appointment being arrived for
     * @param appointmentTime Time of the appointment being arrived for
     * @param patientAccess Patient for the specified appointment
     * @param useBLE Specifies whether arrival is via bluetooth (BLE) or user initiated
     * @param isUserInitiated Specifies whether arrival is iniitiated by the user
     * @param shouldSubmitProxy Specifies whether arrival should be submitted immediately, rather than require user input
     * @param appointment Monitored appointment instance with additional metadata
     * @return Intent to initiate checkin workflow
     */
    public static Intent createCheckInIntentWithAppointment(Context context, String appointmentCSN, Date appointmentTime, PatientAccess patientAccess, boolean useBLE, boolean isUserInitiated, boolean shouldSubmitProxy, MonitoredForArrivalAppointment appointment) {
        IPEPatientContext pec = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), patientAccess);
        CheckInData data = new CheckInData(appointmentCSN, appointmentTime, patientAccess, useBLE, isUserInitiated, shouldSubmitProxy, appointment);
        return AppointmentArrivalCheckInActivity.createIntent(context, (com.brivitra.patientengagement.core.session.PatientContext) pec, data);
    }

    // endregion

    // region Event Handlers

    /**
     * Creates a default update listener
     *
     * @return Default empty update listener
     */
    private static UpdateListener createDefaultListener() {
        return new UpdateListener() {
            @Override
            public void didFinishUpdate(IWPAppointment appointment) {

            }
        };
    }

    /**
     * Triggers data fetch of all the future appointments for the list of orgs that we have access to
     */
    private static void fetchFutureAppointments(final Context context) {
        // Keys are patient access indexes. A concurrent map is used because the request callbacks
        // read and append to it.
        final Map<Integer, ArrayList<Appointment>> appointmentMap = new ConcurrentHashMap<>();

        // Build list of orgs to fetch future appointments for
        for (int orgId = 0; orgId < Session.getPatientAccessCount(); orgId++) {
            PatientAccess access = Session.getPatientAccess(orgId);
            if (ArrivalFeatureUtil.isArrivalEnabledForAccess(access)) {
                appointmentMap.put(orgId, new ArrayList<Appointment>());
            }
        }

        if (appointmentMap.size() > 0) {
            // successCounter counts every finished request, whatever its outcome. Only the request
            // that brings it to the map size continues. For example, with 3 orgs and one error,
            // the third completion sees failureCounter 1 and calls handleFetchFailure.
            final AtomicInteger successCounter = new AtomicInteger(0), failureCounter = new AtomicInteger(0);

            for (final Integer orgId : appointmentMap.keySet()) {
                AppointmentService.getFutureAppointmentsSummary(orgId, new AppointmentService.StringResultCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            AppointmentListResponse appointmentListResponse = new AppointmentListResponse();
                            appointmentListResponse.readFromXml(XmlUtils.createParser(result), "GetFutureAppointmentsResponse");
                            appointmentMap.get(orgId).addAll(appointmentListResponse.getAppointments());
                            if (successCounter.incrementAndGet() == appointmentMap.size()) {
                                // Route to selector or reset workflow based on whether any requests failed
                                if (failureCounter.get() == 0) {
                                    AppointmentLocationManager.selectNextArrival(context, appointmentMap);
                                } else {
                                    handleFetchFailure(context);
                                }
                            }
                        } catch (XmlPullParserException | IOException e) {
                            if (successCounter.incrementAndGet() == appointmentMap.size()) {
                                if (failureCounter.get() == 0) {
                                    AppointmentLocationManager.selectNextArrival(context, appointmentMap);
                                } else {
                                    handleFetchFailure(context);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(ServerResponse serverResponse) {
                        // The failure is recorded before the completion count so the last finisher
                        // sees it.
                        failureCounter.incrementAndGet();
                        if (successCounter.incrementAndGet() == appointmentMap.size()) {
                            handleFetchFailure(context);
                        }
                    }
                });
            }
        } else {
            // No patient access has arrival access, so monitoring stops and the workflow is
            // released with a null result.
            AppointmentArrivalMonitoringManager.stopAnyMonitoring(context); // Stop monitoring existing appt
            notifyAppointmentUpdated(context, null);
        }
    }

    // Handles an arrival for a monitored appointment that is within its arrival window
    public static void handleArrival(Context context, MonitoredForArrivalAppointment appointment) {

        // An appointment outside its arrival window is ignored and stays monitored.
        if (appointment == null || !appointment.isInArrivalWindow()) {
            return;
        }

        // remove from monitored
        AppointmentArrivalMonitoringManager.stopMonitoring(context, appointment);

        processArrival(context, appointment);
    }

    // endregion

    // region Notification Helpers

    /**
     * Handles failure to fetch future appointments
     */
    private static void handleFetchFailure(Context context) {
        AppointmentArrivalMonitoringManager.stopAnyMonitoring(context);
        notifyAppointmentUpdated(context, null);

        // The error is only shown when the user is not fully authenticated
        boolean isOnline = WPAPIUserManager.getAuthenticationStatus() == WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED;
        if (!isOnline) {
            Toast.makeText(context, R.string.wp_generic_servererror, Toast.LENGTH_LONG).show();
        }
    }

    public static void notifyAppointmentUpdated(Context context, MonitoredForArrivalAppointment appt) {
        final Intent intent = new Intent("APPOINTMENT_ARRIVAL_MONITORED_APPOINTMENT_UPDATED");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        // Every workflow outcome passes through here, which is what allows startWorkflow to run
        // again.
        setWorkflowStarted(false);
        
        if (workflowListener != null) {
            workflowListener.didFinishUpdate(appt);
        }

        // Switch the listener back to default
        workflowListener = createDefaultListener();
    }

    /**
     * Shows the arrival notification
     *
     * @param context Context of call
     * @param isWrongOrg Flag indicating the current logged in user belongs to the wrong provider
     */
    private static void showArrivalNotification(Context context, MonitoredForArrivalAppointment appointment, String orgId, boolean isWrongOrg) {
        String title = context.getString(R.string.app_name);
        String message = isWrongOrg ? context.getString(R.string.wp_geofence_wrong_provider_error) : context.getString(R.string.wp_geofence_correct_time_dwell_message);
        Intent intent = IntentUtils.createIntent(context, orgId, "");

        // The arrived appointment travels with the notification as its encrypted JSON.
        intent.putExtra("epic.mychart.android.library.device.notificationactivity#arrivedappt", appointment.getEncryptedJson());

        NotificationUtil.showNotification(
                context,
                title,
                message,
                199,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The pending update flag is released once the notification has been posted.
        setUpdating(false);
    }

    // endregion

    // region Arrival handling, checkin, etc. helpers

    /**
     * Contains the logic for processing an arrival for a monitored appointment
     *
     * @param context Context of call
     */
    public static void processArrival(Context context, MonitoredForArrivalAppointment appointment) {
        // The in-memory pending appointment is cleared before branching, so startWorkflow will not
        // replay this arrival.
        setMonitoredAppointment(null);

        boolean isOnline = WPAPIUserManager.getAuthenticationStatus() == WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED;

        boolean isAppInForeground = MyChartManager.isAppInForeground();

        String appMonitoredOrgId = appointment.getOrgId();
        String appMonitoredFirstUserId = appointment.getFirstUserId();
        // Fully authenticated user
        if (isOnline) {

            // Identifier of the first user in the organization context
            String fhirId = null;

            IPEOrganizationContext context_fhirid = ContextProvider.getInstance().getOrganizationContext();
            if (context_fhirid != null) {
                List<? extends IPEUser> fhirUserList = context_fhirid.getUsers();
                if (fhirUserList != null) {
                    IPEUser activeFhirUser = fhirUserList.get(0);
                    if (activeFhirUser != null) {
                        fhirId = activeFhirUser.getIdentifier();
                    }
                }
            }

            boolean orgIdMatches = !StringUtilities.isEmpty(appMonitoredOrgId)
                    && PushNotificationHelper.matchesServer(appMonitoredOrgId);
            boolean userIdsMatch = !StringUtilities.isEmpty(fhirId)
                    && !StringUtilities.isEmpty(appMonitoredFirstUserId)
                    && fhirId.equalsIgnoreCase(appMonitoredFirstUserId);


            // In the foreground, a correct org with the wrong user does nothing. In the
            // background, that same case also shows no notification.
            if (isAppInForeground) {
                // If correct provider and user, then go ahead with proxy or manual arrival
                if (orgIdMatches) {
                    if (userIdsMatch) {
                        // From an activity, open the check-in directly; otherwise broadcast the arrival
                        if (context instanceof AppCompatActivity || context instanceof Activity) {
                            WPAppointmentSelfArrivalMechanism selfArrivalMechanism = appointment.getSelfArrivalMechanism();

                            Intent checkInIntent = createCheckInIntentWithAppointment(
                                    context,
                                    appointment.getCsn(),
                                    appointment.getDisplayTime(),
                                    appointment.getPatient(),
                                    selfArrivalMechanism == WPAppointmentSelfArrivalMechanism.BLUETOOTH_BEACONS,
                                    selfArrivalMechanism == WPAppointmentSelfArrivalMechanism.USER_INITIATED,
                                    true,
                                    appointment
                            );

                            // makeIntent's result is checked before starting, so a null intent
                            // starts nothing.
                            if (checkInIntent != null) {
                                context.startActivity(checkInIntent);
                            }
                        } else {
                            Intent foregroundIntent = new Intent("epic.mychart.android.library.location.ARRIVED");
                            foregroundIntent.putExtra("appt", appointment.getEncryptedJson());
                            context.sendOrderedBroadcast(foregroundIntent, null);
                        }
                    }
                } else {
                    // Wrong org case
                    showArrivalNotification(context, appointment, appMonitoredOrgId, true);
                }
            }
            // Background case
            else {
                // If correct provider and correct user, display notification to prompt check-in
                if (orgIdMatches && userIdsMatch) {
                    showArrivalNotification(context, appointment, appMonitoredOrgId, false);
                }
                // Wrong provider
                else if (!orgIdMatches) {
                    showArrivalNotification(context, appointment, appMonitoredOrgId, true);
                }
            }
        }
        // User not fully authenticated
        else {
            // A user who is not fully authenticated gets the standard arrival prompt, with no org
            // or user check.
            showArrivalNotification(context, appointment, appMonitoredOrgId, false);
        }
    }

    // endregion

    /**
     * Listener notified when the appointment arrival workflow finishes
     */
    public interface UpdateListener {
        void didFinishUpdate(IWPAppointment appointment);
    }

    /**
     * Handler invoked when the user arrives for a monitored appointment
     */
    public interface ArrivalHandler {
        void onArrival(Context context, MonitoredForArrivalAppointment appointment);
    }

    /**
     * Listener notified about the outcome of the check-in workflow
     */
    public interface CheckInListener {
        void didCancelCheckInWorkflow();

        void didFinishCheckInWorkflow(IWPAppointment.WPAppointmentArrivalStatus status);
    }
}
