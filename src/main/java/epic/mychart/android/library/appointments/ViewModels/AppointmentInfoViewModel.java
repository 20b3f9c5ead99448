package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.appointmentdialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.itemlist.models.FormattedDate;
import epic.mychart.android.library.utilities.Session;

import java.util.TimeZone;

/**
 * Displays information regarding an appointment
 *
 */
public class AppointmentInfoViewModel implements DetailItemViewModel {
    /**
     * Interface that handle appointment screen user actions
     */
    public interface AppointmentInfoListener {
        public void onRescheduleRequested(DetailItemViewModel viewModel, Appointment appointments);
        public void onCancelRequested(Appointment appointments);
    }

    /**
     * The trailing field comments do not all match what the code stores; rely on the setters
     * called in initDisplayFlags.
     */
    private DisplayText nameText;  // The appointment's title text (provider)
    private DisplayText locationText;  // The appointment's expected time text
    private DisplayText durationText;  // The appointment's duration (if available)
    private DisplayText providerText;  // The appointment's arrival message (if available)
    private FormattedDate dateTime;
    private DisplayText statusText;  // The appointment's department name
    private DisplayText secondaryText;  // The appointment's location name

    private boolean canCancel = false;  // Whether the appointment can be cancelled
    private boolean canReschedule = false;  // Whether the appointment can be rescheduled
    private boolean showDirections = false;  // Whether this is a video visit ready to join
    private boolean showLocation = false;  // Whether a video visit is present
    private boolean showFullDetails = false;

    private Appointment appointment;
    private AppointmentInfoListener listener;

    /**
     * Initializes the viewmodel using the given appointment
     * @param appointment The given backing appointment
     */
    public AppointmentInfoViewModel(Appointment appointment, AppointmentInfoListener listener) {
        this.appointment = appointment;
        this.listener = listener;

        initDisplayFlags(appointment);
        // Admissions fall back to the location name as secondary text when there is no primary
        // provider; other appointments only show a provider name.
        if (appointment.isAdmissionCategory()) {
            initNameText(appointment);
        } else {
            initPatientName(appointment);
        }

        // Cancel permission comes solely from the org info flag; reschedule is set only for
        // telemedicine visits.
        setCanCancel(appointment.isOrgInfoValid());
    }

    /**
     * Initializes the name text and secondary text for an admission appointment.
     * @param appointment The appointment to use to initialize the name text.
     */
    private void initNameText(Appointment appointment) {
        if (appointment.getPrimaryProvider() != null) {
            setNameText(new DisplayText.StaticText(appointment.getPrimaryProvider().getName()));
        } else if (appointment.getLocation() != null) {
            setSecondaryText(new DisplayText.StaticText(appointment.getLocation().getName()));
        }
    }

    /**
     * Initializes the name text for appointments that aren't admissions
     * @param appointment The appointment to use to initialize the name text.
     */
    private void initPatientName(Appointment appointment) {
        if (appointment.getPrimaryProvider() != null) {
            setNameText(new DisplayText.StaticText(appointment.getPrimaryProvider().getName()));
        }
    }

