/*
 * Data of a telemedicine alert: the appointment's date and ID, and the provider's name.
 */
package epic.mychart.android.library.api.alerts;

/**
 * The alert of telemedicine.
 */
public interface IWPTelemedicineAlert extends IWPAlert {
    IWPFormattedDate getAppointmentDate();

    String getAppointmentId();

    String getProviderName();
}
