/*
 * Owns one section view model per section type, loads upcoming and past appointments through
 * AppointmentService, and turns section callbacks into events the screen observes. initialize and
 * reload start two separate loads. loadUpcomingAppointments splits the future response into
 * upcoming, past and in-progress lists and feeds every visible wait-list section.
 * loadAppointmentSections pages past appointments, per organization through trackers when
 * community data is enabled and by page token otherwise. Sections are cleared to a placeholder
 * before a load and switched to an error message when it fails; the paging state is shared between
 * the first load and later view-more loads, and clearCachedAppointments resets it.
 */
package epic.mychart.android.library.appointments.ViewModels;

import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEEventInfoObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEEventObservable;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.JustScheduledDetails;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentListResponse;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.RespondToOfferResponse;
import epic.mychart.android.library.appointments.appointmentdialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * ViewModel class for the main Appointments List ViewModel
 *
 */
public class OfferEvent extends ViewModel
		implements VisitGuideViewModel.VisitGuideListener, WaitListViewModel.WaitListListener, UpcomingAppointmentsViewModel.UpcomingAppointmentsListener, FutureAppointmentsSection.FutureAppointmentsListener, PastAppointmentsViewModel.PastAppointmentsListener, CommunityDataSourceRefreshView.IOnRefreshBannerTappedDelegate {

	/**
	 * When true, the next banner refresh drops justScheduledDetails before showing the banner,
	 * then clears this flag.
	 */
	private boolean justScheduledPending = false;
	private JustScheduledDetails justScheduledDetails;
	/**
	 * Read once, when this view model is created.
	 */
	public final boolean offersEnabled = AppointmentService.isSchedulingEnabled();
	public final PEEventInfoObservable<WaitListEntry> waitListAcceptedEvents = new PEEventInfoObservable<>();
	public final PEEventInfoObservable<WaitListEntry> waitListDeclinedEvents = new PEEventInfoObservable<>();
	public final PEEventInfoObservable<ServerResponse> offerErrorEvents = new PEEventInfoObservable<>();
	public final PEEventInfoObservable<OfferResponseEvent> offerResponseEvents = new PEEventInfoObservable<>();
	public final PEEventInfoObservable<AppointmentWithWaitListEntry> waitListOfferChangedEvents = new PEEventInfoObservable<>();
	public final PEEventInfoObservable<Appointment> appointmentSelectedEvents = new PEEventInfoObservable<>();
	public final PEEventInfoObservable<Appointment> appointmentRescheduledEvents = new PEEventInfoObservable<>();
	public final PEEventInfoObservable<Appointment> checkInRequestEvents = new PEEventInfoObservable<>();
	public final PEEventInfoObservable<Appointment> directCancelEvents = new PEEventInfoObservable<>();
	public final PEEventInfoObservable<Appointment> requestCancelEvents = new PEEventInfoObservable<>();
	public final PEEventInfoObservable<Appointment> callCancelEvents = new PEEventInfoObservable<>();
	public final PEEventObservable refreshBannerEvents = new PEEventObservable();
	public final PEEventInfoObservable<Appointment> appointmentDetailEvents = new PEEventInfoObservable<>();
	public final PEEventInfoObservable<Appointment> appointmentRelatedEvents = new PEEventInfoObservable<>();
	public final PEEventInfoObservable<Boolean> loadingCompleteEvents = new PEEventInfoObservable<>();
	public final PEEventObservable refreshEvents = new PEEventObservable();
	public final PEEventObservable loadMoreEvents = new PEEventObservable();
	public final PEChangeObservable<Boolean> loadingState = new PEChangeObservable<>(false);
	/**
	 * Whether the patient's record includes data from other organizations (Happy Together), so the
	 * screen shows the community refresh banner. Fired by refreshCommunityStatus.
	 */
	public final PEEventInfoObservable<Boolean> communityAvailableEvent = new PEEventInfoObservable<>();

	/**
	 * Runs from the last load of the lists; once expired, the next start of the screen reloads
	 * them (see setRefreshPending).
	 */
	private final RefreshTimer refreshTimer = new RefreshTimer(5 * 60 * 1000L);

	/**
	 * Built by reflection in orderedSections order; getSectionViewModel looks sections up by
	 * section.index(), so that index is expected to match the position here.
	 */
	public final List<SectionViewModel> sectionViewModels = new ArrayList<SectionViewModel>() {
		{
			for (AppointmentListSectionType section : AppointmentListSectionType.orderedSections()) {
				Class<? extends SectionViewModel> viewModel = section.getViewModelClass();
				try {
					add(viewModel.getConstructor().newInstance());
				} catch (Exception e) {
					// Any reflection failure, including an exception inside a constructor,
					// surfaces as this Error when the view model is created.
					throw new Error("View model manager class does not implement the required constructor with no parameters");
				}
			}
		}
	};

	/**
	 * Set by initialize; setRefreshPending reloads only after this is true.
	 */
	private boolean initialized = false;
	/**
	 * Makes loadingCompleteEvents fire true at most once per incremental load sequence; reset by a
	 * replacing load or clearCachedAppointments.
	 */
	private boolean notifiedAllLoaded = false;
	// Tracks state for incremental loading
	private final List<IncrementalLoadingTracker> incrementalTrackers = new ArrayList<>();

	// Tracks state for simple loading
	private String nextPageToken = "-1";
	/**
	 * Sections fed by the future-appointments response; they are cleared together before the
	 * request and marked failed together on error.
	 */
	private final List<AppointmentListSectionType> upcomingSections = new ArrayList<AppointmentListSectionType>() {{
		add(AppointmentListSectionType.PVG);
		add(AppointmentListSectionType.OFFERS);
		add(AppointmentListSectionType.UPCOMING);
		add(AppointmentListSectionType.FUTURE);
		add(AppointmentListSectionType.INPROGRESS);
	}};
	/**
	 * Sections fed by past-appointment pages.
	 */
	private final List<AppointmentListSectionType> pastSections = new ArrayList<AppointmentListSectionType>() {{
		add(AppointmentListSectionType.PAST);
	}};

	public OfferEvent() {
		super();

		//Make sure all SectionViewModels' delegates are set.
		for (SectionViewModel sectionViewModel : sectionViewModels) {
			// Each section keeps only the delegate types it recognizes, which is why this class
			// implements every section's listener interface.
			sectionViewModel.setDelegate(this);
		}
	}

	public boolean isInitialized() {
		return initialized;
	}
		 
	/**
	 * ****************** INITIALIZATION ****************
	 */

	/**
	 * Loads information based on what data has been retrieved so far
	 */
	public void initialize() {
		// Set before anything loads, so a refresh requested from here on may reload.
		initialized = true;

		refreshCommunityStatus();
		// Restarted here so the refresh timer measures from this first load.
		refreshTimer.restart();

		// Populate the just scheduled banner
		refreshJustScheduledBanner();

		// Load appointment sections
		loadUpcomingAppointments();
		// True clears the past sections and starts paging from the first page.
		loadAppointmentSections(true);
	}

	/**
	 * ****************** PUBLIC INTERFACE ****************
	 */

	/**
	 * Fetches upcoming appointments and wait list offers from the data store and
	 * delivers them to the appropriate sections
	 */
	/**
	 * Loads every section again: the upcoming appointments and the first page of the past ones.
	 */
	public void reload() {
		// Restarting the timer here makes isExpired count from this reload rather than the first
		// load.
		refreshTimer.restart();
		loadUpcomingAppointments();
		loadAppointmentSections(true);
	}

	/**
	 * Forgets the loaded appointments: the paging state and every section's rows. The next load
	 * starts from the first page.
	 */
	public void clearCachedAppointments() {
		// The token value that asks for the first page, matching the one loadPastAppointments uses
		// on replace.
		nextPageToken = "-1";
		notifiedAllLoaded = false;
		incrementalTrackers.clear();
		for (SectionViewModel sectionViewModel : sectionViewModels) {
			sectionViewModel.clearEntries();
		}
	}

	/**
	 * Tells observers whether community (other organizations') data is available for the patient.
	 */
	public void refreshCommunityStatus() {
		// Fires the current session flag each call, whether or not it changed.
		communityAvailableEvent.fire(Session.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED));
	}

	public RefreshTimer getRefreshTimer() {
		return refreshTimer;
	}

	/**
	 * A pending refresh reloads every section at once if the lists were loaded before; false
	 * drops a pending refresh (used when a reload follows anyway).
	 */
	public void setRefreshPending(boolean pending) {
		// Nothing happens for false, or for true before initialize has run.
		if (pending && initialized) {
			reload();
		}
	}

	/**
	 * Measures the time since the lists were last loaded.
	 */
	public static class RefreshTimer {

		private final long intervalMillis;
		private long startedAt = 0;

		RefreshTimer(long intervalMillis) {
			this.intervalMillis = intervalMillis;
		}

		void restart() {
			// elapsedRealtime counts from boot, including deep sleep, so changes to the wall clock
			// do not shift expiry.
			startedAt = android.os.SystemClock.elapsedRealtime();
		}

		/**
		 * True once the interval has passed since the last restart; false before the first load.
		 */
		public boolean isExpired() {
			// With the five-minute interval of 300000 ms and a restart at elapsed 1000000, this
			// turns true at 1300000; startedAt 0 means restart was never called.
			return startedAt != 0 && android.os.SystemClock.elapsedRealtime() - startedAt >= intervalMillis;
		}
	}

	/**
	 * Reloads only the upcoming sections; past pages and paging state are untouched.
	 */
	public void reloadUpcomingAppointments() {
		loadUpcomingAppointments();
	}

	/**
	 * Fetches past appointments from the data store and delivers
	 * them to the appropriate sections
	 */
	public void reloadAppointmentSections() {
		loadAppointmentSections(true);
	}

	/**
	 * Reloads the just scheduled appointment
	 */
	public void refreshJustScheduledAppointment() {
		refreshJustScheduledBanner();
	}

	public static class OfferResponseEvent {

		public RespondToOfferResponse response;
		/**
		 * Holds the accept flag given to respondToOffer: true when the offer was accepted, false
		 * when declined.
		 */
		public boolean wasCancelled;

		OfferResponseEvent(RespondToOfferResponse response, boolean wasCancelled) {
			this.response = response;
			this.wasCancelled = wasCancelled;
		}
	}

	public void acceptWaitListOffer(WaitListEntry entry) {
		respondToOffer(entry, true);
	}

	public void declineWaitListOffer(WaitListEntry entry) {
		respondToOffer(entry, false);
	}

	private void respondToOffer(final WaitListEntry entry, final boolean accept) {
		// On success the response event fires before the upcoming sections reload; on error only
		// the error event fires and nothing reloads.
		AppointmentService.respondToOffer(entry, accept, new AppointmentService.RespondToOfferCallback() {
			@Override
			public void onSuccess(RespondToOfferResponse response) {
				offerResponseEvents.fire(new OfferResponseEvent(response, accept));
				reloadUpcomingAppointments();
			}

			@Override
			public void onError(ServerResponse response) {
				offerErrorEvents.fire(response);
			}
		});
	}

	public void setJustScheduledDetails(JustScheduledDetails justScheduledDetails) {
		this.justScheduledDetails = justScheduledDetails;
	}


	public JustScheduledDetails getJustScheduledDetails() {
		return justScheduledDetails;
	}

	public void setJustScheduledPending(boolean pending) {
		this.justScheduledPending = pending;
	}

	// private helpers
	private void distributeAppointments(List<Appointment> appointments, List<OrganizationInfo> failedOrganizations, boolean replace, boolean isLastPage) {
		// A null list becomes an empty one, so sections never receive null.
		failedOrganizations = failedOrganizations != null ? failedOrganizations : new ArrayList<OrganizationInfo>();
		final int sectionCount = sectionViewModels.size();

		for (AppointmentListSectionType section : pastSections) {
			// Skips section types whose index falls outside the list.
			if (section.index() >= sectionCount) {
				continue;
			}

			SectionViewModel viewModel = getSectionViewModel(section);
			// Only visible sections that are AppointmentListViewModel receive past appointments.
			if (viewModel == null || !viewModel.isVisible() || !(viewModel instanceof SectionViewModel.AppointmentListViewModel)) {
				continue;
			}

			SectionViewModel.AppointmentListViewModel listViewModel = (SectionViewModel.AppointmentListViewModel) viewModel;
			// Replace selects refreshAppointments for a first page after a full reload; a
			// view-more page goes through setAppointments.
			if (replace) {
				listViewModel.refreshAppointments(appointments, isLastPage, failedOrganizations);
			} else {
				listViewModel.setAppointments(appointments, isLastPage, failedOrganizations);
			}
		}
	}

	/**
	 * An empty tracker list counts as all loaded.
	 */
	private boolean allTrackersLoaded(List<IncrementalLoadingTracker> trackers) {
		for (IncrementalLoadingTracker tracker : trackers) {
			if (!tracker.isDone()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the token is blank; loadPastAppointments takes that as the last page.
	 */
	private boolean hasPageToken(String pageToken) {
		return StringUtils.isBlank(pageToken);
	}

	/**
	 * Returns the failed organizations whose tracker is not done: with orgs A and B and a done
	 * tracker for A, the result is [B].
	 */
	private List<OrganizationInfo> filterFailedOrganizations(List<OrganizationInfo> orgs, List<IncrementalLoadingTracker> trackers) {
		// sanity checks
		List<OrganizationInfo> filteredOrgs = new ArrayList<>();
		List<String> filteredOrgIds = new ArrayList<>();

		// A null or empty input gives a new empty list.
		if (orgs == null || orgs.size() == 0) {
			return filteredOrgs;
		}

		if (trackers.size() == 0) {
			// With no trackers, the input list itself is returned unfiltered.
			return orgs;
		}

		// build list of IDs for filtering
		for (IncrementalLoadingTracker tracker : trackers) {
			if (tracker.isDone()) {
				filteredOrgIds.add(tracker.getOrganization().getOrganizationId());
			}
		}

		// filter successful orgs and return
		for (OrganizationInfo org : orgs) {
			if (!filteredOrgIds.contains(org.getOrganizationId())) {
				filteredOrgs.add(org);
			}
		}
		return filteredOrgs;
	}

	/**
	 * Returns null when the type's index is outside the list.
	 */
	private SectionViewModel getSectionViewModel(AppointmentListSectionType section) {
		int i = section.index();
		if (i >= sectionViewModels.size()) {
			return null;
		}
		return sectionViewModels.get(i);
	}

	/**
	 * Visible sections show the cannot-be-loaded message after a failed request.
	 */
	private void finishLoadingSections(List<AppointmentListSectionType> sections) {
		for (AppointmentListSectionType section : sections) {
			SectionViewModel viewModel = sectionViewModels.get(section.index());
			if (!viewModel.isVisible()) {
				continue;
			}
			sectionViewModels.get(section.index()).resetEntries();
		}
	}

	/**
	 * Visible sections drop their rows and show a placeholder while the request runs.
	 */
	private void startLoadingSections(List<AppointmentListSectionType> sections) {
		for (AppointmentListSectionType section : sections) {
			SectionViewModel viewModel = sectionViewModels.get(section.index());
			if (!viewModel.isVisible()) {
				continue;
			}
			sectionViewModels.get(section.index()).clearEntries();
		}
	}

	private void loadUpcomingAppointments() {
		// With the wait list disabled, the upcoming sections are neither cleared nor loaded and
		// keep their current rows.
		if (!AppointmentService.isWaitListEnabled()) {
			return;
		}

		startLoadingSections(upcomingSections);
		AppointmentService.getFutureAppointments(new AppointmentService.FutureAppointmentsCallback() {
			@Override
			public void onSuccess(AppointmentListResponse appointmentList, List<OrganizationInfo> failedOrganizations) {
				AppointmentPartition partition = new AppointmentPartition(appointmentList.getAppointments());
				List<Appointment> upcoming = partition.getUpcomingAppointments();
				List<Appointment> past = partition.getPastAppointments();
				List<Appointment> inProgress = partition.getInProgressAppointments();

				// Every visible wait-list section receives the same lists; visible sections of
				// other kinds get nothing here and keep the placeholder.
				for (AppointmentListSectionType section : upcomingSections) {
					SectionViewModel viewModel = getSectionViewModel(section);
					if ((viewModel == null) || !viewModel.isVisible()) {
						continue;
					}

					if (viewModel instanceof SectionViewModel.WaitListViewModel) {
						((SectionViewModel.WaitListViewModel) viewModel).setWaitList(past, upcoming, appointmentList.getWaitListEntries(), failedOrganizations, inProgress);
					}
				}
			}

			@Override
			public void onError(ServerResponse response) {
				// On failure every visible upcoming section shows the error message.
				finishLoadingSections(upcomingSections);
			}
		});
	}

	/**
	 * Splits one appointment list into in-progress, upcoming and past lists, each keeping the
	 * input order.
	 */
	private class AppointmentPartition {

		private List<Appointment> upcomingAppointments = new ArrayList<>();
		private List<Appointment> pastAppointments = new ArrayList<>();
		private List<Appointment> inProgressAppointments = new ArrayList<>();

		AppointmentPartition(List<Appointment> appointments) {
			// A null or empty list leaves all three lists empty.
			if (appointments == null || appointments.size() == 0) {
				return;
			}

			Date futureWindowEnd = AppointmentService.getFutureWindowEnd();

			for (int i = 0; i < appointments.size(); i++) {
				Appointment appointment = appointments.get(i);
				Date startDateTime = appointment.getAdjustedStartDateTime();
				// Checked before the date, so an eVisit or on-demand appointment counts as in
				// progress whatever its start time.
				if (isInProgress(appointment)) {
					inProgressAppointments.add(appointment);
				} else if (startDateTime.after(futureWindowEnd)) {
					upcomingAppointments.add(appointment);
				} else {
					pastAppointments.add(appointment);
				}
			}
		}

		List<Appointment> getUpcomingAppointments() {
			return upcomingAppointments;
		}

		List<Appointment> getInProgressAppointments() {
			return inProgressAppointments;
		}

		List<Appointment> getPastAppointments() {
			return pastAppointments;
		}

		/**
		 * True when any one of the three appointment flags holds.
		 */
		Boolean isInProgress(Appointment appointment) {
			if (appointment.isEVisit()) {
				return true;
			}

			if (appointment.isOnDemand()) {
				return true;
			}

			if (appointment.isInProgress()) {
				return true;
			}

			return false;
		}

	}

	private void refreshJustScheduledBanner() {
		// The cast expects the section at this type's index to be a JustScheduledViewModel.
		JustScheduledViewModel viewModel = (JustScheduledViewModel) getSectionViewModel(AppointmentListSectionType.JUST_SCHEDULED_BANNER);
		if (viewModel == null) {
			return;
		}
		if(!viewModel.isVisible()) {
			return;
		}
		// A pending flag is consumed once: the details are dropped and the flag reset, so details
		// set afterwards survive later refreshes.
		if (justScheduledPending) {
			justScheduledDetails = null;
			justScheduledPending = false;
		}
		// The banner always gets a new Appointment carrying the current details, which may be
		// null.
		Appointment appointment = new Appointment();
		appointment.setJustScheduledDetails(justScheduledDetails);
		viewModel.showJustScheduledBanner(appointment);
	}

	private void loadPastAppointments(final boolean replace) {
		if (replace) {
			// A replacing load restarts paging from the first page.
			nextPageToken = "-1";
		}

		AppointmentService.getPastAppointmentsPage(nextPageToken, new AppointmentService.PastAppointmentsPageCallback() {
			@Override
			public void onSuccess(List<Appointment> appointments, String pageToken) {
				// Kept for the next view-more request.
				nextPageToken = pageToken;
				boolean allTrackersLoaded = hasPageToken(nextPageToken);
				// Null failed organizations become an empty list in distributeAppointments.
				distributeAppointments(appointments, null, replace, allTrackersLoaded);
			}

			@Override
			public void onError(ServerResponse response) {
				finishLoadingSections(pastSections);
			}
		});
	}
	
	private void loadIncrementalAppointments(final boolean replace) {
		if (replace) {
			// A replacing load starts with no trackers and lets loadingCompleteEvents fire true
			// again.
			incrementalTrackers.clear();
			notifiedAllLoaded = false;
		}

		AppointmentService.getPastAppointments(incrementalTrackers, new AppointmentService.PastAppointmentsCallback() {
			@Override
			public void onSuccess(List<Appointment> appointments, List<IncrementalLoadingTracker> trackers, List<OrganizationInfo> failedOrganizations, boolean isLastPage) {
				// The service's tracker list replaces the stored one, so the next request
				// continues from it.
				incrementalTrackers.clear();
				incrementalTrackers.addAll(trackers);
				// Passed on as the sections' last-page flag; the service's own isLastPage only
				// drives the completion event below.
				boolean allTrackersLoaded = allTrackersLoaded(incrementalTrackers);
				List<OrganizationInfo> organizations = filterFailedOrganizations(failedOrganizations, incrementalTrackers);
				distributeAppointments(appointments, organizations, replace, allTrackersLoaded);
				if ((!notifiedAllLoaded) && isLastPage) {
					notifiedAllLoaded = true;
					loadingCompleteEvents.fire(true);
				}
			}

			@Override
			public void onError(ServerResponse response) {
				finishLoadingSections(pastSections);
			}
		});
	}

	private void loadAppointmentSections(boolean reloadAll) {
		if (!AppointmentService.isPastAppointmentsEnabled()) {
			// With past appointments disabled, observers still get a loading event, with false,
			// and nothing loads.
			loadingCompleteEvents.fire(false);
			return;
		}

		if (reloadAll) {
			// A full reload clears the past sections and fires false before the request starts.
			startLoadingSections(pastSections);
			loadingCompleteEvents.fire(false);
		}

		// Incremental per-organization paging when community data is enabled, token paging
		// otherwise.
		if (Session.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
			loadIncrementalAppointments(reloadAll);
		} else {
			loadPastAppointments(reloadAll);
		}
	}

	@Override
	public void onAppointmentSelected(Appointment appointment) {
		showWaitListOffer(appointment);
	}

	@Override
	public void onFutureRescheduleRequested(Appointment appointment) {
		showWaitListOffer(appointment);
	}

	@Override
	public void onFutureCancelRequested(Appointment appointment) {
		appointmentRelatedEvents.fire(appointment);
	}

	@Override
	public void onViewMoreRequested() {
		// A view-more request neither clears rows nor resets paging, so it continues from the
		// stored state.
		loadAppointmentSections(false);
	}

	@Override
	public void onBannerTapped() {
		// Only reports the tap; observers of refreshEvents decide what a refresh does.
		refreshEvents.fire();

	}

	@Override
	public void onVisitGuideRequested() {
		loadMoreEvents.fire();
	}

	@Override
	public void onAppointmentCheckIn(Appointment appointment) {
		appointmentDetailEvents.fire(appointment);
	}

	@Override
	public void onOfferAccepted(WaitListEntry entry) {
		waitListAcceptedEvents.fire(entry);
	}

	@Override
	public void onOfferDeclined(WaitListEntry entry) {
		waitListDeclinedEvents.fire(entry);
	}

	@Override
	public void onAppointmentCancelled(Appointment appointment, AppointmentService.AppointmentCancellationType type) {
		// Only these three cancellation types fire events; a CALL cancellation with no department
		// name fires nothing.
		switch (type) {
			case DIRECT:
				directCancelEvents.fire(appointment);
				break;
			case REQUEST:
				requestCancelEvents.fire(appointment);
				break;
			case CALL:
				if (appointment.hasDepartmentName()) {
					callCancelEvents.fire(appointment);
				}
				break;
		}
	}

	@Override
	public void onPastAppointmentSelected(Appointment appointment) {
		appointmentRelatedEvents.fire(appointment);
	}

	@Override
	public void onAppointmentCancelRequested(Appointment appointment) {
		appointmentRelatedEvents.fire(appointment);
	}

	@Override
	public void onPastAppointmentEdited(Appointment appointment) {
		appointmentSelectedEvents.fire(appointment);
	}

	@Override
	public void onPastAppointmentCanceled(Appointment appointment) {
		appointmentRescheduledEvents.fire(appointment);
	}

	@Override
	public void onAppointmentRescheduled(Appointment appointment) {
		// For a compound appointment, use the first eligible component that is not checked in yet
		if (appointment.hasComponentAppointments()) {
			for (Appointment component : appointment.getComponentAppointments()) {
				if (AppointmentDisplayUtil.isEcheckInEligible(component) && (component.getECheckInStatus() != Appointment.ECheckInStatus.Completed)) {
					checkInRequestEvents.fire(component);
					return;
				}
			}
		} else {
			checkInRequestEvents.fire(appointment);
		}
	}

	/**
	 * Fires the pairing even when no entry is found; the entry is null when the offers section is
	 * not a WaitListViewModel or has no match.
	 */
	private void showWaitListOffer(Appointment appointment) {
		WaitListEntry waitListEntry = null;
		SectionViewModel sectionViewModel = getSectionViewModel(AppointmentListSectionType.OFFERS);
		if (sectionViewModel instanceof WaitListViewModel) {
			waitListEntry = ((WaitListViewModel) sectionViewModel).findWaitListEntry(appointment);
		}

		waitListOfferChangedEvents.fire(new AppointmentWithWaitListEntry(appointment, waitListEntry));
	}

	@Override
	public void onLoadMore() {
		refreshBannerEvents.fire();
	}

	/**
	 * Pairs an appointment with its wait-list entry, which may be null, for
	 * waitListOfferChangedEvents.
	 */
	public static class AppointmentWithWaitListEntry {

		public Appointment appointment;
		public WaitListEntry waitListEntry;

		AppointmentWithWaitListEntry(Appointment appointment, WaitListEntry waitListEntry) {
			this.appointment = appointment;
			this.waitListEntry = waitListEntry;
		}
	}
}
