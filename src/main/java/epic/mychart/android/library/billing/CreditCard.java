/*
 * Models a payment card. It is filled from a server XML card element through readFromXml, through
 * setters when a new card is entered, or from a Parcel. writeXml and toXmlString serialize the
 * entered details (number, brand id, expiry and holder name) as a CardDetails element. readFromXml
 * takes in the stored card's id, last four digits, brand, expiry and holder name. setCardNumber
 * keeps the last four digits in step with the card number, and getLastFourDigits fills them
 * lazily. The parcel methods must write and read the fields in the same order.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class that holds data for a User Credit Card.
 *
 */
public class CreditCard implements IParcelable {

    /**
     * Starts at -1 in the no-argument constructor and keeps that value unless a numeric
     * PaymentCardId element, a setter or a parcel sets it.
     */
    private int paymentCardId;
    private String cardHolderName;

    private String lastFourDigits;

    private Category brand;

    private String token;
    private String cardNumber;
    private String expirationMonth;
    private String expirationYear;

    private boolean isDefault;

    public CreditCard() {
        this.paymentCardId = -1;
        this.isDefault = false;
    }

    /**
     * Recomputes the cached last four digits from the card number, so "4111111111111111" gives
     * "1111"; a null number clears the cache.
     */
    private void updateLastFourDigits() {
        String cardNumber = this.getCardNumber();
        if (cardNumber != null) {
            lastFourDigits = cardNumber.substring(cardNumber.length() - 4);
        } else {
            lastFourDigits = null;
        }
    }

    private void setLastFourDigits(String lastFourDigits) {
        this.lastFourDigits = lastFourDigits;
    }

    /**
     * Set this card to be the default card.
     * @param isDefaultCard {@code true} if you want to set this card to be default, {@code false} otherwise.
     */
    public void setDefault(boolean isDefaultCard) {
        this.isDefault = isDefaultCard;
    }

    /**
     * Requires a non-null brand, because its id is read unconditionally. The elements are written
     * inside CardDetails in the fixed order Number, Brand, ExpirationMonth, ExpirationYear,
     * CardHolderName.
     */
    public void writeXml(XmlWriter writer) throws IllegalArgumentException, IllegalStateException, IOException {
        // <CardDetails>
        writer.startDefaultTag("CardDetails");

        // <Number>
        writer.writeElement("Number", this.getCardNumber());

        // <Brand>
        writer.writeElement("Brand", this.getBrand().getId());

        // <ExpirationMonth>
        writer.writeElement("ExpirationMonth", this.getExpirationMonth());

        // <ExpirationYear>
        writer.writeElement("ExpirationYear", this.getExpirationYear());

        // <CardHolderName>
        writer.writeElement("CardHolderName", this.getCardHolderName());

        // </CardDetails>
        writer.endDefaultTag("CardDetails");
    }

    public Category getBrand() {
        return this.brand;
    }

    public String getCardHolderName() {
        return this.cardHolderName;
    }

    public String getCardNumber() {
        return this.cardNumber;
    }

    public String getToken() {
        return this.token;
    }

    public int getPaymentCardId() {
        return this.paymentCardId;
    }

    public String getExpirationMonth() {
        return this.expirationMonth;
    }

    public String getExpirationYear() { return this.expirationYear; }

