/*
 * A section without a header that shows at most one banner row, for an appointment flagged as just
 * scheduled.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;

import java.util.ArrayList;
import java.util.List;

public class JustScheduledViewModel extends SectionViewModel
{
    @Override
    public boolean showsHeader() {
        return false;
    }

    public void showJustScheduledBanner(Appointment appointment) {
        // Any other appointment clears the section, so a stale banner from an earlier call
        // disappears.
        if (appointment.getJustScheduledDetails() != null && appointment.getJustScheduledDetails().isJustScheduled()) {
            final List<DetailItemViewModel> viewModels = new ArrayList<>();
            viewModels.add(new JustScheduledBannerViewModel(appointment));
            items.setItems(viewModels);
        } else {
            items.clear();
        }
    }
}
