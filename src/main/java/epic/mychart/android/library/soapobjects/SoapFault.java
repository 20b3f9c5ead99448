/*
 * Reads the faultcode and faultstring elements of a SOAP Fault from XML and carries them across a
 * Parcel; hasFault reports whether either one was found.
 */
package epic.mychart.android.library.soapobjects;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The Fault element of a SOAP response: its fault code and fault string. Both stay null when the
 * response has no fault.
 */
public class SoapFault implements IParcelable {
    private String faultCode;
    private String faultString;

    public SoapFault() {
    }

    public String getFaultCode() {
        return faultCode;
    }

    public String getFaultString() {
        return faultString;
    }

    public boolean hasFault() {
        // True if either field was set, so a fault that has only a string still counts.
        return faultCode != null || faultString != null;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String nodeName) throws XmlPullParserException, IOException {
        // The first call moves past the opening tag; the loop then advances once per pass until
        // XmlUtils.isWithinTag returns false for nodeName.
        int eventType = parser.next();
        while (XmlUtils.isWithinTag(parser, eventType, nodeName)) {
            if (eventType == XmlPullParser.START_TAG) {
                String elementName = XmlUtils.getTagName(parser);
                // Names match case-insensitively, and a repeated element overwrites the earlier
                // value; nextText leaves the parser on that element's end tag before the next()
                // below.
                if (elementName.equalsIgnoreCase("faultcode")) {
                    faultCode = parser.nextText();
                } else if (elementName.equalsIgnoreCase("faultstring")) {
                    faultString = parser.nextText();
                }
            }
            eventType = parser.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order: code first, then string.
        dest.writeString(faultCode);
        dest.writeString(faultString);
    }

    public SoapFault(Parcel in) {
        faultCode = in.readString();
        faultString = in.readString();
    }

    public static final Parcelable.Creator<SoapFault> CREATOR = new Parcelable.Creator<SoapFault>() {
        public SoapFault createFromParcel(Parcel in) {
            return new SoapFault(in);
        }

        public SoapFault[] newArray(int size) {
            return new SoapFault[size];
        }
    };
}
