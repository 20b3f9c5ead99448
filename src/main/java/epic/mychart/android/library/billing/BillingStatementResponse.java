/*
 * Holds the raw statement bytes taken from a StatementBlob element of a server XML response and
 * carries them between components as a Parcelable. readFromXml fills the single field, and the
 * parcel constructor and writeToParcel copy it back and forth in the same one-field layout.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BillingStatementResponse implements IParcelable{

    private byte[] statementBlob;

    public BillingStatementResponse() {
    }

    public byte[] getStatementBlob() {
        return statementBlob;
    }

    public void setStatementBlob(byte[] statementBlob) {
        this.statementBlob = statementBlob;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String lastTagName) throws XmlPullParserException,
            IOException
    {
        // Step past the tag the parser is on, so the loop starts on the first event inside it.
        int eventType = parser.next();

        while (XmlUtils.isInTag(parser, eventType, lastTagName)) {
            if (eventType == XmlPullParser.START_TAG) {
                String currentTag = XmlUtils.getTagName(parser);
                // Tag names match regardless of case, and any other child element is skipped.
                if (currentTag.equalsIgnoreCase("StatementBlob")) {
                    // The element text is converted to bytes by SessionUtil.toBytes; a later
                    // StatementBlob element in the same parent replaces an earlier one.
                    this.setStatementBlob(SessionUtil.toBytes(parser.nextText()));
                }
            }

            eventType = parser.next();
        }
    }

    // region IParcelable implementation

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The blob is the only value written, so createByteArray in the parcel constructor reads
        // back this array, or null when none was set.
        dest.writeByteArray(this.statementBlob);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<BillingStatementResponse> CREATOR = new Parcelable.Creator<BillingStatementResponse>() {
        @Override
        public BillingStatementResponse createFromParcel(Parcel source) {
            return new BillingStatementResponse(source);
        }

        @Override
        public BillingStatementResponse[] newArray(int size) {
            return new BillingStatementResponse[size];
        }
    };

    public BillingStatementResponse(Parcel in) {
        this.statementBlob = in.createByteArray();
    }

    // endregion
}
