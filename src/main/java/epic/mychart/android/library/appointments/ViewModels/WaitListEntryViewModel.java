/*
 * Presents one wait list entry and its active offer, with accept and decline actions. The
 * constructor builds an offer text model when the active offer includes an offered appointment.
 * The two formatting methods turn the offer's expiration into short or long prompt text, and the
 * click handlers pass the entry to a WaitListEntryListener.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import epic.mychart.android.library.appointments.Models.AutoWaitListAppointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.appointmentdialogs.AppointmentDisplayUtil;

import java.util.Date;

public class WaitListEntryViewModel implements DetailItemViewModel
{
    private final WaitListEntry entry;
    private WaitListOfferTextsModel appointmentItem;
    private WaitListEntryListener listener;

    public WaitListEntryViewModel(WaitListEntry entry, WaitListEntryListener listener)
    {
        this.entry = entry;
        this.listener = listener;

        // appointmentItem stays null when there is no active offer or the offer has no
        // appointment.
        Offer offer = entry.getActiveOffer();
        if (offer !=null)
        {
            AutoWaitListAppointment appt = offer.getOfferedAppointment();
            if (appt!=null)
            {
                setAppointmentItem(new WaitListOfferTextsModel(appt, false));
            }
        }
    }

    /**
     * Returns null without an active offer. A null expiration falls back to the current time.
     */
    public String formatOfferDate(Context context)
    {
        Offer offer = entry.getActiveOffer();
        if (offer == null)
            return null;
        Date date = offer.getExpirationInstant();
        String timeref = AppointmentDisplayUtil.getOfferExpireText(context,date!=null ? date: new Date());
        return timeref;
    }

    public WaitListOfferTextsModel getAppointmentItem()
    {
        return appointmentItem;
    }

    /**
     * Gives the longer prompt form, with the same null and current-time fallbacks as
     * formatOfferDate. The false flag is passed as is to the prompt builder.
     */
    public CharSequence formatOfferDateLong(Context context)
    {
        Offer offer = entry.getActiveOffer();
        if (offer == null)
            return null;

        Date date = offer.getExpirationInstant();
        CharSequence timeref = AppointmentDisplayUtil.getFastPassOfferPrompt(context,date!=null ? date: new Date(),false);
        return timeref;
    }

    public void setAppointmentItem(WaitListOfferTextsModel appointmentItem)
    {
        this.appointmentItem = appointmentItem;
    }

    /**
     * Without a listener the click is ignored. The listener receives the entry, not the offer.
     */
    public void onAcceptClicked()
    {
        if (listener == null) return;
        listener.onAccept(entry);
    }

    public void onDeclineClicked()
    {
        if (listener == null) return;
        listener.onDecline(entry);
    }

    public interface WaitListEntryListener
    {
        void onAccept(WaitListEntry entry);
        void onDecline(WaitListEntry entry);
    }
}
