package epic.mychart.android.library.appointments.ViewModels;

/**
 * A section of the appointment details that is populated from an {@link AppointmentHolder}.
 */
public interface AppointmentActionHandler {
    void populate(AppointmentHolder holder);
    /**
     * Takes Object so each section can keep just the listener type it expects.
     */
    void setCallback(Object listener);
}
