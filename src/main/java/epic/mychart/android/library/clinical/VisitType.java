/*
 * Holds a visit type's id, name and index as strings, read from XML and carried as a Parcelable.
 * readFromXml or the Parcel constructor sets the fields, and writeToParcel writes them out in the
 * same order the constructor reads them.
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
 * Contains the visit type data
 */
public class VisitType implements IParcelable
{
    //region Members
    private String visitId = "";
    /**
     * Empty-string defaults keep a field non-null when its element is missing from the XML.
     */
    private String visitName = "";
    private String visitIndex = "";
    //endregion

    @Override
    public void readFromXml(@NonNull XmlPullParser parser, @NonNull String elementName) throws XmlPullParserException, IOException
    {
        String name;
        int event;

        event = parser.next();
        // Loops until the parser leaves elementName and acts only on start tags.
        while (XmlUtils.isInsideElement(parser, event, elementName))
        {
            if (event == XmlPullParser.START_TAG)
            {
                name = StringUtilities.toLowerCaseSafe(XmlUtils.getElementName(parser));

                // Element names are lower-cased first, so Id, Name and Index in any case fill
                // visitId, visitName and visitIndex, and other child elements are passed over.
                if (name.equals("id"))
                {
                    visitId = parser.nextText();
                }
                else if (name.equals("name"))
                {
                    visitName = parser.nextText();
                }
                else if (name.equals("index"))
                {
                    visitIndex = parser.nextText();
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
        // Values are read back by position, so this order must match the Parcel constructor: id,
        // name, index.
        out.writeString(visitId);
        out.writeString(visitName);
        out.writeString(visitIndex);
    }

    public static final Parcelable.Creator<VisitType> CREATOR = new Parcelable.Creator<VisitType>() {
        public VisitType createFromParcel(@NonNull Parcel in) {
            return new VisitType(in);
        }

        public VisitType[] newArray(int size) {
            return new VisitType[size];
        }
    };

    public VisitType(@NonNull Parcel in)
    {
        visitId = in.readString();
        visitName = in.readString();
        visitIndex = in.readString();
    }

    public VisitType() {}
    //endregion
}
