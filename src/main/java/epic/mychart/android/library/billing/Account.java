/*
 * Holds one billing account's id, patient name and service-area id and name, filled either from an
 * XML element through readFromXml or from a Parcel. readFromXml walks the element's children and
 * passes each recognised child's text to a setter. writeToParcel and the Parcel constructor carry
 * the four strings in one fixed order, and CREATOR rebuilds instances through that constructor.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Account implements IParcelable
{
    private String id;
    private String patientName;
    private String serviceAreaName;
    private String serviceAreaId;

    public Account() { }

    public String getId() { return id; }

    public String getPatientName() { return patientName; }

    public String getServiceAreaName() {
        return serviceAreaName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPatientName(String name) {
        this.patientName = name;
    }

    public void setServiceAreaId(String serviceAreaId) {
        this.serviceAreaId = serviceAreaId;
    }

    public void setServiceAreaName(String serviceAreaName) {
        this.serviceAreaName = serviceAreaName;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String tag) throws XmlPullParserException, IOException
    {
        // Steps past the current start tag first so the loop sees the children; the loop ends once
        // XmlUtils.shouldContinue reports that parsing for the given tag is done.
        int eventType = parser.next();
        while (XmlUtils.shouldContinue(parser, eventType, tag))
        {
            if(eventType == XmlPullParser.START_TAG)
            {
                // Lower-casing with Locale.US makes matching case-insensitive and independent of
                // the device locale, so "PatientName" and "PATIENTNAME" both reach setPatientName;
                // unrecognised elements fall through and are stepped over by parser.next().
                String name = XmlUtils.getElementName(parser).toLowerCase(Locale.US);

                if (name.equals("patientname"))
                {
                    // nextText reads the element's text and leaves the parser on its end tag, so
                    // the following parser.next() moves on to the next sibling.
                    setPatientName(parser.nextText());
                }
                else if (name.equals("id"))
                {
                    setId(parser.nextText());
                }
                else if (name.equals("serviceareaname"))
                {
                    setServiceAreaName(parser.nextText());
                }
                else if (name.equals("serviceareaid"))
                {
                    setServiceAreaId(parser.nextText());
                }
            }

            eventType = parser.next();
        }
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString()
    {
        // The string form is just the id, which is null when no id was set.
        return id;
    }


    //**********************************************
    //********* IPARCELABLE METHODS ****************
    //**********************************************
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Order is id, patient name, service-area id, service-area name; the Parcel constructor
        // reads in the same order, and swapping two lines on only one side would silently exchange
        // those values.
        dest.writeString(id);
        dest.writeString(patientName);
        dest.writeString(serviceAreaId);
        dest.writeString(serviceAreaName);
    }

    public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {

        @Override
        public Account createFromParcel(Parcel parcel)
        {
            return new Account(parcel);
        }

        @Override
        public Account[] newArray(int size)
        {
            return new Account[size];
        }
    };

    public Account(Parcel parcel)
    {
        id = parcel.readString();
        patientName = parcel.readString();
        serviceAreaId = parcel.readString();
        serviceAreaName = parcel.readString();
    }
}
