package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.ui.UnreadIndicatorView;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.appointmentdialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.itemlist.models.FormattedDate;
import epic.mychart.android.library.itemlist.models.ListItemIcon;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;

import java.util.Date;

/**
 * A view model to represent an appointment cell on the appointment list
 */
public class AppointmentCellViewModel implements DetailItemViewModel {
    public interface AppointmentActionListener {
        /**
         * The appointment header was clicked
         */
        void onOpenDetails(Appointment appt);
        /**
         * The appointment reschedule link was clicked
         */
        void onReschedule(Appointment appt);
        /**
         * The appointment cancel link was clicked
         */
        void onCancel(Appointment appt);
        /**
         * A refresh was requested to update the cell's reviewed status
         */
        void onStatusChanged();
    }

    private Appointment appointment;
    private DisplayText accessibilitySummary;
    private DisplayText titleText;
    private DisplayText subtitleText;
    private DisplayText providerText;
    private DisplayText departmentText;
    private FormattedDate dateTime;
    private ListItemIcon avsIndicator;
    private ListItemIcon notesIndicator;

    /**
     * These flags are set only in the constructor from the appointment and feature checks.
     */
    private boolean canCancel = false;
    private boolean canReschedule = false;
    /**
     * Observable so the cell can update once a cancel or reschedule tap clears it.
     */
    private final PEChangeObservable<Boolean> checkedIn = new PEChangeObservable<>(false);
    private boolean canCheckIn = false;
    private boolean hasAvs = false;
    private boolean hasNotes = false;

    public boolean hasAvs() { return this.hasAvs; }
    public boolean canCancel() { return this.canCancel; }
    public boolean hasNotes() { return this.hasNotes; }

    /**
     * Handle when a appointment cell is tapped
     */
    public void openDetails(){
        // Ignored unless the row may be opened: the same rule sets canReschedule, which makes the
        // row and its summary button tappable (the organization info alone left a local visit's
        // tapped row doing nothing).
        if(!canReschedule()) return;//Just a safety check

        if(listener != null) {
            listener.onOpenDetails(appointment);
        }
    }

    /**
     * Handle when the appointment cancel link is tapped
     */
    public void cancelAppointment() {
        // Does nothing unless a video visit is available for this appointment.
        if(!AppointmentDisplayUtil.isVideoVisitAvailable(appointment)) return;//Just a safety check

        // The refresh is requested only for an unviewed appointment, before it is marked viewed.
        if (this.appointment.isNotViewed()) {
            if(listener != null) {
                listener.onStatusChanged();
            }
        }

        // Marking viewed and clearing checkedIn come before onCancel so the listener sees the
        // updated state.
        this.appointment.setIsNotViewed(false);
        this.setCheckedIn(false);

        if(listener != null) {
            listener.onCancel(this.appointment);
        }
    }

    /**
     * Handle when the appointment reschedule link is tapped
     */
    public void rescheduleAppointment() {
        // Allowed when the organization info is valid or visit summaries or admissions are
        // enabled; the same rule sets canReschedule.
        if(!appointment.isOrgInfoValid() && !AppointmentDisplayUtil.isVisitSummaryOrAdmissionsEnabled(appointment.isAdmissionCategory())) return;//Just a safety check

        // As with cancel, the refresh is requested only while the appointment is still unviewed.
        if (this.appointment.isNotViewed()) {
            if(listener != null) {
                listener.onStatusChanged();
            }
        }

        this.appointment.setIsNotViewed(false);
        this.setCheckedIn(false);

        if(listener != null) {
            listener.onReschedule(this.appointment);
        }
    }

    private AppointmentActionListener listener;

