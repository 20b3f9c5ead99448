/*
 * Shows a cancellation request prompt for an appointment that is not yet scheduled and whose model
 * allows a cancel request. It takes no listener and sets only promptText, which populate leaves
 * untouched when the gate fails.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;

public class CancellationRequestSectionViewModel implements AppointmentActionHandler {
    public final PEChangeObservable<DisplayText> promptText;

    public CancellationRequestSectionViewModel() {
        promptText = new PEChangeObservable<>(null);
    }

    @Override
    public void setCallback(Object listener) {

    }

    @Override
    public void populate(AppointmentHolder holder) {
        if (!canShowCancellationRequest(holder)) return;

        promptText.setValue(new DisplayText.ExternalBanner(R.string.wp_appointment_cancellation_request_prompt));
    }

    /**
     * Scheduled appointments are ruled out first, so canCancelRequest decides only for unscheduled
     * ones.
     */
    public static boolean canShowCancellationRequest(AppointmentHolder holder) {
        Appointment appointment = holder.appointment;

        // Don't show for scheduled appointments.
        if (appointment.isScheduled()) return false;

        // Otherwise, defer to appointment model logic.
        return appointment.canCancelRequest();
    }
}
