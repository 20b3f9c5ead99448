/*
 * Holds one order from a visit as five strings, filled from XML child elements by readFromXml and
 * copied through a Parcel. The reader matches child names case-insensitively and stores each
 * through its setter, so an element that never appears leaves its field null. writeToParcel and
 * the Parcel constructor move the strings in the same sequence, name, object id, code type,
 * procedure code, type, and must stay aligned.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Order implements IParcelable
{
    private String name;
    private String objectId;
    private String codeType;
    private String procedureCode;
    private String type;

    public Order()
    {
    }

    public void setCodeType(String codeType)
    {
        this.codeType = codeType;
    }

    public void setObjectId(String objectId)
    {
        this.objectId = objectId;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setProcedureCode(String procedureCode)
    {
        this.procedureCode = procedureCode;
    }

    public void setType(String type)
    {
        this.type = type;
    }


    @Override
    public void readFromXml(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException
    {
        // Each matched START_TAG is consumed with nextText, which leaves the parser on that
        // element's end tag before the loop calls next again.
        for (int event = xpp.next(); XmlUtils.isWithinElement(xpp, event, elementName); event = xpp.next())
        {
            if (event == XmlPullParser.START_TAG) {
                String eleName = XmlUtils.getElementName(xpp);
                if (eleName.equalsIgnoreCase("Name"))
                {
                    setName(xpp.nextText());
                }
                else if (eleName.equalsIgnoreCase("ObjectID"))
                {
                    setObjectId(xpp.nextText());
                }
                else if (eleName.equalsIgnoreCase("CodeType"))
                {
                    setCodeType(xpp.nextText());
                }
                else if (eleName.equalsIgnoreCase("ProcedureCode"))
                {
                    setProcedureCode(xpp.nextText());
                }
                else if (eleName.equalsIgnoreCase("Type"))
                {
                    setType(xpp.nextText());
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
        dest.writeString(name);
        dest.writeString(objectId);
        dest.writeString(codeType);
        dest.writeString(procedureCode);
        dest.writeString(type);
    }

    public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel source) {
            return new Order(source);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    public Order(Parcel parcel)
    {
        name = parcel.readString();
        objectId = parcel.readString();
        codeType = parcel.readString();
        procedureCode = parcel.readString();
        type = parcel.readString();
    }
}
