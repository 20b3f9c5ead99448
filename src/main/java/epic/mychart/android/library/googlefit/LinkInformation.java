/*
 * Holds two flags, whether this device is linked and whether that link is authorized, filled from
 * a server XML element by readFromXml and carried between Android components as a Parcelable.
 * readFromXml reads child elements until the parser leaves the parent element. writeToParcel and
 * the Parcel constructor must keep the two booleans in the same order.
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
 * Whether this device is linked to the patient's record for Google Fit syncing, and whether that
 * link is authorized.
 */
public class LinkInformation implements IParcelable {

    private boolean linked;
    private boolean authorized;

    public LinkInformation() { }

    public boolean isLinked() {
        return linked;
    }

    public void setLinked(boolean linked) {
        this.linked = linked;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    //region XML

    @Override
    public void readFromXml(XmlPullParser parser, String parent) throws XmlPullParserException, IOException {
        // Handles one parser event per pass; tag names are lowercased before matching, so
        // "IsLinked" and "islinked" both match, and unknown tags are skipped.
        do {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String tag = StringUtilities.toLowerCaseSafe(XmlUtils.getTagName(parser));
                switch (tag) {
                    case "islinked":
                        // Boolean.parseBoolean gives true only for "true" in any letter case;
                        // other text, including an empty element, gives false.
                        linked = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "isauthorized":
                        authorized = Boolean.parseBoolean(parser.nextText());
                        break;
                }
            }
            // The check follows the tag handling, so the loop stops once XmlUtils.isWithinTag
            // reports the parser has left the parent element.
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
        // Both flags go in one array; the Parcel constructor reads index 0 as linked and index 1
        // as authorized.
        dest.writeBooleanArray(new boolean[]{ linked, authorized });
    }

    public LinkInformation(Parcel in) {
        // The length must match the two flags writeToParcel writes.
        boolean[] values = new boolean[2];
        in.readBooleanArray(values);
        linked = values[0];
        authorized = values[1];
    }

    public static final Parcelable.Creator<LinkInformation> CREATOR = new Parcelable.Creator<LinkInformation>() {
        @Override
        public LinkInformation createFromParcel(Parcel in) {
            return new LinkInformation(in);
        }

        @Override
        public LinkInformation[] newArray(int size) {
            return new LinkInformation[size];
        }
    };

    //endregion
}
