/*
 * Supplies the paged past-appointments section: a header with any failed organizations, then one
 * cell per appointment. While more pages remain, a trailing BlankViewModel marks the end of the
 * loaded rows. appendPastAppointments swaps that marker for the next page, and onStatusChanged
 * asks the listener to load more. Cell actions return here and are forwarded to the listener set
 * through setDelegate.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.itemlist.models.OrganizationListViewModel;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.List;

public class PastAppointmentsViewModel extends SectionViewModel.PagedSection implements AppointmentCellViewModel.AppointmentActionListener
{

    private final int sectionTitle = R.string.wp_appointments_list_past_section_title;
    /**
     * Set only from a delegate that implements PastAppointmentsListener; while it is null, every
     * forwarding method returns without effect.
     */
    private PastAppointmentsListener listener;

    public PastAppointmentsViewModel() {
        header.setValue(new OrganizationListViewModel(new DisplayText.ExternalBanner(sectionTitle)));
    }

    @Override
    public <DelegateType extends ViewModelDelegate> void setDelegate(DelegateType delegate) {
        if (delegate instanceof PastAppointmentsListener) {
            this.listener = (PastAppointmentsListener) delegate;
        }
    }

    @Override
    public boolean isEnabled() {
        // Any one of the three access checks is enough to enable the section.
        return Session.hasAccessForCurrent("RECENTAPPTS")
                || Session.hasAccessForCurrent("RECENTVISITS")
                || Session.hasAccessForCurrent("ADMISSIONS");
    }

    @Override
    public void setPastAppointments(List<Appointment> pastAppointments,
                                    boolean allLoaded,
                                    List<OrganizationInfo> failedOrganizations) {
        final DisplayText.ExternalBanner sectionTitleText = new DisplayText.ExternalBanner(sectionTitle);
        final DisplayText.ExternalBanner failedOrgsTitleText = new DisplayText.ExternalBanner(R.string.wp_appointments_list_happy_together_failed_organizations_popup_title);
        final OrganizationListViewModel headerViewModel = new OrganizationListViewModel(sectionTitleText, failedOrganizations, failedOrgsTitleText);
        header.setValue(headerViewModel);
        // With no past appointments, the section shows a single no-past-appointments message
        // instead of cells, whatever allLoaded says.
        if (pastAppointments.size() == 0) {
            ArrayList<DetailItemViewModel> viewModels = new ArrayList<DetailItemViewModel>() {{
                add(new MessageItemViewModel(new DisplayText.ExternalBanner(R.string.wp_appointments_list_no_past_appointments_message)));
            }};
            items.setItems(viewModels);

        } else {
            List<DetailItemViewModel> viewModels = toViewModels(pastAppointments);
            // The blank placeholder is appended only when more pages remain, and
            // appendPastAppointments relies on it to know where to splice.
            if (!allLoaded) {
                viewModels.add(new BlankViewModel());
            }
            items.setItems(viewModels);
        }
    }

    @Override
    public void appendPastAppointments(List<Appointment> appointments,
                                       boolean allLoaded,
                                       List<OrganizationInfo> failedOrganizations) {
        // The new page's cells, plus a new placeholder if not all pages are loaded, are built
        // before the list is touched.
        List<DetailItemViewModel> viewModels = new ArrayList<DetailItemViewModel>();
        viewModels.addAll(toViewModels(appointments));
        if (!allLoaded) {
            viewModels.add(new BlankViewModel());
        }
        // When the last row is the placeholder, the new rows replace it. For example, 20 cells
        // plus a placeholder give the range (20, 1), and a 10-appointment page that is not the
        // last one yields 31 rows ending in a fresh placeholder.
        if (items.getLast() instanceof BlankViewModel) {
            PEIndexRange range = new PEIndexRange(items.size() - 1, 1);
            items.replaceRange(range, viewModels);
        } else {
            // Without a placeholder, the new rows are simply appended at the end.
            items.addAll(viewModels);
        }

    }

    @Override
    public void onOpenDetails(Appointment appointment) {
        if (listener == null) return;
        listener.onPastAppointmentSelected(appointment);
    }

    @Override
    public void onCancel(Appointment appointment) {
        if (listener == null) return;
        listener.onPastAppointmentCanceled(appointment);
    }

    @Override
    public void onReschedule(Appointment appointment) {
        if (listener == null) return;
        listener.onPastAppointmentEdited(appointment);
    }

    /**
     * Forwards a view-more request to the listener when one is set.
     */
    public void requestViewMore() {
        if (listener == null) return;
        listener.onViewMoreRequested();
    }

    @Override
    public void onEmpty() {
        // Replaces all rows with a lone placeholder row.
        items.setItems(new ArrayList<DetailItemViewModel>() {{
            add(new BlankViewModel());
        }});
    }

    @Override
    public void onError() {
        // Replaces all rows, cells included, with a single generic load-failure message.
        items.setItems(new ArrayList<DetailItemViewModel>() {{
            add(new MessageItemViewModel(new DisplayText.ExternalBanner(R.string.wp_generic_data_cannot_be_loaded_message)));
        }});
    }

    @Override
    public void onStatusChanged() {
        // A status change is turned into a load-more request for the listener.
        if (listener == null) return;
        listener.onLoadMore();
    }

    /**
     * Wraps each appointment in a cell with this view model as its action listener, keeping input
     * order; it returns a new modifiable list so callers can append a placeholder.
     */
    private List<DetailItemViewModel> toViewModels(List<Appointment> appointments) {
        final List<DetailItemViewModel> viewModels = new ArrayList<>();
        for (Appointment appointment : appointments) {
            viewModels.add(new AppointmentCellViewModel(appointment, this));
        }
        return viewModels;
    }

    public interface PastAppointmentsListener {
        void onPastAppointmentSelected(Appointment appointment);

        void onPastAppointmentEdited(Appointment appointment);

        void onViewMoreRequested();

        void onPastAppointmentCanceled(Appointment appointment);

        void onLoadMore();
    }
}
