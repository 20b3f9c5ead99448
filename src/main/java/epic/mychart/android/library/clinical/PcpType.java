/*
 * Holds one PCP type record of three strings, pcpGeneral, name and value, read from XML and
 * carried as a Parcelable. RoleInfo creates one when it parses a PCPType element. readFromXml
 * fills the fields, and writeToParcel and the Parcel constructor carry them in the same order.
 */
package epic.mychart.android.library.clinical;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Contains general pcp type data
 */
public class PcpType implements IParcelable
{
    //region Members
    private String pcpGeneral = "";
    /**
     * Empty-string defaults mean that a record missing either element still returns "" rather than
     * null from getName and getValue.
     */
    private String name = "";
    private String value = "";
    //endregion

    /**
     * Gets value of this pcp type.
     * @return Value of this pcp type.
     */
    public String getValue() { return value; }

    /**
     * The PCP type's id is its value, for example "1" for a primary care provider.
     */
    public String getId() { return getValue(); }

    /**
     * Gets name of this pcp type.
     * @return Name of this pcp type.
     */
    public String getName() { return name; }

    @Override
    public void readFromXml(@NonNull XmlPullParser parser, @NonNull String elementName) throws XmlPullParserException, IOException
    {
        String name;
        int event;

        event = parser.next();
        // Loops until the parser leaves elementName and reads text only at start tags.
        while (XmlUtils.isInsideElement(parser, event, elementName))
        {
            if (event == XmlPullParser.START_TAG)
            {
                name = StringUtilities.toLowerCaseSafe(XmlUtils.getElementName(parser));

                // Names are compared after lower-casing, so "Name" and "NAME" both match, and any
                // other child element is passed over.
                if (name.equals("pcpgeneral"))
                {
                    pcpGeneral = parser.nextText();
                }
                else if (name.equals("name"))
                {
                    this.name = parser.nextText();
                }
                else if (name.equals("value"))
                {
                    this.value = parser.nextText();
                }
            }

            event = parser.next();
        }
    }

    //region IParcelable Implementation
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel out, int flags)
    {
        // Writes pcpGeneral, name and value in that order, which the Parcel constructor must read
        // back in the same order.
        out.writeString(pcpGeneral);
        out.writeString(name);
        out.writeString(value);
    }

    public static final Parcelable.Creator<PcpType> CREATOR = new Parcelable.Creator<PcpType>() {
        public PcpType createFromParcel(@NonNull Parcel in) {
            return new PcpType(in);
        }

        public PcpType[] newArray(int size) {
            return new PcpType[size];
        }
    };

    public PcpType(@NonNull Parcel in)
    {
        pcpGeneral = in.readString();
        name = in.readString();
        value = in.readString();
    }

    public PcpType() {}
    //endregion
}
