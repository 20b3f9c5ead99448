package epic.mychart.android.library.appointments.ViewModels;

/**
 * A base interface for appointment view models with callbacks.
 */
public interface BaseAppointmentViewModel {
    void bindData(AppointmentItemContext itemContext);

    /**
     * Takes Object so each implementation can keep only the listener type it expects.
     */
    void setCallback(Object callback);
}
