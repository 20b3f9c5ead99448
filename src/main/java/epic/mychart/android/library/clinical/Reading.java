package epic.mychart.android.library.clinical;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A single measurement taken for a goal, with its compliance status.
 */
public class Reading implements IParcelable
{
    //region Enums
    public enum ComplianceClassEnum
    {
        COMPLIANT,
        NONCOMPLIANT,
        UNKNOWN;

        /**
         * Matching ignores case; null and unrecognized text both give UNKNOWN.
         */
        public static ComplianceClassEnum getEnum(String complianceClass)
        {
            if (complianceClass == null)
            {
                return UNKNOWN;
            }

            String compareValueSafe = StringUtilities.toLowerCaseSafe(complianceClass);

            switch (compareValueSafe)
            {
                case "compliant":
                    return COMPLIANT;
                case "noncompliant":
                    return NONCOMPLIANT;
                default:
                    return UNKNOWN;
            }
        }
    }
    //endregion

    //region Members
    private String value;
    /**
     * Stored as text; it is kept for parceling but never converted to a number here.
     */
    private String numericValue;
    private Date date;
    private String valueTitle;
    private ComplianceClassEnum complianceClass;
    //endregion

    /**
     * Gets compliance class of this reading.
     * @return Compliance class of this reading.
     */
    public ComplianceClassEnum getComplianceClass() { return complianceClass; }

    /**
     * Gets date of this reading.
     * @return Date of this reading.
     */
    public Date getDate() {
        return date;
    }

    /**
     * Gets the value of this reading.
     * @return Value of this reading.
     */
    public String getValue()
    {
        return value;
    }

    /**
     * Gets the value title of this reading.
     * @return Value title of this reading.
     */
    public String getValueTitle()
    {
        return valueTitle;
    }

    /**
     * Parses and processes an XML tag that contains a {@link Reading} object.
     * @param parser Used for getting the details of the XML tag that is currently parsed.
     * @param elementName The name of the element that is to be read from.
     * @throws XmlPullParserException
     * @throws IOException
     */
    @Override
    public void readFromXml(@NonNull XmlPullParser parser, @NonNull String elementName) throws XmlPullParserException, IOException
    {
        String name;
        int event;

        event = parser.next();
        while (XmlUtils.isInsideElement(parser, event, elementName))
        {
            if (event == XmlPullParser.START_TAG)
            {
                name = StringUtilities.toLowerCaseSafe(XmlUtils.getElementName(parser));

                switch (name)
                {
                    case "complianceclass":
                        // Set only when the element is present; otherwise complianceClass stays
                        // null.
                        complianceClass = ComplianceClassEnum.getEnum(parser.nextText());
                        break;
                    case "value":
                        value = parser.nextText();
                        break;
                    case "valuetitle":
                        valueTitle = parser.nextText();
                        break;
                    case "numericvalue":
                        numericValue = parser.nextText();
                        break;
                    case "dateiso":
                        // Parsed in the server date format; the result of a bad value depends on
                        // DateUtil.parseDate.
                        date = DateUtil.parseDate(parser.nextText(), DateUtil.DateFormatType.SERVER_DATE);
                        break;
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
        out.writeString(value);
        out.writeString(numericValue);
        out.writeString(valueTitle);
        // A missing date is encoded as -1, which the reader treats as no date.
        out.writeLong(date == null ? -1 : date.getTime());
        // A reading with no ComplianceClass element is written as null.
        out.writeString(complianceClass == null ? null : complianceClass.toString());
    }

    public static final Parcelable.Creator<Reading> CREATOR = new Parcelable.Creator<Reading>()
    {
        @Override
        public Reading createFromParcel(Parcel in)
        {
            return new Reading(in);
        }

        @Override
        public Reading[] newArray(int size)
        {
            return new Reading[size];
        }
    };

    public Reading(@NonNull Parcel in)
    {
        value = in.readString();
        numericValue = in.readString();
        valueTitle = in.readString();
        long dateMillis = in.readLong();
        // Negative values mean no date, so dates before the epoch also come back as null.
        if (dateMillis >= 0)
        {
            date = new Date(dateMillis);
        }
        // valueOf needs the exact constant name, which writeToParcel supplies through toString.
        String complianceClassName = in.readString();
        complianceClass = complianceClassName == null ? null : ComplianceClassEnum.valueOf(complianceClassName);
    }

    public Reading() {}
    //endregion
}
