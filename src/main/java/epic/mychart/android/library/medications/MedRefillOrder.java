/*
 * Holds one refill order: its id, estimated price, preauthorization amount and whether it can be
 * ordered. It is filled either from an XML element by readFromXml or from a Parcel. writeToParcel
 * and the Parcel constructor must use the same field order, and a leading flag array tells the
 * reader which amounts were written.
 */
package epic.mychart.android.library.medications;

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
 * MedRefillOrder holds information
 * about refill order.
 */

public class MedRefillOrder implements IParcelable {
    private String orderId;
    /**
     * Null when the element is absent or its text is not a number; a null value survives a Parcel
     * round trip.
     */
    private BigDecimal estimatedPrice;
    private BigDecimal preauthorizationAmount;
    private boolean canOrder;

    public MedRefillOrder(){}

    public BigDecimal getEstimatedPrice() {
        return estimatedPrice;
    }

    public String getOrderId(){
        return orderId;
    }

    public void setCanOrder(boolean canOrder) {
        this.canOrder = canOrder;
    }

    public void setEstimatedPrice(BigDecimal estimatedPrice) {
        this.estimatedPrice = estimatedPrice;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPreauthorizationAmount(BigDecimal preauthorizationAmount) {
        this.preauthorizationAmount = preauthorizationAmount;
    }

    //-----------------------------------------------------------------------------
    // XML parsing
    //-----------------------------------------------------------------------------

    @Override
    public void readFromXml(XmlPullParser parser, String className) throws XmlPullParserException, IOException {
        int eventType;
        String tagName;
        // Reads events until XmlUtils reports that the parser has left the element named
        // className. Tag names are lowercased with Locale.US, so matching ignores case.
        while (
                XmlUtils.isStillInElement(parser,
                        eventType = parser.next(),
                        className)) {
            if (eventType == XmlPullParser.START_TAG) {
                tagName = XmlUtils.getElementName(parser).toLowerCase(Locale.US);
                if (tagName.equals("orderid")) {
                    setOrderId(parser.nextText());
                } else if (tagName.equals("estimatedprice")) {
                    try {
                        // Non-numeric text throws NumberFormatException, which is ignored and
                        // leaves the price as it was.
                        setEstimatedPrice(new BigDecimal(parser.nextText()));
                    } catch (NumberFormatException ignored) { }
                } else if (tagName.equals("preauthorizationamount")) {
                    try {
                        setPreauthorizationAmount(new BigDecimal(parser.nextText()));
                    } catch (NumberFormatException ignored) { }
                } else if (tagName.equals("canorder")) {
                    // Boolean.valueOf gives true only for "true" in any letter case; any other
                    // text gives false.
                    setCanOrder(Boolean.valueOf(parser.nextText()));
                }
            }
        }
    }

    //---------------------------------------------------------------
    //  IParcelable Interface
    //---------------------------------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The flags are canOrder, then whether each amount is null. Example: a null price with a
        // preauthorization of 5.00 writes [canOrder, true, false], the order id, then "5.00". The
        // reader skips the price and reads "5.00" as the preauthorization.
        out.writeBooleanArray(new boolean[]{canOrder, estimatedPrice == null, preauthorizationAmount == null});
        out.writeString(orderId);
        if(estimatedPrice != null){
            out.writeString(estimatedPrice.toString());
        }
        if(preauthorizationAmount != null){
            out.writeString(preauthorizationAmount.toString());
        }
    }

    public static final Parcelable.Creator<MedRefillOrder> CREATOR = new Parcelable.Creator<MedRefillOrder>() {
        @Override
        public MedRefillOrder createFromParcel(Parcel in) {
            return new MedRefillOrder(in);
        }

        @Override
        public MedRefillOrder[] newArray(int size) {
            return new MedRefillOrder[size];
        }
    };

    public MedRefillOrder(Parcel in){
        boolean[] boolArray = new boolean[3];
        in.readBooleanArray(boolArray);
        setCanOrder(boolArray[0]);
        setOrderId(in.readString());
        // A set flag means no string was written for this amount, so none is read.
        if(boolArray[1] == true) {
            setEstimatedPrice(null);
        } else {
            setEstimatedPrice(new BigDecimal(in.readString()));
        }
        if(boolArray[2] == true) {
            setPreauthorizationAmount(null);
        } else {
            setPreauthorizationAmount(new BigDecimal(in.readString()));
        }
    }
}
