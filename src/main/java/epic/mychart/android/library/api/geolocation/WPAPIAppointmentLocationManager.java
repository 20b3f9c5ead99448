package epic.mychart.android.library.api.geolocation;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.general.WPAppointmentArrivalFeatureStatus;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.utilities.ArrivalFeatureUtil;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * A wrapper class to make the functionality of the MyChart appointment arrival manager available to
 * outside modules.
 */
public class WPAPIAppointmentLocationManager {
    /**
     * The {@link Intent} action used to notify when the appointment arrival feature has been disabled.
     */
    public static final String APPOINTMENT_ARRIVAL_SETTING_CHANGED = "APPOINTMENT_ARRIVAL_SETTING_CHANGED";

    /**
     * The private constructor that declares this class should not be initialized.
     **/
    private WPAPIAppointmentLocationManager() { }

    /**
     * Disables the appointment arrival (geolocation) feature.
     * @param context A context that can be used throughout this method call.
     * @see #getAppointmentArrivalFeatureStatus(Context)
     */
    public static void disableAppointmentArrivalFeature(Context context){
        // The setting is turned off before monitoring stops, so anything that checks the setting
        // while monitoring shuts down already sees the feature as disabled.
        ArrivalFeatureUtil.setArrivalMonitoringEnabled(false);
        AppointmentArrivalMonitoringManager.stopAllMonitoring(context);

        // Notify any listeners that an appointment arrival setting has changed.
        Intent intent = new Intent(APPOINTMENT_ARRIVAL_SETTING_CHANGED);
        // The broadcast goes out last, so listeners observe the disabled setting and stopped
        // monitoring. This sends through the local broadcast manager, so only in-process receivers
        // get it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Gets the current status of the appointment arrival feature.
     * @param context A context that can be used throughout this method call.
     * @return the status of the appointment arrival feature.
     */
    public static WPAppointmentArrivalFeatureStatus getAppointmentArrivalFeatureStatus(Context context){
        // Maps by enum constant name. Every internal feature status must have a constant of the
        // same name in WPAppointmentArrivalFeatureStatus, otherwise valueOf throws
        // IllegalArgumentException.
        return WPAppointmentArrivalFeatureStatus.valueOf(AppointmentLocationManager.getFeatureStatus(context).name());
    }

    /**
     * Retrieves the appointment that is actively being monitored for arrival status.
     * @param applicationContext The application context creating this request.
     * @return The appointment being monitored for arrival.
     */
    public static IWPAppointment getCurrentMonitoredAppointment(Context applicationContext){
        return AppointmentArrivalMonitoringManager.getCurrentAppointment(applicationContext);
    }

    /**
     * This method removes the appointment arrival check-in listener set previously.
     */
    public static void removeAppointmentArrivalCheckInListener() {
        AppointmentLocationManager.clearCheckInListener();
    }

    /**
     * This method checks to see whether or not monitoring for arrival to appointments is allowed. Access may be denied
     * for several reasons: the user is not authenticated, the server lacks the feature, the device is not supported,
     * security is missing, the feature setting is disabled, or the app lacks permissions.
     *
     * @param context A context that can be used throughout this method call.
     * @return a {@link WPAccessResult} describing the accessibility of monitoring for appointment arrival.
     */
    public static WPAccessResult accessResultForAppointmentMonitoring(Context context) {
        // The order of checks sets which reason is reported when several apply. Authentication and
        // server support are checked before device support and security.
        if (!SessionUtil.isAuthenticated()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (!Session.hasFeature2017(AuthenticateResponse.Available2017Features.GEOLOCATION_SIGNIN)) {
            // The device version check applies only when beacons are in use. For geolocation, an
            // unsupported device version is not a reason to deny access.
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (Session.isUsingBluetoothBeacons() && !ArrivalFeatureUtil.isDeviceVersionSupported())
            return WPAccessResult.DEVICE_VERSION_NOT_SUPPORTED;
        else if (!ArrivalFeatureUtil.hasArrivalMonitoredAppointment())
            return WPAccessResult.MISSING_SECURITY;
        else if (!ArrivalFeatureUtil.isFeatureSettingRequired())
            return WPAccessResult.ACCESS_ALLOWED;
        else if (!ArrivalFeatureUtil.isArrivalMonitoringEnabled()) {
            // When no feature setting is required, access is allowed before the setting and
            // permission checks, so in that mode app and location permissions are never checked
            // here.
            return WPAccessResult.FEATURE_SETTING_DISABLED;
        } else if (!ArrivalFeatureUtil.hasLocationPermissions(context)) {
            // Both the app permission check and fine location give the same result, so a caller
            // cannot tell which permission is missing.
            return WPAccessResult.MISSING_APP_PERMISSION;
        } else if (!PermissionUtil.isPermissionGranted(context,
                Manifest.permission.ACCESS_FINE_LOCATION))
            return WPAccessResult.MISSING_APP_PERMISSION;
        else
            return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * This method sets the appointment arrival check-in listener. The listener will be invoked
     * when the check-in workflow is finished or cancelled.
     * @param listener    The listener that will surface check-in notifications for appointment
     *                    arrival.
     */
    public static void setAppointmentArrivalCheckInListener(final IWPAppointmentArrivalCheckInListener listener){
        // Each call replaces any previous listener. The given listener is called without a null
        // check, so passing null causes a failure later, when the workflow reports back.
        AppointmentLocationManager.setCheckInListener(new AppointmentLocationManager.CheckInListener() {
            @Override
            public void didFinishCheckInWorkflow(IWPAppointment.WPAppointmentArrivalStatus status) {
                listener.didFinishCheckInWorkflow(status);
            }

            @Override
            public void didCancelCheckInWorkflow() {
                listener.didCancelCheckInWorkflow();
            }
        });
    }

    /**
     * Sends an asynchronous update request for the active appointment being monitored for arrival.
     * Does nothing if monitoring for appointment arrival is not allowed.
     * @param context    The context provided by the application that is invoking this method
     * @param callback    The callback used to notify of the status of the update request
     */
    public static void requestUpdateForMonitoredAppointment(Context context, final IWPMonitoredAppointmentUpdateCallback callback) {
        // When access is not allowed, the callback is never invoked, so callers must not wait on
        // it to release resources or finish a flow.
        if (WPAPIAppointmentLocationManager.accessResultForAppointmentMonitoring(context) == WPAccessResult.ACCESS_ALLOWED) {
            AppointmentLocationManager.startWorkflowWithListener(context, new AppointmentLocationManager.UpdateListener() {
                @Override
                public void didFinishUpdate(IWPAppointment appointment) {
                    callback.didFinishUpdate(appointment);
                }
            });
        }
    }

    /**
     * Listener that is notified when a check-in workflow for appointment arrival finishes or is cancelled.
     */
    public interface IWPAppointmentArrivalCheckInListener {
        /**
         * This method informs the listener that a check-in workflow has been completed.
         *
         * @param arrivalStatus    The arrival status that was reached at the end of the check-in workflow.
         */
        void didFinishCheckInWorkflow(IWPAppointment.WPAppointmentArrivalStatus arrivalStatus);

        /**
         * Method that is called when the check-in workflow has been cancelled.
         */
        void didCancelCheckInWorkflow();
    }

    /**
     * The callback that is notified when a self-arrival is detected for a monitored appointment.
     */
    public interface IWPAppointmentArrivalCallback {
        /**
         * Informs the listener that a self-arrival is detected for an appointment.
         *
         * @param context                      The context for which a self-arrival is detected.
         * @param appointmentBeingMonitored    Details about the appointment at which the user arrived.
         */
        void didArriveForMonitoredAppointment(Context context, IWPAppointment appointmentBeingMonitored);
    }

    /**
     * The callback contract to retrieve an update for a monitored appointment.
     */
    public interface IWPMonitoredAppointmentUpdateCallback {
        /**
         * Informs the listener that an update request for a monitored appointment has completed.
         *
         * @param updatedAppointment    The updated appointment.
         */
        void didFinishUpdate(IWPAppointment updatedAppointment);
    }
}
