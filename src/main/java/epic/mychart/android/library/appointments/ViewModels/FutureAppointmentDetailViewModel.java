/*
 * Drives the get-ready section of a future appointment's detail screen and relays actions from its
 * item view models to one screen-level listener. populate checks the appointment's display
 * configuration, publishes a section header through getReadyChanges, and hands the configuration
 * plus an item context to the nested GetReadyItemManager. The manager keeps one entry per
 * configured item type in an observable list. Each entry holds a bound view model when its type
 * should display and null otherwise. Item view models get this object as their callback, so each
 * user action they raise passes through the handler methods here before it reaches the listener
 * set by setCallback.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.itemlist.models.OrganizationListViewModel;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.FeatureItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A view model for showing details about a future appointment.
 */
public class FutureAppointmentDetailViewModel implements AppointmentActionHandler,
        EcheckinDetailViewModel.EcheckinActionListener,
        ConfirmationItemViewModel.ConfirmationListener,
        CopayDetailViewModel.CopayActionListener,
        QuestionnaireSelectionViewModel.QuestionnaireSelectionListener,
        FutureAppointmentHelloViewModel.BluetoothActionListener,
        FdiLinksViewModel.FdiLinksListener,
        VisitGuideItemViewModel.VisitGuideListener,
        HardwareTestItemHelper.HardwareTestListener
{
    /**
     * Get whether we should show the get ready section for a particular {@link Appointment}
     * @param appointmentHolder The appointment holder to check
     * @return true if the appointment has any get ready items, false otherwise
     */
    public static boolean hasGetReadyItems(AppointmentHolder appointmentHolder) {
        // Builds a fresh context for each item type and stops at the first type whose display
        // check passes; an empty ordered list yields false.
        AppointmentDisplayConfiguration configuration = AppointmentDisplayConfiguration
                .displayConfigurationForAppointment(appointmentHolder.appointment);
        for (GetReadyItemType itemType : configuration.getOrderedGetReadyItems()) {
            if (itemType.shouldDisplayItem(new AppointmentItemContext(appointmentHolder.appointment,
                    appointmentHolder.appointment.isScheduled()))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Set only through setCallback and null until a matching object is passed; every handler below
     * does nothing while it is null.
     */
    private FutureAppointmentDetailListener listener;

    // get ready section
    public final PEChangeObservable<OrganizationListViewModel> getReadyChanges
            = new PEChangeObservable<>(null);
    /**
     * Created once per view model, so its cached configuration survives repeated populate calls
     * and lets it refresh entries instead of rebuilding them.
     */
    public final GetReadyItemManager getReadyManager;

    public FutureAppointmentDetailViewModel() {
        getReadyManager = new GetReadyItemManager();
        // The manager passes this owner to each item view model as its callback, so it must be set
        // before updateItems runs or the items would receive a null callback.
        getReadyManager.owner = this;
    }

    @Override
    public void populate(AppointmentHolder appointmentHolder) {
        // With no displayable items the header and manager are left untouched, so getReadyChanges
        // keeps its prior value, which is null on the first call.
        if (!hasGetReadyItems(appointmentHolder)) return;
        final boolean isEVisit = appointmentHolder.appointment.isEVisit();

        // The title is resolved lazily against a Context, so the string is chosen and upper-cased
        // only when displayed; e-visits insert the custom e-visit title into a separate format
        // string.
        final DisplayText getReadyTitleText = new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider()
        {
            @Override
            public String resolve(Context context) {
                if (isEVisit)
                {
                    String eVisitTitle = CustomStrings.lookupString(context, CustomStrings.StringType.EVISIT_TITLE);
                    return context.getString(R.string.wp_future_appointment_get_ready_section_header_title_evisit, eVisitTitle).toUpperCase();
                }
                else
                {
                    return context.getString(R.string.wp_future_appointment_get_ready_section_header_title).toUpperCase();
                }
            }
        });
        // Publishes a new header object on every populate call that passes the check, which
        // notifies observers of getReadyChanges.
        getReadyChanges.setValue(new OrganizationListViewModel(getReadyTitleText));
        // The configuration is looked up again here, and whether it is the same instance as last
        // time decides if the manager rebuilds or refreshes its entries.
        getReadyManager.updateItems(AppointmentDisplayConfiguration.displayConfigurationForAppointment(appointmentHolder.appointment),
                new AppointmentItemContext(appointmentHolder.appointment, appointmentHolder.appointment.isScheduled()));
    }

    @Override
    public void setCallback(Object listener) {
        // Objects that don't implement the listener interface are ignored and leave any earlier
        // listener in place.
        if (listener instanceof FutureAppointmentDetailListener) this.listener = (FutureAppointmentDetailListener)listener;
    }

    @Override
    public void openCheckIn(Appointment appt) {
        if (listener != null) listener.onDirectionsRequested(appt);
    }

    @Override
    public void openCompositeDetails(Appointment appt) {
        if (listener != null) listener.onCheckInRequested(appt);
    }

    @Override
    public void openCompletedCheckIn(Appointment appt) {
        if (listener != null) listener.onAppointmentDetailsClicked(appt);
    }

    @Override
    public void onCompositeQuestionnaireRequested(Appointment appt) {
        if (listener != null) listener.onCalendarRequested(appt);
    }

    @Override
    public void onHardwareTestRequested(Appointment appt) {
        if (listener != null) listener.onLocationSelected(appt);
    }

    @Override
    public void onQuestionnaireSelected(String header, OrganizationInfo org) {
        if (listener != null) listener.onOrganizationSelected(header, org);
    }

    @Override
    public void onVisitGuideTapped() {
        if (listener != null) listener.onSectionCompleted();
    }

    @Override
    public void openEvisitResponse(Appointment appt) {
        if (listener != null) listener.onPhoneCallRequested(appt);
    }

    @Override
    public void onMultipleAppointments(Appointment appointment) {
        if (listener != null) listener.onProviderSelected(appointment);
    }

    @Override
    public void onEnableBluetooth() {
        if (listener != null) listener.onGetReadyDone();
    }

    @Override
    public void onConfirmError(ServerResponse response, Appointment appt) {
        if (listener != null) listener.onActionPerformed(response, appt);
    }

    @Override
    public void onWorkflowSelected(Appointment appt, CopayDetailViewModel.CopayWorkflow workflow) {
        if (listener != null) listener.onCopayWorkflowStarted(appt, workflow);
    }

    @Override
    public void onFeatureSelected(final CustomFeature feature, List<FeatureItem> subfeatures) {
        if (listener != null) listener.onFeatureSelected(feature, subfeatures);
    }

    /**
     * Class which manages the {@link GetReadyItemEntry}s for a future appointment, including getting the correct set of items to show for the corresponding {@link AppointmentDisplayConfiguration}
     */
    public static class GetReadyItemManager {
        /**
         * Pairs an item type with its view model; viewModel is null when the type should not
         * display, so observers must check it before use.
         */
        public static class GetReadyItemEntry {
            public final GetReadyItemType itemType;
            public final BaseAppointmentViewModel viewModel;

            private GetReadyItemEntry(GetReadyItemType itemType, BaseAppointmentViewModel viewModel) {
                this.itemType = itemType;
                this.viewModel = viewModel;
            }
        }

        /**
         * Holds one entry per configured item type in the configuration's order, including entries
         * with a null view model for hidden types.
         */
        public final PEListObservable<GetReadyItemEntry> itemsObservable = new PEListObservable<>(new ArrayList<GetReadyItemEntry>());
        private FutureAppointmentDetailViewModel owner;
        /**
         * The configuration the current entries were built from, compared by reference in
         * updateItems; null until the first update.
         */
        private AppointmentDisplayConfiguration displayConfiguration;

        /**
         * Rebuilds the list of {@link GetReadyItemEntry}s in {@link #itemsObservable} when the {@link AppointmentDisplayConfiguration} changed,
         * otherwise refreshes the existing entries for the given {@link AppointmentItemContext}
         *
         * @param configuration the current display configuration for the appointment
         * @param itemContext the current item context for the appointment
         */
        private void updateItems(AppointmentDisplayConfiguration configuration, AppointmentItemContext itemContext) {
            // Reference equality: an equal but distinct configuration object still triggers a full
            // rebuild.
            if (displayConfiguration == configuration) {
                refreshItems(configuration.getOrderedGetReadyItems(), itemContext);
            } else {
                displayConfiguration = configuration;
                ArrayList<GetReadyItemEntry> itemEntries = new ArrayList<>();
                for (GetReadyItemType itemType : configuration.getOrderedGetReadyItems()) {
                    BaseAppointmentViewModel viewModel;
                    try {
                        // Every item type gets a view model instance even if it is then discarded,
                        // so each item class needs an accessible no-argument constructor.
                        viewModel = (BaseAppointmentViewModel) itemType.getItemViewModelClass().newInstance();
                    } catch (Exception ex) {
                        // Reflection failures become an Error, which catch blocks for Exception do
                        // not intercept.
                        throw new Error("Each FutureDetailItemViewModel should implement a constructor with no parameters");
                    }
                    // Only displayed items get the owner callback and data; hidden ones keep their
                    // slot with a null view model so later refreshes can fill it in place.
                    if (itemType.shouldDisplayItem(itemContext)) {
                        viewModel.setCallback(owner);
                        viewModel.bindData(itemContext);
                    } else {
                        viewModel = null;
                    }
                    itemEntries.add(new GetReadyItemEntry(itemType, viewModel));
                }
                // Replaces the whole list at once, so observers see a single rebuild rather than
                // per-item changes.
                itemsObservable.setItems(itemEntries);
            }
        }

        /**
         * Refreshes the entries whose item type is in the given list. A view model is created when an item starts to display,
         * rebound when it keeps displaying and cleared when it no longer displays.
         *
         * @param itemsToUpdate the list of items to update
         * @param itemContext the current item context for the appointment
         */
        private void refreshItems(List<GetReadyItemType> itemsToUpdate, AppointmentItemContext itemContext) {
            // Walks the existing entries by index so that replaceAt keeps each item in its
            // original position.
            for (int i = 0; i < itemsObservable.size(); i++) {
                GetReadyItemEntry oldEntry = itemsObservable.get(i);
                // Skips any null slot; entries built in updateItems are never null.
                if (oldEntry == null) continue;
                final GetReadyItemType itemType = oldEntry.itemType;
                final BaseAppointmentViewModel viewModel = oldEntry.viewModel;
                // updateItems passes the full ordered list of the same configuration the entries
                // were built from.
                if (itemsToUpdate.contains(itemType)) {
                    if (itemType.shouldDisplayItem(itemContext)) {
                        // An item that was hidden and now displays gets a new view model wired as
                        // in updateItems; one already shown is rebound in place without replacing
                        // its entry, so observers see no list change.
                        if (viewModel == null) {
                            BaseAppointmentViewModel newViewModel;
                            try {
                                newViewModel = (BaseAppointmentViewModel) itemType.getItemViewModelClass().newInstance();
                            } catch (Exception ex) {
                                throw new Error("Each FutureDetailItemViewModel should implement a constructor with no parameters");
                            }
                            newViewModel.setCallback(owner);
                            newViewModel.bindData(itemContext);
                            itemsObservable.replaceAt(i, new GetReadyItemEntry(itemType, newViewModel));
                        } else {
                            viewModel.bindData(itemContext);
                        }
                    } else {
                        // Hiding replaces the entry with a null view model rather than removing
                        // it, even when it was already hidden, which keeps indices aligned with
                        // the configuration order.
                        itemsObservable.replaceAt(i, new GetReadyItemEntry(itemType, null));
                    }
                }
            }
        }
    }

    /**
     * Receives the screen-level actions relayed from the handler methods above.
     */
    public interface FutureAppointmentDetailListener {
        void onActionPerformed(ServerResponse response, Appointment appointment);
        void onGetReadyDone();
        void onCheckInRequested(Appointment appointment);
        void onOrganizationSelected(String headerTitle, OrganizationInfo orgInfo);
        void onAppointmentDetailsClicked(Appointment appointment);
        void onSectionCompleted();
        void onCopayWorkflowStarted(Appointment appointment, CopayDetailViewModel.CopayWorkflow workflow);
        void onFeatureSelected(final CustomFeature feature, List<FeatureItem> subfeatures);
        void onDirectionsRequested(Appointment appointment);
        void onCalendarRequested(Appointment appointment);
        void onProviderSelected(Appointment appointment);
        void onLocationSelected(Appointment appointment);
        void onPhoneCallRequested(Appointment appointment);
    }
}
