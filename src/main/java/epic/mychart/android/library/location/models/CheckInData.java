package epic.mychart.android.library.location.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.Date;

/**
 * <p>Information associated with a check-in</p>
 *
 */

public class CheckInData implements Parcelable {
    public static final Creator<CheckInData> CREATOR = new Creator<CheckInData>() {
        @Override
        public CheckInData createFromParcel(Parcel in) {
            return new CheckInData(in);
        }

        @Override
        public CheckInData[] newArray(int size) {
            return new CheckInData[size];
        }
    };

    private String csn;                                               // The appointment CSN
    private Date arrivalWindowStart;                                  // The start of the arrival window
    private PatientAccess patient;                                    // The patient
    private boolean checkedIn;                                        // If the user has checked in
    private boolean active;
    private boolean eligible;
    private MonitoredForArrivalAppointment arrivalAppointment;        // Information about appointments being monitored for arrival

    public MonitoredForArrivalAppointment getArrivalAppointment() {
        return arrivalAppointment;
    }

    public String getCsn() {
        return csn;
    }

    public Date getArrivalWindowStart() {
        return arrivalWindowStart;
    }

    public PatientAccess getPatient() {
        return patient;
    }

    public boolean isCheckedIn() {
        return checkedIn;
    }

    public boolean isActive() { return active; }

    public boolean isEligibleForCheckIn() {
        // A missing arrival appointment, or one without an org ID or first user ID, makes the
        // result false even when eligible is set; otherwise the stored eligible flag is returned
        // unchanged.
        return eligible && (getArrivalAppointment() == null || StringUtilities.isEmpty(getArrivalAppointment().getOrgId()) || StringUtilities.isEmpty(getArrivalAppointment().getFirstUserId())) ? false : eligible;
    }

    /**
     * Takes the parcelable and writes it to the correct place in the Parcel.
     *
     * @param dest The parcel to be written to.
     * @param flags The way in which this parcelable should be rewritten - usually zero or
     *              {@link Parcelable#PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(csn);
        dest.writeSerializable(arrivalWindowStart);
        dest.writeParcelable(patient, flags);
        // The booleans are packed in the order checkedIn, eligible, active, which differs from the
        // field order; the Parcel constructor unpacks by the same positions, so both sides must
        // change together.
        dest.writeBooleanArray(new boolean[]{checkedIn, eligible, active});

        // An empty string is written for a missing appointment so that the read side always finds
        // a string in this slot; a blank value is read back as null.
        if(arrivalAppointment != null) {
            dest.writeString(arrivalAppointment.getEncryptedJson());
        } else {
            dest.writeString("");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * <p>Create a new CheckInData object with no information.</p>
     */
    public CheckInData() {
    }

    /**
     * <p>Create a new CheckInData object containing all the given information.</p>
     *
     * @param csn The appointment CSN
     * @param arrivalWindowStart The start of the arrival window
     * @param patient The patient
     * @param checkedIn If the user has checked in
     * @param active If the CheckInData is in progress
     * @param eligible If the check-in data is eligible for user check in.
     * @param arrivalAppointment Information about appointments being monitored for arrival
     */
    public CheckInData(String csn, Date arrivalWindowStart, PatientAccess patient, boolean checkedIn, boolean active, boolean eligible, MonitoredForArrivalAppointment arrivalAppointment) {
        this.csn = csn;
        this.arrivalWindowStart = arrivalWindowStart;
        this.patient = patient;
        this.checkedIn = checkedIn;
        this.active = active;
        this.eligible = eligible;
        this.arrivalAppointment = arrivalAppointment;
    }

    /**
     * Creates a CheckInData object from a patient and an appointment, to be checked in to
     *
     * @param patient The patient that is checking in
     * @param appointment The appointment being checked in to
     */
    public CheckInData(PatientAccess patient, Appointment appointment) {
        // The visit name is stored as the CSN here, and no arrival appointment is attached, so
        // isEligibleForCheckIn always reports false for data built this way.
        this.csn = appointment.getVisitName();
        this.arrivalWindowStart = MonitoredForArrivalAppointment.getArrivalWindowStartDate(appointment);
        this.patient = patient;
        this.checkedIn = false;
        this.active = true;
        this.eligible = false;
        this.arrivalAppointment = null;
    }

    /**
     * <p>Create a new CheckInData object using data from a Parcel. This is returned from
     * {@link CheckInData#CREATOR}</p>
     *
     * @param in The Parcel to create a CheckInData from.
     */
    private CheckInData(Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them: string, serializable
        // date, parcelable patient, boolean array, string.
        csn = in.readString();
        arrivalWindowStart = (Date) in.readSerializable();
        patient = in.readParcelable(PatientAccess.class.getClassLoader());
        // The array length of 3 must match the array written in writeToParcel.
        boolean[] bools = new boolean[3];
        in.readBooleanArray(bools);
        checkedIn = bools[0];
        eligible = bools[1];
        active = bools[2];

        String arrivalApptEnc = in.readString();
        if(StringUtils.isBlank(arrivalApptEnc)) {
            arrivalAppointment = null;
        } else {
            // If decryption or parsing fails inside this constructor, the object is still created
            // with its fields left unset rather than being null.
            arrivalAppointment = new MonitoredForArrivalAppointment(arrivalApptEnc);
        }
    }
}
