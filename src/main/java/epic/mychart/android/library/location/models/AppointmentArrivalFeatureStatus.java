package epic.mychart.android.library.location.models;

/**
 * The state of the appointment arrival detection feature for the current user and device.
 */
public enum AppointmentArrivalFeatureStatus
{
    /** The feature is on and monitoring can run. */
    ENABLED,
    /** The feature is off and its onboarding was never shown. */
    ONBOARDING_NOT_SHOWN,
    /** The feature is off because a setup requirement (permission, location, Bluetooth) is missing. */
    MISSING_SETUP_REQUIREMENT,
    /** The feature is off. */
    DISABLED
}
