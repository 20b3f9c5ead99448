package epic.mychart.android.library.appointments.Models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.brivitra.patientengagement.core.utilities.ListUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.models.EVisit;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.appointmentdialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.messages.HistoryQuestionnaire;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.sharedmodel.Questionnaire;
import epic.mychart.android.library.telemedicine.InitVideoResponse;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents an appointment and required information for the appointment to be displayed.
 */
public class Appointment implements IParcelable
{
    private final List<Appointment> componentAppointments = new ArrayList<>(0);
    private String csn;
    private String visitName;
    private final Category category;
    private String detailId;
    private Provider primaryProvider;
    private Department primaryDepartment;

    private  boolean isTimeNull;
    private  boolean cancelRequestAllowed;
    private  boolean canCancelDirect;
    private  boolean cancelRequestSent;
    private  boolean isSurgery;

    private  boolean isClinicalInformationAvailable;

    private  boolean isTelemedicine;
    private  boolean canJoinVideoVisit;
    private  boolean isTimeTbd;
    private  boolean canAddToWaitlist;

    private  boolean hasPdfSnapshot;
    private  boolean canDisplayDuration;
    private  boolean isOnWaitList;
    private boolean areAdditionalStepsRequired;
    private boolean canReschedule;
    private boolean isVisitPending;

    /**
     * Sets whether the visit is pending.
     */
    public void setIsVisitPending(boolean pending)
    {
        isVisitPending = pending;
    }

    private  boolean hasPvg;
    private  boolean isInHomeVisit;
    private  boolean isOnDemand;
    private  boolean isNotViewed;
    private  boolean isCanceled;
    private  boolean isNoShow;
    private  boolean leftWithoutSeen;
    private  boolean isDxrAppointment;
    private  boolean isClinicalNoteAvailable;
    private  boolean hasEVisit;
    private  boolean showOnlyArrivalTime;
    private  boolean isUserInitiatedArrivalAllowed;
    private  boolean hasNotificationBeenSent;
    private  boolean isHovPreadmission;
    private  boolean shouldHideVisitTime;
    private  boolean isInfinite;
    private  boolean isInProgress;

    private final ArrayList<Provider> providers = new ArrayList<>(1);
    private String patientInstructions;
    private Date startDateTime;
    private Date dischargeDate;
    private int vendorId;
    private Copay copay;
    private InitVideoResponse.TelemedicineCannotJoinReason cannotJoinReason = InitVideoResponse.TelemedicineCannotJoinReason.UNDEFINED;
    private  VisitMode visitMode = VisitMode.Unknown;
    private String fdiId;
    private String waitingRoomFdiid;
    private String hardwareTestFdiid;
    // The patient's medical record number at the appointment's organization (the "Mrn" element).
    private String mrn;
    private String htmlPatientInstructions;

    /**
     * Gets the EVisit object for the appointment.
     * @return Returns the EVisit object for the appointment.
     */
    public EVisit getEVisit()
    {
        return eVisit;
    }
    private EVisit eVisit;

    /**
     * Determines whether the appointment is an eVisit.
     * @return Boolean true if the appointment has eVisit data, false otherwise.
     */
    public boolean isEVisit()
    {
        return hasEVisit;
    }

    /**
     * Sets HTML patient instructions for the appointment.
     * @param htmlPatientInstructions Specifies the HTML patient instructions for the appointment.
     */
    private void setHtmlPatientInstructions(final String htmlPatientInstructions)
    {
        this.htmlPatientInstructions = htmlPatientInstructions;
    }

    /**
     * Returns the VisitMode object for the appointment.
     * @return  Returns the VisitMode object for the appointment.
     */
    public VisitMode getVisitMode()
    {
        return visitMode;
    }

    /**
     * Sets the start date time for the appointment.
     * @param date Specifies the start date time for the appointment.
     */
    public void setStartDateTime(Date date)
    {
        this.startDateTime = date;
    }
    private String appointmentName;

    /**
     * Returns the String containing the visit name for the appointment.
     * @return Returns the String containing the visit name for the appointment.
     */
    public String getVisitName()
    {
        return visitName;
    }

    /**
     * Hospital Visits only
     * @return The title of the hospital visit
     */
    public DisplayText getHospitalVisitTitle()
    {
        return new DisplayText.ExternalBanner(R.string.wp_appointment_type_hospital_visit);
    }

    /**
     * Sets the time zone for the department the appointment is at.
     * @param timeZone Specifies the time zone for the department.
     */
    public void setDeptTimeZoneId(String timeZone)
    {
        this.deptTimeZoneId = timeZone;
    }

    /**
     * Returns the CSN of the appointment.
     * @return Returns the ID number of the appointment.
     */
    public String getCsn()
    {
        return csn;
    }

    /**
     * Returns the appointment name to be displayed.
     * @return Returns the appointment name to be displayed.
     */
    public String getDisplayName(Context context)
    {
        return getDisplayTitle().getString(context);
    }

    /**
     * Sets the date and time the appointment ended.
     */
    public void setDischargeDate(Date date)
    {
        this.dischargeDate =date;
    }

    /**
     * Returns the date and time of the appointment, adjusted for surgery time of day when applicable.
     * @return Returns the date and time of the appointment. If this is a surgery and has a surgery
     * time of day, then this will return the AM or PM portion of that time.
     */
    public Date getAdjustedStartDateTime()
    {
        // A surgery time of day replaces the clock time with the start of its half-day in the
        // appointment zone. For example, "PM" on a 09:30 start gives 12:30 the same day. Only
        // HOUR_OF_DAY is set, so minutes and seconds stay as they were. Text containing neither
        // "am" nor "pm" returns the unadjusted start.
        if (hasSurgeryTimeOfDay())
        {
            Calendar cal = Calendar.getInstance(getAppointmentTimeZone());

            // startDateTime must be non-null once a surgery time of day is set, or setTime throws.
            cal.setTime(startDateTime);

            if (surgeryTimeOfDay.toLowerCase().contains("am"))
            {
                cal.set(Calendar.HOUR_OF_DAY, 0);
                return cal.getTime();
            }
            else if (surgeryTimeOfDay.toLowerCase().contains("pm"))
            {
                cal.set(Calendar.HOUR_OF_DAY, 12);
                return cal.getTime();
            }
        }

        return startDateTime;
    }

    /**
     * Returns the appointment title to be displayed.
     * @return The appointment title
     */
    public DisplayText getDisplayTitle()
    {
        /*
            Hierarchy for determining title

            1. Admission
                a. UpcomingAdmission
                    * No procedures      -> "Hospital Visit"
                    * One procedure      -> procedure title
                    * Multiple procedure -> "Upcoming Procedures"
                b. UpcomingLD
                    * -> "Upcoming Delivery"
            2. Appointment type ("Video Visit")
            3. Component Appointments ("Appointment", "Follow-up", "Imaging + Appointment", etc)
                a. If more than one is listed, the list of titles will be aggregated
            4. If all else fails then "Appointment"
         */

        switch (getVisitCategory())
        {
            // getProcedureCount is called before primaryProcedureName is read, because the call
            // may fill that name from the surgical cases.
            case UpcomingAdmission:
                final int procedureCount = getProcedureCount();
                if (procedureCount == 0)
                {
                    return getHospitalVisitTitle();
                }
                else if (procedureCount == 1)
                {
                    if (StringUtils.isBlank(primaryProcedureName))
                    {
                        return getHospitalVisitTitle();
                    }
                    else
                    {
                        return new DisplayText.StaticText(primaryProcedureName);
                    }
                }
                else
                {
                    return new DisplayText.ExternalBanner(R.string.wp_appointment_type_upcoming_procedures);
                }
            case PastAdmission:
                return getHospitalVisitTitle();
            case UpcomingLD:
                return new DisplayText.ExternalBanner(R.string.wp_appointment_type_upcoming_delivery);
        }

        // A non-blank category name outranks component titles. An eVisit uses its reason, and
        // getEVisit must be non-null whenever hasEVisit is set.
        if (!StringUtils.isBlank(category.getName()))
        {
            if (isEVisit())
            {
                final String reason = getEVisit().getReasonForVisit();
                return new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider()
                {
                    @Override
                    public String resolve(Context context)
                    {
                        return context.getString(R.string.wp_evisit_visit_type_display,
                                                 CustomStrings.lookupString(context, CustomStrings.StringType.EVISIT_TITLE),
                                                 reason);
                    }
                });
            }
            else
            {
                return new DisplayText.StaticText(category.getName());
            }
        }

