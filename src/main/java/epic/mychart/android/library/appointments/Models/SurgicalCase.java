package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.Questionnaire;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class represents a surgical case.
 * Stores information about the surgical case such as the date, instructions for the patient, and associated questionnaires.
 */
public class SurgicalCase implements IParcelable {
    private String csn = "";
    private Date date;
    private String dateString = "";
    private String name = "";
    private String patientInstructions = "";
    private String plainPatientInstructions = "";
    private List<SurgicalProcedure> procedures = new ArrayList<>();
    private List<Questionnaire> questionnaires = new ArrayList<>();
    private String surgeryTime = "";
    private String timeOfDay = "";

    /**
     * The empty constructor.
     */
    public SurgicalCase() {
    }

    /**
     * Returns the CSN of this surgical case.
     *
     * @return The CSN of this surgical case.
     */
    public String getCsn() {
        return csn;
    }

    /**
     * Gets the date associated with this surgical case.
     *
     * @return The date of this surgical case.
     */
    public Date getDate() {
        // The parsed date is cached on first call, so later changes to dateString or surgeryTime
        // are not picked up; a parcel-built instance already has date set and never reparses.
        if (date == null) {
            String formatStr;
            DateUtil.DateFormatType formatType;
            // With no surgery time only the date part is parsed as a server date; with one, date
            // and time are joined with "T" and parsed with a timezone.
            if (StringUtils.isBlank(surgeryTime)) {
                formatStr = dateString;
                formatType = DateUtil.DateFormatType.SERVER_DATE;
            } else {
                formatStr = dateString + "T" + surgeryTime;
                formatType = DateUtil.DateFormatType.SERVER_WITH_TIMEZONE;
            }
            // All spaces are stripped before parsing, so stray spaces inside either server value
            // do not stop the parse.
            date = DateUtil.parseDate(formatStr.replace(" ", ""), formatType);
        }
        return date;
    }

    /**
     * Gets the patient instructions associated with this surgical case.
     *
     * @return The patient instructions of this surgical case.
     */
    public String getPatientInstructions() {
        return patientInstructions;
    }

    /**
     * Gets the patient instructions associated with this surgical case with no formatting.
     *
     * @return The unformatted patient instructions of this surgical case.
     */
    public String getPlainPatientInstructions() {
        return plainPatientInstructions;
    }

    /**
     * Gets the list of procedures for this surgical case.
     *
     * @return The list of procedures for this surgical case.
     */
    public List<SurgicalProcedure> getProcedures() {
        return procedures;
    }

    /**
     * Gets the list of questionnaires for this surgical case.
     *
     * @return The list of questionnaires for this surgical case.
     */
    /**
     * What opens the questionnaire still to be answered for this surgical case: the ID of the first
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

    public List<Questionnaire> getQuestionnaires() {
        return questionnaires;
    }

    /**
     * Returns the time of the surgery.
     *
     * @return The surgery's time.
     */
    public String getSurgeryTime() {
        return surgeryTime;
    }

    /**
     * Returns the time of day for this surgery.
     *
     * @return The time of day for this surgery.
     */
    public String getTimeOfDay() {
        return timeOfDay;
    }

