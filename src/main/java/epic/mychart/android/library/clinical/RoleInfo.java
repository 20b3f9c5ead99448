/*
 * Describes a provider's role as three nested objects: a relationship and a specialty as Category,
 * and a PCP type as PcpType. readFromXml builds each one by handing the parser to that type's own
 * readFromXml with the element's name. The Gson annotations give the JSON names for the same
 * fields. The Parcel methods write and read the three objects in the same fixed order, and any of
 * them may be null.
 */
package epic.mychart.android.library.clinical;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Contains role info data
 */
public class RoleInfo implements IParcelable
{
    //region Members
    @SerializedName("Relationship")
    private Category relationship;

    /**
     * Gson maps the JSON name "PCPType" onto this field.
     */
    @SerializedName("PCPType")
    private PcpType pcpType;

    @SerializedName("Specialty")
    private Category specialty;
    //endregion

    /**
     * Gets object containing PCP type information.
     * @return Object containing PCP type information.
     */
    public PcpType getPcpType() {
        return pcpType;
    }

    /**
     * Gets object containing relationship information.
     * @return Object containing relationship information.
     */
    public Category getRelationship() { return relationship; }

    /**
     * Gets object containing specialty information.
     * @return Object containing specialty information.
     */
    public Category getSpecialty() { return specialty; }

    @Override
    public void readFromXml(@NonNull XmlPullParser parser, @NonNull String elementName) throws XmlPullParserException, IOException
    {
        String name;
        int event;

        event = parser.next();
        // Loops until the parser leaves elementName; child elements other than the three below are
        // passed over.
        while (XmlUtils.isInsideElement(parser, event, elementName))
        {
            if (event == XmlPullParser.START_TAG)
            {
                name = StringUtilities.toLowerCaseSafe(XmlUtils.getElementName(parser));

                // Names are matched in lower case, but each nested parser gets the element's usual
                // casing as its end marker. Each object is built in full before it is assigned,
                // and a repeated element replaces the earlier one.
                if (name.equals("relationship"))
                {
                    Category relationship = new Category();
                    relationship.readFromXml(parser, "Relationship");
                    this.relationship = relationship;
                }
                else if (name.equals("pcptype"))
                {
                    PcpType pcpType = new PcpType();
                    pcpType.readFromXml(parser, "PCPType");
                    this.pcpType = pcpType;
                }
                else if (name.equals("specialty"))
                {
                    Category specialty = new Category();
                    specialty.readFromXml(parser, "Specialty");
                    this.specialty = specialty;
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
        // A field stays null when its element was absent, and writeParcelable writes a null marker
        // for it that readParcelable returns as null. The order here must match the Parcel
        // constructor.
        out.writeParcelable(relationship, flags);
        out.writeParcelable(pcpType, flags);
        out.writeParcelable(specialty, flags);
    }

    public static final Parcelable.Creator<RoleInfo> CREATOR = new Parcelable.Creator<RoleInfo>() {
        public RoleInfo createFromParcel(@NonNull Parcel in) {
            return new RoleInfo(in);
        }

        public RoleInfo[] newArray(int size) {
            return new RoleInfo[size];
        }
    };

    public RoleInfo(@NonNull Parcel in)
    {
        // Reads the fields back in the order writeToParcel wrote them: relationship, pcpType,
        // specialty.
        relationship = in.readParcelable(Category.class.getClassLoader());
        pcpType = in.readParcelable(Category.class.getClassLoader());
        specialty = in.readParcelable(Category.class.getClassLoader());
    }

    public RoleInfo() {}

    /**
     * Builds a role from a relationship and a specialty only, so pcpType stays null.
     */
    public RoleInfo(Category relationship, Category specialty)
    {
        this.relationship = relationship;
        this.specialty = specialty;
    }
    //endregion
}
