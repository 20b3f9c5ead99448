/*
 * Collects the text of each child start tag inside a SOAP body element into a Bundle keyed by
 * element name, and carries that Bundle across a Parcel. readFromXml fills the Bundle, getValue
 * and isEmpty read it, and writeToParcel with the Parcel constructor move it through CREATOR.
 */
package epic.mychart.android.library.soapobjects;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The body element of a SOAP response (for example JoinConferenceResponse): the text of each of
 * its child elements, by element name.
 */
public class SoapResponse implements IParcelable {
    /**
     * Maps element name to text. A repeated element name keeps only the last text read, because
     * putString replaces the earlier entry.
     */
    private final Bundle values;

    public SoapResponse() {
        values = new Bundle();
    }

    /**
     * The text of the child element with the given name, or null when the response has none.
     */
    public String getValue(String elementName) {
        return values.getString(elementName);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public void readFromXml(XmlPullParser parser, String nodeName) throws XmlPullParserException, IOException {
        // Steps past the start tag of nodeName first, so the loop sees only that element's
        // contents.
        int eventType = parser.next();
        while (XmlUtils.isWithinTag(parser, eventType, nodeName)) {
            if (eventType == XmlPullParser.START_TAG) {
                String elementName = XmlUtils.getTagName(parser);
                // nextText leaves the parser on the child's end tag, so the following
                // parser.next() moves on to the next sibling.
                values.putString(elementName, parser.nextText());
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
        dest.writeBundle(values);
    }

    public SoapResponse(Parcel in) {
        Bundle read = in.readBundle(SoapResponse.class.getClassLoader());
        // readBundle can yield null. Falling back to an empty Bundle keeps getValue and isEmpty
        // from failing on a null field.
        values = read == null ? new Bundle() : read;
    }

    public static final Parcelable.Creator<SoapResponse> CREATOR = new Parcelable.Creator<SoapResponse>() {
        public SoapResponse createFromParcel(Parcel in) {
            return new SoapResponse(in);
        }

        public SoapResponse[] newArray(int size) {
            return new SoapResponse[size];
        }
    };
}
