/*
 * Holds the top-level billing view: paperless status, whether paperless can be cancelled, the list
 * of bills and the list of past statements. readFromXml fills it from a service response and
 * delegates each list to XmlUtils.parseParcelableList, which yields BillSummary and Statement
 * entries. writeToParcel and the Parcel constructor carry the same fields in a fixed order. They
 * use boolean markers so that an absent list writes no bundle.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.ParcelableList;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the summary of the billing accounts: the bills, the past statements and the
 * paperless status.
 */

public class BillingAccountsSummary implements IParcelable
{
    private PaperlessStatus paperlessStatus;
    private boolean allowCancelPaperless;
    /**
     * Stays null until a Bills element is parsed or a parcel marks the list present, so callers of
     * getBills must allow for null.
     */
    private ParcelableList<BillSummary> bills;
    private ParcelableList<Statement> pastStatements;

    public BillingAccountsSummary() {}

    //region Setters

    public void setAllowCancelPaperless(boolean allowCancelPaperless)
    {
        this.allowCancelPaperless = allowCancelPaperless;
    }

    public void setBills(ParcelableList<BillSummary> bills)
    {
        this.bills = bills;
    }

    public void setPaperlessStatus(PaperlessStatus paperlessStatus)
    {
        this.paperlessStatus = paperlessStatus;
    }

    public void setPastStatements(ParcelableList<Statement> pastStatements)
    {
        this.pastStatements = pastStatements;
    }

    //endregion

    public boolean isAllowCancelPaperless()
    {
        return allowCancelPaperless;
    }

    public ParcelableList<BillSummary> getBills()
    {
        return bills;
    }

    public PaperlessStatus getPaperlessStatus()
    {
        return paperlessStatus;
    }

    public ParcelableList<Statement> getPastStatements()
    {
        return pastStatements;
    }

    /// <summary>
    /// Initializes this <see cref="BillingAccountsSummary"/> object by reading in the <see cref="XmlPullParser"/> object, and setting the values of this object accordingly.
    /// </summary>
    /// <param name="parser">The <see cref="XmlPullParser"/> object that contains the XML info.</param>
    /// <param name="endTag">The end tag of the entire XML that will be used when finished parsing.</param>
    @Override
    public void readFromXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Moves past the current event first, so the parser is expected on this object's start
        // tag.
        int eventType = parser.next();
        while (XmlUtils.continueParsing(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Lowercased with Locale.US so tag names match regardless of letter case or device
                // locale.
                String name = XmlUtils.getTagName(parser).toLowerCase(Locale.US);
                switch (name) {
                    case "paperlessstatus":
                        // The element text is decoded by PaperlessStatus.getEnum.
                        setPaperlessStatus(PaperlessStatus.getEnum(parser.nextText()));
                        break;
                    case "allowcancelpaperless":
                        setAllowCancelPaperless(Boolean.valueOf(parser.nextText()));
                        break;
                    case "bills":
                        // The Bills wrapper holds BillSummary children, each read by BillSummary's
                        // own parser.
                        setBills(XmlUtils.parseParcelableList(parser, "BillSummary", "Bills", BillSummary.class));
                        break;
                    case "paststatements":
                        // Past statements come in a PastStatements wrapper of Statement elements.
                        setPastStatements(XmlUtils.parseParcelableList(parser, "Statement", "PastStatements", Statement.class));
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Index 0 is the allowCancelPaperless value, and indices 1 and 2 are null markers for the
        // lists; with bills present and no past statements the array ends {false, true}, and one
        // bundle follows the status string.
        out.writeBooleanArray(new boolean[]{allowCancelPaperless, bills == null, pastStatements == null});
        // The status is written by constant name, or as an empty string when null.
        out.writeString((paperlessStatus == null) ? "" : paperlessStatus.name());
        if (bills != null)
            out.writeBundle(getBills().toBundle());
        if (pastStatements != null)
            out.writeBundle(getPastStatements().toBundle());
    }

    /// <summary>
    /// Initializes this <see cref="BillingAccountsSummary"/> object by reading the Parcel.
    /// </summary>
    /// <param name="in">The <see cref="Parcel"/> object that will be read from to get the information for this parcel.</param>
    public BillingAccountsSummary(Parcel in)
    {
        // Sized to the three-element array the writer emits; only indices 1 and 2 are null
        // markers.
        boolean[] isNullArray = new boolean[3];
        in.readBooleanArray(isNullArray);
        setAllowCancelPaperless(isNullArray[0]);
        try
        {
            // The string written by name() is decoded here with getEnum; if that throws
            // IllegalArgumentException, the status becomes null.
            paperlessStatus = PaperlessStatus.getEnum(in.readString());
        }
        catch (IllegalArgumentException e)
        {
            paperlessStatus = null;
        }
        if (!isNullArray[1])
            setBills(new ParcelableList<>(in.readBundle(BillingAccountsSummary.class.getClassLoader())));
        if (!isNullArray[2])
            setPastStatements(new ParcelableList<>(in.readBundle(BillingAccountsSummary.class.getClassLoader())));
    }

    /**
     * Android looks up this static CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<BillingAccountsSummary> CREATOR = new Parcelable.Creator<BillingAccountsSummary>()
    {
        public BillingAccountsSummary createFromParcel(Parcel in)
        {
            return new BillingAccountsSummary(in);
        }

        public BillingAccountsSummary[] newArray(int size)
        {
            return new BillingAccountsSummary[size];
        }
    };
}
