package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.utilities.ToDoUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

public class Appointment implements TaskMatchable, Parcelable {
    @SerializedName("CSN")
    private String csn;

    @SerializedName("VisitType")
    private VisitType visitType = new VisitType();

    @SerializedName("Providers")
    private final ArrayList<Provider> providers = new ArrayList<>(1);

    @SerializedName("orgInfo")
    private OrganizationInfo organizationInfo = new OrganizationInfo();

    @SerializedName("SurgeryTimeOfDay")
    private String surgeryTimeOfDay;

    @SerializedName("IsSurgery")
    private boolean surgery;

    @SerializedName("IsTelemedicine")
    private boolean telemedicine;

    @SerializedName("IsTimeTBD")
    private boolean timeTBD;

    @SerializedName("IsOnDemand")
    private boolean onDemand;

    @SerializedName("AreAdditionalStepsRequired")
    private boolean additionalStepsRequired;

    @SerializedName("ShowOnlyArrivalTime")
    private boolean showOnlyArrivalTime;

    @SerializedName("DateTime")
    private Date dateTime;

    @SerializedName("ArrivalDateTime")
    private String arrivalDateText;

    @SerializedName("ECheckInStatus")
    private int checkInStatus;

    @SerializedName("PrimaryProvider")
    private Provider primaryProvider;

    @SerializedName("PrimaryDepartment")
    private AppointmentDepartment primaryDepartment = new AppointmentDepartment();

    private TimeZoneInfo timeZoneSource = ToDoUtils.currentZonedTime();

    @SerializedName("BarcodeKey")
    private String barcodeKey;

    @SerializedName("ComponentAppointments")
    private ArrayList<Appointment> componentAppointments = new ArrayList<Appointment>();

    @SerializedName("EVisit")
    private EVisit eVisit;

    private Date arrivalDate;

    private TimeZone timeZone;

    public Appointment() {}

    /**
     * @return True if the only the appointment arrival time should be shown.
     */
    public boolean isShowOnlyArrivalTime() {
        // Showing only the arrival time needs a usable arrival date; the flag alone is not enough.
        return showOnlyArrivalTime && getArrivalDate() != null;
    }

    /**
     * @return True if this appointment is a surgery.
     */
    public boolean isSurgery() {
        return surgery;
    }

    /**
     * @return If this appointment is a telemedicine visit
     */
    public boolean isTelemedicine() {
        return telemedicine;
    }

    /**
     * @return True if the appointment time is TBD.
     */
    public boolean isTimeTBD() {
        return timeTBD;
    }

    /**
     * If this Appointment is Telemedicine, but is on-demand with a first available date, this value is true.
     */
    public boolean isOnDemand() { return onDemand; }

    /**
     * @return true if the patient has further e-check-in steps (questionnaires) to fill in.
     */
    public boolean hasQuestionnaires() {
        return additionalStepsRequired;
    }

    /**
     * Sets the arrival date as the date and time the patient should arrive
     *
     * @param date The date and time the patient should arrive
     */
    public void setArrivalDate(Date date) {
        arrivalDate = date;
    }

    /**
     * Sets the timezone data for the appointment.  If there is a timezone listed in the department or primary provider then it uses that, if not it will use this source for the timezone.
     */
    public void setTimeZoneSource(TimeZoneInfo source){
        timeZoneSource = source;
    }

    public Date getArrivalDate() {
        // The arrival date is parsed lazily from its text once and cached; if the MyChartRef
        // component API is not registered it stays null and parsing is retried on the next call.
        if (arrivalDate == null && !StringUtils.isBlank(arrivalDateText)) {
            IMyChartRefComponentAPI myChartRefApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            if (myChartRefApi != null) {
                setArrivalDate(myChartRefApi.parseMyChartRefDate(arrivalDateText));
            }
        }
        return arrivalDate;
    }

    public ArrayList<Appointment> getComponentAppointments() { return componentAppointments; }

    /**
     * @return The number of component appointments
     */
    public int getComponentCount() {
        return componentAppointments.size();
    }

    /**
     * @return The CSN of this appointment
     */
    public String getCsn() {
        return csn;
    }

    /**
     * @return The CSN of this appointment if it has no components, otherwise the CSN of the earliest component whose check-in is in progress or not started, or null.
     */
    public String getActiveCsn() {
        // Components are sorted by date so the earliest unfinished one is chosen; if every
        // component is completed or has another status, null is returned.
        switch (getComponentCount()) {
            case 0:
                return getCsn();
            default:
                ArrayList<Appointment> sortedAppointments = sortedComponentAppointments();
                for (Appointment appointment : sortedAppointments) {
                    switch (appointment.getCheckInStatus()) {
                        case IN_PROGRESS:
                        case NOT_STARTED:
                            return appointment.getCsn();
                    }
                }
                break;
        }
        return null;
    }

