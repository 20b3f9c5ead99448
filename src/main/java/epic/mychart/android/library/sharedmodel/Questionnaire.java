/*
 * Holds one questionnaire's ID, name and completion flag. These are read from XML by readFromXml
 * and passed between screens as a Parcelable, through CREATOR and the Parcel constructor.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

/**
 * A questionnaire the patient is asked to fill in for an appointment.
 */
public class Questionnaire implements IParcelable {

    private String id;
    private String name;
    /**
     * False unless the XML sets it or the parcel holds a nonzero byte.
     */
    private boolean completed;

    public static final Parcelable.Creator<Questionnaire> CREATOR = new Parcelable.Creator<Questionnaire>() {
        @Override
        public Questionnaire createFromParcel(Parcel in) {
            return new Questionnaire(in);
        }

        @Override
        public Questionnaire[] newArray(int size) {
            return new Questionnaire[size];
        }
    };

    public Questionnaire() {
    }

    /**
     * Reads in the order writeToParcel writes: ID, name, then the flag as one byte; changing
     * either side alone misreads the parcel.
     */
    protected Questionnaire(Parcel in) {
        id = in.readString();
        name = in.readString();
        completed = in.readByte() != 0;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Whether the patient has already filled it in. */
    public boolean isCompleted() {
        return completed;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Walks events until the end tag named endTag; only start tags are examined, and other
        // events and unknown tags are passed over.
        for (int event = parser.next(); XmlUtils.isWithinTag(parser, event, endTag); event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = XmlUtils.getTagName(parser);
            if (tag.equalsIgnoreCase("ID")) {
                id = parser.nextText();
            } else if (tag.equalsIgnoreCase("Name")) {
                name = parser.nextText();
            } else if (tag.equalsIgnoreCase("IsCompleted") || tag.equalsIgnoreCase("BeenFilled")) {
                // Either tag name sets the flag; Boolean.parseBoolean gives true only for "true"
                // in any letter case, so a value such as "1" gives false.
                completed = Boolean.parseBoolean(parser.nextText());
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        // 1 for true and 0 for false; the reader treats any nonzero byte as true.
        dest.writeByte((byte) (completed ? 1 : 0));
    }
}
