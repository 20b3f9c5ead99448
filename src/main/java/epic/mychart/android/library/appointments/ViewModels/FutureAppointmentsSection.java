/*
 * Builds the rows of the future-appointments section from the upcoming list passed to setWaitList.
 * At most three rows show at first, or four when there are exactly four, and the rest wait in
 * overflowAppointments behind an offer-action row. When that row's action fires, it is swapped for
 * the held-back appointments. Cancel and reschedule requests from the rows go to the listener set
 * by setDelegate. clearEntries and resetEntries replace all rows with a placeholder or an error
 * message and drop the overflow.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.itemlist.models.OrganizationListViewModel;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.List;

public class FutureAppointmentsSection extends SectionViewModel.WaitListViewModel
        implements AppointmentInfoViewModel.AppointmentInfoListener, OfferActionViewModel.OfferActionListener {
    public interface FutureAppointmentsListener extends ViewModelDelegate {
        void onFutureRescheduleRequested(Appointment appointment);

        void onFutureCancelRequested(Appointment appointment);
    }

    /**
     * Set only when setDelegate receives a FutureAppointmentsListener; while null, cancel and
     * reschedule requests from rows are silently dropped.
     */
    private FutureAppointmentsListener listener;

    /**
     * Upcoming appointments held back on the first build; emptied when rebuildItems shows them and
     * on every clear, reset or new setWaitList.
     */
    private final List<Appointment> overflowAppointments = new ArrayList<>();
    private final int futureSectionTitle = R.string.wp_appointments_list_future_section_title;


    public FutureAppointmentsSection() {
        super();
        // Gives the header a title before any organization data arrives.
        selectedInfo.setValue(new OrganizationListViewModel(new DisplayText.ExternalBanner(futureSectionTitle)));
    }

    @Override
    public <DelegateType extends ViewModelDelegate> void setDelegate(DelegateType delegate) {
        // Delegates of any other type are ignored, so an earlier listener stays in place.
        if (delegate instanceof FutureAppointmentsSection.FutureAppointmentsListener) {
            listener = (FutureAppointmentsSection.FutureAppointmentsListener) delegate;
        }
    }

    @Override
    public boolean isVisible() {
        // The section shows only when the current session has the APPTREVIEW access.
        return Session.hasAccessForCurrent("APPTREVIEW");
    }

    @Override
    public void onCancelRequested(Appointment appointment) {
        if (listener == null) {
            return;
        }
        listener.onFutureCancelRequested(appointment);
    }

    @Override
    public void onRescheduleRequested(DetailItemViewModel sender, Appointment appointment) {
        if (listener == null) {
            return;
        }
        listener.onFutureRescheduleRequested(appointment);
    }

    /**
     * Rows come from the upcoming list alone; the past list only decides whether the empty message
     * appears.
     */
    @Override
    public void setWaitList(List<Appointment> pastAppointments, List<Appointment> upcomingAppointments,
                            List<WaitListEntry> waitListEntries, List<OrganizationInfo> organizations,
                            List<Appointment> inProgressAppointments) {
        DisplayText title = new DisplayText.ExternalBanner(futureSectionTitle);
        DisplayText error = new DisplayText.ExternalBanner(R.string.wp_appointments_list_happy_together_failed_organizations_popup_title);
        OrganizationListViewModel organizationList = new OrganizationListViewModel(title, organizations, error);
        selectedInfo.setValue(organizationList);

        // Cleared first so a repeated load does not carry overflow over from the previous one.
        overflowAppointments.clear();
        List<DetailItemViewModel> items = new ArrayList<>();

        if (upcomingAppointments.size() > 0) {
            // Show up to three appointments, or all four when there are exactly four
            for (int i = 0; i < upcomingAppointments.size(); i++) {
                // With 4 upcoming, indices 0 to 3 all show and nothing overflows; with 5, indices
                // 0 to 2 show and 3 and 4 overflow, so a show-more row never hides a single
                // appointment.
                if ((i < 3) || ((i == 3) && (upcomingAppointments.size() == 4))) {
                    items.add(new AppointmentInfoViewModel(upcomingAppointments.get(i), this));
                } else {
                    overflowAppointments.add(upcomingAppointments.get(i));
                }
            }

            if (overflowAppointments.size() > 0) {
                // The action row goes last, which rebuildItems relies on to find and replace it.
                items.add(new OfferActionViewModel(this));
            }
        } else if (pastAppointments.size() == 0) {
            items.add(new MessageItemViewModel(new DisplayText.ExternalBanner(R.string.wp_appointments_list_future_list_no_appointments_message)));
        }

        entries.setItems(items);
    }

    @Override
    public void onAction(OfferActionViewModel sender) {
        rebuildItems();
    }

    /**
     * Replaces the trailing action row with one row per overflow appointment, or appends them if
     * the last row is something else, then empties the overflow so a second action adds nothing.
     */
    private void rebuildItems() {
        List<DetailItemViewModel> items = new ArrayList<>();
        for (Appointment appointment : overflowAppointments) {
            items.add(new AppointmentInfoViewModel(appointment, this));
        }

        DetailItemViewModel lastModel = entries.getLast();
        if (lastModel instanceof OfferActionViewModel) {
            // A range starting at the last index with length one, covering only the action row.
            PEIndexRange range = new PEIndexRange(entries.size() - 1, 1);
            entries.replaceRange(range, items);
        } else {
            entries.addAll(items);
        }
        overflowAppointments.clear();
    }

    @Override
    public void clearEntries() {
        // A single blank row stands in while a load is running.
        entries.setItems(new ArrayList<DetailItemViewModel>() {{
            add(new BlankViewModel());
        }});
        overflowAppointments.clear();
    }

    @Override
    public void resetEntries() {
        // Shown when a load fails; the overflow is dropped so a stale action cannot add old rows.
        entries.setItems(new ArrayList<DetailItemViewModel>() {{
            add(new MessageItemViewModel(new DisplayText.ExternalBanner(R.string.wp_generic_data_cannot_be_loaded_message)));
        }});
        overflowAppointments.clear();
    }
}