    /**
     * Creates a new view model
     * @param appt the appointment to represent
     * @param listener the listener to set
     */
    public AppointmentCellViewModel(Appointment appt, AppointmentActionListener listener) {
        appointment = appt;
        this.listener = listener;
        setTitle(appt.getDisplayTitle());

        // Only past admissions get a subtitle, showing the discharge date in the appointment's own
        // time zone.
        if (appt.getVisitCategory() == Appointment.VisitCategory.PastAdmission) {
            setSubtitleText(new DisplayText.DynamicText(context -> {
                Date dischargeDate = appt.getEndDate();
                // Without an end date the subtitle text is null.
                if (dischargeDate == null) {
                    return null;
                }
                String dischargeDateStr = DateUtil.formatDateWithTimeZone(
                        context, dischargeDate,
                        DateUtil.DateFormatType.LONG,
                        appt.getAppointmentTimeZone());
                return context.getString(R.string.wp_appointment_discharged_date_string, dischargeDateStr);
            }));
        } else {
            setSubtitleText(null);
        }

        Provider provider = appt.getPrimaryProvider();
        // Provider and department texts stay null when missing, and the getters then return null.
        if (provider != null) {
            setProviderText(new DisplayText.StaticText(provider.getName()));
        }

        Department department = appt.getPrimaryDepartment();
        if (department != null) {
            setDepartmentText(new DisplayText.StaticText(department.getName()));
        }
        setCanCancel(appt.isOrgInfoValid());

        Date startDateTime = appt.getAdjustedStartDateTime();
        if(startDateTime != null) {
            setDateTime(new FormattedDate(startDateTime, appt.getAppointmentTimeZone()));
        }

        // The checked in flag starts from fast pass eligibility.
        setCheckedIn(AppointmentDisplayUtil.isFastPassEligible(appt));
        boolean hasVisitSummaryOrAdmissions = AppointmentDisplayUtil.isVisitSummaryOrAdmissionsEnabled(appt.isAdmissionCategory());
        setCanReschedule(appt.isOrgInfoValid() || hasVisitSummaryOrAdmissions);

        boolean has2019Panel = Session.hasFeature2019(AuthenticateResponse.Available2019Features.PANEL_APPOINTMENTS);
        // The summary indicator needs both the panel feature and reschedule eligibility, so
        // setCanReschedule must run first.
        setHasAvs(has2019Panel && canReschedule());
        if (hasAvs()) {
            int resId = R.string.wp_past_appointment_avs_button_text;
            // External appointments use a different button label.
            if (appt.isDxrAppointment()) {
                resId = R.string.wp_past_appointment_avs_button_text_non_epic;
            }
            DisplayText displayText = new DisplayText.ExternalBanner(resId);
            setAvsIndicator(new ListItemIcon(displayText, UnreadIndicatorView.UnreadIndicatorStyle.VISIT_AVS));
        }
        setCanCheckIn(AppointmentDisplayUtil.isVideoVisitAvailable(appt));

        // Notes need the panel feature and check in eligibility, so setCanCheckIn must run first.
        setHasNotes(has2019Panel && canCheckIn());
        if(hasNotes()) {
            DisplayText displayText = new DisplayText.ExternalBanner(R.string.wp_past_appointment_notes_button_text);
            setNotesIndicator(new ListItemIcon(displayText, UnreadIndicatorView.UnreadIndicatorStyle.VISIT_NOTE));
        }

        // Blank names count as missing when choosing which accessibility summary to build.
        final boolean hasProviderName = provider != null && !StringUtils.isBlank(provider.getName());
        final boolean hasDeptName = department != null && !StringUtils.isBlank(department.getName());
        // The date is formatted when read, not at construction, so it follows the current locale.
        final DisplayText dateText = new DisplayText.DynamicText(context -> DateUtil.formatDate(context, appt.getAdjustedStartDateTime()));
        // Each combination of provider and department picks its own string; for example both
        // present gives four format arguments.
        if (hasProviderName && !hasDeptName) {
            accessibilitySummary = new DisplayText.DynamicText(context -> context.getString(R.string.wp_appointments_acc_appointment_cell_summary,
                    getTitleText(context), getProviderText(context), dateText.getString(context)));
        }
        else if (!hasProviderName && hasDeptName) {
            accessibilitySummary = new DisplayText.DynamicText(context -> context.getString(R.string.wp_appointments_acc_appointment_cell_summary_department,
                    getTitleText(context), getDepartmentText(context), dateText.getString(context)));
        }
        else if (hasProviderName && hasDeptName) {
            accessibilitySummary = new DisplayText.DynamicText(context -> context.getString(R.string.wp_appointments_acc_appointment_cell_summary_provider_and_department,
                    getTitleText(context), getProviderText(context), getDepartmentText(context), dateText.getString(context)));
        }
        else {
            accessibilitySummary = new DisplayText.DynamicText(context -> context.getString(R.string.wp_appointments_acc_appointment_cell_summary_brief,
                    getTitleText(context), dateText.getString(context)));
        }
    }

