/*
 * Holds one allergy entry read from server XML and carried between Android components as a
 * Parcelable. readFromXml fills the fields from child tags, and isFlagged marks entries whose
 * first organization is external. getInlineEducation builds an education source whose key and
 * availability depend on that flag, the name and the id. Parcelling keeps date, name, reactions,
 * id, type, update comments and update status. Organizations are not written, so a restored object
 * has an empty list and is not flagged.
 */
package epic.mychart.android.library.healthsummary;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.inlineeducation.InlineEducationContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Allergy implements IParcelable
{
    private Date date;
    private String name;
    /**
     * Initialized at declaration so the parcel constructor can read reactions into an already
     * existing list.
     */
    private List<String> reactions = new ArrayList<>();
    private String id;
    /**
     * Starts as UNKNOWN and stays so when the XML has no type tag or a blank one.
     */
    private AllergyType type = AllergyType.UNKNOWN;
    private List<OrganizationInfo> organizations;
    private String updateComments;
    private int updateStatus;

    /**
     * ctor
     */
    public Allergy()
    {
        organizations = new ArrayList<>();
    }

    public IInlineEducationSource getInlineEducation() {
        return new IInlineEducationSource() {
            @Override
            public String getSourceName() {
                return id;
            }

            @Override
            public InlineEducationContextProvider.InlineEducationType getEducationType() {
                return InlineEducationContextProvider.InlineEducationType.ALLERGIES;
            }

            @Override
            public String getSourceKey() {
                // A blank name gives an empty key, and so does a non-flagged entry with an id,
                // which is identified through getSourceName instead. Example: unflagged, id "A1",
                // name "Peanut" yields key "" and source name "A1", while a flagged entry named
                // "Peanut" yields key "Peanut".
                if (StringUtils.isBlank(getName())) {
                    return "";
                } else if (!isFlagged() && !(StringUtils.isBlank(id))) {
                    return "";
                }
                return getName();
            }

            @Override
            public boolean isAvailable() {
                // By Java precedence this reads as (not flagged and both id and name blank) or
                // (flagged and name blank). Either case is unavailable; otherwise the provider's
                // setting for ALLERGIES decides.
                if (!(isFlagged()) && (StringUtils.isBlank(id) && StringUtils.isBlank(getName())) || isFlagged() && StringUtils.isBlank(getName())) {
                    return false;
                }
                return InlineEducationContextProvider.getInstance().isTypeEnabled(getEducationType());
            }
        };
    }

    /**
     * Gets type of this Allergy
     *
     * @return type
     */
    public AllergyType getType()
    {
        return type;
    }

    /**
     * @return The organizations orgInfos tied to this allergy.
     */
    public List<OrganizationInfo> getOrganizations()
    {
        return organizations;
    }

    /**
     * @return The reactions tied to this allergy.
     */
    public List<String> getReactions()
    {
        return reactions;
    }

    /**
     * @return True if this allergy is from an external origin.
     */
    public boolean isFlagged()
    {
        // Only the first organization's external flag is checked, and an empty list counts as not
        // flagged.
        return getOrganizations().size() > 0 && getOrganizations().get(0).getExternal();
    }

    /**
     * Sets date for this allergy.
     *
     * @param date date
     */
    public void setDate(Date date)
    {
        this.date = date;
    }

    /**
     * Returns the name for this allergy.
     *
     * @return name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the name for this allergy.
     *
     * @param name name
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readFromXml(XmlPullParser xpp, String outerTag) throws XmlPullParserException, IOException
    {
        // Reads events until XmlUtils reports leaving outerTag. Tag names are lowercased before
        // the switch, so matching ignores case, and start tags not listed are passed over.
        for (int eventType = xpp.next(); XmlUtils.isInsideTag(xpp, eventType, outerTag); eventType = xpp.next())
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                String tagName = XmlUtils.getTagName(xpp);
                tagName = StringUtils.toLowerInvariant(tagName);
                switch (tagName)
                {
                    case "orginfo":
                        setOrganizations(
                                XmlUtils.parseList(xpp, "OrganizationInfo", "orgInfo", OrganizationInfo.class).getItems());
                        break;
                    case "name":
                        setName(xpp.nextText());
                        break;
                    case "date":
                        setDate(DateUtil.parseDate(xpp.nextText()));
                        break;
                    case "reactions":
                        ArrayList<String> reactions = new ArrayList<>();
                        // Reactions are collected into a fresh list that then replaces the field.
                        XmlUtils.readStringList(xpp, eventType, reactions, "Reactions");
                        setReactions(reactions);
                        break;
                    case "id":
                        this.id = xpp.nextText();
                        break;
                    case "type":
                        String typeString = xpp.nextText();
                        if (!StringUtils.isBlank(typeString))
                        {
                            // The numeric text maps through AllergyType.getType, so a number with
                            // no matching constant becomes UNKNOWN. For example, "4" gives
                            // ENVIRONMENTAL and "42" gives UNKNOWN.
                            this.type = AllergyType.getType(Integer.valueOf(typeString));
                        }
                        break;
                    case "updatecomments":
                        this.updateComments = xpp.nextText();
                        break;
                    case "updatestatus":
                        String statusString = xpp.nextText();
                        if (!StringUtils.isBlank(statusString))
                        {
                            // A blank status leaves updateStatus at its default of 0.
                            this.updateStatus = Integer.valueOf(statusString);
                        }
                        break;
                }
            }
        }
    }

    /**
     * sets list of OrgInfos for this class
     *
     * @param organizations list of OrgInfos
     */
    public void setOrganizations(List<OrganizationInfo> organizations)
    {
        this.organizations = organizations;
    }

    /**
     * Sets reactions list.
     *
     * @param reactions list.
     */
    public void setReactions(List<String> reactions)
    {
        this.reactions = reactions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // A null date is written as -1, which the parcel constructor treats as no date. The write
        // order here must match the read order there.
        dest.writeLong(date == null ? -1 : date.getTime());
        dest.writeString(name);
        dest.writeStringList(reactions);
        dest.writeString(id);
        // The type is stored as its numeric value and mapped back with AllergyType.getType.
        dest.writeInt(type.getValue());
        dest.writeString(updateComments);
        dest.writeInt(updateStatus);
    }

    /**
     * CREATOR object
     */
    public static final Parcelable.Creator<Allergy> CREATOR = new Parcelable.Creator<Allergy>()
    {
        @Override
        public Allergy createFromParcel(Parcel source)
        {
            return new Allergy(source);
        }

        @Override
        public Allergy[] newArray(int size)
        {
            return new Allergy[size];
        }
    };

    /**
     * Constructs a new allergy from the given parcel data.
     *
     * @param source The parcel from which to derive an allergy.
     */
    public Allergy(Parcel source)
    {
        long timeLongValue = source.readLong();
        if (timeLongValue != -1)
        {
            date = new Date(timeLongValue);
        }
        name = source.readString();
        source.readStringList(reactions);
        id = source.readString();
        type = AllergyType.getType(source.readInt());
        updateComments = source.readString();
        updateStatus = source.readInt();
        // Organizations are never parceled, so they restart empty and isFlagged returns false
        // after a restore.
        organizations = new ArrayList<>();
    }
}