    /**
     * Reads child elements until the closing tag named by s; tag names are matched
     * case-insensitively by lowercasing with Locale.US so results do not depend on the device
     * locale.
     */
    @Override
    public void readFromXml(XmlPullParser xmlPullParser, String s) throws XmlPullParserException, IOException {
        String tagName;
        int pullEvent = xmlPullParser.next();
        while (XmlUtils.isWithinElement(xmlPullParser, pullEvent, s)) {
            if (pullEvent == XmlPullParser.START_TAG) {
                tagName = XmlUtils.getElementName(xmlPullParser).toLowerCase(Locale.US);
                switch (tagName) {
                    case "csn":
                        csn = xmlPullParser.nextText();
                        break;
                    case "dateiso":
                        dateString = xmlPullParser.nextText();
                        break;
                    case "name":
                        name = xmlPullParser.nextText();
                        break;
                    case "patientinstructions":
                        patientInstructions = xmlPullParser.nextText();
                        break;
                    case "plainpatientinstructions":
                        plainPatientInstructions = xmlPullParser.nextText();
                        break;
                    case "procedures":
                        // parseList consumes the whole Procedures element, replacing the list
                        // rather than appending to it.
                        this.procedures = XmlUtils.parseList(xmlPullParser, "Procedure", "Procedures", SurgicalProcedure.class).getItems();
                        break;
                    case "questionnaires":
                        this.questionnaires = XmlUtils.parseList(xmlPullParser, "Questionnaire", "Questionnaires", Questionnaire.class).getItems();
                        break;
                    case "surgerytime":
                        surgeryTime = xmlPullParser.nextText();
                        break;
                    case "timeofday":
                        timeOfDay = xmlPullParser.nextText();
                        break;
                }
            }
            pullEvent = xmlPullParser.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Write order must match the parcel constructor exactly: csn, name, surgeryTime, formatted
        // date, instructions, plain instructions, procedures, questionnaires, time of day.
        parcel.writeString(csn);
        parcel.writeString(name);
        parcel.writeString(surgeryTime);
        // The date is written in the format chosen by surgeryTime, and the constructor picks the
        // parse format the same way, so both sides stay in step after surgeryTime is read back.
        if (!StringUtils.isBlank(surgeryTime)) {
            // This writes getDate(), so a date that was never parsed is parsed before it is
            // passed to the formatter.
            parcel.writeString(DateUtil.formatDateOfType(null, getDate(), DateUtil.DateFormatType.SERVER_WITH_TIMEZONE));
        } else {
            parcel.writeString(DateUtil.formatDateOfType(null, getDate(), DateUtil.DateFormatType.SERVER_DATE));
        }
        parcel.writeString(patientInstructions);
        parcel.writeString(plainPatientInstructions);
        parcel.writeTypedList(procedures);
        parcel.writeTypedList(questionnaires);
        parcel.writeString(timeOfDay);
    }

    /**
     * Constructor for creating a SurgicalCase object from a parcel.
     */
    public SurgicalCase(Parcel parcel) {
        // Reads fields in the same order writeToParcel writes them; any reorder on one side
        // corrupts every later field.
        csn = parcel.readString();
        name = parcel.readString();
        surgeryTime = parcel.readString();
        if (!StringUtils.isBlank(surgeryTime)) {
            date = DateUtil.parseDate(parcel.readString(), DateUtil.DateFormatType.SERVER_WITH_TIMEZONE);
        } else {
            date = DateUtil.parseDate(parcel.readString(), DateUtil.DateFormatType.SERVER_DATE);
        }
        patientInstructions = parcel.readString();
        plainPatientInstructions = parcel.readString();
        // readTypedList fills the lists created by the field initialisers.
        parcel.readTypedList(procedures, SurgicalProcedure.CREATOR);
        parcel.readTypedList(questionnaires, Questionnaire.CREATOR);
        timeOfDay = parcel.readString();
    }

    public static final Parcelable.Creator<SurgicalCase> CREATOR = new Parcelable.Creator<SurgicalCase>() {
        /**
         * Create a new instance of the Parcelable class, instantiating it
         * from the given Parcel whose data had previously been written by
         * {@link Parcelable#writeToParcel(Parcel, int)}.
         *
         * @param parcel The Parcel to read the object's data from.
         * @return Returns a new instance of the Parcelable class.
         */
        @Override
        public SurgicalCase createFromParcel(Parcel parcel) {
            return new SurgicalCase(parcel);
        }

        /**
         * Create a new array of the Parcelable class.
         *
         * @param size Size of the array.
         * @return Returns an array of the Parcelable class, with every entry
         * initialized to null.
         */
        @Override
        public SurgicalCase[] newArray(int size) {
            return new SurgicalCase[size];
        }
    };
}
