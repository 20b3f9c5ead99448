/*
 * Holds a diagnosis name and object id, filled from XML Name and ObjectID tags or from a Parcel.
 * It has setters and a toString that returns the name, but no getters. The parcel form is two
 * strings, name then object id, written and read in that same order.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Diagnosis implements IParcelable {
    private String name;
    private String objectId;

    /**
     * Initialize default constructor for Diagnosis.
     */
    public Diagnosis() {
    }

    public void setObjectId(String id) {
        this.objectId = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        for (int eventType = parser.next(); XmlUtils.shouldContinueParsing(parser, eventType, endTag); eventType = parser.next()) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagText = XmlUtils.getElementName(parser);
                // Tags match ignoring case, so "name" and "NAME" both set the name; other tags are
                // skipped.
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
        // Null when no Name tag was read.
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these two strings in this same order.
        dest.writeString(name);
        dest.writeString(objectId);
    }

    public static final Parcelable.Creator<Diagnosis> CREATOR = new Parcelable.Creator<Diagnosis>() {
        public Diagnosis createFromParcel(Parcel in) {
            return new Diagnosis(in);
        }

        public Diagnosis[] newArray(int size) {
            return new Diagnosis[size];
        }
    };

    public Diagnosis(Parcel in) {
        this.name = in.readString();
        this.objectId = in.readString();
    }
}
