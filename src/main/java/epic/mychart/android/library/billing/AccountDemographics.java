/*
 * Carries an account's address, city, postal code and list of phone numbers across a Parcel.
 * writeToParcel writes the three strings and then the list. The Parcel constructor, reached
 * through CREATOR, reads them back in the same order and fills a fresh ArrayList with the phone
 * numbers.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AccountDemographics implements IParcelable
{
    @Override
    public void readFromXml(XmlPullParser parser, String tag) throws XmlPullParserException, IOException
    {

    }

    private String address;
    private String city;
    private String postalCode;
    /**
     * Only assigned by the Parcel constructor; none of the setters touch it.
     */
    private List<String> phoneNumbers;

    public AccountDemographics()
    {

    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }


    @Override
    public int describeContents(){return 0;}
    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeString(address);
        parcel.writeString(city);
        parcel.writeString(postalCode);
        // Written last, after the three strings, to match the read order in the Parcel
        // constructor.
        parcel.writeList(phoneNumbers);
    }

    public static final Parcelable.Creator<AccountDemographics> CREATOR = new Parcelable.Creator<AccountDemographics>() {

        @Override
        public AccountDemographics createFromParcel(Parcel parcel)
        {
            return new AccountDemographics(parcel);
        }

        @Override
        public AccountDemographics[] newArray(int size)
        {
            return new AccountDemographics[size];
        }
    };

    public AccountDemographics(Parcel parcel)
    {
        // Reads go through the setters in exactly the write order: address, city, postal code,
        // then the list.
        setAddress(parcel.readString());
        setCity(parcel.readString());
        setPostalCode(parcel.readString());
        // readStringList fills an existing list rather than returning one, so the list has to be
        // created before the call.
        phoneNumbers = new ArrayList<>();
        parcel.readStringList(phoneNumbers);
    }
}
