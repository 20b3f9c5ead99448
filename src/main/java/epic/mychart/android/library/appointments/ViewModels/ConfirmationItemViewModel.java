/*
 * Drives the confirmation item for an upcoming appointment. bindData stores the appointment, uses
 * isConfirmationAvailable to decide whether to set the item up, then adds a confirm button and
 * shows either the confirmed texts or the pending texts. confirmAppointment switches to the
 * loading state, calls AppointmentService, and on success marks the appointment confirmed locally;
 * on error it restores the button and reports to the ConfirmationListener passed through
 * setCallback. Each state override sets one of two text pairs, chosen by whether the appointment
 * has multiple components.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.itemlist.models.ListItemIcon;
import epic.mychart.android.library.utilities.Session;

public class ConfirmationItemViewModel extends FutureDetailItemViewModel implements BaseAppointmentViewModel {

    /**
     * Set by bindData and null before it; while null, confirmAppointment does nothing and the
     * state overrides use the single-appointment texts.
     */
    private Appointment appointment;
    /**
     * Optional receiver that is told only about failed confirmations.
     */
    private ConfirmationListener appointmentToConfirm;

    @Override
    public void setCallback(Object object) {
        // An object that is not a ConfirmationListener is ignored, and any listener set earlier is
        // kept.
        if(object instanceof ConfirmationListener) {
            this.appointmentToConfirm = (ConfirmationListener) object;
        }
    }

    @Override
    public void bindData(AppointmentItemContext context) {
        // Stored before the availability check, so even an item that is not set up still holds its
        // appointment.
        this.appointment = context.appointment;

        if(!isConfirmationAvailable(context)) {
            return;
        }
        // The state is refreshed first, then the button is set, then one of the two display states
        // is chosen below.
        refreshState();

        // Set up the confirm button
        setButton(new ListItemIcon(new DisplayText.ExternalBanner(R.string.wp_future_appointment_confirm_button_title), R.drawable.wp_icon_confirm));

        // An appointment that is already confirmed goes straight to the completed texts; any other
        // status shows the confirm button.
        if (context.appointment.getConfirmStatus() == Appointment.AppointmentConfirmStatus.Confirmed) {
            markActionComplete();
        } else {
            showButton();
        }
    }

    @Override
    public void markActionComplete() {
        // The parent's completion handling runs first, and the confirmed texts are set afterwards.
        super.markActionComplete();
        if (appointment != null && appointment.hasMultipleComponents()) {
            setDetailText(new DisplayText.ExternalBanner(R.string.wp_appointment_confirmation_multiple_item_confirmed_title));
            setTitleText(new DisplayText.ExternalBanner(R.string.wp_appointment_confirmation_item_confirmed_message_panels));
        } else {
            setDetailText(new DisplayText.ExternalBanner(R.string.wp_appointment_confirmation_item_confirmed_title));
            setTitleText(new DisplayText.ExternalBanner(R.string.wp_appointment_confirmation_item_confirmed_message));
        }
    }

    @Override
    public void showButton() {
        super.showButton();
        // Uses the same text pairs as startLoading, so the pending and loading states read alike
        // and differ only in the parent's handling.
        if (appointment != null && appointment.hasMultipleComponents()) {
            setDetailText(new DisplayText.ExternalBanner(R.string.wp_future_appointment_not_confirmed_multiple_detail_title));
            setTitleText(new DisplayText.ExternalBanner(R.string.wp_future_appointment_not_confirmed_multiple_detail_message));
        } else {
            setDetailText(new DisplayText.ExternalBanner(R.string.wp_future_appointment_not_confirmed_detail_title));
            setTitleText(new DisplayText.StringTypeText(CustomStrings.StringType.APPOINTMENT_CONFIRM_DETAILS));
        }
    }

    @Override
    public void startLoading() {
        super.startLoading();
        // Mirrors showButton's texts, so starting a request changes only what the parent's
        // startLoading sets.
        if (appointment != null && appointment.hasMultipleComponents()) {
            setDetailText(new DisplayText.ExternalBanner(R.string.wp_future_appointment_not_confirmed_multiple_detail_title));
            setTitleText(new DisplayText.ExternalBanner(R.string.wp_future_appointment_not_confirmed_multiple_detail_message));
        } else {
            setDetailText(new DisplayText.ExternalBanner(R.string.wp_future_appointment_not_confirmed_detail_title));
            setTitleText(new DisplayText.StringTypeText(CustomStrings.StringType.APPOINTMENT_CONFIRM_DETAILS));
        }
    }

    /**
     * Calls AppointmentService to confirm an appointment
     */
    public void confirmAppointment() {
        // Without a bound appointment there is nothing to send, so no loading state is shown
        // either.
        if(appointment == null) {
            return;
        }
        startLoading();
        AppointmentService.confirmAppointment(appointment, new AppointmentService.ConfirmAppointmentCallback() {
            @Override
            public void onSuccess() {
                refreshState();
                markActionComplete();
                // The local status is set after the display update, so a later bindData with this
                // same Appointment goes straight to the confirmed state.
                appointment.setConfirmStatus(Appointment.AppointmentConfirmStatus.Confirmed);
            }

            @Override
            public void onError(ServerResponse serverResponse) {
                // The button comes back so the user can try again, and only then is the listener,
                // if any, told about the server response.
                refreshState();
                showButton();
                if(appointmentToConfirm != null) {
                    appointmentToConfirm.onConfirmError(serverResponse, appointment);
                }
            }
        });
    }

    /**
     * Determines whether confirmation is available for the given appointment.
     * @param context Information about the appointment
     * @return True if confirmation should be available, false otherwise
     */
    public static boolean isConfirmationAvailable(AppointmentItemContext context) {
        // Checks run in order and the first failing one returns false; the feature access
        // "APPTCONFIRM" is required before anything else is looked at.
        if (!Session.hasAccessForCurrent("APPTCONFIRM")) {
            return false;
        }
        // When the appointment carries valid organization info, the session must also allow H2G
        // actions.
        if (context.appointment.isOrgInfoValid() && !Session.hasH2GActions()) {
            return false;
        }
        // Appointments marked as not confirmable, surgery visits, ones with a sent cancel request,
        // admissions and upcoming ED visits are all excluded below.
        if (context.appointment.getConfirmStatus() == Appointment.AppointmentConfirmStatus.CannotBeConfirmed) {
            return false;
        }
        if (context.appointment.isSurgeryVisit()) {
            return false;
        }
        if (context.appointment.isCancelRequestSent()) {
            return false;
        }
        if (context.appointment.isAdmissionCategory()) {
            return false;
        }
        if (context.appointment.isUpcomingED()) {
            return false;
        }
        return true;
    }

    /**
     * Interface for receiving confirmation error callbacks
     */
    public interface ConfirmationListener {
        /**
         * Receives the server response together with the appointment whose confirmation failed.
         */
        void onConfirmError(ServerResponse serverResponse, Appointment appt);
    }
}