    /**
     * Get the accessibility summary text
     */
    public DisplayText getAccessibilitySummary() {
        return accessibilitySummary;
    }

    /**
     * Get the icon view model for the avs indicator
     */
    public ListItemIcon getAvsIndicator() {
        return avsIndicator;
    }

    /**
     * Get the date time text
     */
    public FormattedDate getDateTime() {
        return dateTime;
    }

    /**
     * Get the department text
     */
    public String getDepartmentText(Context context) {
        return departmentText == null ? null : departmentText.getString(context);
    }

    /**
     * Get the subtitle text
     */
    public String getSubtitleText(Context context) {
        return subtitleText == null ? null : subtitleText.getString(context);
    }

    /**
     * Getter for the checked in value
     */
    public PEChangeObservable<Boolean> getCheckedIn() {
        return checkedIn;
    }

    /**
     * Get the icon view model for the notes indicator
     */
    public ListItemIcon getNotesIndicator() {
        return notesIndicator;
    }

    /**
     * Get the text for the provider name
     */
    public String getProviderText(Context context) {
        return providerText == null ? null : providerText.getString(context);
    }

    /**
     * Gets the text for the title
     */
    public String getTitleText(Context context) {
        return titleText == null ? null : titleText.getString(context);
    }

    /**
     * Gets whether this appointment is eligible for check in
     * @return True if it is eligible, otherwise false
     */
    public boolean canCheckIn() {
        return this.canCheckIn;
    }

    /**
     * Gets whether this appointment is eligible for reschedule
     * @return True if it is eligible, otherwise false
     */
    public boolean canReschedule() { return this.canReschedule; }

    /**
     * Sets the icon view model for the avs indicator
     * @param avsIndicator the indicator view model to set
     */
    public void setAvsIndicator(ListItemIcon avsIndicator) {
        this.avsIndicator = avsIndicator;
    }

    /**
     * Sets whether the user can cancel this appointment
     * @param canCancel true if can cancel, otherwise false
     */
    public void setCanCancel(boolean canCancel) {
        this.canCancel = canCancel;
    }

    /**
     * Sets whether this appointment is eligible for check in
     * @param canCheckIn True if it is eligible, otherwise false
     */
    public void setCanCheckIn(boolean canCheckIn) {
        this.canCheckIn = canCheckIn;
    }

    /**
     * Sets whether the user can reschedule this appointment
     * @param canReschedule true if can reschedule, otherwise false
     */
    public void setCanReschedule(boolean canReschedule) {
        this.canReschedule = canReschedule;
    }

    /**
     * Sets the date time text
     * @param dateTime the text to set
     */
    public void setDateTime(FormattedDate dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * Sets the department text
     * @param departmentText the text to set
     */
    public void setDepartmentText(DisplayText departmentText) {
        this.departmentText = departmentText;
    }

    /**
     * Sets the subtitle text
     * @param subtitleText the text to set
     */
    public void setSubtitleText(DisplayText subtitleText) {
        this.subtitleText = subtitleText;
    }

    /**
     * Sets the icon view model for the notes indicator
     * @param notesIndicator the indicator view model to set
     */
    public void setNotesIndicator(ListItemIcon notesIndicator) {
        this.notesIndicator = notesIndicator;
    }

    /**
     * Sets the text for the provider name
     * @param providerText the text to set
     */
    public void setProviderText(DisplayText providerText) {
        this.providerText = providerText;
    }

    /**
     * Sets the text for the title
     * @param titleText the text to set
     */
    public void setTitle(DisplayText titleText) {
        this.titleText = titleText;
    }

    public void setHasAvs(boolean hasAvs) {
        this.hasAvs = hasAvs;
    }

    public void setHasNotes(boolean hasNotes) {
        this.hasNotes = hasNotes;
    }

    public void setCheckedIn(boolean checkedIn) {
        this.checkedIn.setValue(checkedIn);
    }

}
