package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.ServerResponse;

/**
 * Viewmodel that relays user actions on an appointment to its listener.
 */
public class AppointmentActionsViewModel implements AppointmentActionHandler,
        AppointmentButtonsViewModel.CancelRescheduleListener,
        WaitListDetailViewModel.WaitListListener {

    private AppointmentActionsListener listener;  // Listener to relay signals from user action

    public final PEChangeObservable<AppointmentButtonsViewModel> buttonsObservable =
            new PEChangeObservable<>(null);  // Button viewmodel

    public final PEChangeObservable<WaitListDetailViewModel> checkInObservable =
            new PEChangeObservable<>(null);  // Wait list detail viewmodel

    /**
     * Listener for appointment action events
     */
    public interface AppointmentActionsListener {
        public void onRequestCancel(Appointment appointment);

        public void onDismiss();

        public void onLinkTapped(ServerResponse link);

        public void onReschedule(Appointment appointment);

        public void onCallOffice(Appointment appointment);

        public void onInfoTapped(ServerResponse link);

        public void onCancel(Appointment appointment);

        public void onCancelReschedule(Appointment appointment);

        public void onDirectCancel(Appointment appointment);

        public void onContactRequested(Appointment appointment);

        void onSendMessage(String mrn, String prefilledText);
    }

    public void runCheckIn() {
        WaitListDetailViewModel checkInViewModel = checkInObservable.getValue();
        // Check-in only runs when a wait list detail viewmodel is currently published; otherwise
        // this is a no-op.
        if (checkInViewModel == null) return;
        checkInViewModel.refreshState();
    }

    /**
     * Assigns the listener.  If the given object doesn't match the {@link
     * AppointmentActionsListener} protocol, no listener will be assigned.
     * @param listener  The new listener to use
     */
    @Override
    public void setCallback(Object listener) {
        // A non-matching object leaves any previously attached listener in place rather than
        // clearing it.
        if (listener instanceof AppointmentActionsListener) {
            this.listener = (AppointmentActionsListener) listener;
        }
    }

    /**
     * Notifies the viewmodel of a change in the backing appointment
     * @param holder The newly updated appointment holder
     */
    @Override
    public void populate(AppointmentHolder holder) {
        // Admission appointments leave both observables untouched, so any viewmodels published for
        // an earlier appointment stay visible.
        if (!isAppointmentActive(holder)) return;  // If appointment isn't active, don't update anything

        Appointment appointment = holder.appointment;

        // Update observables
        buttonsObservable.setValue(new AppointmentButtonsViewModel(appointment, this));

        // The wait list observable is reset to null whenever the detail should not show, so stale
        // wait list state is never kept across updates.
        if (WaitListDetailViewModel.isWaitListActionVisible(appointment)) {
            checkInObservable.setValue(new WaitListDetailViewModel(appointment, this));
        } else {
            checkInObservable.setValue(null);
        }
    }

    /**
     * Determines whether the given appointment holder contains an
     * {@link Appointment} that is not in an admission category.
     * @param holder The given appointment holder.
     * @return True if the appointment is not in an admission category.
     */
    public static boolean isAppointmentActive(AppointmentHolder holder) {
        // Assumes the holder and its active appointment are non-null; a null here throws.
        return !holder.appointment.isAdmissionCategory();
    }

    // AppointmentButtonsViewModel.CancelRescheduleListener
    @Override
    public void onCancelReschedule(Appointment appointment) {
        // Every relay below silently drops the event when no listener has been attached yet.
        if (listener == null) return;
        listener.onCancelReschedule(appointment);
    }
    @Override
    public void onDirectCancel(Appointment appointment) {
        if (listener == null) return;
        listener.onDirectCancel(appointment);
    }
    @Override
    public void onRequestCancel(Appointment appointment) {
        if (listener == null) return;
        listener.onRequestCancel(appointment);
    }
    @Override
    public void onReschedule(Appointment appointment) {
        if (listener == null) return;
        listener.onReschedule(appointment);
    }
    @Override
    public void onCallOffice(Appointment appointment) {
        if (listener == null) return;
        listener.onCallOffice(appointment);
    }
    @Override
    public void onCancel(Appointment appointment) {
        if (listener == null) return;
        listener.onCancel(appointment);
    }
    @Override
    public void onContactRequested(Appointment appointment) {
        if (listener == null) return;
        listener.onContactRequested(appointment);
    }

    @Override
    public void onSendMessage(String mrn, String prefilledText) {
        if (listener == null) return;
        listener.onSendMessage(mrn, prefilledText);
    }

    // WaitListDetailViewModel.WaitListListener
    @Override
    public void onConfirmRemoveFromWaitList() {
        if (listener == null) return;
        listener.onDismiss();
    }

    @Override
    public void onAddToWaitListFailed(ServerResponse link) {
        if (listener == null) return;
        listener.onLinkTapped(link);
    }

    @Override
    public void onRemoveFromWaitListFailed(ServerResponse link) {
        if (listener == null) return;
        listener.onInfoTapped(link);
    }
}
