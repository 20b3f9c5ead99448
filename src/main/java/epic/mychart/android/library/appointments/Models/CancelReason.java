/*
 * Holds a cancel reason's display name and object id, filled from XML Name and ObjectID tags or
 * from a Parcel. writeToParcel writes the name and then the object id, and the Parcel constructor
 * reads them back in that order.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CancelReason implements IParcelable {
    private String name;
    private String objectId;

    /**
     * Initialize default constructor for CancelReason.
     */
    public CancelReason() {
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String id) {
        this.objectId = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        for (int eventType = parser.next(); XmlUtils.shouldContinueParsing(parser, eventType, endTag); eventType = parser.next()) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagText = XmlUtils.getElementName(parser);
                // Tag names are compared ignoring case; other tags, and their text, are skipped.
                if (tagText.equalsIgnoreCase("Name")) {
                    this.setName(parser.nextText());
                } else if (tagText.equalsIgnoreCase("ObjectID")) {
                    this.setObjectId(parser.nextText());
                }
            }
        }
    }

    @Override
    public String toString() {
        // Returns the name, which is null if no Name tag was read or set.
        return this.getName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order matters: the Parcel constructor reads the name first and the object id second.
        dest.writeString(this.getName());
        dest.writeString(this.getObjectId());
    }

    public static final Parcelable.Creator<CancelReason> CREATOR = new Parcelable.Creator<CancelReason>() {
        public CancelReason createFromParcel(Parcel in) {
            return new CancelReason(in);
        }

        public CancelReason[] newArray(int size) {
            return new CancelReason[size];
        }
    };

    public CancelReason(Parcel in) {
        this.setName(in.readString());
        this.setObjectId(in.readString());
    }
}
