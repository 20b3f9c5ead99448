/*
 * Collects one alert's fields from the server's XML and carries them across Parcel boundaries, so
 * that a BaseAlert subclass can be built from it. readFromXml steps through elements until
 * XmlUtils reports the ending tag. It matches element names after lowering their case, and it
 * hands the options element to AlertInfo. writeToParcel and the Parcel constructor must keep one
 * field order: count, key, type as an int, patient index, alert info, persistent as a byte, then
 * priority.
 */
package epic.mychart.android.library.alerts.models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A model class used in parsing the response from the server and then populating the alert.
 */
public class DummyAlert implements IParcelable {
    ///
    /// Constants (For XmlPullParsing operations)
    ///
    private static final String ELEMENT_COUNT = "count";
    /**
     * These names are lowercase because the element name is lowered before the switch compares it
     * with them.
     */
    private static final String ELEMENT_TYPE = "type";
    private static final String ELEMENT_OPTIONS = "options";
    private static final String ELEMENT_KEY = "key";
    private static final String ELEMENT_PATIENT_INDEX = "patientindex";
    private static final String ELEMENT_PERSISTENT = "ispersistent";
    private static final String ELEMENT_PRIORITY = "priority";

    ///
    /// Properties
    ///
    private int count;

    public int getCount() {
        return count;
    }

    private String key;

    /**
     * Created in the no-argument constructor, so option lookups have an object to read even when
     * no options element arrives. The Parcel constructor instead uses whatever readParcelable
     * returns.
     */
    private final AlertInfo alertInfo;

    public AlertInfo getAlertInfo() {
        return alertInfo;
    }

    /**
     * Stays NONE when the XML holds no type element.
     */
    private AlertType alertType = AlertType.NONE;

    public AlertType getAlertType() {
        return alertType;
    }

    private boolean persistent = false;

    private int patientIndex;

    public int getPatientIndex() {
        return this.patientIndex;
    }

    public void setPatientIndex(int patientIndex) {
        this.patientIndex = patientIndex;
    }

    private int priority = 0;

    public int getPriority() {
        return priority;
    }

    ///
    /// Constructors
    ///
    public DummyAlert() {
        alertInfo = new AlertInfo();
    }

    ///
    /// XML parsing
    ///
    @Override
    public void readFromXml(XmlPullParser parser, String ending) throws XmlPullParserException, IOException {
        // Advances past the current event first, so the parser is expected to sit on the alert's
        // own start tag when this is called.
        int eventType = parser.next();

        while (XmlUtils.shouldContinueParsing(parser, eventType, ending)) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (StringUtilities.toLowerCaseSafe(XmlUtils.getElementName(parser))) {
                    case ELEMENT_COUNT:
                        String countString = parser.nextText();
                        // Empty text gives 0; text such as "3" parses to 3 through
                        // Integer.parseInt.
                        count = StringUtilities.isEmpty(countString) ? 0 : Integer.parseInt(countString);
                        break;
                    case ELEMENT_KEY:
                        key = parser.nextText();
                        break;
                    case ELEMENT_TYPE:
                        String ns = parser.getNamespace();
                        String type = parser.nextText();
                        // Type text in the MyChart_2010_Service namespace is read as a name with
                        // fromString; in any other namespace it is parsed as an integer code and
                        // read with fromInt.
                        if (ns.equals(XmlUtils.getNamespaceUrl(CustomAsyncTask.Namespace.MyChart_2010_Service)))
                            alertType = AlertType.fromString(type);
                        else
                            alertType = AlertType.fromInt(Integer.valueOf(type));
                        break;
                    case ELEMENT_PATIENT_INDEX:
                        // Session.getLocalUserIndex() is passed as the default for
                        // parseIntOrDefault.
                        patientIndex = StringUtilities.parseIntOrDefault(parser.nextText(), Session.getLocalUserIndex());
                        break;
                    case ELEMENT_OPTIONS:
                        // Hands the parser to AlertInfo with "Options" as the tag that ends its
                        // reading.
                        alertInfo.readFromXml(parser, "Options");
                        break;
                    case ELEMENT_PERSISTENT:
                        // Boolean.valueOf gives true only for "true" in any case; any other text
                        // gives false.
                        persistent = Boolean.valueOf(parser.nextText());
                        break;
                    case ELEMENT_PRIORITY:
                        // Integer.valueOf throws NumberFormatException on empty or non-numeric
                        // text, and that exception leaves readFromXml.
                        priority = Integer.valueOf(parser.nextText());
                        break;
                    default:
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    ///
    /// IParcelable implementation
    ///
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(count);
        parcel.writeString(key);
        // The type travels as its integer code and is restored with fromInt, so both directions
        // depend on the same code mapping.
        parcel.writeInt(alertType.getTypeInt());
        parcel.writeInt(patientIndex);
        parcel.writeParcelable(alertInfo, flags);
        // The persistent flag is written as a single byte, 1 or 0, and is read back as "not 0".
        parcel.writeByte((byte) (persistent ? 1 : 0));
        parcel.writeInt(priority);
    }

    public static final Parcelable.Creator<DummyAlert> CREATOR = new Parcelable.Creator<DummyAlert>() {
        @Override
        public DummyAlert createFromParcel(Parcel in) {
            return new DummyAlert(in);
        }

        @Override
        public DummyAlert[] newArray(int size) {
            return new DummyAlert[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel wrote them; changing the order on one side
     * only would shift every field after the change.
     */
    public DummyAlert(Parcel in) {
        count = in.readInt();
        key = in.readString();
        alertType = AlertType.fromInt(in.readInt());
        patientIndex = in.readInt();
        alertInfo = in.readParcelable(AlertInfo.class.getClassLoader());
        persistent = in.readByte() != 0;
        priority = in.readInt();
    }
}
