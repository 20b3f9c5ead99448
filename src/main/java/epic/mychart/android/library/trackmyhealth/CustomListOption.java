/*
 * Holds one option of a custom list: an abbreviation, a value and a patient-friendly name. The
 * fields are filled either from XML elements or from a Parcel. The display name, also returned as
 * the Named name, prefers the patient-friendly name and falls back to the value. writeToParcel and
 * the Parcel constructor must keep the same field order.
 */
package epic.mychart.android.library.trackmyhealth;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.custominterfaces.Named;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An option of a custom list, read from XML.
 */
public class CustomListOption implements IParcelable, Named {
    /**
     * Each field starts as "" so it is non-null until XML or a Parcel sets it.
     */
    private String abbreviation = "", value = "", patientFriendlyName = "";

    public String getDisplayName() {
        // A blank friendly name falls back to the value. For example, a friendly name of "  " with
        // the value "BP" displays "BP".
        return StringUtils.isBlank(patientFriendlyName) ? value : patientFriendlyName;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String getName() {
        return getDisplayName();
    }

    void setPatientFriendlyName(final String friendlyName) {
        patientFriendlyName = friendlyName;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    private void setAbbreviation(final String abbr) {
        abbreviation = abbr;
    }

    public CustomListOption() {
    }

    @Override
    public void readFromXml(XmlPullParser xmlParser, String ns) throws XmlPullParserException, IOException {
        int eventType;
        do {
            eventType = xmlParser.next();
            if (eventType == XmlPullParser.START_TAG) {
                switch (StringUtilities.toLowerCaseSafe(XmlUtils.getElementName(xmlParser))) {
                    case "abbreviation":
                        setAbbreviation(XmlUtils.cleanText(xmlParser.nextText(), true));
                        break;
                    case "value":
                        setValue(XmlUtils.cleanText(xmlParser.nextText(), true));
                        break;
                    case "patientfriendlyname":
                        setPatientFriendlyName(XmlUtils.cleanText(xmlParser.nextText(), true));
                        break;
                }
            }
        } while (XmlUtils.continueParsing(xmlParser, eventType, ns));
    }

    public static final Parcelable.Creator<CustomListOption> CREATOR = new Parcelable.Creator<CustomListOption>() {
        @Override
        public CustomListOption createFromParcel(Parcel source) {
            return new CustomListOption(source);
        }

        @Override
        public CustomListOption[] newArray(int size) {
            return new CustomListOption[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here (abbreviation, value, friendly name) must match the read order in
        // the Parcel constructor.
        out.writeString(abbreviation);
        out.writeString(value);
        out.writeString(patientFriendlyName);
    }

    public CustomListOption(Parcel parcel) {
        abbreviation = parcel.readString();
        value = parcel.readString();
        patientFriendlyName = parcel.readString();
    }
}