    /**
     * Fills the cache on first use only when no value came from XML, a parcel or setCardNumber,
     * and only when the number has more than four characters. A number of four characters or fewer
     * leaves the result null.
     */
    public String getLastFourDigits() {
        if (lastFourDigits == null && cardNumber != null && cardNumber.length() > 4) {
            lastFourDigits = cardNumber.substring(cardNumber.length() - 4);
        }
        return this.lastFourDigits;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String lastTagName) throws XmlPullParserException, IOException {
        // Reads only the id, last four digits, brand, expiry and holder name. The card number and
        // token are left as they were, so for a parsed card the last four digits come from the
        // LastFourDigits element.
        int eventType = parser.next();

        while (XmlUtils.isInTag(parser, eventType, lastTagName)) {
            if (eventType == XmlPullParser.START_TAG) {

                // Lower-casing with Locale.US makes the tag match case-insensitive and independent
                // of the device locale.
                String currentTagName = XmlUtils.getTagName(parser).toLowerCase(Locale.US);
                // <PaymentCardId>
                if (currentTagName.equals("paymentcardid")) {
                    try {
                        this.setPaymentCardId(Integer.parseInt(parser.nextText()));
                    } catch (NumberFormatException e) {
                        // keep the previous id when the value is not a number
                    }
                }

                // <LastFourDigits>
                else if (currentTagName.equals("lastfourdigits")) {
                    this.setLastFourDigits(parser.nextText());
                }

                // <Brand>
                else if (currentTagName.equals("brand")) {
                    Category brand = new Category();
                    // Category reads the Brand element's contents from the same parser, with
                    // "Brand" passed as the tag that ends its read.
                    brand.readFromXml(parser, "Brand");
                    this.setBrand(brand);
                }

                // <ExpirationYear>
                else if (currentTagName.equals("expirationyear")) {
                    this.setExpirationYear(parser.nextText());
                }

                // <ExpirationMonth>
                else if (currentTagName.equals("expirationmonth")) {
                    try {
                        // Pads the month to two digits, so "3" becomes "03" while "12" stays "12".
                        this.setExpirationMonth(String.format("%02d", Integer.parseInt(parser.nextText())));
                    } catch (NumberFormatException e) {
                        // keep the previous month when the value is not a number
                    }
                }

                // <CardHolderName>
                else if (currentTagName.equals("cardholdername")) {
                    this.setCardHolderName(parser.nextText());
                }
            }

            eventType = parser.next();
        }
    }

    public String toXmlString() {
        StringBuilder xmlString = new StringBuilder();

        xmlString.append(XmlUtils.startTag("CardDetails"));
        xmlString.append(XmlUtils.element("Number", this.getCardNumber()));
        xmlString.append(XmlUtils.element("Brand", this.getBrand().getId()));
        xmlString.append(XmlUtils.element("ExpirationMonth", this.getExpirationMonth()));
        xmlString.append(XmlUtils.element("ExpirationYear", this.getExpirationYear()));
        // Unlike writeXml, this wraps the holder name in a CDATA section inside the built string;
        // like writeXml, it needs a non-null brand.
        xmlString.append(XmlUtils.element("CardHolderName", "<![CDATA[" + this.getCardHolderName() + "]]>"));
        xmlString.append(XmlUtils.endTag("CardDetails"));

        return xmlString.toString();
    }

    public boolean isDefault() { return this.isDefault; }

    public void setBrand(Category brand) {
        this.brand = brand;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
        updateLastFourDigits();
    }

    public void setToken(String tokenValue) {
        this.token = tokenValue;
    }

    public void setPaymentCardId(int paymentCardId) {
        this.paymentCardId = paymentCardId;
    }

    public void setExpirationMonth(String expirationMonth) {
        this.expirationMonth = expirationMonth;
    }

    public void setExpirationYear(String expirationYear) {
        this.expirationYear = expirationYear;
    }


    //region Parcelable Implementation

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the parcel constructor exactly, since a Parcel is read
        // back by position.
        dest.writeInt(this.paymentCardId);
        dest.writeString(this.cardNumber);
        dest.writeString(this.cardHolderName);
        dest.writeString(this.lastFourDigits);
        dest.writeString(this.expirationMonth);
        dest.writeString(this.expirationYear);
        dest.writeParcelable(this.brand, flags);
        // isDefault is written as a one-element boolean array, so the reader must allocate an
        // array of the same length.
        dest.writeBooleanArray(new boolean[]{this.isDefault});
        dest.writeString(this.token);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CreditCard> CREATOR = new Parcelable.Creator<CreditCard>() {
        @Override
        public CreditCard createFromParcel(Parcel source) {
            return new CreditCard(source);
        }

        @Override
        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };

    public CreditCard(Parcel in) {
        this.paymentCardId = in.readInt();
        this.cardNumber = in.readString();
        this.cardHolderName = in.readString();
        this.lastFourDigits = in.readString();
        this.expirationMonth = in.readString();
        this.expirationYear = in.readString();
        this.brand = (Category) in.readParcelable(Category.class.getClassLoader());

        // readBooleanArray expects the array length to match the one written, which is why exactly
        // one slot is allocated.
        boolean[] isDefaultArr = new boolean[1];
        in.readBooleanArray(isDefaultArr);

        this.isDefault = isDefaultArr[0];

        this.token = in.readString();
    }

    //endregion
}
