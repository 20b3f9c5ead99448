/*
 * Holds one addendum of a test result (its text, name and timestamp), filled from XML by
 * readFromXml and passed between Android components as a Parcel. readFromXml fills the fields
 * through the private setters, and getText trims on read rather than on store. The Parcel
 * constructor and writeToParcel must keep the same field order (text, time, name), and both use -1
 * to stand for a null date.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stores the addenda of a test
 */
public class TestResultAddenda implements IParcelable {

    private Date dateTime;
    private String name;
    private String text;

    public TestResultAddenda() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: text, the time in milliseconds, then name;
     * reordering either side would shift every later field.
     */
    private TestResultAddenda(Parcel in) {
        text = in.readString();
        long time = in.readLong();
        dateTime = time == -1 ? null : new Date(time);
        name = in.readString();
    }

    public static final Parcelable.Creator<TestResultAddenda> CREATOR = new Parcelable.Creator<TestResultAddenda>() {
        @Override
        public TestResultAddenda createFromParcel(Parcel in) {
            return new TestResultAddenda(in);
        }

        @Override
        public TestResultAddenda[] newArray(int size) {
            return new TestResultAddenda[size];
        }
    };

    private void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    private void setName(String name) {
        this.name = name;
    }
    private void setText(String text) {
        this.text = text;
    }

    /**
     * Retrieves the addenda's date.
     */
    public Date getDateTime() { return dateTime; }
    /**
     * Retrieves the addenda's name.
     */
    public String getName() { return name; }
    /**
     * Retrieves the addenda's comment.
     */
    public String getText() { return StringUtilities.trimOrEmpty(text); }

    @Override
    public void readFromXml(XmlPullParser parser, String parentTag) throws XmlPullParserException, IOException {
        String currentTag;
        // The first next() steps past the parent's start tag, so the parser must be positioned on
        // that tag when this is called.
        int eventType = parser.next();
        // Loops until XmlUtils.isWithinElement returns false for parentTag; a repeated child tag
        // overwrites the earlier value.
        while (XmlUtils.isWithinElement(parser, eventType, parentTag)) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = XmlUtils.getElementName(parser);
                    // Tag names match case-insensitively; unrecognised tags are passed over
                    // without reading their text.
                    if (currentTag.equalsIgnoreCase("Text")) {
                        setText(StringUtilities.removeCarriageReturns(parser.nextText()));
                    }else if (currentTag.equalsIgnoreCase("DateTime")) {
                        // Only Text and Name have carriage returns removed; the date text goes
                        // unchanged to DateUtil.parseServerDate.
                        setDateTime(DateUtil.parseServerDate(parser.nextText()));
                    }else if (currentTag.equalsIgnoreCase("Name")) {
                        setName(StringUtilities.removeCarriageReturns(parser.nextText()));
                    }
                    break;
            }
            eventType = parser.next();
        }
    }
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags){
        dest.writeString(text);
        // For example, a null dateTime is written as -1 and the Parcel constructor turns -1 back
        // into null.
        dest.writeLong(dateTime == null ? -1 : dateTime.getTime());
        dest.writeString(name);
    }
}
