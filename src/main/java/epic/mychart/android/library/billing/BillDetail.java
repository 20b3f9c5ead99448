/*
 * Holds the detailed state of one billing account: demographics, payment plan, statements, recent
 * payments, the two balance fields inherited from BillAmount, and two statement flags. The object
 * is filled either by readFromXml from a server element or by the private Parcel constructor
 * through CREATOR. readFromXml walks sibling elements up to the given end tag and hands nested
 * elements to their own readers or to XmlUtils list parsing. writeToParcel and the Parcel
 * constructor share one fixed field order with boolean null markers, so a field added to one must
 * be added at the same position in the other.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.ParcelableList;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The BillDetail object represents an object used to hold all of the information associated
 * with a specific billing account.
 * 
 */

public class BillDetail extends BillAmount implements IParcelable
{
    private AccountDemographics accountDemographics;
    /**
     * Both flags stay false unless their element is present and reads as "true".
     */
    private boolean recentStatementsEnabled;
    private boolean unviewableStatementsAvailable;
    /**
     * Stays null until a Statements element is parsed or a parcel marks the list present;
     * writeToParcel records that null with a marker.
     */
    private ParcelableList<Statement> statements;
    private ParcelableList<RecentPayment> recentPayments;

    //region Setters

    private void setAccountDemographics(AccountDemographics accountDemographics)
    {
        this.accountDemographics = accountDemographics;
    }

    private void setRecentPayments(ParcelableList<RecentPayment> recentPayments)
    {
        this.recentPayments = recentPayments;
    }

    private void setRecentStatementsEnabled(boolean recentStatementsEnabled)
    {
        this.recentStatementsEnabled = recentStatementsEnabled;
    }

    private void setUnviewableStatementsAvailable(boolean unviewableStatementsAvailable)
    {
        this.unviewableStatementsAvailable = unviewableStatementsAvailable;
    }

    //endregion

    /// <summary>
    /// Initialize all of the properties of this <see cref="BillDetail"/> from parsing the XML.
    /// </summary>
    /// <param name="parser">The <see cref="XmlPullParser"/> object holding the correct position in the XML that corresponds to this object.</param>
    /// <param name="endTag">The name of the end tag that will end the parsing.</param>
    @Override
    public void readFromXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Advances past the current event first, so the parser is expected to sit on this object's
        // start tag when called.
        int eventType = parser.next();