    /**
     * Initialize flags that determine how to display the appointment info. Uses the appointment
     * to determine what to display.
     * @param appointment The given appointment to display.
     */
    private void initDisplayFlags(Appointment appointment) {
        // Telemedicine times are shown in the device time zone, since the patient joins remotely;
        // in-person visits use the appointment's resolved zone.
        TimeZone timeZone = appointment.isTelemedicine() ? TimeZone.getDefault() : appointment.getResolvedTimeZone();
        setDateTime(new FormattedDate(appointment.getAdjustedStartDateTime(), timeZone));

        setDurationText(appointment.getDisplayTitle());

        if (appointment.isTelemedicine()) {
            // A video visit that is ready to join shows directions and cannot be rescheduled; one
            // that is not ready can be rescheduled.
            boolean isVideoJoinReady = AppointmentDisplayUtil.isVideoJoinReady(appointment);
            setShowDirections(isVideoJoinReady);
            setCanReschedule(!isVideoJoinReady);
        } else if (!appointment.isEVisit()) {
            // Non-telemedicine, non-e-visit appointments assume a non-null primary department.
            setStatusText(new DisplayText.StaticText(appointment.getPrimaryDepartment().getName()));
        }

        // Determine whether a video visit is present
        setShowLocation(AppointmentDisplayUtil.isVideoVisitPresent(appointment));

        if (AppointmentDisplayUtil.isArrivalTimeChanged(this.appointment)) {
            setProviderText(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
                @Override
                public String resolve(Context context) {
                    return AppointmentDisplayUtil.getArrivalTimeText(context, AppointmentInfoViewModel.this.appointment);
                }
            }));
        } else {
            setProviderText(null);
        }

        // A time that is still to be decided, or an upcoming ED visit, has no expected time to
        // show, so the text is cleared.
        if (this.appointment.isTimeTbd() || this.appointment.isUpcomingED()) {
            setLocationText(null);
        } else {
            setLocationText(new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider() {
                @Override
                public String resolve(Context context) {
                    return AppointmentDisplayUtil.getExpectedTimeText(context, appointment);
                }
            }));
        }

        // Only eligible appointments can show their details
        boolean isAdmission = appointment.getVisitCategory() == Appointment.VisitCategory.UpcomingAdmission ||
                appointment.getVisitCategory() == Appointment.VisitCategory.UpcomingLD;
        // Admission details are allowed only when no procedures are attached; a count of 1 or more
        // blocks this path.
        boolean hasNoProcedures = appointment.getProcedureCount() == 0;

        boolean canShowAdmissionDetails = isAdmission && hasNoProcedures;
        // Any one of the three conditions is enough to show full details: APPTDETAILS access,
        // valid org info, or a procedure-free admission.
        boolean canShowDetails = Session.hasAccessForCurrent("APPTDETAILS") ||
                appointment.isOrgInfoValid() ||
                canShowAdmissionDetails;

        setShowFullDetails(canShowDetails);
    }

    //
    // Send request methods for delegate
    //

    /**
     * Indicate to the delegate that a cancel request has been made.
     */
    public void requestCancel() {
        if (listener == null) return;
        listener.onCancelRequested(appointment);
    }

    /**
     * Indicate to the delegate that a reschedule request has been made.
     */
    public void requestReschedule() {
        if (listener == null) return;
        listener.onRescheduleRequested(this, appointment);
    }


    public String getProviderText(Context context) {
        return providerText == null ? null : providerText.getString(context);
    }

    public FormattedDate getDateTime() {
        return dateTime;
    }

    public String getStatusText(Context context) {
        return statusText == null ? null : statusText.getString(context);
    }

    public String getSecondaryText(Context context) {
        return secondaryText == null ? null : secondaryText.getString(context);
    }

    public String getNameText(Context context) {
        return nameText == null? null : nameText.getString(context);
    }

    public String getLocationText(Context context) {
        return locationText == null ? null : locationText.getString(context);
    }

    public String getDurationText(Context context) {
        return durationText == null ? null : durationText.getString(context);
    }

    public boolean getShowFullDetails() {
        return showFullDetails;
    }

    public boolean getCanCancel() {
        return canCancel;
    }
    public boolean getCanReschedule() {
        return canReschedule;
    }

    /**
     * @see AppointmentDisplayUtil#isVideoJoinReady(Appointment)
     */
    public boolean getShowDirections() {
        return showDirections;
    }

    /**
     * @see AppointmentDisplayUtil#isVideoVisitPresent(Appointment)
    */
    public boolean getShowLocation() {
        return showLocation;
    }

    public void setNameText(DisplayText nameText) {
        this.nameText = nameText;
    }
    public void setDurationText(DisplayText durationText) {
        this.durationText = durationText;
    }
    public void setLocationText(DisplayText locationText) {
        this.locationText = locationText;
    }
    public void setSecondaryText(DisplayText secondaryText) {
        this.secondaryText = secondaryText;
    }
    public void setProviderText(DisplayText providerText) {
        this.providerText = providerText;
    }
    public void setDateTime(FormattedDate dateTime) {
        this.dateTime = dateTime;
    }
    public void setStatusText(DisplayText statusText) {
        this.statusText = statusText;
    }
    public void setShowFullDetails(boolean showFullDetails) {
        this.showFullDetails = showFullDetails;
    }
    public void setShowDirections(boolean showDirections) {
        this.showDirections = showDirections;
    }
    public void setShowLocation(boolean showLocation) {
        this.showLocation = showLocation;
    }
    public void setCanCancel(boolean canCancel) { this.canCancel = canCancel; }
    public void setCanReschedule(boolean canReschedule) {
        this.canReschedule = canReschedule;
    }
}
