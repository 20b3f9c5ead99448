/*
 * Shows the current patient's appointments as a list of section rows built from the OfferEvent
 * view model, and turns that model's events into new screens, dialogs and reloads. onCreate gets
 * the view model and may open one appointment's detail screen from the launching intent.
 * onCreateView inflates the layout, sets up the RecyclerView adapter, binds every event stream,
 * starts the model's first load and registers a local broadcast receiver. Broadcasts and activity
 * results for request codes 2 and 4 clear the cached appointments and reload, and the
 * skipNextResultRefresh flag stops a second clear after a broadcast. The communityConnected flag,
 * set from the model, decides whether the refresh banner shows.
 */
package epic.mychart.android.library.appointments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.pdfviewer.PdfFragment;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.JustScheduledDetails;
import epic.mychart.android.library.appointments.Models.SchedulingType;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.GetVisitGuideResponse;
import epic.mychart.android.library.appointments.ViewModels.OfferEvent;
import epic.mychart.android.library.appointments.ViewModels.PastAppointmentsViewModel;
import epic.mychart.android.library.appointments.ViewModels.SectionViewModel;
import epic.mychart.android.library.appointments.appointmentdialogs.AppointmentDialogs;
import epic.mychart.android.library.lists.adapters.ListAdapterBase;
import epic.mychart.android.library.community.CommunityStatusManager;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.community2.CommunityDataSourceDialogFragment;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.activities.AppointmentArrivalCheckInActivity;
import epic.mychart.android.library.location.models.CheckInData;
import epic.mychart.android.library.scheduling.ScheduleStartActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AppointmentsListFragment extends MyChartFragment implements VisitGuideDialogFragment.VisitGuideResultListener {
    /**
     * Feature keys passed to Session.hasAccessToAnyAt by isAllowedPatientIndex. The unmodifiable
     * wrapper makes any attempt to change this shared static set throw at runtime.
     */
    private static final Set<String> allowedFeatureKeys = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("AUTOWAITLIST", "APPTREVIEW", "RECENTAPPTS", "RECENTVISITS", "ADMISSIONS")));

    /**
     * Scoped to this fragment through ViewModelProviders, so the same instance comes back when the
     * view is recreated.
     */
    private OfferEvent viewModel;
    /**
     * Set only by refreshBannerEvents and never cleared; onDestroy refreshes the patient's alert
     * cache when it is true.
     */
    private boolean needsRefresh;
    /**
     * Mirrors the last non-null value from communityAvailableEvent. The banner is shown only while
     * this is true, both in updateRefreshBanner and for the banner-update broadcast.
     */
    private boolean communityConnected = false;
    /**
     * Set when a refresh broadcast has already cleared the cached appointments. The next
     * request-code-2 result then skips its own clear and reload and resets this flag.
     */
    private boolean skipNextResultRefresh = false;

    private RecyclerView appointmentsList;
    private AppointmentListAdapter adapter;
    private BottomButton scheduleButton;
    private CommunityDataSourceRefreshView refreshBanner;
    /**
     * Routes each local broadcast action registered in onCreateView to the view model or the
     * banner; any action not listed falls through the switch and does nothing.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            // A switch on a null string throws NullPointerException, so null or empty actions stop
            // here.
            if (StringUtils.isNullOrEmpty(action)) {
                return;
            }

            switch (action) {
                // These two actions share one branch. It drops the cached appointments without
                // reloading, tells the next web-scheduling result to skip its reload, and
                // refreshes the patient's alert cache.
                case "APPOINTMENT_ARRIVAL_MONITORED_APPOINTMENT_UPDATED":
                case "epic.mychart.android.library.AppointmentListFragment.Broadcast_Refresh_Future_Appointments":
                    if (viewModel != null) {
                        viewModel.clearCachedAppointments();
                        skipNextResultRefresh = true;
                        if (context != null) {
                            AlertCache.getInstance().refreshPatient(context, Session.getCurrentPatientAccess());
                        }
                    }
                    break;

                case "epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE":
                    if (viewModel != null) {
                        viewModel.refreshCommunityStatus();
                    }
                    break;

                case "epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE":
                    // If the extra is missing, getSerializableExtra returns null, and that null
                    // status is passed on to the banner.
                    CommunityDataSourceRefreshView.CommunityDataRefreshStatus refreshStatus = (CommunityDataSourceRefreshView.CommunityDataRefreshStatus) intent.getSerializableExtra("epic.mychart.android.library.utilities.COMMUNITY_NOTIFICATION_REFRESH_BANNER_UPDATE_KEY");
                    // The banner is updated and shown only while community is connected; otherwise
                    // this broadcast leaves the banner's visibility unchanged.
                    if (communityConnected) {
                        refreshBanner.updateOutOfDateStatus(getString(R.string.wp_future_appointment_past_appointments_alert_title), refreshStatus);
                        refreshBanner.setVisibility(View.VISIBLE);
                    }
                    break;

                case "epic.mychart.android.library.WebSchedulingActivity.Broadcast_refresh_just_scheduled":
                    if (viewModel != null) {
                        JustScheduledDetails details = intent.getParcelableExtra("justScheduledDetails");

                        // Stores the details sent by the scheduling screen and reloads at once,
                        // clearing any pending-refresh mark that onStart may have set.
                        viewModel.setRefreshPending(false);
                        viewModel.setJustScheduledDetails(details);
                        viewModel.reload();
                    }
                    break;
            }
        }
    };

    /**
     * Rebuilt on every bindViewModel call: one adapter per section in the model's order, followed
     * by the spacer.
     */
    private final List<ListAdapterBase.IRowAdapter> rows = new ArrayList<>();
    /**
     * Bottom row whose height follows the schedule button, which is the button height plus two
     * margins. It is zero while the button is hidden.
     */
    private final AppointmentListAdapter.FooterSectionAdapter spacerItem = new AppointmentListAdapter.FooterSectionAdapter(0);

    /**
     * Runs from onCreate when no state is restored. If the launching intent carries a non-empty CSN, it opens that
     * appointment's detail screen directly on top of this list. Any just-scheduled details in the
     * intent are passed along.
     */
    private void openCsnFromIntent() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Intent activityIntent = activity.getIntent();
        if (activityIntent == null) {
            return;
        }

        String csn = activityIntent.getStringExtra("epic.mychart.android.library.AppointmentsActivity.EXTRAS_CSN");

        if (StringUtils.isNullOrEmpty(csn)) {
            return;
        }

        // When the detail feature is off, nothing opens even if a CSN is present.
        if (FutureAppointmentFragment.isFeatureEnabled()) {
            JustScheduledDetails details = activityIntent.getParcelableExtra("justScheduledDetails");
            startActivity(FutureAppointmentFragment.createIntentWithDetails(activity, csn, false, null, null, details));
        }
    }

    private void launchScheduling() {
        // The scheduling type picks the flow. Native starts without expecting a result. Web starts
        // for a result, so onPostLoginActivityResult can reload. Any other type makes the tap do
        // nothing.
        final SchedulingType type = AppointmentService.getSchedulingType();

        if (type == SchedulingType.NATIVE) {
            startActivity(ScheduleStartActivity.createStartIntent(getContext(), ScheduleStartActivity.Origin.APPOINTMENTS_ACTIVITY));
        } else if (type == SchedulingType.WEB) {
            // request code 2: web scheduling
            startActivityForResult(WebSchedulingActivity.createLaunchedFromIntent(getContext(), WebSchedulingActivity.SchedulingLaunchedFrom.VISITSLIST), 2);
        }
    }

    /**
     * Same as createIntentWithCsn with no CSN and no details, so it can also return null.
     */
    public static Intent createIntent(Context context) {
        return createIntentWithCsn(context, null, null);
    }

    public static Intent createIntentWithCsn(Context context, @Nullable String csn, @Nullable JustScheduledDetails justScheduledDetails) {
        // Returns null instead of an intent when the current patient lacks access, so callers must
        // check the result.
        if (!AppointmentsListFragment.isAppointmentsAllowed()) {
            return null;
        }

        // The CSN and details go in as extras, which openCsnFromIntent and onCreate later read
        // back from the hosting activity's intent.
        Intent intent = ComponentActivity.createIntent(context, AppointmentsListFragment.newInstance());
        if (!StringUtils.isNullOrEmpty(csn)) {
            intent.putExtra("epic.mychart.android.library.AppointmentsActivity.EXTRAS_CSN", csn);
        }
        if (justScheduledDetails != null) {
            intent.putExtra("justScheduledDetails", justScheduledDetails);
        }

        return intent;
    }

    /**
     * Rebuilds the rows from the model's sections and attaches every observer. It calls
     * PEBindingManager.unbind for this fragment and clears rows first, so running it again does
     * not stack rows.
     */
    private void bindViewModel(@NonNull OfferEvent viewModel) {
        if (viewModel == null) {
            return;
        }

        PEBindingManager.unbind(this);
        rows.clear();

        for (SectionViewModel sectionViewModel : viewModel.sectionViewModels) {
            AppointmentListAdapter.SectionAdapter sectionAdapter;

            // Past-appointment sections get the expandable adapter; every other section type gets
            // the plain one.
            if (sectionViewModel instanceof PastAppointmentsViewModel) {
                sectionAdapter = new AppointmentListAdapter.ExpandableSectionAdapter();
            } else {
                sectionAdapter = new AppointmentListAdapter.SectionAdapter();
            }

            sectionAdapter.setSection(sectionViewModel);
            rows.add(sectionAdapter);
        }

        // Added after all sections, so the spacer is always the last row.
        rows.add(spacerItem);
        adapter.setRows(rows);

        // The schedule button appears only when the model reports offers enabled; otherwise it is
        // hidden and the spacer collapses to zero height.
        if (viewModel.offersEnabled) {
            setupScheduleButton();
        } else {
            hideScheduleButton();
        }

        observeLoading(viewModel);
        observeAppointmentActions(viewModel);
        observeWaitList(viewModel);
        observeDialogEvents(viewModel);
    }

    /**
     * Three outcomes. Not connected hides the banner. Connected and due for a refresh asks
     * CommunityStatusManager for a refresh and broadcasts it, leaving the banner as it is.
     * Connected and not due shows the banner with NORMAL status.
     */
    private void updateRefreshBanner() {
        if (communityConnected) {
            if (CommunityUtil.shouldRefreshCommunityData()) {
                CommunityStatusManager.getInstance().requestRefresh("70");
                CommunityStatusManager.sendRefresh(getContext());
            } else {
                refreshBanner.updateOutOfDateStatus(getString(R.string.wp_future_appointment_past_appointments_alert_title), CommunityDataSourceRefreshView.CommunityDataRefreshStatus.NORMAL);
                refreshBanner.setVisibility(View.VISIBLE);
            }
        } else {
            refreshBanner.setVisibility(View.GONE);
        }
    }

    private void setupRecyclerView() {
        // The adapter and the custom layout manager both need a context, so the method returns
        // early without one.
        if (getContext() == null) {
            return;
        }

        adapter = new AppointmentListAdapter(getContext());
        appointmentsList.setLayoutManager(new AppointmentListLayoutManager(getContext()));
        appointmentsList.setAdapter(adapter);
    }

    private void setupScheduleButton() {
        scheduleButton.setVisibility(View.VISIBLE);
        scheduleButton.setOnClickListener(view -> launchScheduling());
        scheduleButton.setRecyclerView(appointmentsList);

        // The general margin dimension is rounded to whole pixels, or is 0 without a context.
        // Example: a 56 px button with a 16 px margin gives a spacer of 56 + 16 * 2 = 88 px.
        final int margin = getContext() != null ? Math.round(getContext().getResources().getDimension(R.dimen.wp_general_margin)) : 0;

        // The button's height is known only after layout, so the spacer is resized in a global
        // layout listener, which runs on each layout pass.
        scheduleButton.getViewTreeObserver().addOnGlobalLayoutListener(
                () -> spacerItem.setHeight(scheduleButton.getHeight() + margin * 2));
    }

    /**
     * Binds the navigation and action events. Each handler gets owner, this fragment, and works
     * through it; handlers check for a missing context or payload before acting.
     */
    private void observeAppointmentActions(@NonNull OfferEvent viewModel) {
        viewModel.waitListOfferChangedEvents.bindEvent(this, (owner, pair) -> {
            if (owner.getContext() == null || pair == null) {
                return;
            }

            Appointment appointment = pair.appointment;
            // The wait-list entry is set on the appointment before the detail intent is built, so
            // the intent is built from the updated appointment.
            appointment.setWaitListEntry(pair.waitListEntry);

            if (FutureAppointmentFragment.isFeatureEnabled()) {
                Intent intent = FutureAppointmentFragment.createIntent(owner.getContext(), appointment);
                if (intent == null) {
                    return;
                }

                owner.startActivity(intent);
            }
        });

        viewModel.appointmentRelatedEvents.bindEvent(this, (owner, appointment) -> {
            if (appointment == null) {
                return;
            }

            Intent intent;
            // Intent choice: DXR appointments open the DXR visits page by reference ID. Otherwise
            // a MobileOptimized AVS with a non-empty CSN opens the AVS web view, flagged for past
            // admissions. Everything else opens AppointmentAfterVisitSummaryActivity with the
            // appointment's external flag.
            if (appointment.isDxrAppointment()) {
                intent = AppointmentAvsWebViewActivity.createDxrVisitsIntent(owner.getContext(), appointment.getReferenceId(), appointment.getPrimaryOrgInfo());
            } else {
                if (appointment.getAvsType() == Appointment.AvsType.MobileOptimized &&
                        !StringUtils.isNullOrEmpty(appointment.getCsn())) {
                    intent = AppointmentAvsWebViewActivity.createAvsIntent(owner.getContext(),
                            appointment.getCsn(),
                            appointment.getPrimaryOrgInfo(),
                            appointment.getVisitCategory() == Appointment.VisitCategory.PastAdmission,
                            appointment.isVisit(), null);
                } else {
                    intent = AppointmentAfterVisitSummaryActivity.createIntentWithOrg(owner.getContext(), appointment.getCsn(), appointment.getPrimaryOrgInfo(), appointment.isExternal());
                }
            }

            if (intent == null) {
                return;
            }

            owner.startActivity(intent);
        });

        viewModel.appointmentSelectedEvents.bindEvent(this, (owner, appointment) -> {
            if (appointment == null) {
                return;
            }

            // The fourth argument is true for any AVS type other than MobileOptimized, and the
            // last argument marks past admissions.
            Intent intent = AppointmentAvsWebViewActivity.createNotesIntentWithTabs(
                    owner.getContext(),
                    appointment.getCsn(),
                    appointment.getPrimaryOrgInfo(),
                    appointment.getAvsType() != Appointment.AvsType.MobileOptimized,
                    appointment.getVisitCategory() == Appointment.VisitCategory.PastAdmission);
            if (intent == null) {
                return;
            }

            owner.startActivity(intent);
        });

        // Only records that a refresh is needed; the alert cache refresh itself waits until
        // onDestroy.
        viewModel.refreshBannerEvents.bind(this, owner -> needsRefresh = true);

        // request code 4: cancel appointment
        viewModel.directCancelEvents.bindEvent(this, (owner, appointment) -> {
            final Context context = owner.getContext();
            if (context != null && appointment != null) {
                // Direct and request-only cancellation share request code 4 and differ only in the
                // boolean passed to CancelAppointmentActivity. The result handler reloads only for
                // a direct cancel that returns canceled IDs.
                owner.startActivityForResult(CancelAppointmentActivity.createIntent(context, appointment, true), 4);
            }
        });

        viewModel.requestCancelEvents.bindEvent(this, (owner, appointment) -> {
            final Context context = owner.getContext();
            if (context != null && appointment != null) {
                owner.startActivityForResult(CancelAppointmentActivity.createIntent(context, appointment, false), 4);
            }
        });

        viewModel.callCancelEvents.bindEvent(this, (owner, appointment) -> {
            final Context context = owner.getContext();
            if (context != null && appointment != null) {
                // Cancelling by phone stays on this screen as a confirmation dialog and starts no
                // activity for a result.
                AppointmentDialogs.confirmCancelByPhone(context, appointment);
            }
        });

        viewModel.checkInRequestEvents.bindEvent(this, (owner, appointment) -> {
            final Context context = owner.getContext();
            if (context == null) {
                return;
            }

            // A missing appointment or an empty CSN shows the generic server error toast instead
            // of opening online check-in.
            if (appointment != null && !StringUtils.isNullOrEmpty(appointment.getCsn())) {
                owner.startActivity(WebCheckInOnlineActivity.createIntent(
                        context,
                        appointment.getCsn(),
                        appointment.getPrimaryOrgInfo(),
                        appointment.isAdmissionCategory(),
                        false,
                        appointment.isEVisit()));
            } else {
                Toast.makeText(context, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            }
        });

        viewModel.appointmentDetailEvents.bindEvent(this, (owner, appointment) -> {
            final Context context = owner.getContext();
            if (context != null && appointment != null) {
                // Builds the check-in data from the current patient access and this appointment.
                // Unlike the other handlers, this one starts the activity through the context
                // rather than the fragment.
                context.startActivity(AppointmentArrivalCheckInActivity.createIntent(context, Session.getPatientContext(), new CheckInData(Session.getCurrentPatientAccess(), appointment)));
            }
        });

        viewModel.loadingState.subscribe(this, (owner, sender, isLoading) -> {
            // The loading dialog shows only for a true value with a context present; false, null
            // or a missing context all hide it.
            if (owner.getContext() != null && isLoading != null && isLoading) {
                owner.showLoadingDialog(owner.getContext().getString(R.string.wp_generic_loading_info_message));
            } else {
                owner.hideLoadingDialog();
            }
        });
    }

    private void observeDialogEvents(@NonNull OfferEvent viewModel) {
        // Binds the refresh banner to the same model that the community handlers below react to.
        refreshBanner.bind(getContext(), viewModel);
        viewModel.appointmentRescheduledEvents.bindEvent(this, (owner, appointment) -> {
            // Stops when there is no context or the org list is null. The context is cast to
            // FragmentActivity to reach its support fragment manager.
            if (owner.getContext() == null || appointment.getOrgInfoList() == null) {
                return;
            }

            Context context = owner.getContext();

            // The dialog gets the org list and the primary org's name, and is shown under the tag
            // OrganizationInfoPopup.
            CommunityDataSourceDialogFragment
                    .newInstanceWithDedup(appointment.getOrgInfoList(), appointment.getPrimaryOrgInfo().getOrganizationName(), true)
                    .show(((FragmentActivity)context).getSupportFragmentManager(), "OrganizationInfoPopup");
        });

        viewModel.communityAvailableEvent.bindEvent(this, (owner, available) -> {
            if (available == null) {
                return;
            }

            // A null availability is ignored, so communityConnected keeps its last known value.
            communityConnected = available;
            owner.updateRefreshBanner();
        });

        viewModel.refreshEvents.bind(this, owner -> {
            // Opens the manage-accounts screen for the appointments context; nothing opens when no
            // intent comes back.
            Intent intent = CommunityUtil.getManageAccountsIntent(owner.getContext(), IH2GManageMyAccountComponentAPI.CommunityUpdateContext.APPOINTMENTS);
            if (intent != null) {
                owner.startActivity(intent);
            }
        });
    }

    private void observeLoading(@NonNull OfferEvent viewModel) {
        // A load-more event opens the visit guide dialog with this fragment as its listener, so a
        // received guide arrives in onVisitGuideReceived.
        viewModel.loadMoreEvents.bind(this, owner -> {
            final VisitGuideDialogFragment visitGuideDialogFragment = VisitGuideDialogFragment.newInstance();
            visitGuideDialogFragment.setListener(owner);

            FragmentActivity activity = owner.getActivity();
            if (activity == null) {
                return;
            }

            // The dialog instance is not retained across configuration changes.
            visitGuideDialogFragment.setRetainInstance(false);
            visitGuideDialogFragment.show(activity.getSupportFragmentManager(), "appointments.pvgloading");
        });
    }

    private void observeWaitList(@NonNull OfferEvent viewModel) {
        viewModel.waitListAcceptedEvents.bindEvent(this, (owner, waitListEntry) -> {
            if (owner.getContext() == null || waitListEntry == null) {
                return;
            }

            // The confirm callback reads owner.viewModel when tapped, not the model passed in, and
            // does nothing if that field is null by then.
            AppointmentDialogs.showAcceptWaitListOfferDialog(owner.getContext(), waitListEntry, () -> {
                OfferEvent stillBoundEvent = owner.viewModel;
                if (stillBoundEvent != null) {
                    stillBoundEvent.acceptWaitListOffer(waitListEntry);
                }
            });
        });

        viewModel.waitListDeclinedEvents.bindEvent(this, (owner, waitListEntry) -> {
            if (owner.getContext() == null || waitListEntry == null) {
                return;
            }

            // Same pattern as the accept dialog: the decline goes to whichever model the fragment
            // holds when the user confirms.
            AppointmentDialogs.showDeclineWaitListOfferDialog(owner.getContext(), waitListEntry, () -> {
                OfferEvent stillBoundEvent = owner.viewModel;
                if (stillBoundEvent != null) {
                    stillBoundEvent.declineWaitListOffer(waitListEntry);
                }
            });
        });

        viewModel.offerErrorEvents.bindEvent(this, (owner, noHitsFound) -> {
            if (owner.getContext() == null) {
                return;
            }

            // Every offer error shows the same no-offers dialog and then refreshes the patient's
            // alert cache.
            AppointmentDialogs.showNoOffersFoundDialog(owner.getContext());
            AlertCache.getInstance().refreshPatient(owner.getContext(), Session.getCurrentPatientAccess());
        });

        viewModel.offerResponseEvents.bindEvent(this, (owner, data) -> {
            if (owner.getContext() == null || data == null) {
                return;
            }

            // Shows the offer response with its cancelled flag, then refreshes the alert cache;
            // null data shows nothing.
            AppointmentDialogs.showRespondToOfferResult(owner.getContext(), data.response, data.wasCancelled);
            AlertCache.getInstance().refreshPatient(owner.getContext(), Session.getCurrentPatientAccess());
        });
    }

    public static boolean isAllowedPatientIndex(int patientIndex) {
        // Checks the allowed keys against the patient at the given index through Session.
        return Session.hasAccessToAnyAt(AppointmentsListFragment.allowedFeatureKeys, patientIndex);
    }

    public static boolean isAppointmentsAllowed() {
        PatientAccess patientAccess = Session.getCurrentPatientAccess();
        // False when there is no current patient; otherwise the check uses that patient's index.
        if (patientAccess == null) {
            return false;
        }
        return AppointmentsListFragment.isAllowedPatientIndex(patientAccess.getPatientIndex());
    }

    public static AppointmentsListFragment newInstance() {
        return new AppointmentsListFragment();
    }

    private void hideScheduleButton() {
        scheduleButton.setVisibility(View.GONE);
        // Setting the height to zero removes the space that was reserved at the bottom for the
        // button.
        spacerItem.setHeight(0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        if (activity != null) {
            // The activity title comes from the name of the appointments-list feature type.
            activity.setTitle(BaseFeatureType.APPOINTMENTS_LIST.getName(activity));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained first, because the details check below stores into it.
        viewModel = ViewModelProviders.of(this).get(OfferEvent.class);

        // Runs only on a fresh creation, so a restored fragment does not open the appointment
        // detail screen again.
        if (savedInstanceState == null) {
            openCsnFromIntent();
        }

        // Runs on every creation, restored or not. Just-scheduled details in the launching intent
        // go to the model; if there are none, the model is left alone.
        if(getActivity() != null && getActivity().getIntent() != null) {
            JustScheduledDetails details = getActivity().getIntent().getParcelableExtra("justScheduledDetails");
            if(details != null) viewModel.setJustScheduledDetails(details);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.wp_apt_appointments, container, false);

        appointmentsList = view.findViewById(R.id.appointments_list_recycler_view);
        scheduleButton = view.findViewById(R.id.wp_appointment_schedule_bottom_button);
        refreshBanner = view.findViewById(R.id.wp_h2g_refresh_banner);

        // The adapter must exist before bindViewModel calls setRows on it.
        setupRecyclerView();

        if (viewModel != null) {
            bindViewModel(viewModel);

            // initialize runs once per model instance, so a recreated view rebinds to the already
            // initialized model without starting it again.
            if (!viewModel.isInitialized()) {
                viewModel.initialize();
            }
        }

        Context context = getContext();
        if (context != null) {
            // create and register broadcast receiver
            IntentFilter filter = new IntentFilter();
            filter.addAction("APPOINTMENT_ARRIVAL_MONITORED_APPOINTMENT_UPDATED");
            filter.addAction("epic.mychart.android.library.AppointmentListFragment.Broadcast_Refresh_Future_Appointments");
            filter.addAction("epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE");
            filter.addAction("epic.mychart.android.library.utilities.COMMUNITY_REFRESH_BANNER_NEED_UPDATE");
            filter.addAction("epic.mychart.android.library.WebSchedulingActivity.Broadcast_refresh_just_scheduled");
            // With LocalBroadcastManager, only broadcasts sent inside this app's process reach the
            // receiver; onDestroy unregisters it.
            LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver, filter);
        }

        IPETheme theme = ContextProvider.getTheme();
        // The background color is applied only when a theme is provided.
        if (theme != null) {
            view.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
        return view;
    }

    @Override
    public void onDestroy() {
        final Context context = getContext();
        // Unregistering the receiver and the flagged alert refresh both happen only while a
        // context is still available.
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver);
            if (needsRefresh) {
                AlertCache.getInstance().refreshPatient(context, Session.getCurrentPatientAccess());
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPostLoginActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is web scheduling. The list is cleared and reloaded unless a broadcast
        // already did the clearing. Example: a refresh broadcast sets the flag, the next web
        // result skips its reload and resets the flag, and the result after that reloads normally.
        if (requestCode == 2) {
            if (!skipNextResultRefresh) {
                if (viewModel != null) {
                    viewModel.clearCachedAppointments();
                    viewModel.reload();
                }
            } else {
                skipNextResultRefresh = false;
            }
        } else if (requestCode == 4 && data != null && data.getBooleanExtra("isDirCancel", false)) {
            ArrayList<String> canceledAppointmentOpenScheduleIdsList = data.getStringArrayListExtra("extras_canceled_appts");

            // Reloads only when at least one canceled ID came back, while the location manager's
            // updating flag is cleared for every direct cancel.
            if (canceledAppointmentOpenScheduleIdsList != null && canceledAppointmentOpenScheduleIdsList.size() > 0) {
                if (viewModel != null) {
                    viewModel.clearCachedAppointments();
                    viewModel.reload();
                }
            }

            AppointmentLocationManager.setUpdating(false);
        }
    }

    @Override
    public void onStart() {
        // An expired refresh timer marks a refresh as pending before the fragment starts; the
        // just-scheduled broadcast clears that mark.
        if (viewModel != null && viewModel.getRefreshTimer() != null && viewModel.getRefreshTimer().isExpired()) {
            viewModel.setRefreshPending(true);
        }

        super.onStart();
    }

    @Override
    public void onVisitGuideReceived(GetVisitGuideResponse visitGuide) {
        // The guide's bytes open in a PDF fragment hosted by a new component activity; a null
        // guide or a missing context opens nothing.
        if (visitGuide != null && getContext() != null) {
            PdfFragment fragment = PdfFragment.createFromBytes(getContext(), visitGuide.getData(), null, true);
            startActivity(ComponentActivity.createIntent(getContext(), fragment));
        }
    }
}
