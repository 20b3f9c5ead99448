package epic.mychart.android.library.utilities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;

import java.util.Date;

/**
 * ArrivalFeatureUtil.java
 * <p>
 * Purpose: Check various parameters needed for the Self Arrival feature.
 * </p>
 */

public class ArrivalFeatureUtil
{

    /**
     * context must be non-null. Before API 28 the secure LOCATION_MODE setting is read, and a
     * missing setting counts as off.
     */
    public static boolean isLocationServiceEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isLocationEnabled();
        }
        else {
            int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            return mode != Settings.Secure.LOCATION_MODE_OFF;
        }
    }

    /**
     * Determine whether the user has enabled background location updates.
     *
     * @return Whether background location updates are enabled.
     */
    public static boolean isBackgroundLocationEnabled()
    {
        // API 29 and later use a separate key. A value stored under the older key before an OS
        // upgrade is not read. An unset key reads as false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            return AppPreferences.getBooleanWithDefault(SessionUtil.getBackgroundLocationPrefKeyQ(), false);
        }

        return AppPreferences.getBooleanWithDefault(SessionUtil.getBackgroundLocationPrefKey(), false);
    }

    /**
     * Determine whether the user has granted the permissions necessary to monitor location in the background for the user.
     *
     * @param context is the application's current context.
     * @return Whether the user has granted location permissions.
     */
    public static boolean hasLocationPermissions(Context context)
    {
        // The null check must stay first, since the later checks use context.
        if (context == null || !isArrivalMonitoringEnabled() || !isLocationServiceEnabled(context))
        {
            return false;
        }

        // API 31 and later need both background and fine location. API 29-30 need background only.
        // Earlier levels need fine only.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)
        {
            return PermissionUtil.isPermissionGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    && PermissionUtil.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            return PermissionUtil.isPermissionGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        return PermissionUtil.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Determine whether the user has enabled arrival monitoring.
     *
     * @return Whether arrival monitoring is enabled.
     */
    public static boolean isArrivalMonitoringEnabled()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            return AppPreferences.getBooleanWithDefault(SessionUtil.getArrivalMonitoringPrefKeyQ(), false);
        }

        return AppPreferences.getBooleanWithDefault(SessionUtil.getArrivalMonitoringPrefKey(), false);
    }

    /**
     * Checks the patient access list to see if any accounts use the Self Arrival feature.
     *
     * @return Whether any accounts have the Self Arrival feature enabled.
     */
    public static boolean hasArrivalMonitoredAppointment()
    {
        // An empty access list gives false.
        for (PatientAccess patient : Session.getPatientAccessList())
        {
            if (isArrivalEnabledForAccess(patient))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Check whether the given patient access meets all the requirements for getting Self Arrival appointments.
     * Meaning have access to Self Arrival feature and Appointment Review workflow.
     * @param patient PatientAccess to check feature access.
     * @return true if the patient has access to Self Arrival feature and Appointment Review workflow.
     */
    public static boolean isArrivalEnabledForAccess(PatientAccess patient)
    {
        if (patient == null)
        {
            return false;
        }

        // Both features must be available for the same patient index.
        return Session.hasAccessAt("GEOLOCATIONSELFARRIVAL", patient.getPatientIndex()) &&
                Session.hasAccessAt("APPTREVIEW", patient.getPatientIndex());
    }

    /**
     * Determine whether the device has Bluetooth.
     *
     * @return Whether the device has Bluetooth.
     */
    public static boolean hasBluetooth()
    {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    /**
     * Determine whether the device's Bluetooth is enabled.
     *
     * @return Whether Bluetooth is enabled on the device.
     */
    public static boolean isBluetoothEnabled()
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * appointment must be non-null. Any failing check excludes it from monitoring.
     */
    public static boolean shouldMonitorForArrival(Appointment appointment)
    {
        if (appointment.hasComponentAppointments()) {
            return false;
        }

        if (appointment.isDepartmentUnavailable())
        {
            return false;
        }

        if (appointment.getArrivalStatus() != Appointment.ArrivalStatus.DEFAULT)
        {
            return false;
        }

        if (appointment.isTelemedicine())
        {
            return false;
        }

        // The read-only check applies only when H2G is enabled.
        if (Session.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED))
        {
            if(appointment.getPrimaryOrgInfo().isReadOnly())
            {
                return false;
            }
        }

        if (appointment.isTimeTbd() || appointment.isTimeNull())
        {
            return false;
        }

        // Either usable coordinates or a visible department name is enough.
        if (!ArrivalFeatureUtil.hasCoordinates(appointment) && !ArrivalFeatureUtil.hasFacilityAddress(appointment))
        {
            return false;
        }

        if (appointment.getAdjustedStartDateTime() == null)
        {
            return false;
        }

        // This is the end of the future window, not the current time. An appointment qualifies if
        // it starts before this or is already inside its arrival window.
        Date now = AppointmentService.getFutureWindowEnd();
        // This object is built only to evaluate isInArrivalWindow and is not stored.
        MonitoredForArrivalAppointment monitoredForArrivalAppointment = new MonitoredForArrivalAppointment(appointment, 0);
        return (appointment.getAdjustedStartDateTime().before(now) || monitoredForArrivalAppointment.isInArrivalWindow());
    }


    /**
     * Same means equal CSN and start time, then a location match. Exact coordinates are compared
     * if the monitored appointment has them. Otherwise the iBeacon UUID, major and minor values
     * are compared. With neither, the result is false.
     */
    public static boolean isSameAsMonitoredAppointment(Appointment appointment, Context context)
    {
        boolean isSame = false;

        if (appointment.hasComponentAppointments()) {
            return isSame;
        }

        MonitoredForArrivalAppointment monitoredAppointment = AppointmentArrivalMonitoringManager.getCurrentAppointment(context);
        if (monitoredAppointment == null)
        {
            return isSame;
        }

        MonitoredForArrivalAppointment monitoredForArrivalAppointment = new MonitoredForArrivalAppointment(appointment, Session.getLocalUserIndex());
        if (!monitoredAppointment.getCsn().equals(monitoredForArrivalAppointment.getCsn()))
        {
            return isSame;
        }

        if (!monitoredAppointment.getAppointmentStartTime().equals(monitoredForArrivalAppointment.getAppointmentStartTime()))
        {
            return isSame;
        }

        if (hasValidCoordinates(monitoredAppointment)) {
            if (monitoredForArrivalAppointment.getGeofence() != null && monitoredAppointment.getGeofence() != null)
            {
                double monitoredLatitude = monitoredAppointment.getGeofence().getLatitude();
                double monitoredLongitude = monitoredAppointment.getGeofence().getLongitude();
                double coordsLatitude = monitoredForArrivalAppointment.getGeofence().getLatitude();
                double coordsLongitude = monitoredForArrivalAppointment.getGeofence().getLongitude();
                // Exact double comparison, so both geofences must come from identical values.
                if (monitoredLatitude == coordsLatitude && monitoredLongitude == coordsLongitude)
                {
                    isSame = true;
                }
            }
        }
        else if (hasLocationName(monitoredAppointment)) {
            String monitoredIBeaconUuid = monitoredAppointment.getIBeaconUuid();
            String coordsIBeaconUuid = monitoredForArrivalAppointment.getIBeaconUuid();
            if (StringUtilities.isEmpty(monitoredIBeaconUuid))
            {
                return isSame;
            }
            if (StringUtilities.isEmpty(coordsIBeaconUuid))
            {
                return isSame;
            }
            if (!monitoredIBeaconUuid.equalsIgnoreCase(coordsIBeaconUuid))
            {
                return isSame;
            }

            String monitoredIBeaconMajor = monitoredAppointment.getIBeaconMajorValue();
            String coordsIBeaconMajor = monitoredForArrivalAppointment.getIBeaconMajorValue();

            // Major and minor are matched one-sidedly. An empty monitored value matches anything.
            // A set monitored value needs an equal, case-insensitive candidate value.
            if (StringUtilities.isEmpty(monitoredIBeaconMajor) && StringUtilities.isEmpty(coordsIBeaconMajor))
            {
                isSame = true;
                return isSame;
            }

            if (!StringUtilities.isEmpty(monitoredIBeaconMajor) && StringUtilities.isEmpty(coordsIBeaconMajor))
            {
                return isSame;
            }

            if (StringUtilities.isEmpty(monitoredIBeaconMajor) && !StringUtilities.isEmpty(coordsIBeaconMajor))
            {
                isSame = true;
                return isSame;
            }

            if (!monitoredIBeaconMajor.equalsIgnoreCase(coordsIBeaconMajor))
            {
                return isSame;
            }

            String monitoredIBeaconMinor = monitoredAppointment.getIBeaconMinorValue();
            String coordsIBeaconMinor = monitoredForArrivalAppointment.getIBeaconMinorValue();

            if (StringUtilities.isEmpty(monitoredIBeaconMinor) && StringUtilities.isEmpty(coordsIBeaconMinor))
            {
                isSame = true;
                return isSame;
            }

            if (!StringUtilities.isEmpty(monitoredIBeaconMinor) && StringUtilities.isEmpty(coordsIBeaconMinor))
            {
                return isSame;
            }

            if (StringUtilities.isEmpty(monitoredIBeaconMinor) && !StringUtilities.isEmpty(coordsIBeaconMinor))
            {
                isSame = true;
                return isSame;
            }

            if (!monitoredIBeaconMinor.equalsIgnoreCase(coordsIBeaconMinor))
            {
                return isSame;
            }

            isSame = true;
        }


        return isSame;
    }

    /**
     * Set the user's arrival monitoring preference.
     *
     * @param isEnabled Whether arrival monitoring should be enabled.
     */
    public static void setArrivalMonitoringEnabled(boolean isEnabled)
    {
        // Writes only the key for the running API level, the same key isArrivalMonitoringEnabled
        // reads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            AppPreferences.putBoolean(SessionUtil.getArrivalMonitoringPrefKeyQ(), isEnabled);
        }
        else {
            AppPreferences.putBoolean(SessionUtil.getArrivalMonitoringPrefKey(), isEnabled);
        }
    }

    /**
     * Stores that background location updates are enabled for the user.
     */
    public static void enableArrivalMonitoring()
    {
        // Sets the flag read by isBackgroundLocationEnabled, not the one read by
        // isArrivalMonitoringEnabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            AppPreferences.putBoolean(SessionUtil.getBackgroundLocationPrefKeyQ(), true);
        } else {
            AppPreferences.putBoolean(SessionUtil.getBackgroundLocationPrefKey(), true);
        }
    }

    /**
     * Determine whether the specified appointment meets the criteria for allowing a patient to update their
     * arrival status
     *
     * @param appointment The appointment object
     * @return Whether the appointment has a facility name.
     */
    public static boolean hasFacilityAddress(Appointment appointment)
    {
        // A hidden department counts as having no address even when it is named.
        // getPrimaryDepartment must be non-null.
        return !(appointment.isDepartmentHidden() || StringUtilities.isEmpty(appointment.getPrimaryDepartment().getName()));
    }

    /**
     * Determine whether the specified appointment meets the criteria for allowing a patient to update their
     * arrival status
     *
     * @param appointment The appointment object
     * @return Whether the appointment has a ibeacon id
     */
    public static boolean hasLocationName(MonitoredForArrivalAppointment appointment)
    {
        return !StringUtilities.isEmpty(appointment.getIBeaconUuid());
    }

    /**
     * Determine whether the specified appointment meets the criteria for allowing a patient to update their
     * arrival status
     *
     * @param appointment The appointment object
     * @return Whether the appointment has coordinates available.
     */
    public static boolean hasCoordinates(Appointment appointment)
    {
        // A schedulable department is treated as having no coordinates. Only (0, 0) counts as
        // unset; a zero in one axis is still valid.
        if (appointment.isDepartmentSchedulable())
        {
            return false;
        }
        if (appointment.getLatLng() == null)
        {
            return false;
        }
        return appointment.getLatLng().latitude != 0 || appointment.getLatLng().longitude != 0;
    }

    public static boolean hasValidCoordinates(MonitoredForArrivalAppointment appointment) {
        boolean validCoordinates = false;

        // Same (0, 0) rule. The center must also be non-null.
        if (appointment.getGeofence() != null && appointment.getGeofence().getCenter() != null) {
            if (appointment.getGeofence().getLatitude() != 0 || appointment.getGeofence().getLongitude() != 0)
                validCoordinates = true;
        }

        return validCoordinates;
    }


    // region Onboarding and setup state

    /** Beacon monitoring needs the BLE scanner API (API 21 and later). */
    public static boolean isDeviceVersionSupported()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Automatic arrival always needs the user's arrival setting to be turned on. */
    public static boolean isFeatureSettingRequired()
    {
        return true;
    }

    public static boolean isOnboardingShown()
    {
        return AppPreferences.getBooleanWithDefault(SessionUtil.getArrivalOnboardingShownKey(), false);
    }

    /** Records that the arrival onboarding has been shown to the current user. */
    public static void onOnboardingStarted()
    {
        AppPreferences.putBoolean(SessionUtil.getArrivalOnboardingShownKey(), true);
    }

    /** Onboarding is complete once it has been shown and the user turned arrival monitoring on. */
    public static boolean hasCompletedOnboarding()
    {
        return isOnboardingShown() && isArrivalMonitoringEnabled();
    }

    /** Users who have already seen the onboarding go straight to the permissions screen. */
    public static boolean shouldShowPermissions()
    {
        return isOnboardingShown();
    }

    /** True when a setting needed for automatic arrival is still off. */
    public static boolean hasMissingSetupRequirement()
    {
        if (!isArrivalMonitoringEnabled() || !isBackgroundLocationEnabled())
        {
            return true;
        }
        return Session.isUsingBluetoothBeacons() && !isBluetoothEnabled();
    }

    // endregion

    // region Appointment eligibility

    private static boolean hasBeaconData(Appointment appointment)
    {
        return appointment != null && appointment.getPrimaryDepartment() != null
                && !StringUtilities.isEmpty(appointment.getPrimaryDepartment().getIbeaconUuid());
    }

    /** Beacon arrival: the organization uses beacons, the department has a beacon UUID and is not excluded from beacons. */
    public static boolean isBeaconArrivalEnabled(Appointment appointment)
    {
        return Session.isUsingBluetoothBeacons() && hasBeaconData(appointment) && !appointment.isDepartmentHidden();
    }

    /** Geofence arrival: the appointment has usable coordinates. */
    public static boolean isGeofenceArrivalEnabled(Appointment appointment)
    {
        return appointment != null && hasCoordinates(appointment);
    }

    public static boolean isBluetoothArrivalEligible(Appointment appointment)
    {
        return isBeaconArrivalEnabled(appointment);
    }

    /** Geofence eligibility applies only when beacon arrival does not. */
    public static boolean isGeofenceArrivalEligible(Appointment appointment)
    {
        return !isBeaconArrivalEnabled(appointment) && isGeofenceArrivalEnabled(appointment);
    }

    /** Here-to-check (user initiated) arrival is allowed for the appointment. */
    public static boolean isHereToCheckEligible(Appointment appointment)
    {
        return appointment != null && appointment.isUserInitiatedArrivalAllowed();
    }

    /** The current patient has the self-arrival security point. */
    public static boolean isOnlineHereToCheckEnabled()
    {
        return Session.hasAccessForCurrent("GEOLOCATIONSELFARRIVAL");
    }

    /** The current patient can open the check-in web page. */
    public static boolean hasArrivalWebpageAccess(Appointment appointment)
    {
        return appointment != null && Session.hasAccessForCurrent("ECHECKIN");
    }

    /** Location permissions are granted, and Bluetooth is on when beacon arrival is used. */
    public static boolean isAtRequiredSettingLevel(Appointment appointment, Context context)
    {
        if (!hasLocationPermissions(context))
        {
            return false;
        }
        return !isBeaconArrivalEnabled(appointment) || isBluetoothEnabled();
    }

    // endregion

    // region Monitored appointment

    public static boolean isBeaconMonitored(MonitoredForArrivalAppointment appointment)
    {
        return appointment != null && hasLocationName(appointment);
    }

    public static boolean usesBeaconArrival(MonitoredForArrivalAppointment appointment)
    {
        return isBeaconMonitored(appointment);
    }

    public static boolean isGeofenceMonitored(MonitoredForArrivalAppointment appointment)
    {
        return appointment != null && !isBeaconMonitored(appointment) && hasValidCoordinates(appointment);
    }

    private static boolean isBeforeWindowEnd(MonitoredForArrivalAppointment appointment)
    {
        long end = appointment.getArrivalWindowEndMillis();
        return end <= 0 || System.currentTimeMillis() <= end;
    }

    /** Beacon monitoring applies and the arrival window has not ended. */
    public static boolean isInRangeForBle(MonitoredForArrivalAppointment appointment)
    {
        return isBeaconMonitored(appointment) && isBeforeWindowEnd(appointment);
    }

    /** Geofence monitoring applies and the arrival window has not ended. */
    public static boolean isInRangeForGeolocation(MonitoredForArrivalAppointment appointment)
    {
        return isGeofenceMonitored(appointment) && isBeforeWindowEnd(appointment);
    }

    // endregion

}
