package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.itemlist.models.OrganizationListViewModel;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * View model that represents a section.  This has 2 primary roles.
 *
 * First, it exposes the information that the view needs to show itself (i.e. data bindings).
 *
 * Second, it can be configured with data to create the data bindings.
 */
public abstract class SectionViewModel {
    /**
     * A section listing appointments. The proxy flag and the full organization list are passed in
     * with the appointments.
     */
    public static abstract class AppointmentListViewModel extends SectionViewModel {
        public abstract void setAppointments(List<Appointment> appointments, boolean forProxy, List<OrganizationInfo> allOrgs);
        public abstract void refreshAppointments(List<Appointment> appointments, boolean forProxy, List<OrganizationInfo> allOrgs);
    }

    /**
     * A section built from upcoming, pending and past appointments plus the wait-list entries.
     */
    public static abstract class WaitListViewModel extends SectionViewModel {
        public abstract void setWaitList(List<Appointment> upcomingAppointments, List<Appointment> pendingAppointments, List<WaitListEntry> waitListEntries, List<OrganizationInfo> allOrgs, List<Appointment> pastAppointments);
    }

    /**
     * The organization information for this section.
     */
    public final PEChangeObservable<OrganizationListViewModel> selectedInfo = new PEChangeObservable<>(null);

    /**
     * The entries that make up this section
     */
    public final PEListObservable<DetailItemViewModel> entries = new PEListObservable<>(new ArrayList<DetailItemViewModel>());

    /**
     * The entries under the names the list adapter and the sections read them by.
     */
    public final PEListObservable<DetailItemViewModel> items = entries;

    /**
     * The header (organization information) under the names the list adapter and the sections
     * read it by.
     */
    public final PEChangeObservable<OrganizationListViewModel> header = selectedInfo;
    public final PEChangeObservable<OrganizationListViewModel> organizationViewModelObservable = selectedInfo;

    /**
     * Whether the section has a header row at all.
     */
    public boolean showsHeader() {
        return true;
    }

    public boolean isHeaderEnabled() {
        return showsHeader();
    }

    public boolean hasHeaderContent() {
        return selectedInfo.getValue() != null;
    }

    /**
     * Whether the current patient may see this section.
     */
    public boolean isEnabled() {
        return true;
    }

    /**
     * Called when the section is loading or its load brought nothing.
     */
    public void onEmpty() {
        entries.clear();
    }

    /**
     * Called when the section's load failed.
     */
    public void onError() {
        entries.clear();
    }

    /**
     * A section filled from the upcoming appointments request, and shown only when the patient has
     * access to it. Its subclasses take the lists in their own order through setAppointments.
     */
    public static abstract class BaseSection extends WaitListViewModel {
        public abstract void setAppointments(List<Appointment> futureAppointments,
                                             List<Appointment> pastAppointments,
                                             List<WaitListEntry> offers,
                                             List<OrganizationInfo> failedOrganizations,
                                             List<Appointment> inProgressAppointments);

        @Override
        public void setWaitList(List<Appointment> pastAppointments, List<Appointment> upcomingAppointments,
                                List<WaitListEntry> waitListEntries, List<OrganizationInfo> failedOrganizations,
                                List<Appointment> inProgressAppointments) {
            setAppointments(upcomingAppointments,
                    pastAppointments,
                    waitListEntries == null ? new ArrayList<WaitListEntry>() : waitListEntries,
                    failedOrganizations == null ? new ArrayList<OrganizationInfo>() : failedOrganizations,
                    inProgressAppointments);
        }

        @Override
        public boolean isVisible() {
            return isEnabled();
        }

        @Override
        public void clearEntries() {
            onEmpty();
        }

        @Override
        public void resetEntries() {
            onError();
        }
    }

    /**
     * A section filled page by page (the past appointments): the first page replaces the rows,
     * later pages are appended.
     */
    public static abstract class PagedSection extends AppointmentListViewModel {
        public abstract void setPastAppointments(List<Appointment> appointments, boolean allLoaded, List<OrganizationInfo> failedOrganizations);

        public abstract void appendPastAppointments(List<Appointment> appointments, boolean allLoaded, List<OrganizationInfo> failedOrganizations);

        @Override
        public void refreshAppointments(List<Appointment> appointments, boolean allLoaded, List<OrganizationInfo> failedOrganizations) {
            setPastAppointments(appointments, allLoaded, failedOrganizations);
        }

        @Override
        public void setAppointments(List<Appointment> appointments, boolean allLoaded, List<OrganizationInfo> failedOrganizations) {
            appendPastAppointments(appointments, allLoaded, failedOrganizations);
        }

        @Override
        public boolean isVisible() {
            return isEnabled();
        }

        @Override
        public void clearEntries() {
            onEmpty();
        }

        @Override
        public void resetEntries() {
            onError();
        }
    }

    /**
     * Method that allows the section to setup a connection to the delegate if it needs one.
     *
     * @param delegate Delegate that needs to be attached.
     * @param <DelegateType> Type of delegate to connect to.
     */
    public <DelegateType extends ViewModelDelegate> void setDelegate(DelegateType delegate) {
        // Intentionally empty.  This method allows us to extend this class and perform the binding
        // action if needed.
    }

    /**
     * Resets all the entries.
     */
    public void clearEntries() {
        entries.clear();
    }

    /**
     * Does the same as clearEntries here. Subclasses can override the two separately.
     */
    public void resetEntries() {
        entries.clear();
    }

    public boolean hasEntries() {
        // A hidden section reports no entries even when the list holds some.
        return isVisible() && entries.size() > 0;
    }

    /**
     * Provides a configurable indication of whether or not the section is visible.
     *
     * @return {@code True} if the section is visible.  Otherwise {@code false}.
     */
    public boolean isVisible() {
        return true;
    }

    /**
     * Returns {@code true} if an organization selected, {@code false} otherwise.
     */
    public boolean hasSelectedOrganization() {
        OrganizationListViewModel viewModel = selectedInfo.getValue();
        if (viewModel == null) {
            return false;
        }
        // True only when there is both a view model and an item selected in it. A view model with
        // nothing selected counts as no organization.
        return viewModel.getItemObservable().getValue() != null;
    }
}
