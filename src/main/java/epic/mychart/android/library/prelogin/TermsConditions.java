package epic.mychart.android.library.prelogin;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtilities;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the terms and conditions text, read from XML and parcelable.
 */
public class TermsConditions implements IParcelable {
    /**
     * May be null until it is set, read from XML, or restored from a parcel.
     */
    private String text;

    /**
     * Creator for the {@link epic.mychart.android.library.prelogin.TermsConditions} class.
     */
    public static final Creator<TermsConditions> CREATOR = new Creator<TermsConditions>() {
        public TermsConditions createFromParcel(Parcel in) {
            return new TermsConditions(in);
        }

        public TermsConditions[] newArray(int size) {
            return new TermsConditions[size];
        }
    };

    public TermsConditions() {
    }

    /**
     * Gets a String representing the terms of service or conditions text.
     *
     * @return String representing the terms of service or conditions text.
     */
    public String getText() {
        return text;
    }

    /**
     * Sets text representing the terms of service or conditions text.
     *
     * @param text
     *            Represents the terms of service or conditions text.
     */
    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String xpath) throws XmlPullParserException, IOException {
        // Move to the text content
        parser.next();
        setText(StringUtilities.removeCarriageReturns(parser.getText()));
    }

    /**
     * Gets a String representing the terms of service or conditions text.
     *
     * @return String representing the terms of service or conditions text.
     */
    @Override
    public String toString() {
        // Can return null when no text was set.
        return getText();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds only the text, and the Parcel constructor must read the same single
        // string.
        dest.writeString(text);
    }

    public TermsConditions(Parcel in) {
        text = in.readString();
    }

    public String getContent() {
        return getText();
    }

    public void setContent(String content) {
        setText(content);
    }
}
