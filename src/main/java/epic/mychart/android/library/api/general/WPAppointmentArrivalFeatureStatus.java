package epic.mychart.android.library.api.general;

/**
 * The state of the appointment arrival (check-in on arrival) feature, named as in
 * AppointmentArrivalFeatureStatus.
 */
public enum WPAppointmentArrivalFeatureStatus {
    /**
     * Keep these names matching AppointmentArrivalFeatureStatus, as the type comment says.
     */
    ENABLED,
    DISABLED,
    ONBOARDING_NOT_SHOWN,
    MISSING_SETUP_REQUIREMENT
}
