/*
 * Wraps a wait list entry as a detail row whose text is the entry's offer status, worked out by
 * AppointmentDisplayUtil each time getText is called with a Context rather than once at
 * construction.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.appointmentdialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.customobjects.DisplayText;

public class WaitListEntryTextItem implements DetailItemViewModel {
    private DisplayText textItem;

    public WaitListEntryTextItem(final WaitListEntry entry) {
        this.textItem = new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
            @Override
            public String resolve(Context context) {
                return AppointmentDisplayUtil.getWaitListOfferStatusText(context, entry);
            }
        });
    }

    /**
     * Returns whatever the provider resolves for the entry captured in the constructor.
     */
    public String getText(Context context) {
        return (textItem == null) ? null : textItem.getString(context);
    }
}
