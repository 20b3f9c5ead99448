/*
 * Supplies the wait-list offers section of the appointments list. setAppointments rebuilds the
 * header and keeps a sorted copy of the entries for later lookup by findWaitListEntry. It also
 * turns each entry with an active offer into one row, chosen by the offer's status and linked
 * appointment. Accept and decline actions from the rows are forwarded to the WaitListListener set
 * through setDelegate.
 */
package epic.mychart.android.library.appointments.ViewModels;

import com.brivitra.patientengagement.core.utilities.ListUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.AutoWaitListAppointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.itemlist.models.OrganizationListViewModel;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WaitListViewModel extends SectionViewModel.BaseSection implements WaitListEntryViewModel.WaitListEntryListener, WaitListOfferViewModel.WaitListOfferListener
{

    private final int sectionTitle = R.string.wp_appointments_list_offers_section_title;
    /**
     * Sorted copy of the last loaded entries, used only for lookups; onEmpty and onError empty it.
     */
    private final List<WaitListEntry> waitList = new ArrayList<>();
    /**
     * Null until setDelegate receives a WaitListListener; accept and decline do nothing while it
     * is null.
     */
    private WaitListListener delegate;

    public WaitListViewModel() {
        header.setValue(new OrganizationListViewModel(new DisplayText.ExternalBanner(sectionTitle)));
    }

    @Override
    public <DelegateType extends ViewModelDelegate> void setDelegate(DelegateType delegate) {
        if (delegate instanceof WaitListListener) {
            this.delegate = (WaitListListener) delegate;
        }
    }

    @Override
    public boolean isEnabled() {
        return Session.hasAccessForCurrent("AUTOWAITLIST");
    }

    @Override
    public void setAppointments(List<Appointment> futureAppointments,
                                List<Appointment> pastAppointments,
                                List<WaitListEntry> offers,
                                List<OrganizationInfo> failedOrganizations,
                                List<Appointment> inProgressAppointments) {
        final DisplayText.ExternalBanner sectionTitleText = new DisplayText.ExternalBanner(sectionTitle);
        final DisplayText.ExternalBanner failedOrgsTitleText = new DisplayText.ExternalBanner(R.string.wp_appointments_list_happy_together_failed_organizations_popup_title);
        final OrganizationListViewModel headerViewModel = new OrganizationListViewModel(sectionTitleText, failedOrganizations, failedOrgsTitleText);
        header.setValue(headerViewModel);
        // Copies the entries before sorting so the caller's list keeps its order; the sort uses
        // the entries' natural ordering.
        waitList.clear();
        waitList.addAll(offers);
        Collections.sort(waitList);

        List<DetailItemViewModel> viewModels = new ArrayList<>();
        // Rows follow the caller's order, not the sorted copy.
        for (WaitListEntry entry : offers) {
            Offer offer = entry.getActiveOffer();
            // Entries with no active offer get no row.
            if (offer == null) continue;
            // Offers that are not active show as inactive rows. An active offer whose linked
            // appointment is missing gets an entry row, and any other active offer gets an offer
            // row; both of those receive this object as their listener.
            if (offer.getStatus() != Offer.OfferStatus.Active) {
                viewModels.add(new InactiveOfferViewModel(entry));
            } else if (entry.isLinkedAppointmentMissing()) {
                viewModels.add(new WaitListEntryViewModel(entry, this));
            } else {
                viewModels.add(new WaitListOfferViewModel(entry, this));
            }
        }
        items.setItems(viewModels);
        // Each call marks the whole passed list as viewed, including entries that produced no row.
        AppointmentService.markWaitListOffersAsViewed(offers);
    }

    @Override
    public void onAccept(WaitListEntry offer) {
        if (delegate == null) return;
        delegate.onOfferAccepted(offer);
    }

    @Override
    public void onDecline(WaitListEntry offer) {
        if (delegate == null) return;
        delegate.onOfferDeclined(offer);
    }

    @Override
    public void onEmpty() {
        // Both the empty and error states drop the rows and the lookup copy, so findWaitListEntry
        // returns null afterwards.
        items.clear();
        waitList.clear();
    }

    @Override
    public void onError() {
        items.clear();
        waitList.clear();
    }

    /**
     * Returns the first matching entry in sorted order, or null when none matches.
     */
    public WaitListEntry findWaitListEntry(final Appointment appointment) {
        final String visitName = appointment.getVisitName();
        // Without a visit name there is nothing to match against
        if (StringUtils.isBlank(visitName)) return null;

        return ListUtil.findFirst(waitList, new ListUtil.IConditionalPredicate<WaitListEntry>() {
            @Override
            public boolean test(WaitListEntry waitListEntry) {
                final AutoWaitListAppointment autoAppointment = waitListEntry.getLinkedAppointment();
                // Entries without a linked appointment, or with a blank identifier, never match.
                if (autoAppointment == null) return false;
                final String waitListEntryVisitName = autoAppointment.getCsn();
                if (StringUtils.isBlank(waitListEntryVisitName)) return false;

                return waitListEntryVisitName.equals(visitName);
            }
        });
    }

    public interface WaitListListener {
        void onOfferAccepted(WaitListEntry offer);
        void onOfferDeclined(WaitListEntry offer);
    }
}
