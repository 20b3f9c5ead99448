/*
 * Holds one linked device's id, display name, Android flag and last connected date, parsed from
 * the server's XML and passed between Android components as a Parcelable. The strings start empty,
 * so a device whose XML lacks an element gives "" rather than null from its getters. readFromXml
 * fills only the fields whose elements appear. writeToParcel and the Parcel constructor must keep
 * the same field order.
 */
package epic.mychart.android.library.googlefit;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A device linked to the patient's health data (this phone or another one), as the server lists it.
 */
public class LinkedDevice implements IParcelable {

    private String id = "";
    private String name = "";
    private boolean android;
    private String lastConnectedDate = "";

    public LinkedDevice() { }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * True when the device syncs through Google Fit on Android.
     */
    public boolean isAndroid() {
        return android;
    }

    /**
     * The date the device last sent data, as the server formats it for display.
     */
    public String getLastConnectedDate() {
        return lastConnectedDate;
    }

    //region XML

    @Override
    public void readFromXml(XmlPullParser parser, String parent) throws XmlPullParserException, IOException {
        // Handles one parser event per pass, matching lowercased tag names, until
        // XmlUtils.isWithinTag reports the parser has left the parent element.
        do {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String tag = StringUtilities.toLowerCaseSafe(XmlUtils.getTagName(parser));
                switch (tag) {
                    case "id":
                        id = parser.nextText();
                        break;
                    case "name":
                        name = parser.nextText();
                        break;
                    case "isandroid":
                        // Only "true", in any letter case, sets the flag; any other text clears
                        // it.
                        android = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "lastconnecteddate":
                        lastConnectedDate = parser.nextText();
                        break;
                }
            }
            if (!XmlUtils.isWithinTag(parser, eventType, parent))
                break;
        } while (true);
    }

    //endregion

    //region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is id, name, the flag array, then the date; the Parcel constructor reads in
        // this order, so both must change together.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeBooleanArray(new boolean[]{ android });
        dest.writeString(lastConnectedDate);
    }

    public LinkedDevice(Parcel in) {
        id = in.readString();
        name = in.readString();
        // The flag travels as a one-element boolean array, so this array must hold exactly one
        // entry.
        boolean[] androidArray = new boolean[1];
        in.readBooleanArray(androidArray);
        android = androidArray[0];
        lastConnectedDate = in.readString();
    }

    public static final Parcelable.Creator<LinkedDevice> CREATOR = new Parcelable.Creator<LinkedDevice>() {
        @Override
        public LinkedDevice createFromParcel(Parcel in) {
            return new LinkedDevice(in);
        }

        @Override
        public LinkedDevice[] newArray(int size) {
            return new LinkedDevice[size];
        }
    };

    //endregion
}
