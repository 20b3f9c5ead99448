package epic.mychart.android.library.appointments.Views;

import epic.mychart.android.library.appointments.ViewModels.AppointmentActionHandler;

/**
 * Defines a view that is bound to an action handler.
 */
public interface AppointmentInfoBinding {

    /**
     * Single binding entry point; the view routes its actions to this handler.
     */
    void setViewModel(AppointmentActionHandler handler);
}
