/*
 * Pairs an appointment with a scheduled flag that is fixed at construction, so get-ready display
 * checks and view model binding receive both values as one argument.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;

public class AppointmentItemContext
{
    public Appointment appointment;

    private boolean isScheduled;

    public AppointmentItemContext(Appointment appointment, boolean isScheduled) {
        this.appointment = appointment;

        this.isScheduled = isScheduled;
    }

    public boolean isScheduled() {
        return this.isScheduled;
    }

}