    /**
     * @return The date and time of the appointment
     */
    public Date getDateTime() {
        return dateTime;
    }

    /**
     * @return The check in status for the appointment
     */
    public ECheckInStatus getCheckInStatus() {
        // With components, statuses are combined: all completed gives COMPLETED, any in progress
        // gives IN_PROGRESS, else any not started or not yet available gives NOT_STARTED. Example:
        // COMPLETED plus NOT_STARTED gives NOT_STARTED.
        switch (getComponentCount()) {
            case 0:
                return ECheckInStatus.valueOf(checkInStatus);
            default:
                ArrayList<ECheckInStatus> statuses = collectCheckInStatuses();
                // Components whose statuses are all NOT_OFFERED, UNKNOWN or NOT_NEEDED are
                // dropped, leaving an empty list, which reports NOT_YET_AVAILABLE.
                if (statuses.size() == 0) {
                    return ECheckInStatus.NOT_YET_AVAILABLE;
                }

                boolean completed = true;
                boolean inProgress = false;
                boolean notStarted = false;
                for (ECheckInStatus status: statuses) {
                    switch (status) {
                        case COMPLETED:
                            break;
                        case IN_PROGRESS:
                            completed = false;
                            inProgress = true;
                            break;
                        case NOT_STARTED:
                        case NOT_YET_AVAILABLE:
                            completed = false;
                            notStarted = true;
                            break;
                        default:
                            completed = false;
                            break;
                    }
                }

                if (completed) {
                    return ECheckInStatus.COMPLETED;
                }
                else if (inProgress) {
                    return ECheckInStatus.IN_PROGRESS;
                }
                else if (notStarted) {
                    return ECheckInStatus.NOT_STARTED;
                }
                else {
                    return ECheckInStatus.UNKNOWN;
                }
        }
    }

    public EVisit getEVisit(){
        return eVisit;
    }

    /**
     * @return The time zone for the appointment
     */
    public TimeZone getTimeZone() {
        // The zone is resolved once and cached: department zone, then primary provider's
        // department zone, then the time zone source, then the device default.
        if (timeZone == null) {
            if (!StringUtils.isBlank(primaryDepartment.getTimeZone())) {
                timeZone = TimeZone.getTimeZone(primaryDepartment.getTimeZone());
            }
            else if (getPrimaryProvider() != null && getPrimaryProvider().getDepartment() != null && !StringUtils.isBlank(getPrimaryProvider().getDepartment().getTimeZone())) {
                timeZone = TimeZone.getTimeZone(getPrimaryProvider().getDepartment().getTimeZone());
            }
            else if (timeZoneSource.getTimeZone() != null) {
                timeZone = timeZoneSource.getTimeZone();
            }
            else {
                timeZone = TimeZone.getDefault();
            }

        }
        return timeZone;

    }

    /**
     * @return The name of the department for this appointment
     */
    public String getDepartmentName() {
        if (primaryDepartment != null && primaryDepartment.getName() != null) {
            return primaryDepartment.getName();
        }
        return "";
    }

    /**
     * @return Organization information for this appointment
     */
    public OrganizationInfo getOrganizationInfo() {
        return organizationInfo;
    }

    /**
     * Returns the Provider information for this appointment
     * @return The Appointment's primary Provider's details.
     */
    public Provider getPrimaryProvider() {
        return primaryProvider;
    }

    /**
     * @return The provider for this appointment
     */
    public Provider getProvider() {
        if (providers != null && providers.size() > 0) {
            return providers.get(0);
        }
        else if (getComponentCount() > 0 && componentAppointments.get(0) != null && componentAppointments.get(0).getProvider() != null) {
            return componentAppointments.get(0).getProvider();
        }

        return null;
    }

    public TimeZone getDefaultTimeZone(){
        return timeZoneSource.getTimeZone();
    }

    /**
     * @return The name of the appointment type
     */
    public String getVisitTypeName() {
        if (visitType != null && visitType.getName()!=null)
        {
            return visitType.getName();
        }
        else
        {
            // A null visit type or name is replaced with a fresh default, so this never throws on
            // a missing visit type.
            visitType = new VisitType();
            return visitType.getName();
        }
    }

    /**
     * @return If this object has an eVisit
     */
    public boolean hasEVisit(){
        if (eVisit != null){
            return true;
        }

        return false;
    }

