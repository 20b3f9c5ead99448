/*
 * Supplies the in-progress section of the appointments list: a header with the section title and
 * any organizations that failed to load, followed by one details row per in-progress appointment.
 * Each row gets this object as its listener, and the action methods pass row events on to the
 * delegate registered through setDelegate, doing nothing while none is set.
 */
package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.itemlist.models.OrganizationListViewModel;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * A ViewModel class for in-progress appointments.
 */
public class InProgressAppointmentsViewModel extends SectionViewModel.BaseSection implements AppointmentDetailsViewModel.AppointmentListener
{

    private final int sectionTitle = R.string.wp_appointments_list_in_progress_section_title;
    /**
     * Set only when the object passed to setDelegate implements the upcoming-appointments
     * listener; other delegate types are ignored.
     */
    private UpcomingAppointmentsViewModel.UpcomingAppointmentsListener delegate;

    public InProgressAppointmentsViewModel() {
        // Shows the title before any data arrives; setAppointments later replaces this header with
        // one that also carries the failed organizations.
        header.setValue(new OrganizationListViewModel(new DisplayText.ExternalBanner(sectionTitle)));
    }

    @Override
    public <DelegateType extends ViewModelDelegate> void setDelegate(DelegateType delegate) {
        if (delegate instanceof UpcomingAppointmentsViewModel.UpcomingAppointmentsListener) {
            this.delegate = (UpcomingAppointmentsViewModel.UpcomingAppointmentsListener) delegate;
        }
    }

    @Override
    public void onQuestionnaire(Appointment appointment) {
        if (delegate == null) return;
        delegate.onAppointmentCancelRequested(appointment);
    }

    @Override
    public void onCheckIn(Appointment appointment) {
        if (delegate == null) return;
        delegate.onAppointmentCheckIn(appointment);
    }

    @Override
    public void onOpenDetails(Appointment appointment) {
        if (delegate == null) return;
        delegate.onAppointmentSelected(appointment);
    }

    @Override
    public void onCancel(Appointment appointment, AppointmentService.AppointmentCancellationType cancelType) {
        if (delegate == null) return;
        delegate.onAppointmentCancelled(appointment, cancelType);
    }

    @Override
    public void onReschedule(Appointment appointment) {
        if (delegate == null) return;
        delegate.onAppointmentRescheduled(appointment);
    }

    @Override
    public void setAppointments(List<Appointment> futureAppointments,
                                List<Appointment> pastAppointments,
                                List<WaitListEntry> waitListEntries,
                                List<OrganizationInfo> failedOrganizations,
                                List<Appointment> inProgressAppointments) {

        final DisplayText.ExternalBanner sectionTitleText = new DisplayText.ExternalBanner(sectionTitle);
        final DisplayText.ExternalBanner failedOrgsTitleText = new DisplayText.ExternalBanner(R.string.wp_appointments_list_happy_together_failed_organizations_popup_title);
        // The header is rebuilt on every call, even when there are no rows, so the
        // failed-organization list stays current.
        final OrganizationListViewModel headerViewModel = new OrganizationListViewModel(sectionTitleText, failedOrganizations, failedOrgsTitleText);
        header.setValue(headerViewModel);

        // An empty list clears the rows and returns, leaving only the header; a null list would
        // throw here.
        if (inProgressAppointments.size() == 0) {
            items.clear();
            return;
        }

        final List<DetailItemViewModel> viewModels = new ArrayList<>();
        for (Appointment appointment : inProgressAppointments) {
            viewModels.add(new AppointmentDetailsViewModel(appointment, this));
        }
        // Replaces all rows at once, so rows from an earlier call are discarded, not merged.
        items.setItems(viewModels);
    }

    @Override
    public boolean isEnabled() {
        // The section is enabled only when the current session has the APPTREVIEW access.
        return Session.hasAccessForCurrent("APPTREVIEW");
    }
}