        // Only start tags are examined; text and end events are stepped over by the parser.next()
        // at the bottom of the loop.
        while (XmlUtils.continueParsing(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Lowercasing with Locale.US makes the match case-insensitive and independent of
                // the device locale, so "OutstandingBalance" and "outstandingbalance" hit the same
                // case.
                String name = XmlUtils.getTagName(parser).toLowerCase(Locale.US);

                switch (name) {
                    case "accountdemographics":
                        AccountDemographics accountDemographics = new AccountDemographics();
                        // The nested reader consumes everything through its own closing
                        // AccountDemographics tag, so the outer loop resumes at the next sibling.
                        accountDemographics.readFromXml(parser, "AccountDemographics");
                        setAccountDemographics(accountDemographics);
                        break;
                    case "outstandingbalance":
                        // Text that BigDecimal cannot parse, such as an empty element, is dropped
                        // and the balance keeps its earlier value; "125.40" becomes 125.40.
                        try {
                            setStatementBalance(new BigDecimal(parser.nextText()));
                        } catch (NumberFormatException ignore) {
                        }
                        break;
                    case "paymentplan":
                        PaymentPlan paymentPlan = new PaymentPlan();
                        paymentPlan.readFromXml(parser, "PaymentPlan");
                        setPaymentPlan(paymentPlan);
                        break;
                    case "recentstatementsenabled":
                        // Boolean.valueOf yields true only for "true" in any letter case; any
                        // other text gives false.
                        setRecentStatementsEnabled(Boolean.valueOf(parser.nextText()));
                        break;
                    case "unviewablestatementsavailable":
                        setUnviewableStatementsAvailable(Boolean.valueOf(parser.nextText()));
                        break;
                    case "statements":
                        // Statements arrive as a Statements wrapper of Statement elements, which
                        // XmlUtils parses as a whole.
                        setStatements(XmlUtils.parseParcelableList(parser, "Statement", "Statements", Statement.class));
                        break;
                    case "recentpayments":
                        setRecentPayments(XmlUtils.parseParcelableList(parser, "RecentPayment", "RecentPayments", RecentPayment.class));
                        break;
                    case "amountdue":
                        try {
                            // AmountDue fills the inherited custom payment amount rather than a
                            // field of this class; unparsable text is ignored, as it is for the
                            // balance.
                            super.setCustomPaymentAmount(new BigDecimal(parser.nextText()));
                        } catch (NumberFormatException ignore) {
                        }
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    public boolean isRecentStatementsEnabled()
    {
        return recentStatementsEnabled;
    }

    public boolean isUnviewableStatementsAvailable()
    {
        return unviewableStatementsAvailable;
    }
    
    public ParcelableList<RecentPayment> getRecentPayments()
    {
        return recentPayments;
    }
    
    public ParcelableList<Statement> getStatements()
    {
        return statements;
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /// <summary>
    /// Writes this <see cref="BillDetail"/> object to a <see cref="Parcel"/>.
    /// </summary>
    /// <param name="out">The <see cref="Parcel"/> that will be written to.</param>
    /// <param name="flags">The flags passed on to the nested parcelables.</param>
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The write order here is the read order in BillDetail(Parcel): demographics, plan, list
        // markers, list bundles, balance marker and value, custom amount, then the two flags.
        out.writeParcelable(accountDemographics, flags);
        out.writeParcelable(paymentPlan, flags);
        // True means the list is null and no bundle follows; for example, statements present and
        // payments null writes {false, true} and only one bundle.
        out.writeBooleanArray(new boolean[]{statements == null, recentPayments == null});
        if (statements != null)
            out.writeBundle(statements.toBundle());
        if (recentPayments != null)
            out.writeBundle(recentPayments.toBundle());
        out.writeBooleanArray(new boolean[]{statementBalance == null});
        if (statementBalance != null)
            out.writeString(statementBalance.toString());
        // A null amount is written as an empty string instead of a marker; the reader turns it
        // back into null by catching the NumberFormatException from new BigDecimal("").
        out.writeString((customPaymentAmount == null) ? "" : customPaymentAmount.toString());
        out.writeBooleanArray(new boolean[]{recentStatementsEnabled, unviewableStatementsAvailable});
    }

    public void setStatements(ParcelableList<Statement> statements)
    {
        this.statements = statements;
    }


    /// <summary>
    /// Reads a <see cref="Parcel"/> object and sets the properties of this <see cref="BillDetail"/> object accordingly.
    /// </summary>
    /// <param name="in">The <see cref="Parcel"/> object that will be read from.</param>
    private BillDetail(Parcel in)
    {
        accountDemographics = in.readParcelable(AccountDemographics.class.getClassLoader());
        paymentPlan = in.readParcelable(PaymentPlan.class.getClassLoader());
        // Sized to the two-element array the writer emits, since readBooleanArray needs the
        // lengths to match.
        boolean[] listNullArray = new boolean[2];
        in.readBooleanArray(listNullArray);
        if (!listNullArray[0])
            setStatements(new ParcelableList<>(in.readBundle()));
        if (!listNullArray[1])
            setRecentPayments(new ParcelableList<>(in.readBundle()));
        boolean[] isNullArray = new boolean[1];
        in.readBooleanArray(isNullArray);
        // The marker keeps a null balance from consuming a string slot; a balance written as
        // "99.10" is rebuilt as an equal BigDecimal.
        if (isNullArray[0])
            setStatementBalance(null);
        else
            setStatementBalance(new BigDecimal(in.readString()));
        try {
            // An empty string written for a null amount throws NumberFormatException here, and the
            // field stays null.
            customPaymentAmount = new BigDecimal(in.readString());
        } catch (NumberFormatException ignored) {
        }
        boolean[] flagArray = new boolean[2];
        in.readBooleanArray(flagArray);
        setRecentStatementsEnabled(flagArray[0]);
        setUnviewableStatementsAvailable(flagArray[1]);
    }

    /**
     * Android looks up this static CREATOR to rebuild BillDetail instances from a Parcel.
     */
    public static final Parcelable.Creator<BillDetail> CREATOR = new Parcelable.Creator<BillDetail>()
    {
        public BillDetail createFromParcel(Parcel in)
        {
            return new BillDetail(in);
        }

        public BillDetail[] newArray(int size)
        {
            return new BillDetail[size];
        }
    };

    /**
     * Creates an empty account for readFromXml to populate.
     */
    public BillDetail() {}
}
