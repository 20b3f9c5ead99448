/*
 * Turns one Appointment into display-ready texts, icons and flags for an appointment details
 * layout, and forwards user actions to an AppointmentListener. The constructor fills everything
 * once. populateCommon runs first for every appointment. Then either populateEVisit (for
 * admission-category appointments) or populateStandard fills the time, location, department and
 * org-info fields that the common step leaves unset. Most texts are kept as DisplayText and turned
 * into strings only when a getter is handed a Context, so getters return null for any field that
 * was never set, and action methods do nothing when the listener is null.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.AppointmentLocation;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.appointmentdialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.itemlist.models.FormattedDate;
import epic.mychart.android.library.itemlist.models.ListItemIcon;
import epic.mychart.android.library.images.ProviderImageRequest;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.ArrivalFeatureUtil;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;

import java.util.Date;
import java.util.TimeZone;

/**
 * ViewModel for the appointment details layout
 */
public class AppointmentDetailsViewModel implements DetailItemViewModel, ArrivalViewModel.CheckInListener {

    //
    // Fields
    //
    public final PEChangeObservable<ArrivalViewModel> checkInObservable = new PEChangeObservable<>(null);
    /**
     * The appointment that every action reads; the DynamicText providers below capture the same
     * object and build their strings from it when resolved.
     */
    private final Appointment appointment;
    private FormattedDate formattedDate;
    private DisplayText dateText;
    private DisplayText timeText;
    private DisplayText displayTitleText;
    private DisplayText departmentAddress;
    private DisplayText durationText;
    private DisplayText arrivalChangeText;
    private DisplayText departmentName;
    private DisplayText locationText;
    private DisplayText locationName;
    private ProviderImageRequest providerImageRequest;
    private DisplayText providerName;
    private ListItemIcon checkInIcon;
    /**
     * Stays null unless the admission-category path finds at least one procedure;
     * getProcedureCountText treats null and a count of 1 alike.
     */
    private Integer procedureCount;
    /**
     * May be null; every method that calls it returns early in that case.
     */
    private AppointmentListener listener;
    /**
     * These flags keep their false defaults unless populateCommon or a branch sets them; for
     * example, videoJoinReady and videoNotReady are both false for any non-telemedicine
     * appointment.
     */
    private boolean cancelAvailable = false;
    private boolean checkInAvailable = false;
    private boolean orgInfoValid = false;
    private boolean videoVisitPresent = false;
    private boolean videoNotReady = false;
    private boolean videoJoinReady = false;
    private boolean detailsVisible = false;
    private boolean eVisitAppointment = false;

    /**
     * Assigned only when cancelling is offered, so it is null whenever isCancelAvailable is false.
     */
    private ListItemIcon cancelIcon;

    //
    // Public methods
    //
    public AppointmentDetailsViewModel(Appointment appointment, AppointmentListener listener) {
        // Stored before the populate steps because populateStandard reads this.appointment for its
        // upcoming-ED check.
        this.appointment = appointment;
        this.listener = listener;

        // Fields shared by every kind of appointment are filled first; the branch below then adds
        // fields by its own rules without touching these.
        populateCommon(appointment);
        // Admission-category appointments take the populateEVisit path, whose time and location
        // rules differ; all others take populateStandard, the only path that can create an
        // ArrivalViewModel.
        if (appointment.isAdmissionCategory()) {
            populateEVisit(appointment);
        } else {
            populateStandard(appointment);
        }
    }

