package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class represents a surgical procedure.
 * Stores information about the surgical procedure.
 */
public class SurgicalProcedure implements IParcelable {
    private List<Provider> providers = new ArrayList<>();
    private String name = "";

    /**
     * Empty constructor.
     */
    public SurgicalProcedure() {
    }

    /**
     * Returns the first provider for this surgical procedure.
     *
     * @return The first provider for this surgical procedure, or null if there is none.
     */
    public Provider getFirstProvider() {
        // Returns null rather than throwing when the provider list is empty.
        return providers.size() > 0 ? providers.get(0) : null;
    }

    /**
     * Gets the name of this surgical procedure.
     *
     * @return The name of this surgical procedure.
     */
    public String getName() {
        return name;
    }

    /**
     * Reads child elements until the closing tag named by s, matching names case-insensitively via
     * Locale.US lowercasing.
     */
    @Override
    public void readFromXml(XmlPullParser xmlPullParser, String s) throws XmlPullParserException, IOException {
        int pullEvent = xmlPullParser.next();
        while (XmlUtils.isWithinElement(xmlPullParser, pullEvent, s)) {
            if (pullEvent == XmlPullParser.START_TAG) {
                switch (XmlUtils.getElementName(xmlPullParser).toLowerCase(Locale.US)) {
                    case "name":
                        name = xmlPullParser.nextText();
                        break;
                    case "providers":
                        // parseList consumes the whole Providers element and replaces the current
                        // list.
                        this.providers = XmlUtils.parseList(xmlPullParser, "Provider", "Providers", Provider.class).getItems();
                        break;
                }
            }
            pullEvent = xmlPullParser.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Providers and name are both parceled and read back in the same order.
        parcel.writeTypedList(providers);
        parcel.writeString(name);
    }

    /**
     * Constructor for creating a SurgicalProcedure object from a parcel.
     */
    public SurgicalProcedure(Parcel parcel) {
        parcel.readTypedList(providers, Provider.CREATOR);
        name = parcel.readString();
    }

    public static final Parcelable.Creator<SurgicalProcedure> CREATOR = new Parcelable.Creator<SurgicalProcedure>() {
        /**
         * Create a new instance of the Parcelable class, instantiating it
         * from the given Parcel whose data had previously been written by
         * {@link Parcelable#writeToParcel(Parcel, int)}.
         *
         * @param parcel The Parcel to read the object's data from.
         * @return Returns a new instance of the Parcelable class.
         */
        @Override
        public SurgicalProcedure createFromParcel(Parcel parcel) {
            return new SurgicalProcedure(parcel);
        }

        /**
         * Create a new array of the Parcelable class.
         *
         * @param size Size of the array.
         * @return Returns an array of the Parcelable class, with every entry
         * initialized to null.
         */
        @Override
        public SurgicalProcedure[] newArray(int size) {
            return new SurgicalProcedure[size];
        }
    };
}
