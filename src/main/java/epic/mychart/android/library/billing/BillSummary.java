/*
 * Represents one bill in a billing summary: account type, account, most recent payment and
 * statement, payment plan, balance fields inherited from BillAmount, and the new-info and
 * accept-payment flags. readFromXml fills it from a server element. It keeps a nested payment plan
 * or recent statement only when that element carries an amount due or a date. writeToParcel and
 * the Parcel constructor move the same fields through a Parcel in one shared order.
 * BillingAccountType decodes the numeric account type the service sends, while parcels carry the
 * constant's name instead.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An object representing information about a specific bill.
 */

public class BillSummary extends BillAmount implements IParcelable
{
    private boolean hasNewInfo;
    private BillingAccountType billingAccountType;//Returned as 0, 1, or 2 from web service
    private Account account;
    private RecentPayment recentPayment;
    private Statement recentStatement;
    private boolean acceptPayment;

    //region Setters

    public void setAcceptPayment(boolean acceptPayment)
    {
        this.acceptPayment = acceptPayment;
    }

    public void setAccount(Account account)
    {
        this.account = account;
    }

    public void setBillingAccountType(BillingAccountType billingAccountType)
    {
        this.billingAccountType = billingAccountType;
    }

    public void setHasNewInfo(boolean hasNewInfo)
    {
        this.hasNewInfo = hasNewInfo;
    }

    public void setRecentPayment(RecentPayment recentPayment)
    {
        this.recentPayment = recentPayment;
    }

    public void setRecentStatement(Statement recentStatement)
    {
        this.recentStatement = recentStatement;
    }

    //endregion

