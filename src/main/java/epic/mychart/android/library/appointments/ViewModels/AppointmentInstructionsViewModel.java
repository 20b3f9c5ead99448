/*
 * Holds one instruction block for display: a header plus an InstructionItem that pairs text with a
 * flag marking the richer instruction source. The block is filled from an appointment through
 * setAppointment, bindData or updateInstructions, or from a surgical case through its constructor.
 * Each route picks the header and the text source differently. The static checks mirror the
 * selection logic, so callers can skip empty blocks before building one.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.SurgicalCase;
import epic.mychart.android.library.customobjects.DisplayText;

public class AppointmentInstructionsViewModel implements BaseAppointmentViewModel {

    public final PEChangeObservable<InstructionItem> instructions = new PEChangeObservable<>(null);
    public final PEChangeObservable<DisplayText> header = new PEChangeObservable<>(null);

    /**
     * Immutable pair. isPrimary is true only for an appointment's HTML instructions or a surgical
     * case's getPatientInstructions text.
     */
    public static class InstructionItem {
        public final DisplayText text;
        public final boolean isPrimary;

        /**
         * Checks in order: a surgery visit always gets the default surgery banner, then the HTML
         * instructions, then the visit description; otherwise null. hasInstructions tests the same
         * three conditions, so when it returns true this returns an item.
         */
        public static InstructionItem createInstruction(Appointment appointment) {
            if (appointment.isSurgeryVisit()) {
                return new InstructionItem(new DisplayText.ExternalBanner(R.string.wp_future_appointment_default_surgery_patient_instructions), false);
            }
            else if (!StringUtils.isBlank(appointment.getHtmlPatientInstructions())) {
                return new InstructionItem(new DisplayText.StaticText(appointment.getHtmlPatientInstructions()), true);
            }
            else if (!StringUtils.isBlank(appointment.getVisitDescription())) {
                return new InstructionItem(new DisplayText.StaticText(appointment.getVisitDescription()), false);
            }
            return null;
        }

        private InstructionItem(DisplayText text, boolean isPrimary) {
            this.text = text;
            this.isPrimary = isPrimary;
        }
    }

    public AppointmentInstructionsViewModel() {
    }

    /**
     * The header is always the surgical banner. The instructions prefer getPatientInstructions,
     * marked primary, over the plain text, and are null when both are blank, in line with
     * hasSurgicalInstructions.
     */
    public AppointmentInstructionsViewModel(SurgicalCase surgicalCase) {
        header.setValue(new DisplayText.ExternalBanner(R.string.wp_appointment_surgical_instructions));

        if (!StringUtils.isBlank(surgicalCase.getPatientInstructions())) {
            instructions.setValue(new InstructionItem(new DisplayText.StaticText(surgicalCase.getPatientInstructions()), true));
        } else if (!StringUtils.isBlank(surgicalCase.getPlainPatientInstructions())) {
            instructions.setValue(new InstructionItem(new DisplayText.StaticText(surgicalCase.getPlainPatientInstructions()), false));
        } else {
            instructions.setValue(null);
        }
    }

    public static boolean hasSurgicalInstructions(SurgicalCase surgicalCase) {
        return !StringUtils.isBlank(surgicalCase.getPatientInstructions()) ||
                !StringUtils.isBlank(surgicalCase.getPlainPatientInstructions());
    }

    public static boolean hasInstructions(Appointment appointment) {
        if (appointment.isSurgeryVisit()) {
            return true;
        }
        else if (!StringUtils.isBlank(appointment.getHtmlPatientInstructions())) {
            return true;
        }
        else return !StringUtils.isBlank(appointment.getVisitDescription());
    }

    public static boolean isInstructionsEligible(AppointmentItemContext context) {
        return AppointmentInstructionsViewModel.hasInstructions(context.appointment);
    }

    /**
     * Sets the appointment that this view model is displaying
     * @param appointment the appointment to display
     */
    public void setAppointment(Appointment appointment) {
        // The header here is the appointment's own display title, not the fixed banner that
        // bindData uses.
        header.setValue(appointment.getDisplayTitle());
        instructions.setValue(InstructionItem.createInstruction(appointment));
    }

    @Override
    public void setCallback(Object context) {}

    @Override
    public void bindData(AppointmentItemContext context) {
        if (!AppointmentInstructionsViewModel.isInstructionsEligible(context)) {
            return;
        }

        header.setValue(new DisplayText.ExternalBanner(R.string.wp_future_appointment_patient_instructions_header_title));

        instructions.setValue(InstructionItem.createInstruction(context.appointment));
    }

    /**
     * No surgery default is tried here, so a surgery visit with no HTML and no description ends
     * with null instructions. The header is left unchanged.
     */
    public void updateInstructions(Appointment appointment) {
        if (!StringUtils.isBlank(appointment.getHtmlPatientInstructions())) {
            instructions.setValue(new InstructionItem(new DisplayText.StaticText(appointment.getHtmlPatientInstructions()), true));
        }
        else if (!StringUtils.isBlank(appointment.getVisitDescription())) {
            instructions.setValue(new InstructionItem(new DisplayText.StaticText(appointment.getVisitDescription()), false));
        } else {
            instructions.setValue(null);
        }
    }
}
