/*
 * Holds copay amounts and flags read from server XML, where each amount is parsed into a
 * BigDecimal and each flag comes from true/false text. A tag whose text is not a valid number
 * leaves that amount as it was. The Parcel form carries only the ask-patient, enable-payment and
 * authorized flags and the main amount. Paid, amount paid, prepay amount and discounted raw amount
 * are not written, so after a parcel round trip they are false or null.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Copay implements IParcelable {
    private boolean askPatient;
    private boolean enablePayment;
    private boolean authorized;
    private boolean paid;

    /**
     * Amounts stay null until a parseable value is read or set.
     */
    private BigDecimal amount = null;
    private BigDecimal amountDiscountedRaw = null;
    private BigDecimal amountPaid = null;
    private BigDecimal prepayAmount = null;

    /**
     * Initialize default constructor for Copay.
     */
    public Copay() {}

    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * The discounted raw amount for a copay.
     * @return The discounted raw amount
     */
    public BigDecimal getAmountDiscountedRaw() {
        return amountDiscountedRaw;
    }

    /**
     * The amount that was paid for a copay.
     * @return The amount paid
     */
    public BigDecimal getAmountPaid() {
        return amountPaid;
    }

    /**
     * Whether a copay has been paid or not.
     * @return Whether copay is paid or not
     */
    public boolean isPaid() {
        return this.paid;
    }

    /**
     * The prepayment amount for a copay.
     * @return Prepayment amount
     */
    public BigDecimal getPrepayAmount() {
        return prepayAmount;
    }

    public boolean isAskPatient() {
        return askPatient;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    /**
     * Whether paying the bill online is enabled for this particular Copay.
     * @return Whether online payment is enabled
     */
    public boolean isEnablePayment() {
        return enablePayment;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        for (int eventType = parser.next(); XmlUtils.shouldContinueParsing(parser, eventType, endTag); eventType = parser.next()) {
            if (eventType == XmlPullParser.START_TAG) {
                // Lowercasing with Locale.US makes tag matching case-insensitive whatever the
                // device locale is.
                String tag = XmlUtils.getElementName(parser).toLowerCase(Locale.US);
                if (tag.equals("amount")) {
                    try {
                        // new BigDecimal accepts text such as "25.00" or "1E+1". Text such as
                        // "$25" or an empty string throws NumberFormatException, which is caught,
                        // so amount keeps its previous value.
                        this.setAmount(new BigDecimal(parser.nextText()));
                    } catch (NumberFormatException e) { }
                }
                else if (tag.equals("askpatient")) {
                    // Boolean.valueOf is true only for "true" in any letter case; anything else
                    // gives false.
                    this.setAskPatient(Boolean.valueOf(parser.nextText()));
                } else if (tag.equals("enablepayment")) {
                    this.setEnablePayment(Boolean.valueOf(parser.nextText()));
                } else if (tag.equals("authorized")) {
                    this.setAuthorized(Boolean.valueOf(parser.nextText()));
                } else if (tag.equals("ispaid")) {
                    this.setPaid(Boolean.valueOf(parser.nextText()));
                } else if (tag.equals("amountpaid")) {
                    try {
                        this.setAmountPaid(new BigDecimal(parser.nextText()));
                    } catch (NumberFormatException e) {
                    }
                } else if (tag.equals("prepayamount")) {
                    try {
                        this.setPrepayAmount(new BigDecimal(parser.nextText()));
                    } catch (NumberFormatException e){
                    }
                } else if (tag.equals("amountdiscountedraw")) {
                    try {
                        this.setAmountDiscountedRaw(new BigDecimal(parser.nextText()));
                    } catch (NumberFormatException e) { }
                }
            }
        }
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setAmountDiscountedRaw(BigDecimal amountDiscountedRaw) {
        this.amountDiscountedRaw = amountDiscountedRaw;
    }

    public void setAmountPaid(BigDecimal amountPaid) {
        this.amountPaid = amountPaid;
    }

    public void setAskPatient(boolean askPatient) {
        this.askPatient = askPatient;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public void setEnablePayment(boolean enablePayment) {
        this.enablePayment = enablePayment;
    }

    /**
     * Takes a Boolean and unboxes it. readFromXml passes the result of Boolean.valueOf, which is
     * never null.
     */
    public void setPaid(Boolean paid) {
        this.paid = paid;
    }

    public void setPrepayAmount(BigDecimal prepayAmount) {
        this.prepayAmount = prepayAmount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fourth boolean records whether amount is null, which tells the reader whether an
        // amount string follows. The array length of four must match the array the reader
        // allocates.
        dest.writeBooleanArray(new boolean[] { askPatient, enablePayment, authorized,
                this.amount == null });
        if (this.amount != null) {
            // BigDecimal.toString round-trips through new BigDecimal(String) with its scale kept,
            // so 25.00 comes back as 25.00.
            dest.writeString(this.amount.toString());
        }
    }

    public static final Parcelable.Creator<Copay> CREATOR = new Parcelable.Creator<Copay>() {
        public Copay createFromParcel(Parcel in) {
            return new Copay(in);
        }

        public Copay[] newArray(int size) {
            return new Copay[size];
        }
    };

    public Copay(Parcel in) {
        boolean[] boolArray = new boolean[4];
        in.readBooleanArray(boolArray);
        this.setAskPatient(boolArray[0]);
        this.setEnablePayment(boolArray[1]);
        this.setAuthorized(boolArray[2]);
        // When the flag is true no amount string was written, so none is read.
        if (boolArray[3]) {
            this.setAmount(null);
        } else {
            this.setAmount(new BigDecimal(in.readString()));
        }
    }
}
