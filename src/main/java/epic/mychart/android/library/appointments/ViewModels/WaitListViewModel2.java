package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.Models.AutoWaitListAppointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.appointmentdialogs.AppointmentDisplayUtil;

import java.util.Date;

/**
 * A view model class for a wait list offer item
 */
public class WaitListViewModel2 implements AppointmentActionHandler, DetailItemViewModel {
    /**
     * Stays null until loadEntry sees an entry with an active offer, so accept and decline do
     * nothing before that.
     */
    private WaitListEntry entry;
    private WaitListListener listener;

    /**
     * A data binding state object for the accept/decline offer
     */
    public final PEChangeObservable<WaitListOfferTextsModel> offerAppointmentState = new PEChangeObservable<>(null);

    /**
     * A data binding state object for the auto enrollment appointment
     */
    public final PEChangeObservable<WaitListOfferTextsModel> autoAppointmentState = new PEChangeObservable<>(null);

    public interface WaitListListener {
        void onAccept(WaitListEntry entry);
        void onDecline(WaitListEntry entry);
    }

    /**
     * True only when the entry exists, has an active offer, and that offer's status is Active; a
     * null at any step gives false.
     */
    private static boolean isActiveOffer(WaitListEntry entry) {
        if (entry == null) return false;

        Offer offer = entry.getActiveOffer();
        if (offer == null) return false;

        return (offer.getStatus() == Offer.OfferStatus.Active);
    }

    /**
     * Determines if the wait list has an active offer
     * @param appointment the appointment to check
     * @return True if the wait list has an active offer, otherwise false
     */
    public static boolean isOfferActive(AppointmentHolder appointment) {
        // Reads the entry straight from the holder, so the holder and its appointment must not be
        // null.
        WaitListEntry entry = appointment.appointment.getWaitListEntry();
        return isActiveOffer(entry);
    }

    /**
     * Gets the offer expiration date text
     *
     */
    public String getOfferDateText(Context context) {
        // Returns null when no entry was loaded or the entry no longer has an active offer.
        Offer offer = (entry == null) ? null : entry.getActiveOffer();
        if(offer == null) return null;

        Date date = offer.getExpirationInstant();
        // A missing expiration falls back to the current time, so the text still formats instead
        // of failing.
        if(date == null) date = new Date();//Safety

        return AppointmentDisplayUtil.getOfferExpireText(context, date);
    }

    /**
     * The offer expiration date text in spanned form
     *
     */
    public CharSequence getOfferDateSpanned(Context context) {
        Offer offer = (entry == null) ? null : entry.getActiveOffer();
        if(offer == null) return null;

        Date date = offer.getExpirationInstant();
        // Same fallback as the plain text version, so both forms show the same instant for a
        // missing expiration.
        if(date == null) date = new Date();//Safety

        return AppointmentDisplayUtil.getFastPassOfferPrompt(context, date, true);
    }

    private void loadEntry(WaitListEntry entry) {
        // Entries without an active offer are ignored, leaving the entry and both states exactly
        // as they were before.
        if(!isActiveOffer(entry)) return;

        this.entry = entry;

        Offer activeOffer = entry.getActiveOffer();
        AutoWaitListAppointment appt = (activeOffer == null) ? null : activeOffer.getOfferedAppointment();

        if(appt != null) {
            // The false flag marks this as the offered slot; the linked appointment below uses
            // true.
            offerAppointmentState.setValue(new WaitListOfferTextsModel(appt, false));
        } else {
            offerAppointmentState.setValue(null);
        }

        // The linked appointment is read from the entry itself, not from the offer, and is
        // published even when the offer carries no slot.
        appt = entry.getLinkedAppointment();
        if(appt != null) {
            autoAppointmentState.setValue(new WaitListOfferTextsModel(appt, true));
        } else {
            autoAppointmentState.setValue(null);
        }
    }

    public WaitListViewModel2() {
    }

    public WaitListViewModel2(WaitListEntry entry, WaitListListener listener) {
        this.listener = listener;
        loadEntry(entry);
    }

    /**
     * Set the listener if it implements the interface
     * @param listener the listener to set
     */
    @Override
    public void setCallback(Object listener) {
        // Objects of any other type are ignored, so an earlier listener stays in place.
        if(listener instanceof WaitListListener){
            this.listener = (WaitListListener) listener;
        }
    }

    /**
     * Notifies the listener to accept the offer
     */
    public void accept() {
        // Silently skipped when no listener is set or no active offer has been loaded.
        if(listener != null && entry != null) {
            listener.onAccept(entry);
        }
    }

    /**
     * Binds the wait list view model to the given appointment holder
     * @param appointment the appointment holding the wait list
     */
    @Override
    public void populate(AppointmentHolder appointment) {
        // Rebinding to an entry without an active offer keeps the previously loaded entry and
        // states.
        loadEntry(appointment.appointment.getWaitListEntry());
    }

    /**
     * Notifies the listener to decline the offer
     */
    public void decline() {
        if(listener != null && entry != null) {
            listener.onDecline(entry);
        }
    }

}
