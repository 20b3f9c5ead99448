/*
 * Builds one SurgicalCaseViewModel per surgical case of the appointment and publishes the list
 * through cases. populate clears the observable to null when there are no cases, so repopulating
 * from an appointment without cases does not keep an old list.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.SurgicalCase;

import java.util.ArrayList;
import java.util.List;

public class SurgicalCasesViewModel implements AppointmentActionHandler {
    public final PEChangeObservable<List<SurgicalCaseViewModel>> cases;

    public SurgicalCasesViewModel() {
        cases = new PEChangeObservable<>(null);
    }

    @Override
    public void setCallback(Object listener) {
    }

    @Override
    public void populate(AppointmentHolder holder) {
        Appointment appt = holder.appointment;

        List<SurgicalCase> surgicalCases = appt.getSurgicalCases();
        // An empty list is treated like a missing one and publishes null rather than an empty
        // list.
        if (!hasSurgicalCases(holder) || surgicalCases == null || surgicalCases.size() == 0) {
            this.cases.setValue(null);
            return;
        }

        List<SurgicalCaseViewModel> viewModels = new ArrayList<>();
        for (SurgicalCase surgicalCase : surgicalCases) {
            // Every case is given the same time zone, the appointment's own.
            viewModels.add(new SurgicalCaseViewModel(surgicalCase, appt.getAppointmentTimeZone()));
        }
        this.cases.setValue(viewModels);
    }

    public static boolean hasSurgicalCases(AppointmentHolder holder) {
        List<SurgicalCase> cases = holder.appointment.getSurgicalCases();
        return cases != null && cases.size() > 0;
    }
}
