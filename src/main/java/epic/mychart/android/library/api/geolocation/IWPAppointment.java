package epic.mychart.android.library.api.geolocation;

import epic.mychart.android.library.api.general.WPAppointmentSelfArrivalMechanism;
import epic.mychart.android.library.api.patient.IWPPatient;

import java.util.Date;

/**
 * An interface which represents the data related to an appointment
 */
public interface IWPAppointment {
    /**
     * @return The method used to determine when a patient has arrived for this appointment.
     */
    WPAppointmentSelfArrivalMechanism getSelfArrivalMechanism();
    /**
     * @return The date and time at which the appointment should be displayed in the UI, don't use as start time
     */
    Date getDisplayTime();

    /**
     * @return The date and time at which the appointment is scheduled to begin
     */
    Date getAppointmentStartTime();

    /**
     * @return The end date and time of an appointment arrival window.
     */
    Date getArrivalWindowEndTime();

    /**
     * @return The start date and time of an appointment arrival window.
     */
    Date getArrivalWindowStartTime();

    /**
     * @return The CSN of the appointment
     */
    String getCsn();

    /**
     * @return The patient the appointment is scheduled for
     */
    IWPPatient getPatient();

    /**
     * Represents the status reported at the conclusion of an appointment arrival check-in workflow.
     */
    enum WPAppointmentArrivalStatus {
        /**
         * An error has occurred while calling Check-In; the arrival status is not known.
         */
        ERROR,
        /**
         * Check-In was successful; the user is signed in.
         */
        SIGNED_IN,
        /**
         * Check-in was successful; the user is checked in.
         */
        CHECKED_IN
    }
}
