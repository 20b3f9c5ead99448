package epic.mychart.android.library.api.general;

/**
 * An enumeration contract that represents the different mechanisms that can be used to self-arrive for an appointment.
 * This provides details for a user to understand how arrival to an appointment will be detected.
 */
public enum WPAppointmentSelfArrivalMechanism {
    /**
     * Self arrival is determined based on the user's geolocation.
     */
    GEOLOCATION,
    /**
     * Self arrival is determined based on bluetooth beacons.
     */
    BLUETOOTH_BEACONS,
    /**
     * Self-arrival is manually initiated by the user.
     */
    USER_INITIATED
}
