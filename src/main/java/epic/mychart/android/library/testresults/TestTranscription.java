/*
 * Holds a test transcription's document ID and text, filled by readFromXml from DocumentID and
 * Text child elements or restored from a Parcel. writeToParcel sends documentId and then text, and
 * the Parcel constructor reads them back in that same order.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Test Transcription
 */
@SuppressWarnings("WeakerAccess")
public class TestTranscription implements IParcelable {

    private String text;
    private String documentId;

    public TestTranscription() { }

    public String getText() {
        return text;
    }

    public void setDocumentId(String s) {
        documentId = s;
    }

    public void setText(String s) { text = s; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // documentId goes first, unlike the field declaration order, and the Parcel constructor
        // relies on this order.
        dest.writeString(documentId);
        dest.writeString(text);
    }

    @Override
    public void readFromXml(final XmlPullParser xpp, final String endTag) throws XmlPullParserException, IOException {

        int event = xpp.next();

        while (XmlUtils.isInsideTag(xpp, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                String tagName = XmlUtils.getTagName(xpp);
                if (tagName.equalsIgnoreCase("DocumentID")) {
                    setDocumentId(xpp.nextText());
                } else if (tagName.equalsIgnoreCase("Text")) {
                    // Text is passed through StringUtilities.removeCarriageReturns before it is
                    // stored; tag names match case-insensitively.
                    setText(StringUtilities.removeCarriageReturns(xpp.nextText()));
                }
            }
            event = xpp.next();
        }
    }

    /**
     * Android uses this to rebuild instances through the public Parcel constructor, and newArray
     * for typed arrays.
     */
    public static final Parcelable.Creator<TestTranscription> CREATOR = new Parcelable.Creator<TestTranscription>() {
        public TestTranscription createFromParcel(Parcel in) {
            return new TestTranscription(in);
        }

        public TestTranscription[] newArray(int size) {
            return new TestTranscription[size];
        }
    };

    /**
     * Reads documentId and then text, mirroring writeToParcel.
     */
    public TestTranscription(Parcel in) {
        documentId = in.readString();
        text = in.readString();
    }
}