    private ArrayList<ECheckInStatus> collectCheckInStatuses() {
        ArrayList<ECheckInStatus> statuses = new ArrayList<ECheckInStatus>();

        for (Appointment currAppointment : componentAppointments) {
            switch (currAppointment.getCheckInStatus()) {
                case IN_PROGRESS:
                case NOT_STARTED:
                case NOT_YET_AVAILABLE:
                case COMPLETED:
                    statuses.add(currAppointment.getCheckInStatus());
                    break;
                case NOT_OFFERED:
                case UNKNOWN:
                case NOT_NEEDED:
                    break;
            }
        }

        return statuses;
    }

    private ArrayList<Appointment> sortedComponentAppointments() {
        ArrayList<Appointment> sortedAppointments = new ArrayList<Appointment>(componentAppointments);
        Collections.sort(sortedAppointments, new Comparator<Appointment>() {
            @Override
            public int compare(Appointment appointment, Appointment otherAppointment) {
                // Every component must have a date time; a null one throws while sorting.
                return appointment.getDateTime().compareTo(otherAppointment.getDateTime());
            }
        });

        return sortedAppointments;
    }

    @Override
    public boolean isSameAs(TaskMatchable toMatch) {
        return false;
    }

    // Parcelable methods

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order here must match the Parcel constructor exactly, as the parcel is read back
        // by position.
        out.writeString(csn);
        out.writeParcelable(visitType, flags);
        out.writeString(surgeryTimeOfDay);
        out.writeBooleanArray(new boolean[]{surgery, telemedicine, timeTBD, onDemand, additionalStepsRequired, showOnlyArrivalTime});
        // Missing dates are written as -1; reading keeps only values above zero, so a date at or
        // before the epoch also comes back as null.
        out.writeLongArray(new long[]{(dateTime==null?-1:dateTime.getTime()), (getArrivalDate()!=null?getArrivalDate().getTime():-1)});
        out.writeString(arrivalDateText);
        out.writeInt(checkInStatus);
        out.writeString(barcodeKey);
        out.writeParcelable(eVisit,flags);
        out.writeParcelable(primaryProvider, flags);
        out.writeParcelable(primaryDepartment, flags);
        out.writeTypedList(componentAppointments);
    }

    public static final Creator<Appointment> CREATOR = new Creator<Appointment>() {
        public Appointment createFromParcel(Parcel in) {
            return new Appointment(in);
        }

        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };

    public Appointment(Parcel in) {
        // The component list is created before reading so readTypedList has a list to fill.
        componentAppointments = new ArrayList<Appointment>();
        csn = in.readString();
        visitType = in.readParcelable(VisitType.class.getClassLoader());
        surgeryTimeOfDay = in.readString();
        // Six flags, in the same order as written.
        boolean[] bools = new boolean[6];
        in.readBooleanArray(bools);
        surgery = bools[0];
        telemedicine = bools[1];
        timeTBD = bools[2];
        onDemand = bools[3];
        additionalStepsRequired = bools[4];
        showOnlyArrivalTime = bools[5];

        long[] dateTimes = new long[2];
        in.readLongArray(dateTimes);
        if (dateTimes[0] > 0) {
            dateTime = new Date(dateTimes[0]);
        }
        if (dateTimes[1] > 0) {
            arrivalDate = new Date(dateTimes[1]);
        }

        arrivalDateText = in.readString();
        checkInStatus = in.readInt();
        barcodeKey = in.readString();

        eVisit = in.readParcelable(EVisit.class.getClassLoader());

        // The primary provider, department and component list are read in the order written by
        // writeToParcel.
        primaryProvider = in.readParcelable(Provider.class.getClassLoader());

        // the department is read and kept
        primaryDepartment = in.readParcelable(AppointmentDepartment.class.getClassLoader());

        in.readTypedList(componentAppointments, Appointment.CREATOR);
    }

    /**
     * Numeric values match the ints received in ECheckInStatus; valueOf maps unknown numbers to
     * UNKNOWN.
     */
    public enum ECheckInStatus {
        UNKNOWN(-1),
        NOT_OFFERED(1),
        NOT_YET_AVAILABLE(2),
        NOT_STARTED(3),
        IN_PROGRESS(4),
        COMPLETED(5),
        NOT_NEEDED(6);

        private int value;
        ECheckInStatus(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }

        /**
         * @return The status with the given value, or UNKNOWN if none matches
         */
        public static ECheckInStatus valueOf(int val) {
            for (ECheckInStatus status : values()) {
                if (status.getValue() == val) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }
}
