/*
 * Holds one flowsheet row's data type and unit, filled either from an XML pull parser or from a
 * Parcel. writeToParcel and the Parcel constructor must keep the same order, with the data type as
 * an int followed by the unit.
 */
package epic.mychart.android.library.googlefit;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.trackmyhealth.FlowsheetDataType;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class used to hold and retrieve data types and units for individual flowsheet rows.
 */
public class AllowedRowInformation implements IParcelable {

    /**
     * These defaults stay when the XML has no type or unit element, giving UNKNOWN and an empty
     * unit.
     */
    private FlowsheetDataType dataType = FlowsheetDataType.UNKNOWN;
    private String unit = "";

    public AllowedRowInformation() { }

    public FlowsheetDataType getDataType () {
        return dataType;
    }

    public String getUnit () {
        return unit;
    }

    //region XML

    @Override
    public void readFromXml(XmlPullParser parser, String parent) throws XmlPullParserException, IOException {
        // Each pass advances the parser first, and the loop stops when XmlUtils.shouldContinue
        // returns false for the event just read.
        do {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                // Tag names are lower-cased before matching, so Type, TYPE and type all reach the
                // same case.
                String name = StringUtilities.toLowerCaseSafe(XmlUtils.getTagName(parser));
                switch (name) {
                    case "type":
                        try {
                            // Text that is not an integer, such as "abc", leaves the earlier data
                            // type in place instead of failing the whole read.
                            dataType = FlowsheetDataType.toDataType(Integer.parseInt(parser.nextText()));
                        } catch (NumberFormatException e) {
                            // Keep the current data type.
                        }
                        break;
                    case "unit":
                        // The unit is taken as given, with no trimming.
                        unit = parser.nextText();
                        break;
                }
            }
            if (!XmlUtils.shouldContinue(parser, eventType, parent))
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
        // The type is stored as its int value and rebuilt with toDataType, the same conversion
        // used for the XML value.
        dest.writeInt(dataType.getValue());
        dest.writeString(unit);
    }

    /**
     * Reads the fields in the exact order writeToParcel wrote them.
     */
    public AllowedRowInformation(Parcel in) {
        dataType = FlowsheetDataType.toDataType(in.readInt());
        unit = in.readString();
    }

    public static final Parcelable.Creator<AllowedRowInformation> CREATOR = new Parcelable.Creator<AllowedRowInformation>() {
        @Override
        public AllowedRowInformation createFromParcel(Parcel in) {
            return new AllowedRowInformation(in);
        }

        @Override
        public AllowedRowInformation[] newArray(int size) {
            return new AllowedRowInformation[size];
        }
    };

    //endregion
}