    /**
     * Fills time, location and department fields for the admission-category path;
     * checkInObservable is never set here, so it keeps its initial null value.
     */
    private void populateEVisit(Appointment appointment) {
        AppointmentLocation location = appointment.getLocation();
        String locationName = location == null ? null : location.getName();
        Department department = appointment.getPrimaryDepartment();
        String departmentName = department == null ? null : department.getName();

        setTimeText(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
            @Override
            public String resolve(Context context) {
                // A to-be-determined time resolves to null, so getTimeText returns null rather
                // than an expected time.
                if (appointment.isTimeTbd()) {
                    return null;
                }
                return AppointmentDisplayUtil.getExpectedTimeText(context, appointment);
            }
        }));

        String inpatientLocation = AppointmentDisplayUtil.getInpatientLocation(appointment);
        // A blank inpatient location clears locationText instead of showing an empty line.
        if (!StringUtils.isBlank(inpatientLocation)) {
            locationText = new DisplayText.StaticText(inpatientLocation);
        } else {
            locationText = null;
        }

        // The location name wins over the department name, which is shown only when no location
        // name exists and the visit is not telemedicine, so at most one of the two is set here.
        if (!StringUtils.isBlank(locationName)) {
            setLocationName(new DisplayText.StaticText(locationName));
        } else if (!appointment.isTelemedicine() && !StringUtils.isBlank(departmentName)) {
            setDepartmentName(new DisplayText.StaticText(departmentName));
        }

        // Virtual and home visits get no address; here the address is the department's arrival
        // location, not the AppointmentDisplayUtil address used on the standard path.
        if (!appointment.isVirtualOrHomeVisit() && department != null) {
            setDepartmentAddress(new DisplayText.StaticText(department.getArrivalLocation()));
        }

        // Zero or negative counts leave procedureCount null; a count of 1 is stored, but
        // getProcedureCountText still returns null for it.
        int procedureCount = appointment.getProcedureCount();
        if (procedureCount > 0) {
            setProcedureCount(procedureCount);
        }

        setOrgInfoValid(appointment.isOrgInfoValid());
    }

    /**
     * Fills check-in, time, department and location fields for every appointment outside the
     * admission category.
     */
    private void populateStandard(Appointment appointment) {
        // When check-in is possible, this object becomes the ArrivalViewModel's CheckInListener,
        // so its callbacks reach checkIn and checkOut below; otherwise null is published so
        // observers see no check-in.
        if (ArrivalViewModel.canCheckIn(appointment)) {
            ArrivalViewModel model = new ArrivalViewModel(appointment, this);
            checkInObservable.setValue(model);
        } else {
            checkInObservable.setValue(null);
        }

        // Upcoming ED visits get no time text; their expected date is instead phrased by the date
        // text built in populateCommon.
        if (!this.appointment.isUpcomingED()) {
            setTimeText(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
                @Override
                public String resolve(Context context) {
                    return AppointmentDisplayUtil.getExpectedTimeText(context, appointment);
                }
            }));
        } else {
            setTimeText(null);
        }

        Department department = appointment.getPrimaryDepartment();
        // Without a primary department none of these fields are set, leaving locationText,
        // departmentName and departmentAddress null.
        if (department != null) {
            String departmentName = department.getName();

            // On-demand and eVisit appointments skip the department name and address but can still
            // get a location line below.
            if (AppointmentDisplayUtil.isNotOnDemandAndNotEvisit(appointment)) {
                setDepartmentName(new DisplayText.StaticText(departmentName));
                setDepartmentAddress(new DisplayText.StaticText(AppointmentDisplayUtil.getDepartmentAddress(appointment)));
            }

            String locationName = AppointmentDisplayUtil.getLocationName(appointment);
            if (!StringUtils.isBlank(locationName)) {
                locationText = new DisplayText.StaticText(locationName);
            } else {
                locationText = null;
            }
        }

        setOrgInfoValid(appointment.isOrgInfoValid());
    }

    private void populateCommon(Appointment appointment) {
        // Captured together with the time zone by the date text provider below, so later
        // resolution uses these values.
        final Date date = appointment.getAdjustedStartDateTime();
        appointment.getVisitCategory();

        // Unscheduled appointments get neither a formatted date nor a date text, unless the eVisit
        // step below supplies the latter.
        if (!AppointmentDisplayUtil.hasScheduledDate(appointment)) {
            setFormattedDate(null);
            setDateText(null);
        } else {
            final TimeZone timeZone = appointment.getAppointmentTimeZone();
            setFormattedDate(new FormattedDate(date, timeZone));
            setDateText(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
                @Override
                public String resolve(Context context) {
                    // An upcoming ED visit that has not started gets an expected-date sentence
                    // with the shorter day-and-month format; every other case uses the FULL format
                    // in the appointment's own time zone.
                    if (appointment.isUpcomingED() && !appointment.isInProgress()) {
                        return context.getString(R.string.wp_ed_visit_expected_date,
                                DateUtil.formatDateWithTimeZone(context, date, DateUtil.DateFormatType.DAY_IN_WEEK_AND_FULL_MONTH, timeZone));
                    }

                    return DateUtil.formatDateWithTimeZone(context, date, DateUtil.DateFormatType.FULL, timeZone);
                }
            }));
        }

        // Must run after the scheduled-date step: for an eVisit the status text replaces any date
        // text, even when the appointment has no scheduled date.
        if (appointment.isEVisit()) {
            setDateText(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
                @Override
                public String resolve(Context context) {
                    return getEVisitStatusText(appointment, context);
                }
            }));

        }

        Provider provider = appointment.getPrimaryProvider();
        // With no primary provider, both the provider name and the image request stay null.
        if (provider != null) {
            String providerName = provider.getName();
            Provider providerToShow = provider;
            // A provider without a photo still has its name shown, but no image is requested for
            // it.
            if (!ProviderImageView.hasPhoto(provider)) {
                providerToShow = null;
            }

            setProviderName(new DisplayText.StaticText(providerName));
            setProviderImageRequest(providerToShow);
        }

        // Always set, but it resolves to null unless the arrival time has changed, so
        // getArrivalChangeText returns null for unchanged appointments.
        setArrivalChangeText(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
            @Override
            public String resolve(Context context) {
                if (AppointmentDisplayUtil.isArrivalTimeChanged(appointment)) {
                    return AppointmentDisplayUtil.getArrivalTimeText(context, appointment);
                }
                return null;
            }
        }));

        durationText = AppointmentDisplayUtil.getDurationDisplay(appointment);

        setDisplayTitleText(appointment.getDisplayTitle());


        // Cancel is only offered when allowed and the visit is not already in progress
        if (AppointmentService.canCancel(appointment) && !appointment.isInProgress())
        {
            setCancelAvailable(true);
            setCancelIcon(new ListItemIcon(
                    new DisplayText.ExternalBanner(R.string.wp_future_appointments_cancel_appointment_button_title),
                    R.drawable.wp_icon_cancel));
        } else {
            // No icon is built in this branch, so getCancelIcon returns null.
            setCancelAvailable(false);
        }

        // Appointments with component appointments show check-in while any eCheck-in is pending;
        // others must be eCheck-in eligible and not Completed; every other case stays false.
        boolean checkInShow = false;
        if (appointment.hasComponentAppointments()) {
            checkInShow = AppointmentDisplayUtil.hasPendingEcheckIn(appointment);
        } else if (AppointmentDisplayUtil.isEcheckInEligible(appointment)) {
            checkInShow = appointment.getECheckInStatus() != Appointment.ECheckInStatus.Completed;
        }
        setCheckInAvailable(checkInShow);
        if (checkInShow) {
            // The label is resolved from a Context when read, and the icon depends on the visit
            // kind: eVisits show a questionnaire icon, others the online check-in icon.
            ListItemIcon listItemIcon = new ListItemIcon();
            listItemIcon.setLabel(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
                @Override
                public String resolve(Context context) {
                    return AppointmentDisplayUtil.getEcheckinTitle(context, appointment);
                }
            }));

            if (appointment.isEVisit()) {
                listItemIcon.setResourceId(R.drawable.wp_icon_questionnaire);
            } else {
                listItemIcon.setResourceId(R.drawable.wp_icon_check_in_online);
            }
            setCheckInIcon(listItemIcon);
        }

        // The two flags are set as opposites only for telemedicine; for other appointments both
        // stay false, so a false isVideoJoinReady does not by itself mean the video is not ready.
        if (appointment.isTelemedicine()) {
            boolean videoReady = AppointmentDisplayUtil.isVideoJoinReady(appointment);

            setVideoJoinReady(videoReady);
            setVideoNotReady(!videoReady);
        }

        setVideoVisitPresent(AppointmentDisplayUtil.isVideoVisitPresent(appointment));

        // Upcoming admissions and labor & delivery visits without procedures still show details
        boolean hideForUpcomingProcedures = (appointment.getVisitCategory() == Appointment.VisitCategory.UpcomingAdmission ||
                appointment.getVisitCategory() == Appointment.VisitCategory.UpcomingLD) &&
                appointment.getProcedureCount() == 0;

        // Details show when the session has APPTDETAILS access, when the org info is valid, or in
        // the procedure-free admission and labor and delivery case above; any one of these is
        // enough.
        setDetailsVisible(Session.hasAccessForCurrent("APPTDETAILS") || appointment.isOrgInfoValid() || hideForUpcomingProcedures);

        setEVisitAppointment(appointment.isEVisit());
    }

    /**
     * Maps the eVisit status, computed with whether eCheck-in is Completed, to a status string.
     * Read message, deleted response and under review share one text, and any status not listed
     * falls to the not-yet-submitted text.
     */
    private String getEVisitStatusText(final Appointment appointment, Context context) {
        switch (appointment.getEVisit().getEVisitStatus(appointment.getECheckInStatus() == Appointment.ECheckInStatus.Completed)) {
            case NEW_MESSAGE:
                return context.getString(R.string.wp_futureappointment_evisit_status_new_message);
            case SUBMITTED:
                return context.getString(R.string.wp_futureappointment_evisit_status_submitted);
            case READ_MESSAGE:
            case DELETED_RESPONSE:
            case UNDER_REVIEW:
                return context.getString(R.string.wp_futureappointment_evisit_status_under_review);
            default:
                return context.getString(R.string.wp_futureappointment_evisit_status_not_yet_submitted);
        }
    }

    //
    // Viewmodel interface
    //

    /**
     * Sets the date to be displayed for this appointment.
     *
     * @param formattedDate The formatted form of the date to be displayed
     */
    public void setFormattedDate(FormattedDate formattedDate) {
        this.formattedDate = formattedDate;
    }

    public void setDepartmentName(DisplayText departmentName) {
        this.departmentName = departmentName;
    }

    public void setCheckInIcon(ListItemIcon checkInIcon) {
        this.checkInIcon = checkInIcon;
    }

    public void setDetailsVisible(boolean detailsVisible) {
        this.detailsVisible = detailsVisible;
    }

    public void setEVisitAppointment(boolean eVisitAppointment) {
        this.eVisitAppointment = eVisitAppointment;
    }

    public void setLocationName(DisplayText locationName) {
        this.locationName = locationName;
    }

    public void setProcedureCount(Integer procedureCount) {
        this.procedureCount = procedureCount;
    }

    public void setProviderImageRequest(ProviderImageRequest providerImageRequest) {
        this.providerImageRequest = providerImageRequest;
    }

    public void setProviderName(DisplayText providerName) {
        this.providerName = providerName;
    }

    public void setVideoJoinReady(boolean videoJoinReady) {
        this.videoJoinReady = videoJoinReady;
    }

    /**
     * Called by the ArrivalViewModel created in populateStandard; it opens details for the
     * appointment that model passes, which need not be the one held here.
     */
    @Override
    public void checkIn(Appointment checkedInAppointment) {
        if (listener == null) return;
        listener.onOpenDetails(checkedInAppointment);
    }

    /**
     * The arrival model's check-out callback is routed to the questionnaire action for the
     * appointment it passes.
     */
    @Override
    public void checkOut(Appointment questionnaireAppointment) {
        if (listener == null) return;
        listener.onQuestionnaire(questionnaireAppointment);
    }

    public void setVideoVisitPresent(boolean videoVisitPresent) {
        this.videoVisitPresent = videoVisitPresent;
    }

    public void setCancelAvailable(boolean cancelAvailable) {
        this.cancelAvailable = cancelAvailable;
    }

    public void setCheckInAvailable(boolean checkInAvailable) {
        this.checkInAvailable = checkInAvailable;
    }

    public void setOrgInfoValid(boolean isOrgInfoValid) {
        this.orgInfoValid = isOrgInfoValid;
    }

    public void setVideoNotReady(boolean isVideoNotReady) {
        this.videoNotReady = isVideoNotReady;
    }

    public void setDateText(DisplayText dateText) {
        this.dateText = dateText;
    }

    public void setTimeText(DisplayText timeText) {
        this.timeText = timeText;
    }

    public void setDisplayTitleText(DisplayText displayTitleText) {
        this.displayTitleText = displayTitleText;
    }

    //
    // Appointment-specific methods
    //

    public boolean isArrivalAvailable(Context context) {
        //Make sure they have the global feature enabled
        if (!ArrivalFeatureUtil.isArrivalMonitoringEnabled()) {
            return false;
        }

        //Make sure they either have online H2O enabled or access to the webpage
        boolean onlineHereToCheck = ArrivalFeatureUtil.isHereToCheckEligible(appointment) && ArrivalFeatureUtil.isOnlineHereToCheckEnabled();
        // Either route is enough: the online here-to-check route needs both appointment
        // eligibility and the feature switch, while webpage access alone also passes.
        boolean onlineAvailable = ArrivalFeatureUtil.hasArrivalWebpageAccess(appointment);
        if (!onlineHereToCheck && !onlineAvailable) {
            return false;
        }

        //Make sure they are at the appropriate setting level
        return ArrivalFeatureUtil.isAtRequiredSettingLevel(appointment, context);
    }

    //
    // Getters
    //

    public boolean isVideoJoinReady() {
        return videoJoinReady;
    }

    public boolean isVideoVisitPresent() {
        return videoVisitPresent;
    }

    public boolean isCancelAvailable() {
        return cancelAvailable;
    }

    public boolean isCheckInAvailable() {
        return checkInAvailable;
    }

    public boolean isOrgInfoValid() {
        return orgInfoValid;
    }

    public boolean isVideoNotReady() {
        return videoNotReady;
    }

    public void cancel() {
        if (listener == null) return;

        // The cancellation type is looked up at call time, not stored during construction.
        AppointmentService.AppointmentCancellationType cancellationType = AppointmentService.getCancellationType(appointment);
        listener.onCancel(appointment, cancellationType);
    }

    public boolean isDetailsVisible() {
        return detailsVisible;
    }

    public void openDetails() {
        if (listener == null) return;

        listener.onOpenDetails(appointment);
    }

    //
    // Appointment-specific methods
    //

    public void reschedule() {
        if (listener == null) return;

        listener.onReschedule(appointment);
    }

    public void checkIn() {
        // Unlike the CheckInListener callback of the same name, this no-argument action starts
        // check-in for the held appointment through onCheckIn.
        if (listener == null) return;

        listener.onCheckIn(appointment);
    }

    public String getLocationText(Context ctx) {
        // Each DisplayText getter like this one returns null for a field that was never set and
        // otherwise resolves the text with the given Context.
        return locationText == null ? null : locationText.getString(ctx);
    }

    public String getDepartmentAddress(Context ctx) {
        return departmentAddress == null ? null : departmentAddress.getString(ctx);
    }

    public String getArrivalChangeText(Context ctx) {
        return arrivalChangeText == null ? null : arrivalChangeText.getString(ctx);
    }

    public ListItemIcon getCancelIcon() {
        return cancelIcon;
    }

    public void setDepartmentAddress(DisplayText departmentAddress) {
        this.departmentAddress = departmentAddress;
    }

    public void setArrivalChangeText(DisplayText arrivalChangeText) {
        this.arrivalChangeText = arrivalChangeText;
    }

    public void setCancelIcon(ListItemIcon icon) {
        this.cancelIcon = icon;
    }

    public FormattedDate getFormattedDate() {
        return formattedDate;
    }

    public String getDepartmentName(Context ctx) {
        return departmentName == null ? null : departmentName.getString(ctx);
    }

    public String getDurationText(Context ctx) {
        return durationText == null ? null : durationText.getString(ctx);
    }

    public ListItemIcon getCheckInIcon() {
        return checkInIcon;
    }

    public String getLocationName(Context ctx) {
        return locationName == null ? null : locationName.getString(ctx);
    }

    public String getProcedureCountText(Context ctx) {
        // For example, a count of 3 yields the plural string filled with 3, while null, 0 or 1
        // yield null, so a single procedure is not announced.
        if (procedureCount == null || procedureCount <= 1) {
            return null;
        }

        return ctx.getResources().getQuantityString(R.plurals.wp_appointment_number_upcoming_procedures, procedureCount, procedureCount);
    }

    public ProviderImageRequest getProviderImageRequest() {
        return providerImageRequest;
    }

    public String getProviderName(Context ctx) {
        return providerName == null ? null : providerName.getString(ctx);
    }

    public String getDateText(Context ctx) {
        return dateText == null ? null : dateText.getString(ctx);
    }

    public String getTimeText(Context ctx) {
        return timeText == null ? null : timeText.getString(ctx);
    }

    public String getDisplayTitleText(Context ctx) {
        return displayTitleText == null ? null : displayTitleText.getString(ctx);
    }

    public boolean hasBarcode() {
        return appointment.hasBarcode();
    }

    /**
     * Whether the appointment comes from an outside organization, shown with the external data
     * icon.
     */
    public boolean hasExternalData() {
        return appointment.isExternal();
    }

    public boolean isEVisitAppointment() {
        return eVisitAppointment;
    }

    /**
     * Receives every user action from this view model; onOpenDetails serves both openDetails and
     * the arrival check-in callback.
     */
    public interface AppointmentListener {
        void onCancel(Appointment appointment, AppointmentService.AppointmentCancellationType cancellationType);

        void onOpenDetails(Appointment appointment);

        void onReschedule(Appointment appointment);

        void onCheckIn(Appointment appointment);

        void onQuestionnaire(Appointment appointment);
    }
}
