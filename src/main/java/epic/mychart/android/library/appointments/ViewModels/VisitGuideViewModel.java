package epic.mychart.android.library.appointments.ViewModels;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * A wait list view model for managing whether the visit guide link is visible, and whether it was
 * tapped.
 */
public class VisitGuideViewModel
        extends SectionViewModel.WaitListViewModel
        implements VisitGuideLinkViewModel.VisitGuideLinkListener {

    /**
     * Callbacks to manage visit guide interactions
     */
    public interface VisitGuideListener {
        /**
         * Indicates that the visit guide link for an appointment was tapped.
         */
        void onVisitGuideRequested();
    }

    private VisitGuideListener listener;

    /**
     * @param appointments the list of appointments to check for visit guide.
     * @return true if one of the appointments has a visit guide and is neither external nor
     * checked in.
     */
    private boolean hasUpcomingVisitGuide(List<Appointment> appointments) {
        // Stops at the first qualifying appointment. An empty list yields false.
        for (Appointment appointment: appointments) {
            if (appointment.hasPvg() &&
                    !appointment.isExternal() &&
                    !appointment.isCheckedIn()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClicked() {
        if (listener == null) return;

        listener.onVisitGuideRequested();
    }

    @Override
    public boolean hasSelectedOrganization() {
        // This view model should always hide the organization list.
        return false;
    }

    @Override
    public boolean isVisible() {
        // Needs both the VISIT_GUIDE feature and the PATIENTVISITGUIDE security point.
        return Session.hasFeature2017(AuthenticateResponse.Available2017Features.VISIT_GUIDE) &&
                Session.hasAccessForCurrent("PATIENTVISITGUIDE");
    }

    @Override
    public <DelegateType extends ViewModelDelegate> void setDelegate(DelegateType listener) {
        // Other delegate types are ignored, keeping any previous listener.
        if (listener instanceof VisitGuideListener) {
            this.listener = (VisitGuideListener)listener;
        }
    }

    @Override
    public void setWaitList(
            List<Appointment> upcomingAppointments,
            List<Appointment> wontArrive,
            List<WaitListEntry> pendingWaitListEntries,
            List<OrganizationInfo> organizations,
            List<Appointment> justCancelledAppointments) {

        // Show the visit guide link only if an appointment has one.
        List<Appointment> appts = new ArrayList<>();
        // A visit guide on either list is enough to show the link.
        appts.addAll(wontArrive);
        appts.addAll(upcomingAppointments);
        if (!hasUpcomingVisitGuide(appts)) {
            // Removes a link left from an earlier call once no appointment qualifies.
            entries.clear();
            return;
        }

        // Show the visit guide link.
        List<DetailItemViewModel> list = new ArrayList<>();
        // There is at most one link item, however many appointments qualify.
        list.add(new VisitGuideLinkViewModel(this));

        entries.setItems(list);
    }
}
