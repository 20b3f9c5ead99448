/*
 * Models one health issue parsed from server XML, with optional coded identifiers and organization
 * info. After readFromXml fills the name, date, id, codes and organizations, selectPrimaryCode can
 * pick a primary code for externally flagged issues. getInlineEducation uses that code, the flag,
 * the id and the name to choose an education type, key and availability. Parcelling carries only
 * the name and date.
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
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class that represents an individual Health Issue
 */
public class HealthIssue implements IParcelable
{
    private String name;
    private Date date;
    private List<HealthIssueCode> codes;
    private HealthIssueCode primaryCode;
    private String id;
    private List<OrganizationInfo> organizations;

    public HealthIssue()
    {
        // Defaults the date to the epoch rather than null; the parcel constructor instead leaves
        // it null when -1 was written.
        date = new Date(0);
        organizations = new ArrayList<>();
    }

    /**
     * This needs codes and organizations already set, since it reads both, so call it after
     * readFromXml. Non-flagged issues and empty code lists leave primaryCode unchanged. Otherwise
     * the first code passing isValid wins, and later valid codes are ignored.
     */
    public void selectPrimaryCode()
    {
        if (codes == null || codes.size() == 0)
        {
            return;
        }

        if (!isFlagged())
        {
            return;
        }

        for (HealthIssueCode code : codes)
        {
            if (code.isValid())
            {
                primaryCode = code;
                return;
            }
        }
    }

    public Date getDate()
    {
        return date;
    }

    public IInlineEducationSource getInlineEducation() {
        return new IInlineEducationSource() {
            @Override
            public String getSourceName() {
                return getId();
            }

            @Override
            public InlineEducationContextProvider.InlineEducationType getEducationType() {
                // Non-flagged issues with an id, and flagged issues with a primary code, use
                // DIAGNOSES. Everything else, such as a flagged issue without a valid code, falls
                // back to KEYWORD_DIAGNOSES.
                if ((!isFlagged() && !(StringUtils.isBlank(getId()))) || (isFlagged() && primaryCode != null)) {
                    return InlineEducationContextProvider.InlineEducationType.DIAGNOSES;
                }
                return InlineEducationContextProvider.InlineEducationType.KEYWORD_DIAGNOSES;
            }

            @Override
            public String getSourceKey() {
                if (StringUtils.isBlank(getName())) {
                    return "";
                }
                // With a primary code, the key joins the name, code id and code system with
                // carets; for example, name "Asthma", id "J45" and system 3 give "Asthma^J45^3". A
                // non-flagged issue with an id gets an empty key, and the remaining cases use the
                // name alone.
                if (primaryCode != null) {
                    return getName() + "^" + primaryCode.getId() + "^" + primaryCode.getCodeSystem();
                } else if (!isFlagged() && !(StringUtils.isBlank(getId()))) {
                    return "";
                }
                return getName();
            }

            @Override
            public boolean isAvailable() {
                // By precedence this is (not flagged with id and name both blank) or (flagged with
                // no primary code and a blank name). Those cases return false; otherwise
                // availability follows whether the chosen education type is enabled.
                if (!(isFlagged()) && (StringUtils.isBlank(getId()) && StringUtils.isBlank(getName())) || (isFlagged() && primaryCode == null && StringUtils.isBlank(getName()))) {
                    return false;
                }
                return InlineEducationContextProvider.getInstance().isTypeEnabled(getEducationType());
            }
        };
    }

    public String getId()
    {
        return id;
    }

    /**
     * @return The organizations orgInfos tied to this health issue.
     */
    public List<OrganizationInfo> getOrganizations()
    {
        return organizations;
    }

    /**
     * @return True if this health issue is from an external origin.
     */
    public boolean isFlagged()
    {
        // Only the first organization is consulted, and an empty list means not flagged.
        return getOrganizations().size() > 0 && getOrganizations().get(0).getExternal();
    }

    public String getName()
    {
        return name;
    }

    public void setCodes(List<HealthIssueCode> codes)
    {
        this.codes = codes;
    }

    @Override public void readFromXml(XmlPullParser xpp, String outerTag)
            throws XmlPullParserException, IOException
    {
        for (int eventType = xpp.next(); XmlUtils.isInsideTag(xpp, eventType, outerTag); eventType =
                xpp.next())
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                String tagName = XmlUtils.getTagName(xpp);
                tagName = tagName.toLowerCase(Locale.US);

                // Tag names are first mapped to a small code and then dispatched. A value of -1
                // marks an unknown tag, which the second switch skips.
                int case_field = -1;
                switch (tagName) {
                    case "orginfo":
                        case_field = 0;
                        break;
                    case "codelist":
                        case_field = 1;
                        break;
                    case "date":
                        case_field = 2;
                        break;
                    case "datenoted":
                        case_field = 3;
                        break;
                    case "name":
                        case_field = 4;
                        break;
                    case "id":
                        case_field = 5;
                        break;
                }

                switch (case_field)
                {
                    case 0:
                        setOrganizations(
                                XmlUtils.parseList(xpp, "OrganizationInfo", "orgInfo",
                                        OrganizationInfo.class).getItems());
                        break;

                    case 1:
                        setCodes(XmlUtils
                                .parseList(xpp, "Code", "CodeList", HealthIssueCode.class)
                                .getItems());
                        break;

                    case 2:
                    // Both date and datenoted set the same field, so whichever appears later in
                    // the XML wins.
                    case 3:
                        setDate(DateUtil.parseDate(xpp.nextText()));
                        break;

                    case 4:
                        setName(xpp.nextText());
                        break;

                    case 5:
                        setId(xpp.nextText());
                        break;
                }

            }
        }
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setOrganizations(List<OrganizationInfo> organizations)
    {
        this.organizations = organizations;
    }

    @Override public int describeContents()
    {
        return 0;
    }

    /**
     * Only the name and date are written, in that order, and the parcel constructor reads them in
     * the same order. The id, codes, primary code and organizations do not survive a parcel round
     * trip.
     */
    @Override public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.name);
        dest.writeLong(date == null ? -1 : date.getTime());
    }

    public HealthIssue(Parcel inputParcel)
    {
        this.name = inputParcel.readString();
        // Organizations restart empty, so a restored issue is never flagged and its codes stay
        // null.
        organizations = new ArrayList<>();
        Long dateInMillis = inputParcel.readLong();
        if (dateInMillis != -1)
        {
            date = new Date(dateInMillis);
        }
    }

    public static final Parcelable.Creator<HealthIssue> CREATOR = new Parcelable.Creator<HealthIssue>()
    {
        @Override public HealthIssue createFromParcel(Parcel parcelIn)
        {
            return new HealthIssue(parcelIn);
        }

        @Override public HealthIssue[] newArray(int size)
        {
            return new HealthIssue[size];
        }
    };
}
