/*
 * Holds a billing payment plan's amounts, overdue state, next due date and duration, filled from a
 * server XML element by readFromXml and passed between screens as a Parcelable. readFromXml walks
 * the child tags until the given end tag, matching names regardless of case and setting each field
 * it recognizes. writeToParcel and the Parcel constructor must keep the same field order. Date
 * parsing is serialized through one static semaphore shared by every instance.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PaymentPlan implements IParcelable
{

	//region Members
    private BigDecimal amountDue;
    private BigDecimal totalDue;
    private BigDecimal overdueAmount;
    private boolean overdue;
    private Date nextPaymentDueDate;
    private int duration;
    /**
     * Static with a single permit, so at most one thread across all PaymentPlan instances parses a
     * due date here at any moment.
     */
    private static Semaphore dateLock = new Semaphore(1);
	//endregion
	
    //region Getters/Setters
    public BigDecimal getAmountDue()
    {
        return amountDue;
    }

    public Date getNextPaymentDueDate()
    {
        return nextPaymentDueDate;
    }

    /**
     * @return True if the plan has a next payment due date.
     */
    public boolean hasDueDate() {
        return getNextPaymentDueDate() != null;
    }

    /**
     * True only for a positive amount: null, zero and negative values give false, and because
     * compareTo ignores scale, "0.00" also gives false.
     */
    public boolean hasAmountDue() {
        if (getAmountDue() == null) {
            return false;
        } else {
            return getAmountDue().compareTo(BigDecimal.ZERO) > 0;
        }
    }

    public boolean isOverdue()
    {
        return overdue;
    }

    public void setAmountDue(BigDecimal amountDue)
    {
        this.amountDue = amountDue;
    }

    public void setDuration(int duration)
    {
        this.duration = duration;
    }

    public void setNextPaymentDueDate(Date nextPaymentDueDate)
    {
        this.nextPaymentDueDate = nextPaymentDueDate;
    }

    public void setOverdue(boolean overdue)
    {
        this.overdue = overdue;
    }

    public void setOverdueAmount(BigDecimal overdueAmount)
    {
        this.overdueAmount = overdueAmount;
    }

    public void setTotalDue(BigDecimal totalDue)
    {
        this.totalDue = totalDue;
    }
    //endregion


    public PaymentPlan()
    {

    }

    //region XML Parsing
    @Override
    public void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException
    {
        // Each START_TAG name is lowercased with Locale.US before matching, so NextPaymentDueDate
        // becomes nextpaymentduedate; tags that are not recognized are skipped.
        int event = xpp.next();
        while(XmlUtils.isWithinTag(xpp, event, endTag))
        {
            if(event == XmlPullParser.START_TAG)
            {
                String tagName = XmlUtils.readTagName(xpp).toLowerCase(Locale.US);
                if(tagName.equals("amountdue"))
                {
                    try
                    {
                        // A malformed number is swallowed and the field keeps its previous value,
                        // null on a new plan; the same holds for totaldue and overdueamount, and
                        // for duration, whose default is 0.
                        setAmountDue(new BigDecimal(xpp.nextText()));
                    }
                    catch(NumberFormatException e)
                    {

                    }
                }
                else if(tagName.equals("totaldue"))
                {
                    try
                    {
                        setTotalDue(new BigDecimal(xpp.nextText()));
                    }
                    catch(NumberFormatException e)
                    {

                    }
                }
                else if(tagName.equals("overdueamount"))
                {
                    try
                    {
                        setOverdueAmount(new BigDecimal(xpp.nextText()));
                    }
                    catch(NumberFormatException e)
                    {

                    }
                }
                else if(tagName.equals("nextpaymentduedate"))
                {
                    // The permit is released whether or not parsing completes normally.
                    dateLock.acquireUninterruptibly();
                    try
                    {
                        // parseServerDate runs while the permit is held, and its result replaces
                        // any earlier due date.
                        setNextPaymentDueDate(DateUtil.parseServerDate(xpp.nextText()));
                    }
                    finally
                    {
                        dateLock.release();
                    }
                }
                else if(tagName.equals("duration"))
                {
                    try
                    {
                        setDuration(Integer.parseInt(xpp.nextText()));
                    }
                    catch(NumberFormatException e)
                    {

                    }
                }
                else if(tagName.equals("isoverdue"))
                {
                    // Boolean.valueOf gives true only for "true" in any letter case; any other
                    // text, empty included, gives false.
                    setOverdue(Boolean.valueOf(xpp.nextText()));
                }
            }
            event = xpp.next();
        }
    }
    //endregion
    //region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        // Index 0 carries the overdue flag itself; indexes 1 to 4 mark which of the date and the
        // three amounts are null, and only the non-null ones are written after the array. Example:
        // a plan with only amountDue 12.50 writes {false, true, false, true, true}, then "12.50",
        // then the duration.
        boolean[] nullFields = new boolean[]{isOverdue(), nextPaymentDueDate == null,
				amountDue == null, totalDue == null, overdueAmount == null};
        out.writeBooleanArray(nullFields);

        if (getNextPaymentDueDate() != null){
            out.writeLong(getNextPaymentDueDate().getTime());
        }
        if (amountDue != null){
            out.writeString(amountDue.toString());
        }
        if (totalDue != null){
            out.writeString(totalDue.toString());
        }
        if (overdueAmount != null){
            out.writeString(overdueAmount.toString());
        }
        // Duration is always written last, because an int has no null case.
        out.writeInt(duration);
    }

    public PaymentPlan(Parcel in) {
        // The length 5 must match the array that writeToParcel writes, and each value is read back
        // in the order it was written; one skipped read would shift every later value.
        boolean[] nullFields = new boolean[5];
        in.readBooleanArray(nullFields);
        setOverdue(nullFields[0]);
        if (nullFields[1]){
            nextPaymentDueDate = null;
        }else {
            // The date travels as epoch milliseconds taken from getTime.
            nextPaymentDueDate = new Date(in.readLong());
        }
        if (nullFields[2]) {
            setAmountDue(null);
        }else {
            setAmountDue(new BigDecimal(in.readString()));
        }
        if (nullFields[3]) {
            setTotalDue(null);
        }else {
            setTotalDue(new BigDecimal(in.readString()));
        }
        if (nullFields[4]){
            setOverdueAmount(null);
        }else {
            setOverdueAmount(new BigDecimal(in.readString()));
        }
        setDuration(in.readInt());
    }

    public static final Parcelable.Creator<PaymentPlan> CREATOR = new Parcelable.Creator<PaymentPlan>() {
        public PaymentPlan createFromParcel(Parcel in) {
            return new PaymentPlan(in);
        }

        public PaymentPlan[] newArray(int size) {
            return new PaymentPlan[size];
        }
    };
    //endregion
}