        // A lone component delegates its whole title, recursively. Two names are joined. Three or
        // more show the first name plus the count of the rest, so four components read as the
        // first name plus "3".
        final int componentCount = getComponentAppointments().size();
        if (hasComponentAppointments() && componentCount > 0)
        {
            // If one component, then return the name of that component
            if (componentCount == 1)
            {
                return getComponentAppointments().get(0).getDisplayTitle();
            }

            // If we have two component appointments, then we can list their names to end
            return new DisplayText.DynamicText(new DisplayText.DynamicText.TextProvider()
            {
                @Override
                public String resolve(Context context)
                {
                    String name1 = getComponentAppointments().get(0).getDisplayName(context);

                    if (componentCount == 2)
                    {
                        String name2 = getComponentAppointments().get(1).getDisplayName(context);
                        return context.getString(R.string.wp_appointment_panel_visit_title_two_component_appointments, name1, name2);
                    }
                    else
                    {
                        String extra = Integer.toString(componentCount - 1);
                        return context.getString(R.string.wp_appointment_panel_visit_title_more_than_two_component_appointments, name1, extra);
                    }
                }
            });
        }
        else
        {
            return new DisplayText.ExternalBanner(R.string.wp_appointment_visit_default_name);
        }
    }

    private String deptTimeZoneId;

    /**
     * Returns the time zone where the appointment is occurring.
     * @return Returns time zone where the appointment is occurring.
     */
    public TimeZone getTimeZone()
    {
        // Unlike getResolvedTimeZone, this ignores the location zone and does not cache. When
        // primaryDepartment is set, it returns that department's zone even if that zone is null.
        if (StringUtilities.isEmpty(deptTimeZoneId))
        {
            if (primaryDepartment == null)
            {
                return TimeZone.getDefault();
            }
            return primaryDepartment.getTimeZone();
        }

        return TimeZone.getTimeZone(deptTimeZoneId);
    }

    /**
     * Returns the details associated with the wait list entry when an appointment is on hold.
     * */
    public WaitListEntry getWaitListEntry() {
        return waitListEntry;
    }

    /**
     * Sets whether the notification has been sent.
     *
     * @param hasNotificationSent Specifies whether the notification has been sent.
     */
    public void setHasNotificationSent(boolean hasNotificationSent) {
        this.hasNotificationBeenSent = hasNotificationSent;
    }

    /**
     * Returns the date and time the appointment ended. This is only used for displaying hospital
     * admissions.
     *
     * @return Returns the date and time the appointment ended.
     */
    public Date getEndDate()
    {
        return dischargeDate;
    }

    /**
     * Returns the FDIID for the waiting room.
     *
     * @return Returns the FDIID for the waiting room.
     */
    public String getWaitingRoomFdiid()
    {
        return hasWaitingRoomFdiid()? waitingRoomFdiid : "";
    }

    /**
     * Returns the duration of the appointment in minutes.
     *
     * @return Returns the duration of the appointment in minutes.
     */
    public Integer getDurationMinutes()
    {
        return durationMinutes;
    }

    /**
     * Determines if the appointment has a FDIID associated with it.
     *
     * @return Returns whether or not the appointment has a FDIID.
     */
    public boolean hasFdiId()
    {
        return !StringUtils.isBlank(fdiId);
    }

    /**
     * Sets the cancel request sent flag to determine if a cancel request has been sent.
     *
     * @param cancelRequestSent Specifies whether the cancel request was sent.
     */
    public void setCancelRequestSent(boolean cancelRequestSent)
    {
        this.cancelRequestSent = cancelRequestSent;
    }

    /**
     * Gets the ECheckIn status of the appointment.
     *
     * @return ECheckIn status.
     */
    public ECheckInStatus getECheckInStatus()
    {
        // A composite status is derived only from eCheckIn-eligible components. If all of them are
        // Completed the result is Completed. Otherwise InProgress outranks NotStarted, and any
        // other mix gives Unknown. When no component is eligible the result is also Unknown, and
        // this appointment's own status is not consulted.
        if (hasComponentAppointments())
        {
            List<Appointment> eligibleEcheckinAppointments =
                    ListUtil.filter(getComponentAppointments(), new ListUtil.IConditionalPredicate<Appointment>() {
                @Override
                public boolean test(Appointment item) {
                    return AppointmentDisplayUtil.isEcheckInEligible(item);
                }
            });
            if (eligibleEcheckinAppointments == null || eligibleEcheckinAppointments.size() == 0)
            {
                return ECheckInStatus.Unknown;
            }

            boolean hasInProgress = false;
            boolean hasNotYetStarted = false;
            boolean hasCompletedAll = true;

            for (Appointment appointment : eligibleEcheckinAppointments)
            {
                ECheckInStatus status = appointment.getECheckInStatus();

                switch (status)
                {
                    case NotStarted:
                        hasCompletedAll = false;
                        hasNotYetStarted = true;
                        break;
                    case InProgress:
                        hasCompletedAll = false;
                        hasInProgress = true;
                        break;
                    case Completed:
                        break;
                    default:
                        hasCompletedAll = false;
                        break;
                }
            }

            if (hasCompletedAll)
            {
                return ECheckInStatus.Completed;
            }
            else if (hasInProgress)
            {
                return ECheckInStatus.InProgress;
            }
            else if (hasNotYetStarted)
            {
                return ECheckInStatus.NotStarted;
            }

            return ECheckInStatus.Unknown;
        }
        else
        {
            return eCheckInStatus;
        }
    }

    /**
     * Determines if the appointment has a hardware test FDDIID.
     *
     * @return Returns whether or not the appointment has a hardware test FDDIID.
     */
    public boolean hasHardwareTestFdiid() {
        return !StringUtils.isBlank(hardwareTestFdiid);
    }

    /**
     * Determines if clinical information is available.
     *
     * @param clinInfoAvailable Specifies if clinical information is available.
     */
    public void setIsClinicalInformationAvailable(boolean clinInfoAvailable)
    {
        this.isClinicalInformationAvailable = clinInfoAvailable;
    }

    /**
     * Returns the eCheck-in steps associated with the appointment.
     *
     * @return  Returns the list of eCheck-in steps associated with the appointment.
     */
    public List<ECheckInStep> getECheckInSteps()
    {
        return this.eCheckInSteps;
    }

    /**
     * Determines if the appointment has a MO AVS.
     * @return Boolean true if the appointment has a MO AVS, false otherwise.
     */
    public boolean hasMoAvs()
    {
        return hasMoAvs;
    }

    /**
     * Sets the clinical note available field to indicate if clinical note is available or not for
     * the given appointment.
     *
     * @param clinicalNoteAvailable Indicates if the clinical note is available or not.
     */
    public void setIsClinicalNoteAvailable(boolean clinicalNoteAvailable)
    {
        this.isClinicalNoteAvailable = clinicalNoteAvailable;
    }

    /**
     * Determines whether the appointment has multiple components.
     *
     * @return Returns whether the visit has multiple components.
     */
    public boolean hasMultipleComponents()
    {
        List<Appointment> componentAppointments = getComponentAppointments();

        return componentAppointments.size() > 1;
    }

    public void setIsOnWaitList(boolean isOnWaitList)
    {
        this.isOnWaitList = isOnWaitList;
    }

    public void setHasPdfSnapshot(boolean hasPdfSnapshot)
    {
        this.hasPdfSnapshot = hasPdfSnapshot;
    }

    public void setIsSurgery(boolean isSurgery) {
        this.isSurgery = isSurgery;
    }

    /**
     * Determines if the appointment has a Department name.
     *
     * @return  Returns whether or not le appointment has a Department name.
     */
    public boolean hasDepartmentName()
    {
        return !StringUtils.isBlank(getDepartmentName());
    }

    /**
     * Sets whether the appointment is associated with a time.
     *
     * @param isTimeNull Specifies whether the appointment has no time.
     */
    public void setIsTimeNull(boolean isTimeNull)
    {
        this.isTimeNull = isTimeNull;
    }

    /**
     * Returns the reason for the early arrival fro the appointment.
     *
     * @return Returns the reason for the early arrival fro the appointment.
     */
    public String getEarlyArrivalReason()
    {
        return earlyArrivalReason;
    }

    private String surgeryTimeOfDay;

    /**
     * Determines whether the appointment has a FDDIID associated with it.
     *
     * @return Returns whether the appointment has a FDDIID associated with it.
     */
    public boolean hasWaitingRoomFdiid()
    {
        return !StringUtils.isBlank(waitingRoomFdiid);
    }

    /**
     * Sets the details associated with the just scheduled appointment.
     *
     * @param justScheduledDetails   Specifies the details associated with the just scheduled appointment.
     */
    public void setJustScheduledDetails(JustScheduledDetails justScheduledDetails)
    {
        this.justScheduledDetails = justScheduledDetails;
    }

    private int earlyStartDuration;

    /**
     * Returns the number of minutes after an appointment should one check in.
     *
     * @return Returns the number of minutes after an appointment should one check in.
     */
    public int getEarlyStartDuration()
    {
        return earlyStartDuration;
    }

    private final ArrayList<HistoryQuestionnaire> historyQuestionnaires = new ArrayList<>(0);
    private String earlyArrivalReason;

    /**
     * Determines whether appointment is eligible to be added to a waitlist.
     *
     * @return Returns whether the appointment is eligible to be added to a waitlist.
     */
    public boolean  canAddToWaitlist()
    {
        return canAddToWaitlist;
    }
    private final ArrayList<Questionnaire> questionnaires = new ArrayList<>(0);
    private WaitListEntry waitListEntry;

    /**
     * Sets whether the patient left without being seen.
     *
     * @param leftWithoutSeen Specifies whether the patient left without being seen.
     */
    public void setLeftWithoutSeen(boolean leftWithoutSeen)
    {
        this.leftWithoutSeen = leftWithoutSeen;
    }

    private int durationMinutes;

    /**
     * Returns the fdid of the waiting room. If none exist, returns empty string.
     */
    public String getFdiId()
    {
        return hasFdiId()? fdiId : "";
    }

    /**
     * Indicates whether the arrival functionality is available for the primary department of the appointment.
     * @return Boolean true if the department is available/isAppointmentArrivalDisabled, false otherwise.
     */
    public boolean isDepartmentUnavailable()
    {
        // With no primary department, all three department checks return true.
        return getPrimaryDepartment() == null ? true : getPrimaryDepartment().isAppointmentArrivalDisabled();
    }

    private final ArrayList<ECheckInStep> eCheckInSteps = new ArrayList<>(0);

    /**
     * Determines whether the appointment has a MO AVS.
     * @param hasMoAvs Boolean true if the appointment has a MO AVS, false otherwise.
     */
    public void setHasMoAvs(boolean hasMoAvs)
    {
        this.hasMoAvs = hasMoAvs;
    }

    /**
     * Returns the time zone this appointments is in.
     *
     * @return  Returns the time zone this appointments is in.
     */
    public TimeZone getAppointmentTimeZone()
    {
        // Virtual and in-home visits are shown in device time, whatever zone the department has.
        if (isVirtualOrHomeVisit())
        {
            return TimeZone.getDefault();
        }

        TimeZone appointmentResolvedTimeZone = getResolvedTimeZone();
        return (appointmentResolvedTimeZone == null) ? TimeZone.getDefault() :
                appointmentResolvedTimeZone;
    }

    /**
     * Indicates whether the arrival functionality is available for the primary department of the appointment beacon functionality.
     * @return Boolean true if the department is available/isBeaconsAppointmentArrivalExcluded, false otherwise.
     */
    public boolean isDepartmentHidden()
    {
        return getPrimaryDepartment() == null ? true : getPrimaryDepartment().isBeaconsAppointmentArrivalExcluded();
    }

    /**
     * Determines whether the appointment is recorded as a No Show.
     *
     * @param noShow Boolean true if the appointment is recorded as no show, false otherwise.
     */
    public void setIsNoShow(boolean noShow)
    {
        this.isNoShow = noShow;
    }

    private ECheckInStatus eCheckInStatus = ECheckInStatus.Unknown;
    private byte[] barcodeBytes = null;

    /**
     * The patient's medical record number for this appointment, or null if the server sent none.
     */
    public String getMrn()
    {
        return mrn;
    }

    /**
     * Returns the FDDIID for the hardware test.
     *
     * @return   Returns the FDDIID for the hardware test
     */
    public String getHardwareTestFdiid()
    {
        return hasHardwareTestFdiid()? hardwareTestFdiid : "";
    }

    /**
     * Determines whether the appointments can directly cancel.
     *
     * @return Returns whether the appointments can directly cancel.
     */
    public boolean canCancelDirect()
    {
        // The access check applies only when the org info is not external. External org
        // appointments skip the session check and use the flag directly.
        if (!isOrgInfoValid() && !Session.hasAccessForCurrent("APPTDIRCANCEL"))
        {
            return false;
        }

        return canCancelDirect;
    }

    /**
     * Sets whether the appointment is recorded not viewed.
     *
     * @param notViewed Boolean true if the appointment is recorded as not viewed, false otherwise.
     */
    public void setIsNotViewed(boolean notViewed)
    {
        this.isNotViewed = notViewed;
    }

    private ArrivalStatus arrivalStatus = ArrivalStatus.DEFAULT;
    private final ArrayList<String> additionalActions = new ArrayList<>();

    /**
     * Returns true if the customer has been notified that the appointment is about to begin.
     *
     * @return Boolean whether the customer has been notified that the appointment is about to begin.
     */
    public boolean hasNotificationBeenSent()
    {
        return hasNotificationBeenSent;
    }

    /**
     * Determines whether appointments can request to be cancelled.
     *
     * @return Returns whether appointments can request to be cancelled.
     */
    public boolean canCancelRequest()
    {
        // This is the same gate as canCancelDirect, with the "APPTCANCEL" access key.
        if ( !isOrgInfoValid() && !Session.hasAccessForCurrent("APPTCANCEL"))
        {
            return false;
        }

        return cancelRequestAllowed;
    }

    /**
     * Sets the list of organization information for the appointment.
     *
     * @param orgInfos Specifies the list of organization information for the appointment.
     */
    public void setOrgInfoList(List<OrganizationInfo> orgInfos)
    {
        // The current entries are replaced by a copy of orgInfos. Passing null throws after the
        // list has already been cleared.
        orgInfoList.clear();
        orgInfoList.addAll(orgInfos);
    }

    private OrganizationInfo orgInfo = new OrganizationInfo();
    private List<OrganizationInfo> orgInfoList = new ArrayList<>();

    /**
     * Gets the list of HistoryQuestionnaire objects for the appointment.
     * @return List of HistoryQuestionnaire objects for the appointment.
     */
    public List<HistoryQuestionnaire> getHistoryQuestionnaires()
    {
        return this.historyQuestionnaires;
    }

    /**
     * Returns whether a cancel request has been sent.
     *
     * @return Returns whether a cancel request has been sent.
     */
    public boolean isCancelRequestSent()
    {
        return cancelRequestSent;
    }

    private VisitCategory visitCategory = VisitCategory.Unknown;

    /**
     * Sets the organization information for the appointment.
     *
     * @param orgInfo Sets the organization information for the appointment.
     */
    public void setOrgInfo(OrganizationInfo orgInfo)
    {
        this.orgInfo = orgInfo;
    }

    /**
     * Returns the HTML patient instructions for the appointment.
     *
     * @return Returns the HTML patient instructions for the appointment
     */
    public String getHtmlPatientInstructions()
    {
        return htmlPatientInstructions;
    }

    /**
     * Determines whether an appointment was canceled.
     *
     * @return Boolean true if the appointment has been canceled, false otherwise.
     */
    public boolean isCanceled()
    {
        return isCanceled;
    }

    /**
     * Sets patient instructions for the appointment.
     * @param instructions Specifies the patient instructions for the appointment.
     */
    public void setPatientInstructions(String instructions)
    {
        this.patientInstructions = instructions;
    }

    /**
     * Returns whether the appointment is flagged as infinite.
     *
     * @return Returns whether the appointment is flagged as infinite.
     */
    public boolean isInfinite()
    {
        return isInfinite;
    }

    /**
     * Determines whether the clinical information for the appointment is available.
     *
     * @return Boolean true if the clinical information is available, false otherwise.
     */
    public boolean isClinicalInformationAvailable()
    {
        return isClinicalInformationAvailable;
    }

    /**
     * Sets the next steps for the appointment.
     *
     * @param instructions Specifies the next steps for the appointment.
     */
    public void setPatientNextStepInstructions(String instructions)
    {
        this.patientNextStepInstructions = instructions;
    }
    private JustScheduledDetails justScheduledDetails;

    /**
     * Returns the details associated with the just scheduled appointment.
     *
     * @return  Returns the details associated with the just scheduled appointment.
     */
    public JustScheduledDetails getJustScheduledDetails()
    {
        return justScheduledDetails;
    }

    /**
     * Checks if the Clinical Note is available for the given appointment.
     *
     * @return Boolean true if clinical note is available, false otherwise.
     */
    public boolean isClinicalNoteAvailable()
    {
        return isClinicalNoteAvailable;
    }

    /**
     * Sets the primary provider for the appointment.
     *
     * @param provider Specifies the primary provider for the appointment.
     */
    public void setPrimaryProvider(Provider provider)
    {
        this.primaryProvider = provider;
    }

    /**
     * Determines whether the appointment has component appointments.
     *
     * @return Returns whether the appointment has component appointments.
     */
    public boolean hasComponentAppointments()
    {
        return componentAppointments.size() > 0;
    }

    private String referenceId;

    /**
     * Sets the reference identifier for the appointment.
     *
     * @param id    Specifies the reference identifier for the appointment.
     */
    public void setReferenceId(String id)
    {
        this.referenceId= id;
    }

    /**
     * Determines whether the appointment is a DXR appointment.
     * @return Boolean true if the appointment is a DXR appointment, false otherwise.
     */
    public boolean isDxrAppointment()
    {
        return isDxrAppointment;
    }

    /**
     * Sets the self-arrival mechanism to be user (customer) initiated.
     *
     * @param mechanism Specifies the self-arrival mechanism.
     */
    public void setSelfArrivalMechanism(int mechanism) {
        this.selfArrivalMechanism = mechanism;
    }

    /**
     * Gets the appointment location
     * @return The appointment location
     */
    public AppointmentLocation getLocation()
    {
        return location;
    }

    /**
     * Sets the arrival time should only be displayed if this is true.
     *
     * @param showOnlyArrivalTime Specifies information according to which true or false indicator.
     */
    public void setShowOnlyArrivalTime(boolean showOnlyArrivalTime)
    {
        this.showOnlyArrivalTime= showOnlyArrivalTime;
    }

    /**
     * Determines whether the organizational information for the appointment is external.
     *
     * @return Returns whether the organizational information for the appointment is external.
     */
    public boolean isOrgInfoValid()
    {
        return orgInfo != null && orgInfo.getExternal();
    }

    /**
     * Sets the patient surgery time of day.
     *
     * @param surgeryTimeOfDay  Specifies the patient surgery time of day.
     */
    public void setSurgeryTimeOfDay (String surgeryTimeOfDay)
    {
        this.surgeryTimeOfDay = surgeryTimeOfDay;
    }

    /**
     * Determines whether additional steps need to be taken for the appointment.
     *
     * @return Returns whether additional steps need to be taken for the appointment.
     */
    public boolean areAdditionalStepsRequired()
    {
        return areAdditionalStepsRequired;
    }

    /**
     * Determines whether user initiated arrival functionality is available for the primary department of the appointment.
     * @return Boolean true if the department is available/isGeolocationAppointmentArrivalExcluded, false otherwise.
     */
    public boolean isDepartmentSchedulable()
    {
        return getPrimaryDepartment() == null ? true : getPrimaryDepartment().isGeolocationAppointmentArrivalExcluded();
    }

    /**
     * Sets the user initiated arrival to allowed.
     *
     * @param isUserInitiatedArrivalAllowed Indicates if user initiated arrival is allowed.
     */
    public void setUserInitiatedArrivalAllowed(boolean isUserInitiatedArrivalAllowed)
    {
        this.isUserInitiatedArrivalAllowed= isUserInitiatedArrivalAllowed;
    }

    /**
     * Determines whether the appointment can be joined.
     *
     * @return Returns whether the appointment can be joined.
     */
    public boolean canJoinVideoVisit()
    {
        return canJoinVideoVisit;
    }

    private String patientNextStepInstructions;

    /**
     * Returns the number of available appointments for waitlist functionality.
     * @return  The number of available appointments.
     */
    public int getNumberOfAvailableAppointments()
    {
        return numberOfAvailableAppointments;
    }

    /**
     * Determines whether the appointment is an HOV preadmission.
     *
     * @return Returns whether the appointment is an HOV preadmission.
     */
    public boolean isHovPreadmission()
    {
        return isHovPreadmission;
    }

    /**
     * Sets visit category for the appointment.
     *
     * @param visitCategory Specifies a visit category for the appointment.
     */
    public void setVisitCategory(VisitCategory visitCategory)
    {
        this.visitCategory = visitCategory;
    }

    /**
     * Gets the visit category for the appointment.
     *
     * @return The visit category for the appointment.
     */
    public VisitCategory getVisitCategory()
    {
        return visitCategory;
    }

    private int selfArrivalMechanism;

    /**
     * Determines whether appointment can be rescheduled.
     *
     * @return Returns whether appointment can be rescheduled.
     */
    public boolean canReschedule()
    {
        return canReschedule;
    }

    private AppointmentLocation location = new AppointmentLocation();

    /**
     * Determines whether the appointment is an virtual visit.
     * @return Boolea true if the appointment is a telemedicine appointment or HoV appointment, false otherwise.
     */
    public boolean isVirtualOrHomeVisit() { return isTelemedicine() || isInHomeVisit; }

    /**
     * Sets visit mode for the appointment.
     *
     * @param visitMode Specifies a visit mode for the appointment. These modes can be: Unknown=0, InPerson=1, Video=2, Telephone=3, EVisit=5, PatientNotPresent=6.
     */
    public void setVisitMode(VisitMode visitMode)
    {
        this.visitMode = visitMode;
    }
    private int numberOfAvailableAppointments;
    private List<SurgicalCase> surgicalCases = new ArrayList<>();
    private  boolean hasMoAvs = false;
    private AvsType avsType = AvsType.Unknown;
    private int procedureCount;
    private String primaryProcedureName;

    /**
     * Returns a list of all unique additional actions for this appointment and all of its subappointments (if there are any)
     * @return List of all unique additional actions for the appointment
     */
    public List<String> getAllAdditionalActions() {

        // The result starts from this appointment's own actions followed by every component's,
        // depth first, with duplicates removed. Without components, the live backing list is
        // returned rather than a copy.
        if (hasComponentAppointments()) {
            List<String> additionalActionsList = new ArrayList<>(additionalActions);

            for (Appointment appointment : getComponentAppointments()) {
                additionalActionsList.addAll(appointment.getAllAdditionalActions());
            }

            additionalActionsList = ListUtil.removeDuplicates(additionalActionsList, new ListUtil.IDuplicateDetector<String>() {
                @Override
                public boolean isDuplicate(String item1, String item2) {
                    return item1.equals(item2);
                }
            });

            return additionalActionsList;
        }

        //If there are no component appointments, then return the list of additional actions
        return additionalActions;
    }

    /**
     * Gets the organization Information for the appointment as a list.
     *
     * @return The organization information for the appointment..
     */
    public List<OrganizationInfo> getOrgInfoList()
    {
        // An empty list is seeded with orgInfo, creating one if needed, so the list is never empty
        // and index 0 is always valid afterwards. This getter mutates state.
        if (orgInfoList.size() == 0)
        {
            if (orgInfo == null)
            {
                orgInfo = new OrganizationInfo();
            }
            orgInfoList.add(orgInfo);
        }

        return orgInfoList;
    }

    /**
     * Determines whether the appointment is in progress.
     *
     * @return Boolean true if the appointment is in progress, false otherwise.
     */
    public boolean isInProgress()
    {
        return isInProgress;
    }

    void parseVisitType(XmlPullParser xpp) throws XmlPullParserException, IOException
    {
        if(xpp.getNamespace().equalsIgnoreCase(XmlUtils.getNamespaceUri(CustomAsyncTask.Namespace.MyChart_2014_Service)))
        {
            category.readFromXml(xpp, "VisitType");
        }
        else
        {
            category.setName(xpp.nextText());
        }
    }

    /**
     * Get the appointment name. Used by upcoming video visit screen.
     *
     * @return Appointment name.
     */
    public String getAppointmentName()
    {
        return appointmentName;
    }

    /**
     * Retrieves if the {@link Appointment} is of type upcoming admission or LD
     * @return True if the {@link Appointment} is of type upcoming admission or LD otherwise false
     */
    public boolean isAdmissionCategory()
    {
        return visitCategory == VisitCategory.UpcomingAdmission ||
                visitCategory == VisitCategory.UpcomingLD ||
                visitCategory == VisitCategory.PastAdmission;
    }

    /**
     * Sets the details associated with the wait list entry when an appointment is on hold.
     *
     * @param waitListEntry Specifies details associated with the wait list entry when an appointment is on hold.
     */
    public void setWaitListEntry(WaitListEntry waitListEntry) {
        this.waitListEntry = waitListEntry;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (o == null)
        {
            return false;
        }

        if (o instanceof Appointment)
        {
            Appointment other = (Appointment) o;

            String name = other.getVisitName();
            String csn = other.getCsn();

            /*
             If the other one has orgId and this one also has orgId then compare them and if those are not matching
             then this one is different org and so return false. If those are matching then proceed further.
            */

            String otherOrgId = null;
            if(other.getPrimaryOrgInfo() != null)
            {
                otherOrgId = other.getPrimaryOrgInfo().getOrganizationId();
            }

            // Org ids decide inequality only when both sides have a non-blank id. Otherwise the
            // comparison goes on to names and CSNs.
            if (orgInfo != null && orgInfo.getOrganizationId() != null && !StringUtils.isBlank(orgInfo.getOrganizationId())
                    && !StringUtils.isBlank(otherOrgId))
            {
                if (!orgInfo.getOrganizationId().equals(otherOrgId))
                {
                    return false;
                }
            }

            // The visit name is compared first and the CSN only when a name is missing, yet
            // hashCode uses only the CSN. Both CSNs null with no names counts as equal.
            if (name != null && visitName != null)
            {
                return name.equals(visitName);
            }
            else if (csn != null && this.csn != null)
            {
                return csn.equals(this.csn);
            }
            else if (csn != null || this.csn != null)
            {
                // CSN null when other or that is not null
                return false;
            }
            else
            {
                // Both CSN null case
                return true;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns the geographical point associated with the appointment.
     *
     * @return The geographical point (latitude/longitude) associated with the appointment. The
     * appointment must have a provider and department for it to return the latitude and longitude
     * or else it will return 0, 0.
     */
    public LatLng getLatLng()
    {
        // A department location is returned only when both a provider and a department are
        // present. Otherwise the result is 0,0.
        if (getPrimaryProvider() != null && getPrimaryDepartment() != null)
        {
            return getPrimaryDepartment().getLatLng();
        }

        return new LatLng(0, 0);
    }

    /**
     * @return Boolean indicating whether or not the user didn't wait for the appointment to be seen.
     */
    public boolean isLeftWithoutSeen() { return leftWithoutSeen; }

    /**
     * Returns if the visit time should be hidden for Health and Wellness Appointments
     * @return return if the visit time should be hidden for Health and Wellness Appointments
     */
    public boolean shouldHideVisitTime() {
        return shouldHideVisitTime;
    }

    /**
     * To be used only for displaying the appointment arrival time
     * @return Appointment arrival time
     */
    public Date getArrivalDateTime()
    {
        return arrivalDateTime;
    }

    /**
     * Returns the primary organisation information for the appointment..
     * @return The primary organisation information for the appointment.
     */
    public OrganizationInfo getPrimaryOrgInfo()
    {
        return getOrgInfoList().size() > 0? orgInfoList.get(0) : new OrganizationInfo();
    }

    /**
     * Gets the value stating whether appointment has been recorded as a no show.
     * @return value stating whether appointment was recorded as a no show.
     */
    public boolean isNoShow()
    {
        return isNoShow;
    }

    public ArrivalStatus getArrivalStatus()
    {
        return arrivalStatus;
    }

    /**
     * Read in all the properties of the appointment  from XML stream.
     * @param xpp XPP that is positioned at the current Appointment.
     * @param namespaceName Namespace to be processed
     * @throws XmlPullParserException
     * @throws IOException
     */
    @Override
    public void readFromXml(XmlPullParser xpp, String namespaceName) throws XmlPullParserException, IOException
    {
        int event = xpp.next();
        String elementName;
        // The loop consumes events until the parser leaves the element for namespaceName. Each
        // case must consume its own element, through nextText or a nested reader, so the next
        // xpp.next() lands after it.
        while (XmlUtils.isWithinElement(xpp,event,namespaceName))
        {
            if (event == XmlPullParser.START_TAG)
            {
                // Element names are lower-cased so matching ignores the server's casing. Unknown
                // elements are skipped because only START_TAG events are acted on.
                elementName = StringUtilities.toLowerCaseSafe(XmlUtils.getElementName(xpp));
                switch (elementName)
                {
                    // The "csn" element fills visitName and the "dat" element fills the CSN.
                    // Swapping these would change both equals and hashCode, which key on these two
                    // fields.
                    case "csn":
                        setVisitName(xpp.nextText());
                        break;
                    case "visittype":
                        parseVisitType(xpp);
                        break;
                    // The "dat" text becomes the CSN, the only field hashCode uses.
                    case "dat":
                    {
                        setCsn(xpp.nextText());
                        break;
                    }
                    case "showonlyarrivaltime":
                    {
                        setShowOnlyArrivalTime(Boolean.valueOf(xpp.nextText()));
                        break;
                    }
                    case "canceldirectallowed":
                    {
                        setCanCancelDirect(Boolean.valueOf(xpp.nextText()));
                        break;
                    }
                    case "cancelrequestallowed":
                    {
                        setCancelRequestAllowed(Boolean.valueOf(xpp.nextText()));
                        break;
                    }
                    case "cancelrequestsent":
                    {
                        setCancelRequestSent(Boolean.valueOf(xpp.nextText()));
                        break;
                    }
                    case "confirmstatus":
                    {
                        setConfirmStatus(AppointmentConfirmStatus.getEnum(xpp.nextText()));
                        break;
                    }
                    case "copay":
                    {
                        // A nil copay leaves any earlier copay in place instead of clearing it.
                        if (!XmlUtils.isNil(xpp))
                        {
                            Copay copay = new Copay();
                            copay.readFromXml(xpp, "copay");
                            this.copay = copay;
                        }
                        break;
                    }
                    case "date":
                    {
                        setStartDateTime(DateUtil.parseServerDate(xpp.nextText()));
                        break;
                    }
                    case "datetime":
                    {
                        setStartDateTime(DateUtil.parseDate(xpp.nextText(), DateUtil.DateFormatType.ISO_8601));
                        break;
                    }
                    case "dischargedateiso":
                    {
                        setDischargeDate(DateUtil.parseDate(xpp.nextText(), DateUtil.DateFormatType.ISO_8601));
                        break;
                    }
                    case "haspdfsnapshot":
                    {
                        setHasPdfSnapshot(Boolean.valueOf(xpp.nextText()));
                        break;
                    }
                    case "isclinicalinformationavailable":
                    {
                        setIsClinicalInformationAvailable(Boolean.valueOf(xpp.nextText()));
                        break;
                    }
                    case "isclinicalnoteavailable":
                    {
                        setIsClinicalNoteAvailable(Boolean.valueOf(xpp.nextText()));
                        break;
                    }
                    case "issurgery":
                    {
                        setIsSurgery(Boolean.valueOf(xpp.nextText()));
                        break;
                    }
                    case "istimenull":
                    {
                        setIsTimeNull(Boolean.valueOf(xpp.nextText()));
                        break;
                    }
                    case "patientinstruction":
                    {
                        setPatientInstructions(StringUtilities.removeCarriageReturns(xpp.nextText()));
                        break;
                    }
                    case "htmlpatientinstructions":
                    {
                        setHtmlPatientInstructions(xpp.nextText());
                        break;
                    }
                    case "primarydepartment":
                    {
                        Department department = new Department();
                        department.readFromXml(xpp,"PrimaryDepartment");
                        this.primaryDepartment = department;
                        break;
                    }
                    case "primaryprovider":
                    {
                        Provider provider = new Provider(true);
                        provider.readFromXml(xpp, "PrimaryProvider");
                        setPrimaryProvider(provider);
                        break;
                    }
                    case "provider":
                    {
                        // No Providers list so will use the single Provider as the primary one then put it in the list for consistency
                        Provider provider = new Provider(true);
                        // A lone provider element becomes the primary provider and also the sole
                        // entry in providers, so code that reads the list sees the same provider.
                        provider.readFromXml(xpp, "provider");
                        setPrimaryProvider(provider);

                        providers.clear();
                        providers.add(provider);
                        break;
                    }
                    case "providers":
                    {
                        providers.clear();
                        providers.addAll(XmlUtils.parseList(xpp, "provider", "providers", Provider.class).getItems());

                        // An empty providers list is padded with one blank Provider, so
                        // providers.get(0) never fails after this element has been parsed.
                        if (providers.size() == 0) {
                            providers.add(new Provider(true));
                        }
                        break;
                    }
                    case "surgerytimeofday":
                    {
                        setSurgeryTimeOfDay(xpp.nextText());
                        break;
                    }
                    case "istelemedicine":
                    {
                        isTelemedicine = Boolean.valueOf(xpp.nextText());
                        break;
                    }
                    case "candisplayduration":
                    {
                        canDisplayDuration = Boolean.valueOf(xpp.nextText());
                        break;
                    }
                    case "isondemand":
                    {
                        isOnDemand = Boolean.valueOf(xpp.nextText());
                        break;
                    }
                    case "telehealthmode":
                    {
                        // A non-numeric value throws NumberFormatException out of readFromXml,
                        // because this case, like cannotjoinreason, procedurecount, visitcategory
                        // and similar cases, has no catch. An unmatched number sets visitMode to
                        // null.
                        setVisitMode(VisitMode.valueOf(Integer.valueOf(xpp.nextText()).intValue()));
                        break;
                    }
                    // A non-numeric vendor id falls back to 0, which is different from the -1 set
                    // by the no-argument constructor.
                    case "vendorid":
                        try
                        {
                            vendorId = Integer.valueOf(xpp.nextText());
                        }
                        catch (NumberFormatException e)
                        {
                            vendorId = 0;
                        }
                        break;
                    case "fdiid":
                        fdiId = xpp.nextText();
                        break;
                    case "waitingroomfdiid":
                        waitingRoomFdiid = xpp.nextText();
                        break;
                    case "hardwaretestfdiid":
                        hardwareTestFdiid = xpp.nextText();
                        break;
                    case "mrn":
                        mrn = xpp.nextText();
                        break;
                    // hasEVisit is set only when the element is non-nil, so isEVisit implies
                    // getEVisit ran through the parser.
                    case "evisit":
                        if (!XmlUtils.isNil(xpp))
                        {
                            hasEVisit = true;
                            eVisit = EVisitParser.parse(xpp, "evisit");
                        }
                        break;
                    case "earlystartduration":
                        try
                        {
                            earlyStartDuration = Integer.valueOf(xpp.nextText());
                        }
                        catch (NumberFormatException e)
                        {
                            earlyStartDuration = 0;
                        }
                        break;
                    case "depttimezone":
                        setDeptTimeZoneId(xpp.nextText());
                        break;
                    case "canjoinvideovisit":
                        canJoinVideoVisit = Boolean.valueOf(xpp.nextText());
                        break;
                    case "isinprogress":
                        isInProgress = Boolean.valueOf(xpp.nextText());
                        break;
                    case "istimetbd":
                        isTimeTbd = Boolean.valueOf(xpp.nextText());
                        break;
                    case "canaddtowaitlist":
                        canAddToWaitlist = Boolean.valueOf(xpp.nextText());
                        break;
                    case "barcodekey":
                        barcodeKey = xpp.nextText();
                        break;
                    case "echeckinstatus":
                        try
                        {
                            eCheckInStatus = ECheckInStatus.valueOf(Integer.valueOf(xpp.nextText()).intValue());
                        }
                        catch (NumberFormatException e)
                        {
                            eCheckInStatus = ECheckInStatus.Unknown;
                        }
                        break;
                    case "arrivaldatetime":
                        arrivalDateTime = DateUtil.parseDate(xpp.nextText(), DateUtil.DateFormatType.ISO_8601);
                        break;
                    case "arrivalwindowstartdatetime":
                        arrivalWindowStart = DateUtil.parseDate(xpp.nextText(), DateUtil.DateFormatType.ISO_8601);
                        break;
                    case "arrivalwindowenddatetime":
                        arrivalWindowEnd = DateUtil.parseDate(xpp.nextText(), DateUtil.DateFormatType.ISO_8601);
                        break;
                    case "queuejointimeiso":
                        queueJoinTime = DateUtil.parseDate(xpp.nextText(), DateUtil.DateFormatType.ISO_8601);
                        break;
                    case "barcode":
                        barcodeBytes = SessionUtil.toByteArray(xpp.nextText());
                        break;
                    case "duration":
                    // Both "duration" and "durationminutes" fill the same field, and whichever
                    // comes later in the stream wins. Non-numeric text becomes 0.
                    case "durationminutes":
                        try
                        {
                            durationMinutes = Integer.valueOf(xpp.nextText());
                        }
                        catch (NumberFormatException e)
                        {
                            durationMinutes = 0;
                        }
                        break;
                    case "historyquestionnaires":
                        historyQuestionnaires.clear();
                        historyQuestionnaires.addAll(XmlUtils.parseList(xpp, "HistoryQuestionnaire", "HistoryQuestionnaires", HistoryQuestionnaire.class).getItems());
                        break;
                    case "questionnaires":
                        questionnaires.clear();
                        questionnaires.addAll(XmlUtils.parseList(xpp, "Questionnaire", "Questionnaires", Questionnaire.class).getItems());
                        break;
                    case "echeckinsteps":
                        eCheckInSteps.clear();
                        eCheckInSteps.addAll(XmlUtils.parseList(xpp, "ECheckInStep", "ECheckInSteps", ECheckInStep.class).getItems());
                        break;
                    case "earlyarrivalreason":
                        earlyArrivalReason = StringUtilities.fromHtmlToText(xpp.nextText());
                        break;
                    case "isonwaitlist":
                        isOnWaitList = Boolean.valueOf(xpp.nextText());
                        break;
                    case "areadditionalstepsrequired":
                        areAdditionalStepsRequired = Boolean.valueOf(xpp.nextText());
                        break;
                    case "canreschedule":
                        canReschedule = Boolean.valueOf(xpp.nextText());
                        break;
                    case "cannotjoinreason":
                        cannotJoinReason = InitVideoResponse.TelemedicineCannotJoinReason.getEnum(Integer.valueOf(xpp.nextText()).intValue());
                        break;
                    case "arrivalstatus":
                        try
                        {
                            arrivalStatus = ArrivalStatus.valueOf(Integer.parseInt(xpp.nextText()));
                        }
                        catch (NumberFormatException e)
                        {
                            arrivalStatus = ArrivalStatus.DEFAULT;
                        }
                        break;
                    case "haspvg":
                        hasPvg = Boolean.valueOf(xpp.nextText());
                        break;
                    case "isinhomevisit":
                        isInHomeVisit = Boolean.valueOf(xpp.nextText());
                        break;
                    case "additionalactions":
                    {
                        additionalActions.clear();
                        XmlUtils.parseStringList(xpp, event, additionalActions, "AdditionalActions");
                        break;
                    }
                    // The existing orgInfo object is filled in place. A null orgInfo, for example
                    // one restored from a Parcel, would throw here.
                    case "orginfo":
                        orgInfo.readFromXml(xpp,"orgInfo");
                        setOrgInfo(orgInfo);
                        break;
                    case "orginfolist":
                        List<OrganizationInfo> orgInfoList = XmlUtils.parseList(xpp, "OrganizationInfo", "orgInfoList", OrganizationInfo.class).getItems();
                        setOrgInfoList(orgInfoList);
                        break;
                    case "isdxrappointment":
                        isDxrAppointment = Boolean.valueOf(xpp.nextText());
                        break;
                    case "referenceid":
                        setReferenceId(xpp.nextText());
                        break;
                    case "visitcategory":
                        setVisitCategory(VisitCategory.valueOf(Integer.parseInt(xpp.nextText())));
                        break;
                    case "location":
                        location.readFromXml(xpp,"location");
                        break;
                    // Component lists replace rather than append. Of "componentappointments" and
                    // "detailedcomponentappointments", whichever appears last wins.
                    case "componentappointments":
                        componentAppointments.clear();
                        componentAppointments.addAll(XmlUtils.parseList(xpp, "Appointment", "ComponentAppointments", Appointment.class).getItems());
                        break;
                    case "detailedcomponentappointments":
                        componentAppointments.clear();
                        componentAppointments.addAll(XmlUtils.parseList(xpp, "DetailedAppointment", "DetailedComponentAppointments", Appointment.class).getItems());
                        break;
                    case "cases":
                        // surgicalCases is replaced outright and may come back null, which is why
                        // getSurgicalCases guards against null.
                        surgicalCases = XmlUtils.parseList(xpp, "SurgicalCase", "Cases", SurgicalCase.class).getItems();
                        break;
                    case "isnotviewed":
                        setIsNotViewed(Boolean.valueOf(xpp.nextText()));
                        break;
                    case "iscanceled":
                        setIsCanceled(Boolean.valueOf(xpp.nextText()));
                        break;
                    case "isnoshow":
                        setIsNoShow(Boolean.valueOf(xpp.nextText()));
                        break;
                    case "leftwithoutseen":
                        setLeftWithoutSeen(Boolean.valueOf(xpp.nextText()));
                        break;
                    case "primaryprocedurename":
                        primaryProcedureName = xpp.nextText();
                        break;
                    case "procedurecount":
                        procedureCount = Integer.valueOf(xpp.nextText());
                        break;
                    case "hasmoavs":
                        setHasMoAvs(Boolean.valueOf(xpp.nextText()));
                        break;
                    case "avstype":
                        setAvsType(AvsType.valueOf(Integer.parseInt(xpp.nextText())));
                        break;
                    case "hasnotificationbeensent":
                        setHasNotificationSent(Boolean.valueOf(xpp.nextText()));
                        break;
                    case "patientnextstepinstructions":
                        setPatientNextStepInstructions(xpp.nextText());
                        break;
                    case "isuserinitiatedarrivalallowed":
                        setUserInitiatedArrivalAllowed(Boolean.valueOf(xpp.nextText()));
                        break;
                    case "selfarrivalmechanism":
                        setSelfArrivalMechanism(Integer.valueOf(xpp.nextText()));
                        break;
                    case "ishovpreadmission":
                        isHovPreadmission = Boolean.valueOf(xpp.nextText());
                        break;
                    case "shouldhidevisittime":
                        shouldHideVisitTime = Boolean.valueOf(xpp.nextText());
                        break;
                    case "isinfinite":
                        isInfinite = Boolean.valueOf(xpp.nextText());
                        break;
                    case "numberofavailableappointments":
                        numberOfAvailableAppointments = Integer.valueOf(xpp.nextText());
                        break;
                    case "waitlistentry":
                        if (!XmlUtils.isNil(xpp)) {
                            WaitListEntry waitListEntry = new WaitListEntry();
                            waitListEntry.readFromXml(xpp, "WaitListEntry");
                            setWaitListEntry(waitListEntry);
                        }
                        break;
                    case "appointmentname":
                        this.appointmentName = xpp.nextText();
                        break;
                    case "ticketid":
                        this.ticketId = xpp.nextText();
                        break;
                }
            }
            event = xpp.next();
        }
    }

    public boolean isNotViewed()
    {
        return isNotViewed;
    }

    @Override
    public int hashCode()
    {
        // The hash depends only on the CSN. A null CSN hashes to 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((csn == null) ? 0 : csn.hashCode());
        return result;
    }

    public boolean isOnDemand()
    {
        return isOnDemand;
    }

    public boolean isOnWaitList()
    {
        return isOnWaitList;
    }

    /**
     * Used to determine if the queue status for arrival is showing the window.
     * @return The end of the arrival window, to be used for the queue status fragment.
     */
    public Date getArrivalWindowEnd()
    {
        return arrivalWindowEnd;
    }

    /** Category of the visit. */
    public enum VisitCategory
    {
        Unknown(0),
        UpcomingAppointment(1),
        UpcomingSurgery(2),
        PastAppointment(3),
        PastAdmission(4),
        PastED(5),
        PastSurgery(6),
        UpcomingAdmission(7),
        UpcomingLD(8),
        UpcomingED(9);

        private int _value;

        VisitCategory(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }

        /**
         * Unmatched values fall back to Unknown.
         */
        public static VisitCategory valueOf(int myVar)
        {
            for(VisitCategory e : values())
            {
                if(e._value == myVar) return e;
            }
            return Unknown;
        }
    }

    /**
     * Gets visit description for the appointment.
     *
     * @return Returns visit description for the appointment. For appointments, this will be
     * patient instructions.
     */
    public String getVisitDescription()
    {
        // For upcoming admissions with surgical cases, each non-empty instruction becomes one
        // line. If every case lacks instructions the result is an empty string, not
        // patientInstructions.
        if (visitCategory == VisitCategory.UpcomingAdmission &&
                surgicalCases != null &&
                surgicalCases.size() > 0)
        {
            List<String> descriptions = new ArrayList<>();

            for (SurgicalCase surgicalCase : surgicalCases)
            {
                final String instructions = surgicalCase.getPlainPatientInstructions();

                if (!StringUtilities.isEmpty(instructions))
                {
                    descriptions.add(instructions);
                }
            }

            return TextUtils.join("\n", descriptions);
        }
        else
        {
            return patientInstructions;
        }
    }

    /**
     * Returns if the appointment has a PVG.
     * @return Boolean true if the appointment has a PVG, false otherwise.
     */
    public boolean hasPvg()
    {
        return hasPvg;
    }

    /**
     * Used to determine if the queue status for arrival is showing the window.
     * @return The start of the arrival window, to be used for the queue status fragment.
     */
    public Date getArrivalWindowStart()
    {
        return arrivalWindowStart;
    }

    /**
     * Returns patient next step instructions.
     */
    public String getPatientNextStepInstructions() {
        return patientNextStepInstructions;
    }

    /**
     * Used to determine if the arrival time/window should be displayed. To be used for the UI, not
     * the ViewModel.
     * @return true if the arrival time/window should be displayed, false otherwise.
     */
    public boolean isArrivalTimeDisplayed()
    {
        // The arrival time is shown only when arrival-only display is on, an arrival time exists,
        // and the time is neither TBD (the raw flag, ignoring surgery time) nor null.
        return showOnlyArrivalTime && arrivalDateTime != null
                && !isTimeTbd && !isTimeNull;
    }

    public Department getPrimaryDepartment()
    {
        // Without the panel-appointments feature, a missing department falls back to the primary
        // provider's department and caches it in the field. With the feature, null is returned as
        // is.
        if (primaryDepartment == null && !Session.hasFeature2019(AuthenticateResponse.Available2019Features.PANEL_APPOINTMENTS))
        {
            // Fall back on the primary provider's department if we lack a department
            Provider provider = getPrimaryProvider();
            primaryDepartment = provider == null ? null : provider.getDepartment();
        }

        return primaryDepartment;
    }

    /**
     * Returns whether or not this appointment is a surgery visit, which requires a different parse
     * @return True if this is a surgery visit
     */
    public boolean isSurgeryVisit()
    {
        // The explicit isSurgery flag is used only while no visit category is known. Once a
        // category is set, only UpcomingSurgery counts.
        if (visitCategory == VisitCategory.Unknown)
        {
            return isSurgery;
        }
        else
        {
            return visitCategory == VisitCategory.UpcomingSurgery;
        }
    }

    /**
     * Determines whether the appointment is associated with a Department name.
     *
     * @return Returns whether the appointment is associated with a Department name.
     */
    public String getDepartmentName()
    {
        // With components, the first component that has a non-blank value supplies it, and null is
        // returned if none does. Despite the name, the value is a contact phone: the department's
        // phone, then the provider's.
        if (hasComponentAppointments())
        {
            for (Appointment appointment : getComponentAppointments())
            {
                if (appointment.hasDepartmentName())
                {
                    return appointment.getDepartmentName();
                }
            }

            return null;
        }
        else
        {
            Department department = getPrimaryDepartment();
            Provider provider = getPrimaryProvider();
            String nameText = null;

            if (department != null&&
                    !StringUtils.isBlank(department.getContactPhone()) )
            {
                nameText = department.getContactPhone();
            }
            else if(provider != null && !StringUtils.isBlank(provider.getPhone()) )
            {
                nameText = provider.getPhone();
            }

            return nameText;
        }
    }

    /**
     * Determines whether the appointment is a telemedicine appointment.
     * @return Boolean true if the appointment has telemedicine, false otherwise.
     */
    public boolean isTelemedicine()
    {
        return isTelemedicine;
    }

    /**
     * Returns the AvsType object for the appointment.
     * @return Returns the AvsType object for the appointment.
     */
    public AvsType getAvsType()
    {
        return avsType;
    }

    /**
     * Returns the primary provider associated with the appointment.
     *
     * @return The primary provider associated with the appointment. Null if one isn't associated.
     */
    public Provider getPrimaryProvider()
    {
        // Without the panel-appointments feature, the first listed provider becomes the primary
        // one. It is stored back into the field, so the fallback happens at most once.
        if (primaryProvider == null && !Session.hasFeature2019(AuthenticateResponse.Available2019Features.PANEL_APPOINTMENTS))
        {
            // Fall back on the first listed provider if we lack a primary provider
            if (providers.size() > 0)
            {
                primaryProvider = providers.get(0);
            }
        }

        return primaryProvider;
    }

    /**
     * Determines whether the appointment is associated with a surgery time of day.
     *
     * @return Returns whether the appointment is associated with a surgery time of day.
     */
    public boolean hasSurgeryTimeOfDay()
    {
        return !StringUtils.isBlank(surgeryTimeOfDay);
    }

    /**
     * The appointment's ID: its CSN as the server sends it in the "csn" element.
     */
    public String getId()
    {
        return visitName;
    }

    /**
     * Whether the appointment comes from an outside (linked) organization.
     */
    public boolean isExternal()
    {
        return orgInfo != null && Boolean.TRUE.equals(orgInfo.getExternal());
    }

    /**
     * Whether this is a hospital visit (admission, labor and delivery or emergency) rather than a
     * clinic appointment.
     */
    public boolean isVisit()
    {
        return isAdmissionCategory() || isUpcomingED();
    }

    /**
     * Canceled, no-show and left-without-being-seen appointments no longer take place.
     */
    public boolean isInactive()
    {
        return isCanceled() || isNoShow() || isLeftWithoutSeen();
    }

    /**
     * Copays are not offered for appointments that no longer take place.
     */
    public boolean isCopayExcluded()
    {
        return isInactive();
    }

    public boolean isPast()
    {
        return visitCategory == VisitCategory.PastAppointment || visitCategory == VisitCategory.PastAdmission
                || visitCategory == VisitCategory.PastED || visitCategory == VisitCategory.PastSurgery;
    }

    /**
     * An admission that has started.
     */
    public boolean isAdmitted()
    {
        return isAdmissionCategory() && isInProgress();
    }

    /**
     * Whether the appointment has a set date and time.
     */
    public boolean isScheduled()
    {
        return !isTimeTbd() && !isTimeNull() && getAdjustedStartDateTime() != null;
    }

    /**
     * Admissions get a time of day (morning or afternoon) rather than an exact time.
     */
    public boolean hasFuzzyTime()
    {
        return !isTimeTbd() && isAdmissionCategory();
    }

    public boolean hasArrivalDate()
    {
        return getArrivalDateTime() != null;
    }

    public boolean isCheckedIn()
    {
        return getArrivalStatus() == ArrivalStatus.CHECKEDIN;
    }

    /**
     * Whether the patient has joined the video visit's waiting queue.
     */
    public boolean isInVideoQueue()
    {
        return queueJoinTime != null;
    }

    public boolean hasJoinedVisit()
    {
        return isInVideoQueue();
    }

    public boolean isDurationDisplayable()
    {
        return Boolean.TRUE.equals(getCanDisplayDuration());
    }

    /**
     * The phone number of the appointment's department, or null.
     */
    public String getPhoneNumber()
    {
        Department department = getPrimaryDepartment();
        return department == null ? null : department.getContactPhone();
    }

    public String getOfficePhone()
    {
        return getPhoneNumber();
    }

    public boolean hasPhoneNumber()
    {
        return !StringUtils.isBlank(getPhoneNumber());
    }

    /**
     * The CSN of the wait list entry this appointment is on, or null.
     */
    public String getWaitListId()
    {
        return waitListEntry == null ? null : waitListEntry.getCsn();
    }

    /**
     * The ID the video visit is joined by: the appointment's CSN for telemedicine appointments,
     * empty otherwise.
     */
    public String getVideoVisitId()
    {
        return isTelemedicine() && visitName != null ? visitName : "";
    }

    /**
     * What opens the questionnaire still to be answered for this appointment: the ID of the first
     * questionnaire that is not completed, or null when all are done.
     */
    public String getQuestionnaireUrl()
    {
        List<Questionnaire> list = getQuestionnaires();
        if (list == null)
        {
            return null;
        }
        for (Questionnaire questionnaire : list)
        {
            if (questionnaire != null && !questionnaire.isCompleted())
            {
                return questionnaire.getId();
            }
        }
        return null;
    }

    /**
     * Whether the server sent a barcode image for this appointment.
     */
    public boolean hasBarcode()
    {
        return barcodeBytes != null && barcodeBytes.length > 0;
    }

    /**
     * Returns a bitmap of the appointment barcode.
     *
     * @return  Returns a bitmap of the appointment barcode.
     */
    public Bitmap getBarcodeBitmap()
    {
        // Decode the barcode from bytes into a bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = false;
        options.inScaled = false;
        // barcodeBytes must be non-null, which it is after Parcel restoration. A freshly built
        // appointment without a "barcode" element would throw here. RGB_565 without dithering or
        // scaling decodes the bitmap at its native size.
        return BitmapFactory.decodeByteArray(barcodeBytes, 0, barcodeBytes.length, options);
    }

    /**
     * Returns the number of procedures associated with the appointment.
     *
     * @return Returns the number of procedures associated with the appointment.
     */
    public int getProcedureCount()
    {
        // We prefer using the count from the server if we have it
        if (procedureCount > 0)
        {
            return procedureCount;
        }

        if (!getSurgicalCases().isEmpty())
        {
            int count = 0;

            for (SurgicalCase surgicalCase : surgicalCases)
            {
                List<SurgicalProcedure> procedures = surgicalCase.getProcedures();

                if (procedures != null)
                {
                    count += procedures.size();

                    // If we have only one procedure, then capture the title of that procedure
                    if (count == 1 && !procedures.isEmpty())
                    {
                        // This getter writes primaryProcedureName as a side effect, and
                        // getDisplayTitle relies on that before it reads the name.
                        primaryProcedureName = procedures.get(0).getName();
                    }
                }
            }

            return count;
        }

        return 0;
    }

    /**
     * Determines whether the appointment is associated with a time.
     *
     * @return Returns whether the appointment is associated with a time.
     */
    public boolean isTimeNull()
    {
        return isTimeNull;
    }

    /**
     * Returns the question results of the questions asked to the agent prior to booking the
     * appointment. Used for question results screen.
     * @return The list of questionnaires.
     */
    public List<Questionnaire> getQuestionnaires()
    {
        return questionnaires;
    }

    /**
     * @return Boolean whether or not the time of this appointment is TBD.
     */
    public boolean isTimeTbd()
    {
        // A TBD flag counts only while no surgery time of day is known. A non-empty
        // surgeryTimeOfDay overrides it to false.
        boolean isTimeTbd = this.isTimeTbd;

        if (isTimeTbd)
        {
            boolean hasNoTime = surgeryTimeOfDay == null || surgeryTimeOfDay.isEmpty();
            isTimeTbd = isTimeTbd && hasNoTime;
        }

        return isTimeTbd;
    }

    public Date getQueueJoinTime()
    {
        return queueJoinTime;
    }

    private Date arrivalDateTime;
    private Date arrivalWindowStart;
    private Date arrivalWindowEnd;
    private Date queueJoinTime;

    /**
     * Returns if this appointment is an upcoming ED visit
     * @return boolean indicating if this appointment is an upcoming ED visit
     */
    public boolean isUpcomingED()
    {
        return visitCategory == VisitCategory.UpcomingED;
    }

    private String barcodeKey;

    /**
     * Returns the key used for the barcode bytes loaded under this appointment.
     *
     * @return Returns the key used for the barcode bytes loaded under this appointment. If the
     * appointment does not have a barcode or does not use obfuscation, then this will return null.
     */
    public String getBarcodeKey()
    {
        return barcodeKey;
    }

    /**
     * Returns radius which would be used to display the department
     * @return radius to display
     */
    public int getDisplayLimit()
    {
        // The 100 fallback applies when either the provider or the department is missing.
        if (getPrimaryProvider() != null && getPrimaryDepartment() != null)
        {
            return getPrimaryDepartment().getRadius();
        }

        return 100;
    }

    /**
     * Determines if the user-initiated arrival is allowed for the selected appointment.
     * @return Boolean true if the user-initiated arrival is allowed for the selected appointment, false otherwise.
     */
    public boolean isUserInitiatedArrivalAllowed()
    {
        return isUserInitiatedArrivalAllowed;
    }

    /**
     * Retrieve if the {@link Appointment} can be displayed as a duration or as a time.
     * @return Whether the {@link Appointment} can be displayed as a duration
     */
    public Boolean getCanDisplayDuration()
    {
        return canDisplayDuration;
    }

    /**
     * Returns the order reference identifier for this appointment.
     *
     * @return  The order reference identifier for this appointment.
     */
    public String getReferenceId()
    {
        return referenceId;
    }

    /**
     * Set the type of Avs available for this appointment
     * @param avsType The type of avs available
     */
    public void setAvsType(AvsType avsType)
    {
        this.avsType = avsType;
    }

    /**
     * Retrieves why the patient cannot join a video visit.
     * @return Why the patient cannot join a video visit.
     */
    public InitVideoResponse.TelemedicineCannotJoinReason getCannotJoinReason()
    {
        return cannotJoinReason;
    }

    /**
     * Returns the mechanism through which this appointment has been arrived.
     *
     * @return  The arrival mechanism for the appointment.
     */
    public int getSelfArrivalMechanism() {
        return selfArrivalMechanism;
    }

    /**
     * Indicates if the appointment can be canceled directly.
     * @param canCancelDirect Boolean true if the appointment can be canceled directly, false otherwise.
     */
    public void setCanCancelDirect(boolean canCancelDirect)
    {
        this.canCancelDirect = canCancelDirect;
    }

    /**
     * Gets list of surgical cases for the appointment.
     *
     * @return The list of surgical cases for the appointment.
     */
    public List<SurgicalCase> getSurgicalCases()
    {
        if (surgicalCases == null)
        {
            surgicalCases = new ArrayList<>();
        }

        return surgicalCases;
    }

    /**
     * Gets surgery start time.
     *
     * @return The surgery start time.
     */
    public String getSurgeryTimeOfDay()
    {
        return surgeryTimeOfDay;
    }

    /**
     * Determines whether cancellation is allowed for the appointment.
     *
     * @param cancelRequestAllowed boolean to inform if cancellation is allowed.
     */
    public void setCancelRequestAllowed(boolean cancelRequestAllowed)
    {
        this.cancelRequestAllowed = cancelRequestAllowed;
    }

    /**
     * Returns the list of component appointments.
     * @return Returns the list of component appointments.
     */
    public List<Appointment> getComponentAppointments()
    {
        return componentAppointments;
    }

    /**
     * Returns the ticket ID associated with the appointment
     * @return Ticket ID, may be null
     */
    public String getTicketId()
    {
        return ticketId;
    }

    /**
     * Sets if the appointment is canceled.
     * @param isCanceled Boolean true to set the appointment as canceled, false otherwise.
     */
    public void setIsCanceled(boolean isCanceled)
    {
        this.isCanceled = isCanceled;
    }

    /**
     * Gets the appointment confirmation status.
     * @return Appointment confirmation status.
     */
    public AppointmentConfirmStatus getConfirmStatus()
    {
        return confirmStatus;
    }

    private AppointmentConfirmStatus confirmStatus;

    /**
     * Appointment confirmation status.
     */
    public enum AppointmentConfirmStatus
    {
        Unconfirmed(0),
        Confirmed(1),
        CannotBeConfirmed(2);

        AppointmentConfirmStatus(int confirmStatus)
        {
        }

        /**
         * Gets the confirmation status enum for the specified value.
         *
         * @param enumValue Specifies the value for which to return the confirmation status enum.
         *
         * @return The confirmation status enum for the specified value.
         */
        public static AppointmentConfirmStatus getEnum(String enumValue)
        {
            // Empty text and "0" are treated as Unconfirmed, and "3" maps to Unconfirmed as well.
            // Any other text returns null, not a default.
            if (StringUtilities.isEmpty(enumValue) || enumValue.equals("0"))
            {
                return Unconfirmed;
            }
            else if (enumValue.equals("1"))
            {
                return Confirmed;
            }
            else if (enumValue.equals("2"))
            {
                return CannotBeConfirmed;
            }
            else if (enumValue.equals("3"))
            {
                return Unconfirmed;
            }

            return null;
        }

    }

    /**ALl the possible Avs types */
    public enum AvsType
    {
        Unknown(0),
        Native(1),
        MobileOptimized(2),
        SinglePDF(3),
        MultiplePDFs(4);

        private int _value;

        AvsType(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }

        public static AvsType valueOf(int myVar)
        {
            for (AvsType e : values())
            {
                if (e._value == myVar) return e;
            }
            return Unknown;
        }
    }

    // IParcelable
    public Appointment( Parcel in )
    {
        // Fields are read in exactly the order writeToParcel writes them, and Parcel has no field
        // names, so any insertion, removal or reorder must be mirrored on both sides or every
        // later field is misread.
        in.readTypedList(componentAppointments, CREATOR);
        csn = in.readString();
        visitName = in.readString();
        category = in.readParcelable(Category.class.getClassLoader());
        detailId = in.readString();
        primaryProvider = in.readParcelable(Provider.class.getClassLoader());
        primaryDepartment =  in.readParcelable(Department.class.getClassLoader());
        in.readTypedList(historyQuestionnaires, HistoryQuestionnaire.CREATOR);
        in.readTypedList(questionnaires, Questionnaire.CREATOR);
        in.readTypedList(eCheckInSteps, ECheckInStep.CREATOR);
        // The confirm status travels as the enum name, and null is written as an empty string.
        // That empty string fails Enum.valueOf with IllegalArgumentException, which maps it back
        // to null.
        String confirm = in.readString();
        try
        {
            confirmStatus = AppointmentConfirmStatus.valueOf(confirm);
        }
        catch(IllegalArgumentException e)
        {
            confirmStatus = null;
        }
        patientInstructions = in.readString();
        htmlPatientInstructions = in.readString();
        surgeryTimeOfDay = in.readString();

        // The boolean flags travel as one fixed 35-slot array whose order must match writeToParcel
        // exactly. Adding a flag means growing both arrays and appending a new index at the end,
        // because moving an existing index silently swaps flag values.
        boolean[] dateTypes = new boolean[35];
        in.readBooleanArray(dateTypes);
        isTimeNull = dateTypes[0];
        cancelRequestAllowed = dateTypes[1];
        canCancelDirect = dateTypes[2];
        cancelRequestSent = dateTypes[3];;
        isSurgery = dateTypes[4];
        // Index 5 is unused.
        isClinicalInformationAvailable = dateTypes[6];
        isTelemedicine = dateTypes[7];
        canJoinVideoVisit = dateTypes[8];
        isTimeTbd = dateTypes[9];
        canAddToWaitlist = dateTypes[10];
        hasPdfSnapshot = dateTypes[11];
        canDisplayDuration = dateTypes[12];
        isOnWaitList = dateTypes[13];
        areAdditionalStepsRequired = dateTypes[14];
        canReschedule = dateTypes[15];
        isVisitPending = dateTypes[16];
        hasPvg = dateTypes[17];
        isInHomeVisit = dateTypes[18];
        isOnDemand = dateTypes[19];
        isNotViewed = dateTypes[20];
        isCanceled = dateTypes[21];
        isNoShow = dateTypes[22];
        leftWithoutSeen = dateTypes[23];
        hasMoAvs = dateTypes[24];
        isDxrAppointment = dateTypes[25];
        isClinicalNoteAvailable = dateTypes[26];
        hasEVisit = dateTypes[27];
        showOnlyArrivalTime = dateTypes[28];
        isUserInitiatedArrivalAllowed = dateTypes[29];
        hasNotificationBeenSent = dateTypes[30];
        isHovPreadmission = dateTypes[31];
        shouldHideVisitTime = dateTypes[32];
        isInfinite = dateTypes[33];
        isInProgress = dateTypes[34];
        // Dates are written as -1 when null, so only a positive epoch value rebuilds a Date. A
        // real timestamp at or before the epoch also reads back as null.
        long date = in.readLong();
        if ( date > 0 )
        {
           startDateTime = new Date( date );
        }
        date = in.readLong();
        if ( date > 0 )
        {
            dischargeDate = new Date( date );
        }
        copay = in.readParcelable(Copay.class.getClassLoader());
        deptTimeZoneId = in.readString();
        in.readTypedList(providers, Provider.CREATOR);
        waitListEntry = in.readParcelable(WaitListEntry.class.getClassLoader());
        eCheckInStatus = ECheckInStatus.valueOf(in.readInt());
        date = in.readLong();
        if ( date > 0 )
        {
            arrivalDateTime = new Date( date );
        }
        date = in.readLong();
        if ( date > 0 )
        {
            arrivalWindowStart = new Date( date );
        }
        date = in.readLong();
        if ( date > 0 )
        {
            arrivalWindowEnd = new Date( date );
        }
        date = in.readLong();
        if ( date > 0 )
        {
            queueJoinTime = new Date( date );
        }
        // The length is written before the bytes so the array can be presized for readByteArray,
        // which needs an array of exactly the written length. A null barcode round-trips as an
        // empty array rather than null.
        int barcodeSize = in.readInt();
        barcodeBytes = new byte[barcodeSize];
        in.readByteArray(barcodeBytes);
        durationMinutes = in.readInt();
        earlyArrivalReason = in.readString();
        barcodeKey = in.readString();
        cannotJoinReason = InitVideoResponse.TelemedicineCannotJoinReason.getEnum(in.readInt());
        vendorId = in.readInt();
        fdiId = in.readString();
        waitingRoomFdiid = in.readString();
        hardwareTestFdiid = in.readString();
        mrn = in.readString();
        earlyStartDuration = in.readInt();
        orgInfo = in.readParcelable(OrganizationInfo.class.getClassLoader());
        in.readTypedList(orgInfoList, OrganizationInfo.CREATOR);
        referenceId = in.readString();
        // VisitMode.valueOf returns null for an unmatched value, unlike the other enums here,
        // which fall back to a default.
        visitMode = VisitMode.valueOf(in.readInt());
        visitCategory = VisitCategory.valueOf(in.readInt());
        location = in.readParcelable(AppointmentLocation.class.getClassLoader());
        avsType = AvsType.valueOf(in.readInt());
        eVisit = in.readParcelable(EVisit.class.getClassLoader());
        patientNextStepInstructions = in.readString();
        selfArrivalMechanism= in.readInt();
        justScheduledDetails = in.readParcelable(JustScheduledDetails.class.getClassLoader());
        numberOfAvailableAppointments = in.readInt();
        appointmentName = in.readString();
        ticketId = in.readString();
        arrivalStatus = ArrivalStatus.valueOf(in.readInt());
    }

    public static final Parcelable.Creator<Appointment> CREATOR = new Parcelable.Creator<Appointment>() {
        @Override
        public Appointment createFromParcel(Parcel in) {
            return new Appointment(in);
        }

        @Override
        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must stay in step with the Parcel constructor field for field. New
        // fields belong at the end of both methods.
        dest.writeTypedList(componentAppointments);
        dest.writeString(csn);
        dest.writeString(visitName);
        dest.writeParcelable(category, flags);
        dest.writeString(detailId);
        dest.writeParcelable(primaryProvider, flags);
        dest.writeParcelable(primaryDepartment, flags);
        dest.writeTypedList(historyQuestionnaires);
        dest.writeTypedList(questionnaires);
        dest.writeTypedList(eCheckInSteps);
        dest.writeString(confirmStatus == null ? "" : confirmStatus.name());
        dest.writeString(patientInstructions);
        dest.writeString(htmlPatientInstructions);
        dest.writeString(surgeryTimeOfDay);

        // The slot order here is the wire order read back by the Parcel constructor. Index 5 is
        // written as false and ignored on read so later indices keep their positions.
        boolean[] dateTypes = new boolean[35];
        dateTypes[0] = isTimeNull;
        dateTypes[1] = cancelRequestAllowed;
        dateTypes[2] = canCancelDirect;
        dateTypes[3] = cancelRequestSent;
        dateTypes[4] = isSurgery;
        dateTypes[5] = false; // Unused.
        dateTypes[6] = isClinicalInformationAvailable;
        dateTypes[7] = isTelemedicine;
        dateTypes[8] = canJoinVideoVisit;
        dateTypes[9] = isTimeTbd;
        dateTypes[10] = canAddToWaitlist;
        dateTypes[11] = hasPdfSnapshot;
        dateTypes[12] = canDisplayDuration;
        dateTypes[13] = isOnWaitList;
        dateTypes[14] = areAdditionalStepsRequired;
        dateTypes[15] = canReschedule;
        dateTypes[16] = isVisitPending;
        dateTypes[17] = hasPvg;
        dateTypes[18] = isInHomeVisit;
        dateTypes[19] = isOnDemand;
        dateTypes[20] = isNotViewed;
        dateTypes[21] = isCanceled;
        dateTypes[22] = isNoShow;
        dateTypes[23] = leftWithoutSeen;
        dateTypes[24] = hasMoAvs;
        dateTypes[25] = isDxrAppointment;
        dateTypes[26] = isClinicalNoteAvailable;
        dateTypes[27] = hasEVisit;
        dateTypes[28] = showOnlyArrivalTime;
        dateTypes[29] = isUserInitiatedArrivalAllowed;
        dateTypes[30] = hasNotificationBeenSent;
        dateTypes[31] = isHovPreadmission;
        dateTypes[32] = shouldHideVisitTime;
        dateTypes[33] = isInfinite;
        dateTypes[34] = isInProgress;
        dest.writeBooleanArray(dateTypes);
        dest.writeLong(startDateTime == null? -1 : startDateTime.getTime());
        dest.writeLong(dischargeDate == null? -1 : dischargeDate.getTime());
        dest.writeParcelable(copay, flags);
        dest.writeString(deptTimeZoneId);
        dest.writeTypedList(providers);
        dest.writeParcelable(waitListEntry, flags);
        dest.writeInt(eCheckInStatus.getValue());
        dest.writeLong(arrivalDateTime == null? -1 : arrivalDateTime.getTime());
        dest.writeLong(arrivalWindowStart == null? -1 : arrivalWindowStart.getTime());
        dest.writeLong(arrivalWindowEnd == null? -1 : arrivalWindowEnd.getTime());
        dest.writeLong(queueJoinTime == null? -1 : queueJoinTime.getTime());
        dest.writeInt(barcodeBytes == null? 0 : barcodeBytes.length);
        dest.writeByteArray(barcodeBytes == null? new byte[] {} : barcodeBytes);
        dest.writeInt(durationMinutes);
        dest.writeString(earlyArrivalReason);
        dest.writeString(barcodeKey);
        dest.writeInt(cannotJoinReason.getValue());
        dest.writeInt(vendorId);
        dest.writeString(fdiId);
        dest.writeString(waitingRoomFdiid);
        dest.writeString(hardwareTestFdiid);
        dest.writeString(mrn);
        dest.writeInt(earlyStartDuration);
        dest.writeParcelable(orgInfo, flags);
        dest.writeTypedList(orgInfoList);
        dest.writeString(referenceId);
        // A null visitMode is written as 0, which VisitMode.valueOf maps back to Unknown on read.
        dest.writeInt(visitMode == null ? 0 : visitMode.getValue());
        dest.writeInt(visitCategory.getValue());
        dest.writeParcelable(location, flags);
        dest.writeInt(avsType.getValue());
        dest.writeParcelable(eVisit, flags);
        dest.writeString(patientNextStepInstructions);
        dest.writeInt(selfArrivalMechanism);
        dest.writeParcelable(justScheduledDetails, flags);
        dest.writeInt(numberOfAvailableAppointments);
        dest.writeString(appointmentName);
        dest.writeString(ticketId);
        dest.writeInt(arrivalStatus.getValue());
    }

    /**
     * Gets the timezone this appointment takes place in.
     *
     *  -- Return the appointment's Location timezone, if it has one
     *  -- Otherwise, return the department time zone id, if there is one
     *  -- Otherwise, return the appointment department's timezone
     * Else, return the device's default timezone
     *
     * @return this appointment's timezone
     */
    public TimeZone getResolvedTimeZone() {
        // The resolved zone is computed once and cached. Later changes to location, deptTimeZoneId
        // or the department do not change it. The order of preference is location, then
        // deptTimeZoneId, then department, then device default.
        if (timeZone == null) {
            if (!StringUtilities.isEmpty(location.getTimeZone())) {
                timeZone = TimeZone.getTimeZone(location.getTimeZone());
            } else if (!StringUtilities.isEmpty(deptTimeZoneId)) {
                timeZone = TimeZone.getTimeZone(deptTimeZoneId);
            } else if (getPrimaryDepartment() != null && getPrimaryDepartment().getTimeZone() != null) {
                timeZone = getPrimaryDepartment().getTimeZone();
            } else {
                timeZone = TimeZone.getDefault();
            }
        }

        return timeZone;
    }

    /**
     * Sets confirmation status.
     * @param confirmStatus Confirmation status Unconfirmed, Confirmed or CannotBeConfirmed.
     */
    public void setConfirmStatus(AppointmentConfirmStatus confirmStatus)
    {

        this.confirmStatus = confirmStatus;
    }

    /**
     * Gets copay for the appointment.
     * @return Returns copay for the appointment.
     */
    public Copay getCopay()
    {
        return copay;
    }

    /**
     * Gets ID of the Vendor that manages this appointment.
     *
     * @return Vendor Id.
     */
    public int getVendorId()
    {
        return vendorId;
    }

    /**
     * Sets visit name obtained from xml stream.
     * @param name  Visit name.
     */
    public void setVisitName(String name)
    {
        this.visitName = name;
    }

    /**
     * Sets the CSN obtained from xml stream.
     * @param csn  CSN.
     */
    public void setCsn(String csn)
    {
        this.csn = csn;
    }

    /**
     * Constructor for creating an empty appointment.
     */
    public Appointment()
    {
        // A vendor id of -1 marks one never parsed. A parsed but non-numeric id becomes 0.
        this.category = new Category();
        this.vendorId = -1;
    }

    /**
     * Mode of appointment
     */
    public enum VisitMode
    {
        Unknown(0),
        InPerson(1),
        Video(2),
        Telephone(3),
        ClinicToClinicVideo(4),
        EVisit(5),
        PatientNotPresent(6);

        private int _value;
        VisitMode(int value)
        {
            _value = value;
        }
        public int getValue()
        {
            return _value;
        }
        public static VisitMode valueOf(int value)
        {
            for (VisitMode e : VisitMode.values())
            {
                if (e._value == value)
                {
                    return e;
                }
            }
            return null;
        }
    }

    /**
     * ECheckIn status of the appointment.
     */
    public enum ECheckInStatus
    {
        /**
         * Unknown is -1, and no status uses 0.
         */
        Unknown(-1),
        NotOffered(1),
        NotYetAvailable(2),
        NotStarted(3),
        InProgress(4),
        Completed(5),
        NotNeeded(6);

        private int value;

        ECheckInStatus(int i)
        {
            this.value = i;
        }

        /**
         * Gets value for the enum.
         *
         * @return The ECheckIn status enum value.
         */
        public int getValue()
        {
            return value;
        }

        /**
         * Gets the enum for its value.
         *
         * @param val Value for the enum.
         *
         * @return the enum.
         */
        public static ECheckInStatus valueOf( int val )
        {
            for (ECheckInStatus status : values())
            {
                if ( status.getValue() == val )
                {
                    return status;
                }
            }
            return Unknown;
        }
    }

    /**
     * Used to track whether the appointment is in its default state, signed-in, or checked-in.
     */
    public enum ArrivalStatus
    {
        DEFAULT(0),
        SIGNEDIN(1),
        CHECKEDIN(2);

        private int _value;
        ArrivalStatus(int value)
        {
            _value = value;
        }
        public int getValue()
        {
            return _value;
        }
        public static ArrivalStatus valueOf(int value)
        {
            for (ArrivalStatus status : values())
            {
                if (status.getValue() == value)
                {
                    return status;
                }
            }
            return DEFAULT;
        }
    }

    private String ticketId;
    private TimeZone timeZone;
}
