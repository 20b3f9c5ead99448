/*
 * Holds an id and a name that Offer keeps as its responding user, read from XML child elements ID
 * and Name in any letter case and copied through a Parcel as two strings.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RespondingMyChartUser implements IParcelable
{
    private String id;
    private String name;

    public RespondingMyChartUser()
    {

    }

    public void setId(String id)
    {
        this.id = id;
    }
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public void readFromXml(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException
    {
        // Only ID and Name children are kept; each is read with nextText and stored through its
        // setter, so an absent element leaves its field null.
        for (int event = xpp.next(); XmlUtils.isWithinElement(xpp, event, elementName); event = xpp.next())
        {
            if (event == XmlPullParser.START_TAG)
            {
                String eleName = XmlUtils.getElementName(xpp);
                if (eleName.equalsIgnoreCase("ID"))
                {
                    setId(xpp.nextText());
                }
                else if (eleName.equalsIgnoreCase("Name"))
                {
                    setName(xpp.nextText());
                }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id then name; the Parcel constructor reads them in that same order, so both sides must
        // change together.
        dest.writeString(id);
        dest.writeString(name);
    }

    public static final Parcelable.Creator<RespondingMyChartUser> CREATOR = new Parcelable.Creator<RespondingMyChartUser>() {
        public RespondingMyChartUser createFromParcel(Parcel source) {
            return new RespondingMyChartUser(source);
        }

        public RespondingMyChartUser[] newArray(int size) {
            return new RespondingMyChartUser[size];
        }
    };

    public RespondingMyChartUser(Parcel parcel)
    {
        this();
        id = parcel.readString();
        name = parcel.readString();
    }

    public String getName() {
        return name;
    }
}
