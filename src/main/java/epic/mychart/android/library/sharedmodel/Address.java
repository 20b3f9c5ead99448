/*
 * Models a postal address that is filled either by walking an XML subtree or by reading a Parcel,
 * and is turned into display text by toString. The four Category parts are created empty up front
 * and then filled in place, while the city, house number, ZIP and address lines are plain strings.
 * writeToParcel and the Parcel constructor must handle the eight fields in the same order, or the
 * values come back shifted into the wrong fields.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Address model for representing a location's address
 *
 */
public class Address implements IParcelable {

    //Members
    private final Category country;
    private final Category county;
    private final Category district;
    private String city = "";
    private String houseNumber = "";
    /**
     * Final list, so XML and Parcel reads append into it rather than replacing it.
     */
    private final ArrayList<String> lines = new ArrayList<>();
    private final Category state;
    private String zip = "";

    /**
     * Default constructor
     */
    public Address() {
        country = new Category();
        county = new Category();
        district = new Category();
        state = new Category();
    }

    /**
     * Returns the live list, so a caller's changes alter this address and its toString output.
     */
    public ArrayList<String> getLines() {
        return lines;
    }

    /**
     * Sets the city part of the address
     * @param city : The city to set
     */
    private void setCity(String city) {
        this.city = city;
    }

    /**
     * Sets the address's house number
     * @param houseNumber : The house number to set
     */
    private void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    /**
     * Sets the zip part of the address
     * @param zip : The zip to set
     */
    private void setZip(String zip) {
        this.zip = zip;
    }

    @Override
    public void readFromXml(XmlPullParser xpp, String parentTag) throws XmlPullParserException, IOException {
        String tag;
        // Reads the first event after the parent's start tag, then loops event by event until
        // XmlUtils.shouldContinueParsing reports the end of parentTag.
        int event = xpp.next();

        while (XmlUtils.shouldContinueParsing(xpp, event, parentTag)){
            if (event == XmlPullParser.START_TAG) {
                tag = XmlUtils.getTagName(xpp);
                // Tag names are matched case-sensitively here; an unrecognized tag is not skipped
                // as a unit, its inner events simply pass through the loop.
                if(tag.equals("City"))
                    this.setCity(xpp.nextText());
                else if (tag.equals("HouseNumber"))
                    this.setHouseNumber(xpp.nextText());
                else if(tag.equals("ZIP"))
                    this.setZip(xpp.nextText());
                else if (tag.equals("Country"))
                    country.readFromXml(xpp, "Country");
                else if(tag.equals("County"))
                    county.readFromXml(xpp, "County");
                else if (tag.equals("District"))
                    district.readFromXml(xpp, "District");
                else if (tag.equals("State"))
                    state.readFromXml(xpp, "State");
                else if(tag.equals("Lines"))
                    XmlUtils.readStringList(xpp, event, lines, "Lines");
            }

            event = xpp.next();
        }
    }

    /**
     * Returns a string representation of an address: the address lines,
     * each on its own line, followed by "City, State Zip"
     */
    @Override
    public String toString() {

        StringBuilder addrLn = new StringBuilder();
        StringBuilder addrLine2 = new StringBuilder();

        for (String line : lines) {
            addrLn.append(line.trim()).append("\n");
        }

        // Capitalizes only the first letter, so "NEW YORK" becomes "New york"; a city of zero or
        // one character is appended unchanged.
        addrLine2.append(city.length() > 1 ? city.substring(0, 1).toUpperCase() + city.substring(1).toLowerCase() : city);
        addrLine2.append(", ");
        addrLine2.append(state.getName());
        addrLine2.append(" ");
        addrLine2.append(zip);

        // With an empty city the builder begins with ", "; for state name MA and zip 02110, ", MA
        // 02110" becomes "MA 02110".
        if (addrLine2.charAt(0) == ','){
            // There is no city, so drop the leading separator
            addrLine2.delete(0, 2);
        }

        String line2String = addrLine2.toString().trim();
        // When city, state name and zip are all blank the second line is dropped: with no address
        // lines the result is empty, otherwise only the trailing newline after the last line is
        // removed, so "1 Main St" plus newline becomes "1 Main St".
        if (StringUtils.isBlank(line2String)) {
            if (StringUtils.isBlank(addrLn.toString())){
                return "";
            }
            addrLn.delete(addrLn.length() - 1, addrLn.length());
        } else {
            addrLn.append(addrLine2.toString().trim());
        }

        return addrLn.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the Parcel format; the Parcel constructor reads city, country,
        // county, district, house number, lines, state and zip in exactly this sequence.
        dest.writeString(city);
        dest.writeParcelable(country, flags);
        dest.writeParcelable(county, flags);
        dest.writeParcelable(district, flags);
        dest.writeString(houseNumber);
        dest.writeStringList(lines);
        dest.writeParcelable(state, flags);
        dest.writeString(zip);
    }

    public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        public Address[] newArray(int size) {
            return new Address[size];
        }
    };

    public Address(Parcel in) {
        // Category's class loader lets the nested Category parcelables be instantiated.
        ClassLoader cl = Category.class.getClassLoader();
        city = in.readString();
        country = in.readParcelable(cl);
        county = in.readParcelable(cl);
        district = in.readParcelable(cl);
        houseNumber = in.readString();
        in.readStringList(lines);
        state = in.readParcelable(cl);
        zip = in.readString();
    }

}
