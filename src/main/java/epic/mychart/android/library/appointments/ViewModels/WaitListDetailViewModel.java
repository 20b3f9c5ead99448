/*
 * Drives the wait list row of an appointment's details: it chooses the header, message and button
 * for being on or off the wait list, and sends add or remove requests through AppointmentService.
 * The constructor sets up the texts first, then calls the superclass refreshState and showButton.
 * Each request calls startLoading first. On success the callback flips the appointment's on-list
 * flag and rebuilds the texts; on failure it notifies the WaitListListener if one was given.
 * isWaitListActionVisible is the separate static check for whether the row applies at all.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.itemlist.models.ListItemIcon;
import epic.mychart.android.library.utilities.Session;

/**
 * A view model utility to provide UI to interact with the wait list
 */
public class WaitListDetailViewModel extends FutureDetailItemViewModel {

    /**
     * The two failure methods receive the server response, and onConfirmRemoveFromWaitList asks
     * the listener to confirm a removal that toggleWaitList will not perform directly.
     */
    public interface WaitListListener {
        void onAddToWaitListFailed(ServerResponse response);
        void onRemoveFromWaitListFailed(ServerResponse response);
        void onConfirmRemoveFromWaitList();
    }

    private Appointment appointment;
    private WaitListListener listener;

    /**
     * @return whether the wait list actions can be shown for the appointment
     */
    static boolean isWaitListActionVisible(Appointment appointment) {

        // The checks run in order and the first match returns false: external without H2G actions,
        // appointments with components, checked-in appointments, and an active offer. For example,
        // a checked-in appointment on the wait list gets false even when the user has
        // UPDATEWAITLIST.
        if (appointment.isExternal() && !Session.hasH2GActions()) {
            return false;
        }

        if (appointment.hasComponentAppointments()) {
            return false;
        }

        if (appointment.isCheckedIn()) {
            return false;
        }

        // an active offer takes the place of the wait list actions
        WaitListEntry waitListEntry = appointment.getWaitListEntry();
        Offer offer = waitListEntry == null ? null : waitListEntry.getActiveOffer();
        // The offer must both exist and have Active status for it to take the place of the
        // actions.
        if (offer != null && offer.getStatus() == Offer.OfferStatus.Active) {
            return false;
        }

        //only allow wait list access if user has the security point
        return (appointment.isOnWaitList() || appointment.canAddToWaitlist()) && Session.hasAccessForCurrent("UPDATEWAITLIST");
    }

    WaitListDetailViewModel(Appointment appointment, WaitListListener listener) {
        super();
        this.listener = listener;
        this.appointment = appointment;
        setupWaitListButtons(appointment);
        refreshState();
        showButton();
    }

    /**
     * Helper function to set texts for the buttons based on the current status of the appointment if user has access to UPDATEWAITLIST
     */
    private void setupWaitListButtons(Appointment appointment) {
        // Without UPDATEWAITLIST this returns before touching any text, so texts from earlier
        // calls are kept.
        if (!Session.hasAccessForCurrent("UPDATEWAITLIST")) return;

        // Being on the list is checked first, so an appointment that is on it and could also be
        // added shows the remove texts.
        if (appointment.isOnWaitList()) {
            setDetailText(new DisplayText.ExternalBanner(R.string.wp_future_appointment_on_waitlist_detail_header));
            setTitleText(new DisplayText.ExternalBanner(R.string.wp_future_appointment_on_waitlist_detail_message));

            // External appointments still get the header and message, but no button unless H2G
            // actions are available.
            if (!appointment.isExternal() || Session.hasH2GActions()) {
                ListItemIcon button = new ListItemIcon(
                        new DisplayText.ExternalBanner(R.string.wp_future_appointment_remove_from_wait_list_button_title),
                        R.drawable.wp_icon_wait_list_remove
                );

                setButton(button);
            }

        } else if (appointment.canAddToWaitlist()) {
            setDetailText(new DisplayText.ExternalBanner(R.string.wp_future_appointment_off_waitlist_detail_header));
            setTitleText(new DisplayText.ExternalBanner(R.string.wp_future_appointment_off_waitlist_detail_message));

            if (!appointment.isExternal() || Session.hasH2GActions()) {
                ListItemIcon button = new ListItemIcon(
                        new DisplayText.ExternalBanner(R.string.wp_future_appointment_get_on_wait_list_button_title),
                        R.drawable.wp_icon_wait_list_add
                );
                setButton(button);
            }
        } else {
            // Neither on the list nor addable, so all three values are cleared.
            setDetailText(null);
            setTitleText(null);
            setButton(null);
        }
    }


    /**
     * Public helper function to remove an appointment from the wait list
     * Nothing happens if the appointment has no wait list ID.
     */
    public void removeFromWaitList() {
        // Unlike toggleWaitList, this path does not check the AutoWaitList feature or ask the
        // listener for confirmation.
        if (StringUtils.isNullOrEmpty(appointment.getWaitListId())) {
            return;
        }
        updateWaitList(appointment, AppointmentService.WaitListUpdateAction.REMOVE);
    }

    /**
     * Public helper function to toggle wait list appointment
     */
    public void toggleWaitList() {
        // Needs the AutoWaitList feature and a non-empty wait list ID, otherwise nothing happens.
        if (!Session.hasFeature2014(AuthenticateResponse.Available2014Features.AutoWaitList)) {
            return;
        }
        if (StringUtils.isNullOrEmpty(appointment.getWaitListId())) {
            return;
        }

        // If the appointment is on the list and can be added again, it is removed at once. If it
        // is on the list but cannot be added again, the listener is asked to confirm, and nothing
        // happens without a listener. If it is off the list, it is added.
        if (appointment.isOnWaitList()) {
            if (appointment.canAddToWaitlist()) {
                updateWaitList(appointment, AppointmentService.WaitListUpdateAction.REMOVE);
            } else if (listener != null) {
                listener.onConfirmRemoveFromWaitList();
            }
        } else {
            updateWaitList(appointment, AppointmentService.WaitListUpdateAction.ADD);
        }
    }

    /**
     * Helper function to update wait list state.
     */
    private void updateWaitList(final Appointment appointment, AppointmentService.WaitListUpdateAction waitListUpdateAction) {
        // startLoading runs before the request, and each of the four callbacks calls refreshState
        // first.
        startLoading();
        AppointmentService.updateWaitList(appointment, waitListUpdateAction, new AppointmentService.WaitListUpdateCallback() {
            @Override
            public void onAddSuccess() {
                // The local flag changes only after the service reports success, and then the
                // texts and button are rebuilt from it.
                refreshState();
                appointment.setIsOnWaitList(true);
                setupWaitListButtons(appointment);
            }

            @Override
            public void onRemoveSuccess() {
                refreshState();
                appointment.setIsOnWaitList(false);
                setupWaitListButtons(appointment);
            }

            @Override
            public void onAddError(ServerResponse serverResponse) {
                // On error the flag and texts are left as they were, and only the listener hears
                // about the failure.
                refreshState();
                if (listener != null) {
                    listener.onAddToWaitListFailed(serverResponse);
                }
            }

            @Override
            public void onRemoveError(ServerResponse serverResponse) {
                refreshState();
                if (listener != null) {
                    listener.onRemoveFromWaitListFailed(serverResponse);
                }
            }
        });
    }

}
