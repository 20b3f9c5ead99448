/*
 * Feeds the upcoming section of the appointments list. It keeps a section title with the
 * organization list in selectedInfo and one AppointmentDetailsViewModel per pending appointment in
 * entries. Each detail view model reports its actions back here, and this class forwards them to
 * the UpcomingAppointmentsListener given through setDelegate, dropping them when none is set.
 * Visibility depends on the APPTREVIEW access check for the current session.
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
 * A WaitListViewModel subclass for future appointments
 */
public class UpcomingAppointmentsViewModel
        extends SectionViewModel.WaitListViewModel
        implements AppointmentDetailsViewModel.AppointmentListener {

    /**
     * Callbacks to manage actions that cause an upcoming future appointment to change
     */
    public interface UpcomingAppointmentsListener {

        /**
         * Called when an {@link Appointment} is selected.
         */
        void onAppointmentSelected(Appointment appt);

        /**
         * Indicates that the user is checking in for an {@link Appointment}.
         */
        void onAppointmentCheckIn(Appointment appt);

        /**
         * Indicates that a patient wants to rebook (reschedule) an {@link Appointment}.
         */
        void onAppointmentRescheduled(Appointment appt);

        /**
         * Called when an {@link Appointment} is cancelled.
         */
        void onAppointmentCancelled(Appointment appt, AppointmentService.AppointmentCancellationType type);

        /**
         * Called when an {@link Appointment} cancellation is requested.
         */
        void onAppointmentCancelRequested(Appointment appt);
    }

    /**
     * Set only through setDelegate and stays null until a delegate of the matching type arrives.
     */
    private UpcomingAppointmentsListener listener;

    private final int upcomingTitleRes = R.string.wp_appointments_list_upcoming_section_title;

    public UpcomingAppointmentsViewModel() {
        super();

        // Initialize the section title.
        DisplayText sectionTitle = new DisplayText.ExternalBanner(upcomingTitleRes);
        // Before any wait list arrives, the section holds just its title with no organizations.
        selectedInfo.setValue(new OrganizationListViewModel(sectionTitle));
    }

    @Override
    public boolean isVisible() {
        return Session.hasAccessForCurrent("APPTREVIEW");
    }

    @Override
    public <DelegateType extends ViewModelDelegate> void setDelegate(DelegateType listener) {
        // A delegate of another type is ignored, and any earlier listener is kept.
        if (listener instanceof UpcomingAppointmentsListener) {
            this.listener = (UpcomingAppointmentsListener)listener;
        }
    }

    @Override
    public void setWaitList(
            List<Appointment> pendingAppointments,
            List<Appointment> justScheduledAppointments,
            List<WaitListEntry> pendingWaitListEntries,
            List<OrganizationInfo> organizations,
            List<Appointment> justCancelledAppointments
    ) {
        // Show the section title along with the organizations.
        DisplayText sectionTitle = new DisplayText.ExternalBanner(upcomingTitleRes);
        DisplayText emptyHappyTogetherMsg = new DisplayText.ExternalBanner(R.string.wp_appointments_list_happy_together_failed_organizations_popup_title);
        OrganizationListViewModel info = new OrganizationListViewModel(sectionTitle, organizations, emptyHappyTogetherMsg);
        // The organization info is replaced on every call, before the empty check, so the title
        // and organizations follow the latest data even when there are no appointments.
        selectedInfo.setValue(info);

        // If the upcoming section is empty, reset the items before returning.
        if (pendingAppointments.size() == 0) {
            // Of the five lists only pendingAppointments and organizations are read; an empty
            // pending list clears entries so earlier rows disappear.
            entries.clear();
            return;
        }

        List<DetailItemViewModel> upcoming = new ArrayList<>();
        for (Appointment appt : pendingAppointments) {
            // Passing this as the listener routes each row's actions through the forwarding
            // methods below.
            upcoming.add(new AppointmentDetailsViewModel(appt, this));
        }
        entries.setItems(upcoming);
    }

    @Override
    public void onOpenDetails(Appointment appointment) {
        // Each forwarding method returns silently without a delegate, so actions taken before
        // setDelegate are lost.
        if (listener == null) return;

        listener.onAppointmentSelected(appointment);
    }

    @Override
    public void onCheckIn(Appointment appointment) {
        if (listener == null) return;

        listener.onAppointmentCheckIn(appointment);
    }

    @Override
    public void onReschedule(Appointment appointment) {
        if (listener == null) return;

        listener.onAppointmentRescheduled(appointment);
    }

    @Override
    public void onCancel(Appointment appointment, AppointmentService.AppointmentCancellationType type) {
        if (listener == null) return;

        listener.onAppointmentCancelled(appointment, type);
    }

    @Override
    public void onQuestionnaire(Appointment appointment) {
        if (listener == null) return;

        listener.onAppointmentCancelRequested(appointment);
    }
}