    /// <summary>
    /// Initializes this <see cref="BillSummary"/> object by reading in the <see cref="XmlPullParser"/> object, and setting the values of this object accordingly.
    /// </summary>
    /// <param name="parser">The <see cref="XmlPullParser"/> object that contains the XML info.</param>
    /// <param name="endTag">The end tag of the entire XML that will be used when finished parsing.</param>
    @Override
    public void readFromXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Moves past the current event first, so the parser must sit on this object's start tag.
        int eventType = parser.next();
        while (XmlUtils.continueParsing(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Locale.US lowercasing makes tag matching case-insensitive and independent of the
                // device locale.
                String name = XmlUtils.getTagName(parser).toLowerCase(Locale.US);
                switch (name) {
                    case "hasnewinfo":
                        setHasNewInfo(Boolean.valueOf(parser.nextText()));
                        break;
                    case "acceptpayment":
                        setAcceptPayment(Boolean.valueOf(parser.nextText()));
                        break;
                    case "billingaccounttype":
                        // The service sends 0, 1 or 2; any other text gives a null account type.
                        setBillingAccountType(BillingAccountType.getEnum(parser.nextText()));
                        break;
                    case "account":
                        Account account = new Account();
                        account.readFromXml(parser, "Account");
                        setAccount(account);
                        break;
                    case "outstandingbalance":
                        try {
                            // Unparsable text leaves the balance as it was.
                            setStatementBalance(new BigDecimal(parser.nextText()));
                        } catch (NumberFormatException ignore) { }
                        break;
                    case "recentpayment":
                        RecentPayment recentPayment = new RecentPayment();
                        recentPayment.readFromXml(parser, "RecentPayment");
                        setRecentPayment(recentPayment);
                        break;
                    case "paymentplan":
                        PaymentPlan paymentPlan = new PaymentPlan();
                        paymentPlan.readFromXml(parser, "PaymentPlan");
                        // A plan with no amount due is discarded, so isPaymentPlan stays false for
                        // it.
                        if (paymentPlan.getAmountDue() != null)
                            setPaymentPlan(paymentPlan);
                        break;
                    case "recentstatement":
                        Statement statement = new Statement();
                        // The nested statement reads up to a RecentStatement end tag, matching the
                        // element name here rather than the Statement class name.
                        statement.readFromXml(parser, "RecentStatement");
                        // A statement without a date is discarded, leaving recentStatement null.
                        if (statement.getDate() != null)
                            setRecentStatement(statement);
                        break;
                    case "amountdue":
                        try {
                            // AmountDue fills the inherited custom payment amount; unparsable text
                            // is ignored.
                            super.setCustomPaymentAmount(new BigDecimal(parser.nextText()));
                        } catch (NumberFormatException ignore) { }
                }
            }
            eventType = parser.next();
        }
    }

    public boolean isAcceptPayment()
    {
        // Whenever BillingUtils.isMoBillingAvailable() returns true, this returns false regardless
        // of the parsed flag.
        if (BillingUtils.isMoBillingAvailable())
        {
            return false;
        }

        return acceptPayment;
    }

    public Account getAccount()
    {
        return account;
    }

    public BillingAccountType getBillingAccountType()
    {
        return billingAccountType;
    }

    public RecentPayment getRecentPayment()
    {
        return recentPayment;
    }

    /**
     * @return True if the account is paid through a payment plan.
     */
    public boolean isPaymentPlan()
    {
        return getPaymentPlan() != null;
    }

    public Statement getRecentStatement()
    {
        return recentStatement;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /// <summary>
    /// Writes this <see cref="BillSummary"/> object to a parcel.
    /// </summary>
    /// <param name="dest">The <see cref="Parcel"/> that will be written to.</param>
    /// <param name="flags">Flags that help with saving the parcelable.</param>
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Slot 0 is a null marker for the balance, while slots 1 and 2 carry the flag values
        // themselves; the order below must match BillSummary(Parcel).
        dest.writeBooleanArray(new boolean[]{statementBalance == null, acceptPayment, hasNewInfo});
        if (statementBalance != null)
            dest.writeString(statementBalance.toString());
        // The account type travels as its constant name, so HB is written as "HB" rather than the
        // service's numeric code; null becomes an empty string.
        dest.writeString((billingAccountType == null) ? "" : billingAccountType.name());
        dest.writeParcelable(account, flags);
        dest.writeParcelable(recentPayment, flags);
        dest.writeParcelable(paymentPlan, flags);
        dest.writeParcelable(recentStatement, flags);
        // A null amount is written as an empty string, which the reader turns back into null.
        dest.writeString((customPaymentAmount != null) ? customPaymentAmount.toString() : "");
    }

    /// <summary>
    /// Initializes this <see cref="BillSummary"/> object by reading the Parcel.
    /// </summary>
    /// <param name="in">The <see cref="Parcel"/> object that will be read from.</param>
    public BillSummary(Parcel in)
    {
        // Only index 0 is a null marker; indices 1 and 2 hold acceptPayment and hasNewInfo
        // directly.
        boolean[] isNullArray = new boolean[3];
        in.readBooleanArray(isNullArray);
        if (isNullArray[0])
            setStatementBalance(null);
        else
            setStatementBalance(new BigDecimal(in.readString()));
        setAcceptPayment(isNullArray[1]);
        setHasNewInfo(isNullArray[2]);
        try
        {
            // valueOf("") throws IllegalArgumentException for a type written as null, and the
            // catch restores null; "SBO" restores SBO.
            billingAccountType = BillingAccountType.valueOf(in.readString());
        }
        catch (IllegalArgumentException e)
        {
            billingAccountType = null;
        }
        // Nested parcelables are read in the order written: account, payment, plan, statement.
        account = in.readParcelable(Account.class.getClassLoader());
        recentPayment = in.readParcelable(RecentPayment.class.getClassLoader());
        paymentPlan = in.readParcelable(PaymentPlan.class.getClassLoader());
        recentStatement = in.readParcelable(Statement.class.getClassLoader());
        try {
            // An empty string written for a null amount fails to parse, and the field stays null.
            customPaymentAmount = new BigDecimal(in.readString());
        } catch (NumberFormatException ignored) { }
    }

    /**
     * Android looks up this static CREATOR to rebuild BillSummary instances from a Parcel.
     */
    public static final Parcelable.Creator<BillSummary> CREATOR = new Parcelable.Creator<BillSummary>()
    {
        public BillSummary createFromParcel(Parcel in)
        {
            return new BillSummary(in);
        }

        public BillSummary[] newArray(int size)
        {
            return new BillSummary[size];
        }
    };

    public BillSummary() {}

    public enum BillingAccountType
    {
        PB(0),
        HB(1),
        SBO(2);

        int value;

        BillingAccountType(int value)
        {
            this.value = value;
        }

        /**
         * Maps the service's numeric codes, so "2" gives SBO; any unlisted string gives null, and
         * a null argument throws NullPointerException from the string switch.
         */
        public static BillingAccountType getEnum(String description)
        {
            switch (description)
            {
                case "0":
                    return PB;
                case "1":
                    return HB;
                case "2":
                    return SBO;
            }
            return null;
        }
        
        /**
         * Returns the numeric code, the same number the service sends as text.
         */
        public int getValue()
        {
            return this.value;
        }
    }
}
