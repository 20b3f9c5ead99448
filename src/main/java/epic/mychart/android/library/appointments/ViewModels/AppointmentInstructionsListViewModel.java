/*
 * Builds the patient-instructions section for an appointment that has component appointments: a
 * fixed header plus one child view model for each appointment with something to show.
 * hasFutureInstructions gates bindData and looks only at the components. A parent with
 * instructions of its own but no qualifying component therefore shows nothing.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.ListUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;

import java.util.ArrayList;
import java.util.List;

public class AppointmentInstructionsListViewModel implements BaseAppointmentViewModel {

    public final PEChangeObservable<DisplayText> header = new PEChangeObservable<>(null);

    public final PEChangeObservable<List<AppointmentInstructionsViewModel>> instructionsList = new PEChangeObservable<>(null);

    public static boolean hasFutureInstructions(AppointmentItemContext context) {
        Appointment appointment = context.appointment;
        if (!appointment.hasComponentAppointments()) {
            return false;
        }
        return ListUtil.anyMatch(appointment.getComponentAppointments(), new ListUtil.IConditionalPredicate<Appointment>() {
            @Override
            public boolean test(Appointment value) {
                return AppointmentInstructionsViewModel.hasInstructions(value);
            }
        });
    }

    @Override
    public void setCallback(Object context) {

    }

    @Override
    public void bindData(AppointmentItemContext context) {
        // An ineligible context returns early, leaving any earlier header and list in place.
        if (!AppointmentInstructionsListViewModel.hasFutureInstructions(context)) {
            return;
        }

        header.setValue(new DisplayText.ExternalBanner(R.string.wp_future_appointment_patient_instructions_header_title));

        // The parent comes first and is filled by updateInstructions, which skips the surgery
        // default and leaves its header unset. Each qualifying component follows in order and is
        // filled by setAppointment, which uses its own title.
        List<AppointmentInstructionsViewModel> list = new ArrayList<>();
        if (AppointmentInstructionsViewModel.hasInstructions(context.appointment)) {
            AppointmentInstructionsViewModel viewModel = new AppointmentInstructionsViewModel();
            viewModel.updateInstructions(context.appointment);
            list.add(viewModel);
        }
        for (Appointment component : context.appointment.getComponentAppointments()) {
            if (AppointmentInstructionsViewModel.hasInstructions(component)) {
                AppointmentInstructionsViewModel viewModel = new AppointmentInstructionsViewModel();
                viewModel.setAppointment(component);
                list.add(viewModel);
            }
        }
        instructionsList.setValue(list);
    }
}
