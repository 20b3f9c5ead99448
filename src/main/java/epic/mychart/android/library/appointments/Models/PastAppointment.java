/*
 * Extends Appointment with the content of a past visit: diagnoses, medications, orders, reasons,
 * vitals, follow-up instructions, AvsPdf documents, section order and admission details.
 * readFromXml rebuilds the object from one XML element, filling inherited Appointment fields
 * through their setters and the fields declared here directly or through setters. writeToParcel
 * writes the Appointment part first through super, then this class's fields, and the Parcel
 * constructor reads them back in that sequence after super(parcel). detailsLoaded is set by
 * callers and is not written to the parcel, so an unparceled copy reports false.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.medications.Medication;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PastAppointment
        extends Appointment
{
    /**
     * Display order of sections, taken from the comma-separated Avs_order element; may contain
     * null for codes that have no SectionType.
     */
    private ArrayList<SectionType> sectionTypes;
    private List<AvsPdf> avsPdfs;
    private List<Diagnosis> diagnoses;
    private String followUpInstructions;
    private List<Medication> medications;
    private List<Order> orders;
    private List<String> reasons;
    private Vitals vitals;
    private boolean isEdVisit;
    private boolean isPastAdmission;
    private Date admissionDate;
    private String locationName;

    public PastAppointment(){}

    public enum SectionType {
        ReasonForVisit(1),
        Diagnosis(2),
        PatientInstructions(3),
        FollowUp(4),
        Medications(5),
        Vitals(6);

        private int _value;
        SectionType(int value) {
            _value = value;
        }

        /**
         * Returns null, not a default, for a code with no constant, such as 7, so callers must
         * allow null entries.
         */
        public static SectionType getEnum(int sectionType){
            for (SectionType type: SectionType.values()) {
                if (type.getValue() == sectionType){
                    return type;
                }
            }
            return null;
        }

        public int getValue(){
            return _value;
        }
    }

    private void parseSectionTypes(String sectionTypesList)
    {
        // Replaces any earlier list rather than appending. Tokens go to Integer.parseInt
        // untrimmed, so "1,3" yields ReasonForVisit and PatientInstructions while "1, 3" keeps
        // only ReasonForVisit. An empty string splits into one empty token that fails to parse,
        // giving an empty list.
        sectionTypes = new ArrayList<>();
        for (String s: sectionTypesList.split(",")) {
            try{
                int value = Integer.parseInt(s);
                // A valid number with no SectionType, such as 9, adds null here.
                sectionTypes.add(SectionType.getEnum(value));
            }
            catch (NumberFormatException ignored) {}
        }
    }

    //region Bracket Getters and Setters
    /**
     * Whether the full visit summary (not just the list entry) has been loaded into this object.
     */
    private boolean detailsLoaded;

    public boolean isDetailsLoaded() {
        return detailsLoaded;
    }

    public void setDetailsLoaded(boolean detailsLoaded) {
        this.detailsLoaded = detailsLoaded;
    }

    public ArrayList<SectionType> getSectionTypes(){
        return sectionTypes;
    }

    public List<AvsPdf> getAvsPdfs()
    {
        return avsPdfs;
    }

    public List<Diagnosis> getDiagnoses()
    {
        return diagnoses;
    }

    public String getFollowUpInstructions()
    {
        return followUpInstructions;
    }

    public String getLocationName() {
        return locationName;
    }

    public List<Medication> getMedications()
    {
        return medications;
    }

    public List<String> getReasons()
    {
        return reasons;
    }

    public Vitals getVitals()
    {
        return vitals;
    }

    public boolean isEdVisit()
    {
        return isEdVisit;
    }

    public boolean isPastAdmission()
    {
        return isPastAdmission;
    }

    public void setAdmissionDate(Date admissionDate) {
        this.admissionDate = admissionDate;
    }

    public Date getAdmissionDate() {
        return admissionDate;
    }

    public void setAvsPdfs(List<AvsPdf> avsPdfs)
    {
        this.avsPdfs = avsPdfs;
    }

    public void setDiagnoses(List<Diagnosis> diagnoses)
    {
        this.diagnoses = diagnoses;
    }

    public void setEdVisit(boolean edVisit)
    {
        isEdVisit = edVisit;
    }

    public void setFollowUpInstructions(String followUpInstructions)
    {
        this.followUpInstructions = followUpInstructions;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setMedications(List<Medication> medications)
    {
        this.medications = medications;
    }

    public void setOrders(List<Order> orders)
    {
        this.orders = orders;
    }

    public void setPastAdmission(boolean pastAdmission)
    {
        isPastAdmission = pastAdmission;
    }

    public void setReasons(List<String> reasons)
    {
        this.reasons = reasons;
    }

    public void setVitals(Vitals vitals)
    {
        this.vitals = vitals;
    }
    //endregion

    @Override
    public void readFromXml(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException
    {
        // These three lists are created first because the Diagnosis, Medication and Order branches
        // append to them; reasons, vitals and the AvsPdf list are only replaced when their
        // elements appear and otherwise keep any earlier value.
        setMedications(new ArrayList<Medication>());
        setOrders(new ArrayList<Order>());
        setDiagnoses(new ArrayList<Diagnosis>());
        // Gives sectionTypes an empty list so it is non-null even when no Avs_order element
        // arrives.
        parseSectionTypes("");
        for (int event = xpp.next(); XmlUtils.isWithinElement(xpp, event, elementName); event = xpp.next())
        {
            if (event == XmlPullParser.START_TAG) {
                String eleName = XmlUtils.getElementName(xpp);
                if (eleName.equalsIgnoreCase("CancelDirectAllowed"))
                {
                    // Boolean.valueOf treats any text other than "true", ignoring case, as false;
                    // the same holds for every flag parsed below.
                    setCanCancelDirect(Boolean.valueOf(xpp.nextText()));
                }
                else if (eleName.equalsIgnoreCase("CancelRequestAllowed"))
                {
                    setCancelRequestAllowed(Boolean.valueOf(xpp.nextText()));
                }
                else if (eleName.equalsIgnoreCase("CancelRequestSent"))
                {
                    setCancelRequestSent(Boolean.valueOf(xpp.nextText()));
                }
                else if (eleName.equalsIgnoreCase("ConfirmStatus"))
                {
                    setConfirmStatus(AppointmentConfirmStatus.getEnum(xpp.nextText()));
                }
                else if (eleName.equalsIgnoreCase("Dat"))
                {
                    // The Dat element feeds setCsn, while the csn element further down feeds
                    // setVisitName.
                    setCsn(xpp.nextText());
                }
                else if (eleName.equalsIgnoreCase("Date"))
                {
                    // This date and the admission and discharge dates are parsed with
                    // DateUtil.parseServerDate.
                    setStartDateTime(DateUtil.parseServerDate(xpp.nextText()));
                }
                else if (eleName.equalsIgnoreCase("IsClinicalInformationAvailable"))
                {
                    setIsClinicalInformationAvailable(Boolean.valueOf(xpp.nextText()));
                }
                else if (eleName.equalsIgnoreCase("IsClinicalNoteAvailable"))
                {
                    setIsClinicalNoteAvailable(Boolean.valueOf(xpp.nextText()));
                }
                else if (eleName.equalsIgnoreCase("IsEDVisit"))
                {
                    setEdVisit(Boolean.valueOf(xpp.nextText()));
                }
                else if (eleName.equalsIgnoreCase("IsSurgery"))
                {
                    setIsSurgery(Boolean.valueOf(xpp.nextText()));
                }
                else if (eleName.equalsIgnoreCase("IsTimeNull"))
                {
                    setIsTimeNull(Boolean.valueOf(xpp.nextText()));
                }
                else if (eleName.equalsIgnoreCase("PatientInstruction"))
                {
                    // Carriage returns are stripped from both instruction texts before they are
                    // stored.
                    setPatientInstructions(StringUtilities.removeCarriageReturns(xpp.nextText()));
                }
                else if (eleName.equalsIgnoreCase("Provider"))
                {
                    Provider p = new Provider(true);
                    p.readFromXml(xpp, "Provider");
                    setPrimaryProvider(p);
                }
                else if (eleName.equalsIgnoreCase("SurgeryTimeOfDay"))
                {
                    setSurgeryTimeOfDay(xpp.nextText());
                }
                else if (eleName.equalsIgnoreCase("VisitType"))
                {
                    parseVisitType(xpp);
                }
                else if (eleName.equalsIgnoreCase("Diagnosis"))
                {
                    Diagnosis diag = new Diagnosis();
                    diag.readFromXml(xpp, "Diagnosis");
                    // Each Diagnosis element appends one entry, so repeated elements build the
                    // list in document order.
                    diagnoses.add(diag);
                }
                else if (eleName.equalsIgnoreCase("FollowUpInstructions"))
                {
                    setFollowUpInstructions(StringUtilities.removeCarriageReturns(xpp.nextText()));
                }
                else if (eleName.equalsIgnoreCase("Medication"))
                {
                    Medication medication = new Medication();
                    medication.readFromXml(xpp, "Medication");
                    medications.add(medication);
                }
                else if (eleName.equalsIgnoreCase("Order"))
                {
                    Order order = new Order();
                    order.readFromXml(xpp, "Order");
                    orders.add(order);
                }
                else if (eleName.equalsIgnoreCase("Reasons"))
                {
                    ArrayList<String> reasons = new ArrayList<>();
                    // A fresh list is filled and set, replacing any earlier reasons.
                    XmlUtils.readStringElements(xpp, event, reasons, "Reasons");
                    setReasons(reasons);
                }
                else if (eleName.equalsIgnoreCase("Vitals"))
                {
                    Vitals vitals = new Vitals();
                    vitals.readFromXml(xpp, "Vitals");
                    setVitals(vitals);
                }
                else if (eleName.equalsIgnoreCase("Avs_order"))
                {
                    parseSectionTypes(xpp.nextText());
                }
                else if (eleName.equalsIgnoreCase("AvsPdfs"))
                {
                    List<AvsPdf> avsPdfList = new ArrayList<>();
                    // readElementList is given the item name AvsPdf and the container name
                    // AvsPdfs; its items are copied into a new ArrayList before being set.
                    avsPdfList.addAll(XmlUtils.readElementList(xpp, "AvsPdf", "AvsPdfs", AvsPdf.class).getItems());
                    setAvsPdfs(avsPdfList);
                }
                else if (eleName.equalsIgnoreCase("hasmoavs"))
                {
                    setHasMoAvs(Boolean.valueOf(xpp.nextText()));
                }
                else if (eleName.equalsIgnoreCase("csn"))
                {
                    setVisitName(xpp.nextText());
                }
                else if (eleName.equalsIgnoreCase("ispastadmission"))
                {
                    setPastAdmission(Boolean.valueOf(xpp.nextText()));
                }
                else if (eleName.equalsIgnoreCase("admissiondateiso"))
                {
                    setAdmissionDate(DateUtil.parseServerDate(xpp.nextText()));
                }
                else if (eleName.equalsIgnoreCase("dischargedateiso"))
                {
                    setDischargeDate(DateUtil.parseServerDate(xpp.nextText()));
                }
                else if (eleName.equalsIgnoreCase("locationname"))
                {
                    setLocationName(xpp.nextText());
                }
                else if (eleName.equalsIgnoreCase("orginfo"))
                {
                    OrganizationInfo orgInfo = new OrganizationInfo();
                    // The nested reader is given "orgInfo" in this casing, while the match above
                    // ignores case.
                    orgInfo.readFromXml(xpp, "orgInfo");
                    setOrgInfo(orgInfo);
                }
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass part must come first, matching super(parcel) at the start of the Parcel
        // constructor.
        super.writeToParcel(dest, flags);
        dest.writeTypedList(diagnoses);
        dest.writeString(followUpInstructions);
        dest.writeTypedList(medications);
        dest.writeTypedList(orders);
        dest.writeStringList(reasons);
        // Enums are Serializable, so writeList stores each SectionType, and any null entry, as a
        // value; readList below restores them using SectionType's class loader.
        dest.writeList(sectionTypes);
        dest.writeParcelable(vitals, flags);
        dest.writeTypedList(avsPdfs);
        // Both flags share one two-element array; the reader must allocate exactly two slots.
        dest.writeBooleanArray(new boolean[]{isEdVisit, isPastAdmission});
        // -1 marks a null admissionDate; the reader only creates a Date for a positive value.
        dest.writeLong(admissionDate == null ? -1 : admissionDate.getTime());
        dest.writeString(locationName);
    }

    public static final Parcelable.Creator<PastAppointment> CREATOR = new Parcelable.Creator<PastAppointment>() {
        @Override
        public PastAppointment createFromParcel(Parcel source) {
            return new PastAppointment(source);
        }

        @Override
        public PastAppointment[] newArray(int size) {
            return new PastAppointment[size];
        }
    };

    public PastAppointment(Parcel parcel)
    {
        super(parcel);

        // Each list is allocated before its read call, so these lists are non-null after
        // unparceling.
        diagnoses = new ArrayList<>();
        parcel.readTypedList(diagnoses, Diagnosis.CREATOR);

        followUpInstructions = parcel.readString();

        medications = new ArrayList<>();
        parcel.readTypedList(medications, Medication.CREATOR);

        orders = new ArrayList<>();
        parcel.readTypedList(orders, Order.CREATOR);

        reasons = new ArrayList<>();
        parcel.readStringList(reasons);

        sectionTypes = new ArrayList<>();
        parcel.readList(sectionTypes, SectionType.class.getClassLoader());

        vitals = parcel.readParcelable(Vitals.class.getClassLoader());

        avsPdfs = new ArrayList<>();
        parcel.readTypedList(avsPdfs, AvsPdf.CREATOR);

        boolean[] boolArray = new boolean[2];
        parcel.readBooleanArray(boolArray);
        isEdVisit = boolArray[0];
        isPastAdmission = boolArray[1];

        long time = parcel.readLong();
        if (time > 0)
        {
            admissionDate = new Date(time);
        }

        locationName = parcel.readString();
    }

}
