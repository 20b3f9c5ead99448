/*
 * Data of an upcoming-appointment alert: its date, ID and provider, and whether user-initiated
 * arrival is allowed.
 */
package epic.mychart.android.library.api.alerts;

/**
 * The alert of upcoming appointments.
 */
public interface IWPUpcomingAppointmentsAlert extends IWPAlert {
    IWPFormattedDate getAppointmentDate();

    String getAppointmentId();

    String getProviderName();

    boolean isUserInitiatedArrivalAllowed();
}
