/*
 * Holds the state of one appointment's detail screen and turns everything that happens on it into
 * observable values and one-shot events for the screen to act on. setup only stores the inputs.
 * refresh then asks AppointmentService for the appointment, clears the old state, and has
 * SectionManager build one section view model per section type in display-configuration order.
 * Each section gets this object as its callback, and each callback method here fires one event.
 * The appointment field is null until a load succeeds, and it goes back to null on reset or error.
 * justScheduledHandled and checkInStarted are not cleared by resetState, so they carry over from
 * one load to the next.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.ViewModel;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEEventInfoObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEEventObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.JustScheduledDetails;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.RespondToOfferResponse;
import epic.mychart.android.library.appointments.appointmentdialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.custominterfaces.Action2;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.location.activities.AppointmentArrivalCheckInActivity;
import epic.mychart.android.library.location.models.CheckInData;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.FeatureItem;
import epic.mychart.android.library.telemedicine.InitVideoResponse;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.utilities.ArrivalFeatureUtil;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the listener interface of every section view model, so whichever section
 * SectionManager creates can pass this object to setCallback and reach the matching event below.
 */
public class AppointmentViewModel extends ViewModel
    implements CopayDetailViewModel.CopayActionListener, AppointmentActionsViewModel.AppointmentActionsListener, AppointmentDetailsViewModel2.AppointmentActionListener,
               FutureAppointmentDetailViewModel.FutureAppointmentDetailListener,
               AppointmentVisitsViewModel.VisitsListener,
               ArrivalViewModel.CheckInListener, WaitListViewModel2.WaitListListener, BannerViewModel.BannerActionListener
{
    /**
     * The ordered section list, holding one entry per section type. The constructor links it back
     * to this object so that new section handlers get it as their callback.
     */
    public final SectionManager sections = new SectionManager();

    public final StartVideoButtonViewModel startVideoButton = new StartVideoButtonViewModel();
    /**
     * The external-organization banner text. updateExternalBanner writes it on every successful
     * load, and resetState sets it to null.
     */
    public final PEChangeObservable<DisplayText> bannerObservable = new PEChangeObservable<>(null);
    /**
     * True from the start of a service request until its success or error callback runs.
     */
    public final PEChangeObservable<Boolean> isLoading = new PEChangeObservable<>(false);
    /**
     * Reset to false by every load. A successful load sets it to true only for an appointment that
     * is not canceled, not past and is telemedicine.
     */
    public final PEChangeObservable<Boolean> isCheckInEnabled = new PEChangeObservable<>(false);

    /**
     * Fired by a successful load when the appointment is in the video queue and the video message
     * does not apply.
     */
    public final PEEventObservable noAppointmentEvent = new PEEventObservable();
    public final PEEventObservable justScheduledEvent = new PEEventObservable();
    /**
     * Carries a load failure, unless a pending just-scheduled banner takes the place of the error.
     */
    public final PEEventInfoObservable<ServerResponse> errorEvent = new PEEventInfoObservable<>();
    /**
     * Fired with the organization info when the server returns an appointment whose id and CSN are
     * both blank.
     */
    public final PEEventInfoObservable<OrganizationInfo> organizationEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> videoEvent = new PEEventInfoObservable<>();
    /**
     * Carries a deferred action that the observer is expected to execute. loadGetReadySection uses
     * it to update the get-ready section later.
     */
    public final PEEventInfoObservable<Action2> actionEvent = new PEEventInfoObservable<>();

    public final PEEventInfoObservable<FeatureEvent> featureEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<LocationEvent> locationEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> appointmentEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<String> messageEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<ContactEvent> contactEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<ServerResponse> offerErrorEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<OfferEvent.OfferResponseEvent> offerResponseEvent = new PEEventInfoObservable<>();
    public final PEEventObservable refreshEvent = new PEEventObservable();
    public final PEEventInfoObservable<ServerResponse> cancelErrorEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<ServerResponse> rescheduleErrorEvent = new PEEventInfoObservable<>();

    public final PEEventInfoObservable<WaitListEntry> waitListAddEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<WaitListEntry> waitListRemoveEvent = new PEEventInfoObservable<>();
    public final PEEventObservable doneEvent = new PEEventObservable();

    public final PEEventInfoObservable<Appointment> rescheduleEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> directCancelEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> requestCancelEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> callCancelEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> noneCancelEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> cancelSuccessEvent = new PEEventInfoObservable<>();

    public final PEEventInfoObservable<Appointment> checkInEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<ServerResponse> scheduleEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<CopayEvent> copayEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> detailsEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> timeEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> waitListEvent = new PEEventInfoObservable<>();
    public final PEEventObservable reloadEvent = new PEEventObservable();
    public final PEEventInfoObservable<OrganizationEvent> locationInfoEvent = new PEEventInfoObservable<>();

    public final PEEventInfoObservable<Appointment> arrivalEvent = new PEEventInfoObservable<>();
    public final PEEventObservable backEvent = new PEEventObservable();
    public final PEEventInfoObservable<Appointment> checkedInEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> checkInResultEvent = new PEEventInfoObservable<>();

    public final PEEventInfoObservable<Appointment> videoVisitEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<Appointment> completedEvent = new PEEventInfoObservable<>();
    // Observed by the details screen; none of the sections of this build asks for them.
    public final PEEventInfoObservable<Appointment> ticketSchedulingEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<DialogEvent> dialogEvent = new PEEventInfoObservable<>();
    public final PEEventInfoObservable<LaunchActionEvent> launchActionEvent = new PEEventInfoObservable<>();

    // The appointment shown by this ViewModel
    private Appointment appointment;

    // The id of the appointment to load when none is loaded yet
    private String appointmentId;

    // Flag passed to the service when loading the appointment for the first time
    private boolean initialCheckInEnabled = false;

    // The appointment organization info
    private OrganizationInfo organizationInfo;

    // Details of a just-scheduled appointment, if any
    private JustScheduledDetails justScheduledDetails;

    // The wait list information supplied to setup
    private WaitListEntry waitListEntry;

    // "Flag" indicating if justScheduledDetails have been handled yet
    private boolean justScheduledHandled = false;

    // Indicates that the message regarding the appointment video has already been shown
    private boolean messageShown = false;

    // Indicates that we should start the Check-In flow on initialization
    private boolean checkInRequested = false;

    // Indicates if the Check-In flow has once been started before already
    private boolean checkInStarted = false;

    /**
     * The SectionManager reads viewModel when it creates handlers. This link must be set before
     * any rebuildSections call, or new sections would get a null callback.
     */
    public AppointmentViewModel()
    {
        sections.viewModel = this;
    }

    /**
     * Only stores the values and loads nothing. The id, check-in flag, wait list and organization
     * given here are used only while no appointment is loaded. Once one is loaded, refresh takes
     * these values from the appointment instead.
     */
    public void setup(final String appointmentId, boolean isCheckInEnabled, OrganizationInfo organizationInfo, WaitListEntry waitListEntry,
                      JustScheduledDetails justScheduledDetails, boolean checkInRequested, boolean checkInStarted)
    {
        this.appointmentId = appointmentId;
        this.initialCheckInEnabled = isCheckInEnabled;
        this.organizationInfo = organizationInfo;
        this.justScheduledDetails = justScheduledDetails;
        this.waitListEntry = waitListEntry;
        this.checkInRequested = checkInRequested;
        this.checkInStarted = checkInStarted;
    }

    public Appointment getAppointment()
    {
        return appointment;
    }

    public void setJustScheduledDetails(JustScheduledDetails justScheduledDetails)
    {
        this.justScheduledDetails = justScheduledDetails;
    }

    public void setJustScheduledHandled(boolean handled)
    {
        this.justScheduledHandled = handled;
    }

    public boolean isJustScheduledHandled()
    {
        return this.justScheduledHandled;
    }

    public boolean getCheckInStarted() { return this.checkInStarted; }

    /**
     * The first call loads the stored id with initialCheckInEnabled as the runCheckIn flag. Later
     * calls reload the current appointment's id with runCheckIn false. For example, after
     * setup("A1", true, …) the first refresh loads A1 with true, and every later refresh loads
     * appointment.getId() with false. The get-ready request is made right after the load starts,
     * not after it finishes.
     */
    public void refresh(Context context)
    {
        if (appointment == null)
        {
            loadAppointment(context, appointmentId, initialCheckInEnabled, waitListEntry, organizationInfo);
        }
        else
        {
            // Reload the current appointment
            loadAppointment(context, appointment.getId(), false, appointment.getWaitListEntry(), appointment.getPrimaryOrgInfo());
        }

        // Reload the get ready section
        loadGetReadySection(context);
    }

    /**
     * Does nothing when the TIME_AND_WAIT_LIST section is hidden or absent, because getSection
     * returns null and the instanceof test fails. It also does nothing when that section's handler
     * is another type.
     */
    public void refreshTimeAndWaitList()
    {
        AppointmentActionHandler handler = sections.getSection(FutureDetailsSectionType.TIME_AND_WAIT_LIST);
        if (!(handler instanceof AppointmentActionsViewModel))
        {
            return;
        }

        AppointmentActionsViewModel timeActions = (AppointmentActionsViewModel) handler;
        timeActions.runCheckIn();
    }

    /**
     * The banner part is skipped when no video section is shown. The start-video button switches
     * to its test title in every case.
     */
    public void endVideo()
    {
        AppointmentActionHandler action = sections.getSection(FutureDetailsSectionType.VIDEO_VISIT);
        if (action instanceof VideoVisitBannerViewModel)
        {
            VideoVisitBannerViewModel videoBanner = (VideoVisitBannerViewModel) action;
            videoBanner.endVideo();
        }

        startVideoButton.showTestTitle();
    }

    /**
     * Returns true only when all of these hold: the message has not been shown during this load,
     * the visit is telemedicine, canJoinVideoVisit is false, the appointment is not external, and
     * the cannot-join reason is ECHECK_IN_INCOMPLETE. Since resetState clears messageShown at the
     * start of each load, the video message fires at most once per load.
     */
    private boolean isVideoJoinable(Appointment appointment)
    {
        if (this.messageShown)
        {
            return false;
        }

        if (!appointment.isTelemedicine())
        {
            return false;
        }

        if (appointment.canJoinVideoVisit())
        {
            return false;
        }

        if (appointment.isExternal())
        {
            return false;
        }

        if (appointment.getCannotJoinReason() != InitVideoResponse.TelemedicineCannotJoinReason.ECHECK_IN_INCOMPLETE)
        {
            return false;
        }

        return true;
    }

    /**
     * With a blank id, nothing is reset and no request is made, so the screen keeps its current
     * state. Otherwise the old appointment, sections, banner and video button are cleared before
     * the request, so nothing stale stays on screen while loading.
     */
    private void loadAppointment(final Context context, String appointmentId, boolean runCheckIn, WaitListEntry waitListEntry,
                         final OrganizationInfo organizationInfo)
    {
        if (StringUtils.isBlank(appointmentId))
        {
            return;
        }

        resetState();

        isLoading.setValue(true);

        AppointmentService.getFutureAppointmentDetailsDefaultTimeout(appointmentId, runCheckIn, organizationInfo,
                new AppointmentService.FutureAppointmentDetailsCallback()
        {
            @Override
            public void onSuccess(Appointment loadedAppointment)
            {
                isLoading.setValue(false);

                // An appointment with neither id nor CSN is treated as not found. The organization
                // event fires and the state is reset again, so the section list stays empty.
                if (StringUtils.isBlank(loadedAppointment.getId()) &&
                        StringUtils.isBlank(loadedAppointment.getCsn()))
                {
                    organizationEvent.fire(organizationInfo);
                    appointment = null;
                    resetState();
                    return;
                }

                appointment = loadedAppointment;

                // The just-scheduled banner appears on one load at most. On the first load whose
                // details say to show it, justScheduledHandled becomes true. Every later load then
                // calls setShouldShowBanner(false) on the same details object before attaching it
                // to the new appointment.
                if (justScheduledDetails != null)
                {
                    if (justScheduledHandled)
                    {
                        justScheduledDetails.setShouldShowBanner(false);
                    }

                    loadedAppointment.setJustScheduledDetails(justScheduledDetails);

                    if (justScheduledDetails.shouldShowBanner())
                    {
                        justScheduledHandled = true;
                    }
                }

                // A wait list entry sent by the server wins. The passed entry fills in only when
                // the server sent none. On refresh, the passed entry is the one from the previous
                // appointment.
                if (appointment.getWaitListEntry() == null)
                {
                    loadedAppointment.setWaitListEntry(waitListEntry);
                }

                // Fill in a missing organization name and attach the organization info to the appointment
                if (organizationInfo != null)
                {
                    // The organization name is written into the passed OrganizationInfo object
                    // itself. That object then replaces the appointment's organization info.
                    if (StringUtils.isBlank(organizationInfo.getOrganizationName()) && loadedAppointment.getPrimaryOrgInfo() != null)
                    {
                        organizationInfo.setOrganizationName(loadedAppointment.getPrimaryOrgInfo().getOrganizationName());
                    }

                    loadedAppointment.setOrgInfo(organizationInfo);
                }

                // Arrival features need both arrival monitoring to be enabled and fine-location
                // permission to be granted. If either is missing, the sections are built without
                // them.
                boolean showArrivalFeatures = ArrivalFeatureUtil.isArrivalMonitoringEnabled()
                        && PermissionUtil.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);

                // The stored configuration is normally null at this point, because resetState
                // cleared it when this load began. So this call usually builds a fresh section
                // list rather than updating the old one.
                AppointmentDisplayConfiguration displayConfiguration = AppointmentDisplayConfiguration.displayConfigurationForAppointment(loadedAppointment);
                sections.rebuildSections(displayConfiguration, new AppointmentHolder(loadedAppointment, showArrivalFeatures));

                // Runs after appointment is assigned, because getOrganizationInfo reads the loaded
                // appointment's primary organization.
                updateExternalBanner(loadedAppointment);

                startVideoButton.updateVideoButton(context, loadedAppointment);

                if (!loadedAppointment.isCanceled() && !loadedAppointment.isPast() && loadedAppointment.isTelemedicine())
                {
                    isCheckInEnabled.setValue(true);
                }

                // A video-joinable appointment fires videoEvent and marks the message as shown.
                // Only when that branch does not apply does an appointment in the video queue fire
                // noAppointmentEvent instead.
                String apptId = loadedAppointment.getId();
                if (isVideoJoinable(loadedAppointment) && !StringUtils.isBlank(apptId))
                {
                    videoEvent.fire(loadedAppointment);
                    messageShown = true;
                }
                else if(loadedAppointment.isInVideoQueue())
                {
                    noAppointmentEvent.fire();

                }

                // Fires null when user-initiated arrival is not allowed. This gives the observer a
                // distinct value for that case, compared with a loaded appointment.
                if (!loadedAppointment.isUserInitiatedArrivalAllowed())
                {
                    checkInResultEvent.fire(null);
                }
                else
                {
                    checkInResultEvent.fire(loadedAppointment);
                }

                // Check if we need to run check in
                if (checkInRequested && !checkInStarted)
                {
                    //Check-In has not been started yet, start it now
                    checkInStarted = true;
                    CheckInData data = new CheckInData(Session.getCurrentPatientAccess(), loadedAppointment);
                    Intent checkInIntent = AppointmentArrivalCheckInActivity.createIntent(context, Session.getPatientContext(), data);
                    context.startActivity(checkInIntent);
                }
            }

            @Override
            public void onError(ServerResponse error)
            {
                // The old sections were already cleared by resetState when the load began, so
                // after an error the section list is empty.
                isLoading.setValue(false);
                appointment = null;
                // When the just-scheduled details still say to show the banner, justScheduledEvent
                // fires in place of the error.
                if (justScheduledDetails != null && justScheduledDetails.shouldShowBanner())
                {
                    justScheduledEvent.fire();
                }
                else
                {
                    errorEvent.fire(error);
                }
            }
        });
    }

    /**
     * Uses no wait list entry. The organization comes from the loaded appointment if there is one,
     * otherwise from setup.
     */
    public void loadAppointmentById(final Context context, String appointmentId, boolean runCheckInIfAllowed)
    {
        OrganizationInfo orgInfo = getOrganizationInfo();
        this.loadAppointment(context, appointmentId, runCheckInIfAllowed, null, orgInfo);
    }

    /**
     * Both offer methods share respondToOffer and differ only in the accepted flag.
     */
    public void acceptWaitListOffer(final Context context, WaitListEntry waitListEntry)
    {
        respondToOffer(context, waitListEntry, true);
    }

    public void declineWaitListOffer(final Context context, WaitListEntry waitListEntry)
    {
        respondToOffer(context, waitListEntry, false);
    }

    /**
     * Ignored until an appointment is loaded. A cancel request goes through fireCancelEvent, which
     * picks one of four cancel events from the appointment's cancellation type.
     */
    public void handleChangeAppointment(AppointmentService.ChangeAppointmentType changeAppointmentType)
    {
        if (appointment == null)
        {
            return;
        }

        switch (changeAppointmentType)
        {
            case RESCHEDULE:
                rescheduleEvent.fire(appointment);
                break;
            case CANCEL:
                fireCancelEvent(appointment);
                break;
        }
    }

    @Override
    public void onDismiss()
    {
        refreshEvent.fire();
    }

    @Override
    public void onAppointmentDetailsClicked(Appointment changes)
    {
        waitListEvent.fire(changes);
    }
    @Override
    public void onDetailsRequested(Appointment changes)
    {
        checkInEvent.fire(changes);
    }
    @Override
    public void checkIn(Appointment changes)
    {
        timeEvent.fire(changes);
    }
    @Override
    public void onActionPerformed(ServerResponse serverResponse, Appointment appointment)
    {
        scheduleEvent.fire(serverResponse);
    }
    /**
     * A copay workflow chosen in the copay section starts the same way as one chosen from the
     * get-ready list.
     */
    @Override
    public void onWorkflowSelected(Appointment appointment, CopayDetailViewModel.CopayWorkflow workflow)
    {
        onCopayWorkflowStarted(appointment, workflow);
    }

    @Override
    public void onCopayWorkflowStarted(Appointment appointment, CopayDetailViewModel.CopayWorkflow workflow)
    {
        copayEvent.fire(new CopayEvent(appointment, workflow));
    }
    @Override
    public void onDirectCancel(Appointment appointment)
    {
        directCancelEvent.fire(appointment);
    }
    /**
     * A reschedule asked for from a banner goes the same way as one from the actions section.
     */
    @Override
    public void onRescheduleRequested(Appointment appointment)
    {
        onReschedule(appointment);
    }

    @Override
    public void onReschedule(Appointment appointment)
    {
        rescheduleEvent.fire(appointment);
    }
    @Override
    public void onAccept(WaitListEntry waitListEntry)
    {
        waitListAddEvent.fire(waitListEntry);
    }
    @Override
    public void onDecline(WaitListEntry waitListEntry)
    {
        waitListRemoveEvent.fire(waitListEntry);
    }
    @Override
    public void onRequestCancel(Appointment appointment)
    {
        requestCancelEvent.fire(appointment);
    }
    @Override
    public void onCallOffice(Appointment appointment)
    {
        callCancelEvent.fire(appointment);
    }
    @Override
    public void onContactRequested(Appointment appointment)
    {
        noneCancelEvent.fire(appointment);
    }
    @Override
    public void checkOut(Appointment appointment)
    {
        cancelSuccessEvent.fire(appointment);
    }
    @Override
    public void onInfoTapped(ServerResponse response)
    {
        cancelErrorEvent.fire(response);
    }
    @Override
    public void onLinkTapped(ServerResponse response)
    {
        rescheduleErrorEvent.fire(response);
    }
    @Override
    public void onContactSelected(String linkHref)
    {
        messageEvent.fire(linkHref);
    }
    @Override
    public void onSendMessage(String recipientId, String imageURI)
    {
        contactEvent.fire(new ContactEvent(imageURI, recipientId));
    }
    @Override
    public void onFeatureSelected(CustomFeature feature, List<FeatureItem> data)
    {
        featureEvent.fire(new FeatureEvent(feature, data));
    }

    @Override
    public void onMapSelected(String organizationID, LatLng location)
    {
        locationEvent.fire(new LocationEvent(organizationID, location));
    }

    @Override
    public void onOrganizationSelected(String organizationID, OrganizationInfo organization)
    {
        locationInfoEvent.fire(new OrganizationEvent(organizationID, organization));
    }

    /**
     * Checks three cases in order. Concurrent eCheck-Ins fire checkedInEvent. A pending eCheck-In
     * opens one component appointment through timeEvent, or fires nothing if no component
     * qualifies. Any other appointment fires waitListEvent.
     */
    @Override
    public void onCheckInRequested(Appointment appointment)
    {
        if (EcheckinSelectionDialogViewModel.hasConcurrentEcheckins(appointment))
        {
            checkedInEvent.fire(appointment);
        }
        else if (AppointmentDisplayUtil.hasPendingEcheckIn(appointment))
        {
            for (Appointment childAppointment : appointment.getComponentAppointments())
            {
                if (AppointmentDisplayUtil.isEcheckInEligible(childAppointment) &&
                        childAppointment.getECheckInStatus() != Appointment.ECheckInStatus.Completed)
                {
                    // Open the first linked appointment whose eCheck-In is not completed
                    timeEvent.fire(childAppointment);
                    // Stops at the first eligible component appointment that is not completed, so
                    // timeEvent fires at most once.
                    break;
                }
            }
        }
        else
        {
            waitListEvent.fire(appointment);
        }
    }

    @Override
    public void onDirectionsRequested(Appointment appointment)
    {
        timeEvent.fire(appointment);
    }

    @Override
    public void onCalendarRequested(Appointment appointment)
    {
        arrivalEvent.fire(appointment);
    }

    @Override
    public void onMultipleAppointments(Appointment appointment)
    {
        timeEvent.fire(appointment);
    }

    @Override
    public void onProviderSelected(Appointment appointment)
    {
        detailsEvent.fire(appointment);
    }

    @Override
    public void onLocationSelected(Appointment appointment)
    {
        completedEvent.fire(appointment);
    }

    @Override
    public void onCancelReschedule(Appointment appointment)
    {
        doneEvent.fire();
    }

    @Override
    public void onSectionCompleted()
    {
        backEvent.fire();
    }

    @Override
    public void onPhoneCallRequested(Appointment appointment)
    {
        videoVisitEvent.fire(appointment);
    }

    @Override
    public void onCancel(Appointment appointment)
    {
        appointmentEvent.fire(appointment);
    }

    @Override
    public void onGetReadyDone()
    {
        reloadEvent.fire();
    }

    /**
     * Uses an empty Appointment as the carrier when none is loaded. updateSections only replaces
     * entries already in the section list, so nothing changes if the list is empty, for example
     * after a failed load. With a loaded appointment, the details are set on that appointment
     * object itself.
     */
    public void addJustScheduledBanner()
    {
        Appointment holder = appointment;
        if (holder == null)
        {
            holder = new Appointment();
        }

        holder.setJustScheduledDetails(justScheduledDetails);
        // The double-brace initializer creates an anonymous ArrayList subclass holding one type,
        // so only the JUST_SCHEDULED_BANNER entry is refreshed.
        sections.updateSections(new ArrayList<FutureDetailsSectionType>(){{add(FutureDetailsSectionType.JUST_SCHEDULED_BANNER);}}, new AppointmentHolder(holder, false));
    }

    /**
     * Whether the next load starts arrival check-in for the appointment.
     */
    public void setShouldArrive(boolean shouldArrive)
    {
        // checkInStarted is left as it is. If check-in was already started once, setting this to
        // true does not launch it again.
        this.checkInRequested = shouldArrive;
    }

    /**
     * The video banner tells the patient the video visit is full.
     */
    public void setConferenceFull()
    {
        // Does nothing when the VIDEO_VISIT section is hidden or its handler is not a
        // VideoVisitBannerViewModel. clearConferenceFull follows the same rule.
        AppointmentActionHandler handler = sections.getSection(FutureDetailsSectionType.VIDEO_VISIT);
        if (handler instanceof VideoVisitBannerViewModel)
        {
            ((VideoVisitBannerViewModel) handler).showConferenceFullMessage();
        }
    }

    /**
     * The video banner goes back to its standard message.
     */
    public void clearConferenceFull()
    {
        AppointmentActionHandler handler = sections.getSection(FutureDetailsSectionType.VIDEO_VISIT);
        if (handler instanceof VideoVisitBannerViewModel)
        {
            ((VideoVisitBannerViewModel) handler).showVideoVisitBannerMessage();
        }
    }

    public void startVideo()
    {
        // Unlike endVideo, this returns before touching the button when no video banner section
        // exists, so the button title changes only when a banner exists.
        AppointmentActionHandler handler = sections.getSection(FutureDetailsSectionType.VIDEO_VISIT);
        if (!(handler instanceof VideoVisitBannerViewModel))
        {
            return;
        }

        ((VideoVisitBannerViewModel) handler).startVideo();
        startVideoButton.showStartTitle();
    }

    private OrganizationInfo getOrganizationInfo()
    {
        // The loaded appointment's primary organization wins. Before the first load, and after a
        // reset or error, the value passed to setup is used.
        return (appointment != null) ? appointment.getPrimaryOrgInfo() : organizationInfo;
    }

    /**
     * Skipped when the links feature is unavailable or the session already holds the key below.
     * Otherwise the update is handed to the screen as a deferred action.
     */
    private void loadGetReadySection(final Context context)
    {
        if (!Session.hasFeature2017(AuthenticateResponse.Available2017Features.APPOINTMENT_FDI_LINKS))
        {
            // Links are not supported, so we can't load the section
            return;
        }

        if (Session.containsKey("keep_appointmentLinksLoaded"))
        {
            // The appointment links have already been loaded
            return;
        }

        actionEvent.fire(new Action2()
        {
            @Override
            public void execute()
            {
                boolean showArrivalFeatures = ArrivalFeatureUtil.isArrivalMonitoringEnabled()
                        && PermissionUtil.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);

                // Checked when the action runs, not when it is fired. If the load has not finished
                // or has failed by then, the action does nothing.
                if (sections.hasSections() && appointment != null)
                {
                    sections.updateSections(new ArrayList<FutureDetailsSectionType>(){{add(FutureDetailsSectionType.GET_READY);}},
                            new AppointmentHolder(appointment, showArrivalFeatures));
                }
            }
        });
    }

    /**
     * A banner is shown only when the session has no H2G actions, the appointment is external, and
     * the organization name is not blank. With telehealth disabled, the banner says actions are
     * unavailable. With telehealth enabled, it says some actions are available, unless the
     * appointment is in the video queue, in which case no banner is shown. Setting the value every
     * time means a banner from an earlier load is replaced or cleared.
     */
    private void updateExternalBanner(Appointment appointment)
    {
        OrganizationInfo orgInfo = getOrganizationInfo();
        String orgName = (orgInfo == null ? null : orgInfo.getOrganizationName());
        DisplayText.ExternalBanner newBanner = null;
        if (!Session.hasH2GActions() && appointment.isExternal() && !StringUtils.isBlank(orgName))
        {
            if (!TelemedicineUtil.isTelehealthEnabled())
            {
                newBanner = new DisplayText.ExternalBanner(R.string.wp_future_appointment_external_actions_unavailable_banner, orgName);
            }
            else if (!appointment.isInVideoQueue())
            {
                newBanner = new DisplayText.ExternalBanner(R.string.wp_future_appointment_some_actions_available_external_banner, orgName);
            }
        }

        bannerObservable.setValue(newBanner);
    }

    /**
     * Clears everything that belongs to one load. justScheduledHandled, checkInStarted and
     * checkInRequested are left alone, so they hold across reloads.
     */
    private void resetState()
    {
        appointment = null;
        sections.clearSections();
        startVideoButton.hideVideoButton();
        bannerObservable.setValue(null);
        messageShown = false;
        isLoading.setValue(false);
        isCheckInEnabled.setValue(false);
    }

    private void fireCancelEvent(Appointment appointment)
    {
        AppointmentService.AppointmentCancellationType cancelType = AppointmentService.getCancellationType(appointment);
        switch (cancelType)
        {
            case DIRECT:
                directCancelEvent.fire(appointment);
                break;
            case REQUEST:
                requestCancelEvent.fire(appointment);
                break;
            case CALL:
                // A CALL cancellation for an appointment with no phone number fires no event at
                // all.
                if (appointment.hasPhoneNumber())
                {
                    callCancelEvent.fire(appointment);
                }
                break;
            case NONE:
                noneCancelEvent.fire(appointment);
                break;
        }
    }

    /**
     * Every successful response first fires offerResponseEvent with the accepted flag. If the
     * offer is Accepted, the new appointment is loaded. If it is still Active after a failure,
     * nothing more happens. Any other outcome removes the wait list entry from the current
     * appointment and refreshes the offer and time sections.
     */
    private void respondToOffer(final Context context, final WaitListEntry waitListEntry, final boolean accepted)
    {
        AppointmentService.respondToOffer(waitListEntry, accepted, new AppointmentService.RespondToOfferCallback()
        {
            @Override
            public void onSuccess(RespondToOfferResponse response)
            {
                offerResponseEvent.fire(new OfferEvent.OfferResponseEvent(response, accepted));
                String newApptId = null;

                // Because && binds tighter than ||, this reads as (accepted and Success) or
                // (Failure with an offer status of Accepted). For example, a successful accept
                // matches, and a failed decline of an offer that was already accepted also
                // matches.
                if (accepted && response.getResponseStatus() == RespondToOfferResponse.OfferResponseStatus.Success ||
                        (response.getResponseStatus() == RespondToOfferResponse.OfferResponseStatus.Failure &&
                                response.getOfferStatus() == Offer.OfferStatus.Accepted))
                {
                    Appointment newAppt = response.getAppointment();
                    if (newAppt != null)
                    {
                        newApptId = newAppt.getId();
                    }

                    // Loads the new appointment rather than the current one, with no wait list
                    // entry and no check-in.
                    loadAppointment(context, newApptId, false, null, getOrganizationInfo());
                }
                else if (!(response.getResponseStatus() == RespondToOfferResponse.OfferResponseStatus.Failure && response.getOfferStatus() == Offer.OfferStatus.Active)
                        && appointment != null)
                {
                    appointment.setWaitListEntry(null);

                    boolean showArrivalFeatures = ArrivalFeatureUtil.isArrivalMonitoringEnabled()
                            && PermissionUtil.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
                    sections.updateSections(new ArrayList<FutureDetailsSectionType>()
                                            {{add(FutureDetailsSectionType.WAIT_LIST_OFFER); add(FutureDetailsSectionType.TIME_AND_WAIT_LIST);}},
                            new AppointmentHolder(appointment, showArrivalFeatures));
                }
            }

            @Override
            public void onError(ServerResponse error)
            {
                offerErrorEvent.fire(error);
            }
        });
    }

    public static class CopayEvent
    {
        public final Appointment appointment;
        public final CopayDetailViewModel.CopayWorkflow workflow;
        CopayEvent(Appointment appointment, CopayDetailViewModel.CopayWorkflow workflow)
        {
            this.appointment = appointment;
            this.workflow = workflow;
        }
    }

    /**
     * In onMapSelected, name receives the organization ID.
     */
    public static class LocationEvent
    {
        public final String name;
        public final LatLng latLng;
        LocationEvent(String name, LatLng latLng)
        {
            this.name = name;
            this.latLng = latLng;
        }
    }

    /**
     * As filled by onSendMessage, first holds the image URI and second holds the recipient id.
     */
    public static class ContactEvent
    {
        public final String first;
        public final String second;
        ContactEvent(String first, String second)
        {
            this.first = first;
            this.second = second;
        }
    }

    public static class FeatureEvent
    {
        public final CustomFeature feature;
        public final List<FeatureItem> items;
        FeatureEvent(CustomFeature feature, List<FeatureItem> items)
        {
            this.feature = feature;
            this.items = items;
        }
    }
    /**
     * A message to show in a dialog.
     */
    public static class DialogEvent
    {
        public final String title;
        public final String message;
        DialogEvent(String title, String message)
        {
            this.title = title;
            this.message = message;
        }
    }

    /**
     * An action to launch (target), with the name and identifier of the item it was chosen from.
     */
    public static class LaunchActionEvent
    {
        public static class Details
        {
            public final String displayName;
            public final String identifier;
            Details(String displayName, String identifier)
            {
                this.displayName = displayName;
                this.identifier = identifier;
            }
        }

        public final String target;
        public final Details details;
        LaunchActionEvent(String target, Details details)
        {
            this.target = target;
            this.details = details;
        }
    }

    public static class OrganizationEvent {
        public final String organizationId;
        public final OrganizationInfo organization;
        OrganizationEvent(String organizationId, OrganizationInfo organization)
        {
            this.organizationId = organizationId;
            this.organization = organization;
        }
    }

    /**
     * Keeps exactly one Section per type from the display configuration, in that order. A type
     * that should not be shown keeps an entry with a null handler, so every type keeps its index
     * and can later be filled in place by updateSections.
     */
    public static class SectionManager {
        public static class Section {
            public final FutureDetailsSectionType type;
            public final AppointmentActionHandler handler;
            private Section(FutureDetailsSectionType type, AppointmentActionHandler handler)
            {
                this.type = type;
                this.handler = handler;
            }
        }

        public final PEListObservable<Section> sectionList = new PEListObservable<>(new ArrayList<Section>());
        private AppointmentDisplayConfiguration displayConfiguration;
        private AppointmentViewModel viewModel;

        /**
         * Returns the handler of the first entry of the given type that has a handler. It returns
         * null when the type is hidden or not in the list.
         */
        private AppointmentActionHandler getSection(FutureDetailsSectionType type)
        {
            for (Section section : sectionList)
            {
                if (section.type == type && section.handler != null)
                {
                    return section.handler;
                }
            }
            return null;
        }

        private boolean hasSections()
        {
            // Both must hold. After clearSections, or before the first build, this returns false
            // even if the method is called while a load is in progress.
            return displayConfiguration != null && sectionList.size() > 0;
        }

        private void clearSections()
        {
            displayConfiguration = null;
            sectionList.clear();
        }

        /**
         * If the configuration object is the same one already stored, every type is updated in
         * place and the existing handlers are kept. Otherwise a new list is built with new handler
         * instances.
         */
        private void rebuildSections(AppointmentDisplayConfiguration displayConfiguration, AppointmentHolder appointmentInfo)
        {
            if (this.displayConfiguration == displayConfiguration)
            {
                List<FutureDetailsSectionType> allTypes = displayConfiguration.getOrderedFutureAppointmentDetailSections();
                updateSections(allTypes, appointmentInfo);
                return;
            }

            this.displayConfiguration = displayConfiguration;
            List<Section> newList = new ArrayList<>();
            for (FutureDetailsSectionType sectionType : displayConfiguration.getOrderedFutureAppointmentDetailSections())
            {
                if (sectionType.shouldDisplaySection(appointmentInfo))
                {
                    AppointmentActionHandler viewModel;
                    try {
                        // Each class here implements a no-parameter constructor, so we can generically initialize them
                        viewModel = (AppointmentActionHandler) sectionType.getSectionViewModelClass().newInstance();
                    } catch (Exception ignored) {
                        // Any exception from reflection becomes an Error, which a caller catching
                        // Exception will not catch.
                        throw new Error("Each FutureDetailSectionViewModel should implement a constructor with no parameters");
                    }
                    // The callback is set before populate, so the handler is already connected to
                    // this view model while it fills itself.
                    viewModel.setCallback(this.viewModel);
                    viewModel.populate(appointmentInfo);
                    newList.add(new Section(sectionType, viewModel));
                }
                else
                {
                    // A placeholder entry for a hidden type keeps the list positions equal to the
                    // configuration order.
                    newList.add(new Section(sectionType, null));
                }
            }
            // Replaces the whole list in one call, so observers see one change rather than one per
            // section.
            sectionList.setItems(newList);
        }

        /**
         * Only entries whose type is in the given list are touched. A shown entry with no handler
         * gets a new one, a shown entry with a handler is repopulated on the same instance, and a
         * hidden entry is replaced by a placeholder, which drops its handler. Types not already in
         * the list are ignored.
         */
        private void updateSections(List<FutureDetailsSectionType> types, AppointmentHolder appointmentInfo)
        {
            for (int index = 0; index < sectionList.size(); index++)
            {
                Section currentSection = sectionList.get(index);
                if (currentSection == null)
                {
                    continue;
                }

                FutureDetailsSectionType type = currentSection.type;
                AppointmentActionHandler handler = currentSection.handler;

                if (!types.contains(type))
                {
                    continue;
                }

                if (type.shouldDisplaySection(appointmentInfo))
                {
                    if (handler == null)
                    {
                        AppointmentActionHandler viewModel;
                        try {
                            // Each class here implements a no-parameter constructor, so we can generically initialize them
                            viewModel = (AppointmentActionHandler) type.getSectionViewModelClass().newInstance();
                        } catch (Exception ignored) {
                            throw new Error("Each FutureDetailSectionViewModel should implement a constructor with no parameters");
                        }
                        viewModel.setCallback(this.viewModel);
                        viewModel.populate(appointmentInfo);
                        sectionList.replaceAt(index, new Section(type, viewModel));
                    }
                    else
                    {
                        handler.populate(appointmentInfo);
                    }
                }
                else
                {
                    sectionList.replaceAt(index, new Section(type, null));
                }
            }
        }
    }
}
