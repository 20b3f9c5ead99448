/*
 * Carries a patient's email address and phone number, read from a server XML reply and passed
 * between Android components in a Parcel. readFromXml sets the two fields from their child
 * elements. writeToParcel and the Parcel constructor use the same order: email, then phone.
 */
package epic.mychart.android.library.accountsettings;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetPatientPreferencesResponse implements IParcelable
{

    ///////////////////////
    ///// Fields /////////
    ///////////////////////

    private String emailAddress;
    private String phoneNumber;

    ///////////////////////
    ///// Constructor /////
    ///////////////////////

    public GetPatientPreferencesResponse()
    {
    }

    ///////////////////////
    ///// Accessors ///////
    ///////////////////////

    public String getEmailAddress()
    {
        return emailAddress;
    }
    public String getPhoneNumber() {
        return phoneNumber;
    }

    ///////////////////////
    ///// Overrides ///////
    ///////////////////////

    @Override
    public void readFromXml(XmlPullParser parser, String parent) throws XmlPullParserException, IOException
    {
        int event = parser.next();
        while (XmlUtils.isInsideElement(parser, event, parent)) {
            // Only start tags are examined. Text, end tags and unrecognised elements are stepped
            // over by the parser.next() at the bottom of the loop.
            if (event == XmlPullParser.START_TAG) {
                // Lower-casing lets EmailAddress and emailaddress match alike.
                String tag = StringUtilities.toLowerCaseSafe(XmlUtils.getTagName(parser));
                if (tag.equals("emailaddress")) {
                    // Text is stored as read, without trimming; a field whose element is absent
                    // stays null.
                    this.emailAddress = parser.nextText();
                }
                else if (tag.equals("phonenumber"))
                {
                    this.phoneNumber = parser.nextText();
                }

            }

            event = parser.next();
        }
    }

    ///////////////////////
    ///// IParcelable /////
    ///////////////////////

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor below. writeString accepts null, so unset
        // fields come back as null after the round trip.
        dest.writeString(this.emailAddress);
        dest.writeString(this.phoneNumber);
    }

    public GetPatientPreferencesResponse(Parcel in) {
        this.emailAddress = in.readString();
        this.phoneNumber = in.readString();
    }

    public static final Creator<GetPatientPreferencesResponse> CREATOR = new Creator<GetPatientPreferencesResponse>() {
        @Override
        public GetPatientPreferencesResponse createFromParcel(Parcel source) {return new GetPatientPreferencesResponse(source);}
        @Override
        public GetPatientPreferencesResponse[] newArray(int size) {return new GetPatientPreferencesResponse[size];}
    };
}
