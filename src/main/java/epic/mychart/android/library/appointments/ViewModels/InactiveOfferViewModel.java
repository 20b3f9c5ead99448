package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.appointmentdialogs.AppointmentDisplayUtil;

/**
 * Row for a wait list entry whose offer is no longer active (accepted, declined, expired...). It
 * only tells what became of the offer.
 */
public class InactiveOfferViewModel implements DetailItemViewModel
{
    private final WaitListEntry entry;

    /**
     * The entry is kept as passed, with no null check, and getPromptText hands it to
     * AppointmentDisplayUtil unchanged.
     */
    public InactiveOfferViewModel(WaitListEntry entry)
    {
        this.entry = entry;
    }

    public WaitListEntry getEntry()
    {
        return entry;
    }

    /**
     * The status text of the entry's offer, or null when the entry has no offer.
     */
    public String getPromptText(Context context)
    {
        return AppointmentDisplayUtil.getWaitListOfferStatusText(context, entry);
    }
}
