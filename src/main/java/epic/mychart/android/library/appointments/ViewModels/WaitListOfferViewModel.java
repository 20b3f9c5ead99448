package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.AutoWaitListAppointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;

/**
 * Row for an active wait list offer whose linked appointment is known: the offered slot is shown
 * next to the appointment it would replace, and the patient can accept or decline it.
 */
public class WaitListOfferViewModel extends WaitListEntryViewModel
{
    public WaitListOfferViewModel(WaitListEntry entry, WaitListOfferListener listener)
    {
        super(entry, listener);
        Offer offer = entry.getActiveOffer();
        AutoWaitListAppointment appt = offer == null ? null : offer.getOfferedAppointment();
        if (appt != null)
        {
            // The linked appointment exists, so the texts compare the offer with it.
            setAppointmentItem(new WaitListOfferTextsModel(appt, true));
        }
    }

    public interface WaitListOfferListener extends WaitListEntryListener
    {
    }
}
