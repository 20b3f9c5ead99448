/*
 * Represents one code for a health issue, parsed from XML and parcelable: an id, a numeric code
 * system and a primary flag. Together these decide, through isValid, whether HealthIssue may pick
 * the code as its primary code.
 */
package epic.mychart.android.library.healthsummary;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HealthIssueCode implements IParcelable
{
    private String id;
    private int codeSystem;
    private boolean primary;

    public HealthIssueCode()
    {
    }

    public String getId()
    {
        return id;
    }

    public int getCodeSystem()
    {
        return codeSystem;
    }

    public boolean isValid()
    {
        // A code is valid only when it is marked primary, has a non-blank id, and has a code
        // system that parsed, with -1 as the sentinel for unparsable text. A code system that was
        // never set keeps 0, which still counts as valid.
        return primary && !StringUtils.isBlank(id) && codeSystem != -1;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * Non-numeric or missing text sets -1 instead of throwing; for example, "3" gives 3 and "abc"
     * gives -1.
     */
    public void setCodeSystem(String codeSystem)
    {
        try
        {
            this.codeSystem = Integer.valueOf(codeSystem);
        }
        catch(NumberFormatException ignored) {
            this.codeSystem = -1;
        }
    }

    public void setPrimary(boolean primary)
    {
        this.primary = primary;
    }

    @Override
    public void readFromXml(XmlPullParser xpp, String outerTag)
            throws XmlPullParserException, IOException
    {
        for (int eventType = xpp.next(); XmlUtils.isInsideTag(xpp, eventType, outerTag);
             eventType = xpp.next())
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                // Tag names are lowercased so matching ignores case. Unknown tags leave case_field
                // at -1 and are skipped.
                String tagName = XmlUtils.getTagName(xpp).toLowerCase(Locale.US);
                tagName = StringUtils.toLowerInvariant(tagName);
                int case_field = -1;
                switch (tagName) {
                    case "id":
                        case_field = 0;
                        break;
                    case "codesystem":
                        case_field = 1;
                        break;
                    case "isprimary":
                        case_field = 2;
                        break;
                }

                switch (case_field)
                {
                    case 0: // id
                        setId(xpp.nextText());
                        break;
                    case 1: // code system
                        setCodeSystem(xpp.nextText());
                        break;
                    case 2: // primary flag
                        try {
                            // Boolean.valueOf yields true only for the text true, ignoring case,
                            // so any other value, including an empty one, sets false.
                            setPrimary(Boolean.valueOf(xpp.nextText()));
                        } catch (Exception ignored) {
                            setPrimary(false);
                        }
                        break;

                }
            }
        }
    }

    public HealthIssueCode(Parcel inputParcel)
    {
        this.id = inputParcel.readString();
        this.codeSystem = inputParcel.readInt();

        // The flag travels as a one-element boolean array. The array read back must have the same
        // length as the one written, so both sides use size 1.
        boolean[] primaryBooleanArray = new boolean[1];
        inputParcel.readBooleanArray(primaryBooleanArray);
        this.primary = primaryBooleanArray[0];
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.id);
        dest.writeInt(this.codeSystem);
        dest.writeBooleanArray(new boolean[]{this.primary});
    }

    public static final Parcelable.Creator<HealthIssueCode> CREATOR = new Parcelable.Creator<HealthIssueCode>() {
        @Override public HealthIssueCode createFromParcel(Parcel parcelIn)
        {
            return new HealthIssueCode(parcelIn);
        }

        @Override public HealthIssueCode[] newArray(int size)
        {
            return new HealthIssueCode[size];
        }
    };
}
