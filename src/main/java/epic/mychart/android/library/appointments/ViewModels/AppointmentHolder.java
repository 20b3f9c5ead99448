/*
 * Pairs an appointment with a join flag fixed at construction; the appointment is a public final
 * field and the flag is read only through isAutoJoin.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;

public class AppointmentHolder {
    public final Appointment appointment;
    private boolean autoJoin;
    public AppointmentHolder(Appointment appointment, boolean autoJoin) {
        this.appointment = appointment;
        this.autoJoin = autoJoin;
    }

    public boolean isAutoJoin() {
        return autoJoin;
    }
}
