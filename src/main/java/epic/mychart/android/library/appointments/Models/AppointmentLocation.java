/*
 * Holds an appointment location's id, name, address, instructions and time zone. readFromXml fills
 * it from a server XML element, and the Parcel constructor fills it from a parcel. That
 * constructor must read the fields in the order writeToParcel writes them: id, name, instructions,
 * time zone, then address. getFormattedAddress turns the address lines into one display string.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.Address;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents a location for an appointment in the app.
 */
public class AppointmentLocation implements IParcelable {
    /**
     * Fields start as empty strings, an empty list or an empty Address, so a default-constructed
     * object returns non-null values before any tag is parsed.
     */
    private String id = "";
    private String name = "";
    private Address address = new Address();
    private final ArrayList<String> instructions = new ArrayList<>();
    private String timeZone = "";

    /**
     * Initialize default constructor for AppointmentLocation.
     */
    public AppointmentLocation() {}

    /**
     * Function that returns the placemark formatted with new lines if the android version is 26 and above,
     * otherwise separated by commas.
     *
     * @return the place mark formatted address or blank string if null.
     */
    public String getFormattedAddress() {
        if (address == null) {
            return "";
        }
        // String.join exists only from API 26 on. For the lines "1 Main St" and "Springfield" this
        // branch gives "1 Main St\nSpringfield", while the older branch gives "1 Main St,
        // Springfield".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return String.join("\n", address.getLines());
        }
        return StringUtilities.join(address.getLines(), ", ");
    }

    public String getTimeZone(){
        return timeZone;
    }

    public String getName(){ return name; }

    @Override
    public void readFromXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        for (int eventType = parser.next(); XmlUtils.shouldContinueParsing(parser, eventType, endTag); eventType = parser.next()) {
            if (eventType == XmlPullParser.START_TAG) {
                // Lowercasing with Locale.US makes tag matching case-insensitive without depending
                // on the device locale. Tags not listed in the switch are passed over.
                String tag = XmlUtils.getElementName(parser).toLowerCase(Locale.US);
                switch (tag) {
                    case "id":
                        id = parser.nextText();
                        break;
                    case "name":
                        name = parser.nextText();
                        break;
                    case "address":
                        this.address = new Address();
                        // A fresh Address replaces the current one, and its readFromXml gets
                        // "Address" as its end tag, the same pattern this method uses with its own
                        // endTag.
                        this.address.readFromXml(parser, "Address");
                        break;
                    case "instructions":
                        // The instructions list is handed over to be filled; the field is final,
                        // so the list object itself is never replaced.
                        XmlUtils.readStringList(parser, eventType, instructions, "Instructions");
                        break;
                    case "timezone":
                        timeZone = parser.nextText();
                        break;
                }
            }
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(name);
        parcel.writeStringList(instructions);
        parcel.writeString(timeZone);
        // Address is written last, and the Parcel constructor reads it last.
        parcel.writeParcelable(address, i);
    }

    /** Used to regenerate the AppointmentLocation object. */
    public static final Parcelable.Creator<AppointmentLocation> CREATOR = new Parcelable.Creator<AppointmentLocation>() {
        public AppointmentLocation createFromParcel(Parcel in) {
            return new AppointmentLocation(in);
        }

        public AppointmentLocation[] newArray(int size) {
            return new AppointmentLocation[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Constructor to initialize the AppointmentLocation object from the parcel.
     */
    public AppointmentLocation(Parcel in) {
        id = in.readString();
        name = in.readString();
        in.readStringList(instructions);
        timeZone = in.readString();
        // address.getClass() works here because the field initializer has already set address to a
        // new Address before this constructor body runs; the value read from the parcel then
        // replaces it.
        address = in.readParcelable(address.getClass().getClassLoader());
    }
}
