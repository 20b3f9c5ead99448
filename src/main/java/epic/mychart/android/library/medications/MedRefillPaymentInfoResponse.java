/*
 * Holds the payment summary for a set of refills: the total estimated price, the total
 * preauthorization amount, whether a gateway is configured, and the per-medication MedRefillOrder
 * list. It is filled from XML by readFromXml, which hands the nested list to XmlUtils.parseList.
 * It can also travel through a Parcel, where writeToParcel and the Parcel constructor must keep
 * the same order.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * MedRefillPaymentInfoResponse parses and holds a list of {@link MedRefillOrder}s
 */
public class MedRefillPaymentInfoResponse implements IParcelable {
    private BigDecimal totalEstimatedPrice;
    private BigDecimal totalPreauthorizationAmount;
    /**
     * Null until set by readFromXml or the setter; the Parcel constructor always creates a list
     * before reading into it.
     */
    private ArrayList<MedRefillOrder> medicationRefillOrders;
    private boolean gatewayConfigured;

    public MedRefillPaymentInfoResponse() {}

    public ArrayList<MedRefillOrder> getMedicationRefillOrders() {
        return medicationRefillOrders;
    }

    public BigDecimal getTotalEstimatedPrice() {
        return totalEstimatedPrice;
    }

    public BigDecimal getTotalPreauthorizationAmount() {
        return totalPreauthorizationAmount;
    }

    public void setGatewayConfigured(boolean gatewayConfigured) {
        this.gatewayConfigured = gatewayConfigured;
    }

    public void setMedicationRefillOrders(
            ArrayList<MedRefillOrder> medicationRefillOrders) {
        this.medicationRefillOrders = medicationRefillOrders;
    }

    public void setTotalEstimatedPrice(BigDecimal totalEstimatedPrice) {
        this.totalEstimatedPrice = totalEstimatedPrice;
    }

    public void setTotalPreauthorizationAmount(BigDecimal totalPreauthorizationAmount) {
        this.totalPreauthorizationAmount = totalPreauthorizationAmount;
    }

    //-----------------------------------------------------------------------------
    // XML parsing
    //-----------------------------------------------------------------------------

    @Override
    public void readFromXml(XmlPullParser parser, String className) throws XmlPullParserException, IOException {
        int eventType;
        String tagName;
        // Loops until the parser leaves the element named className; tags are lowercased with
        // Locale.US, so matching ignores case.
        while (
                XmlUtils.isStillInElement(parser,
                        eventType = parser.next(),
                        className)) {
            if (eventType == XmlPullParser.START_TAG) {
                tagName = XmlUtils.getElementName(parser).toLowerCase(Locale.US);
                // The container tag is matched in lowercase, while item tags are passed to
                // parseList in both the singular and plural spellings, so either form is accepted.
                if (tagName.equals("medicationsrefillpaymentinformation")) {
                    String listTag = "MedicationRefillPaymentInformation";
                    String altListTag = "MedicationsRefillPaymentInformation";
                    setMedicationRefillOrders(XmlUtils.parseList(parser, listTag, altListTag, MedRefillOrder.class).getItems());
                } else if (tagName.equals("gatewayconfigured")) {
                    setGatewayConfigured(Boolean.valueOf(parser.nextText()));
                } else if (tagName.equals("totalestimatedprice")) {
                    try {
                        // Unparseable totals are ignored and stay as they were, which is null for
                        // a new instance.
                        setTotalEstimatedPrice(new BigDecimal(parser.nextText()));
                    } catch (NumberFormatException ignored) { }
                } else if (tagName.equals("totalpreauthorizationamount")) {
                    try {
                        setTotalPreauthorizationAmount(new BigDecimal(parser.nextText()));
                    } catch (NumberFormatException ignored) { }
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
        // The last two flags record which totals are null, so the reader knows how many strings
        // follow. Example: both totals set writes [gateway, false, false] followed by two strings.
        out.writeBooleanArray(new boolean[]{gatewayConfigured, totalEstimatedPrice == null, totalPreauthorizationAmount == null});
        if(totalEstimatedPrice != null){
            out.writeString(totalEstimatedPrice.toString());
        }
        if(totalPreauthorizationAmount != null){
            out.writeString(totalPreauthorizationAmount.toString());
        }

        // Written last, after the optional totals, so the reader reaches it only after consuming
        // exactly the strings the flags announced.
        out.writeList(medicationRefillOrders);
    }

    public static final Parcelable.Creator<MedRefillPaymentInfoResponse> CREATOR = new Parcelable.Creator<MedRefillPaymentInfoResponse>() {
        @Override
        public MedRefillPaymentInfoResponse createFromParcel(Parcel in) {
            return new MedRefillPaymentInfoResponse(in);
        }

        @Override
        public MedRefillPaymentInfoResponse[] newArray(int size) {
            return new MedRefillPaymentInfoResponse[size];
        }
    };

    public MedRefillPaymentInfoResponse(Parcel in){
        boolean[] boolArray = new boolean[3];
        in.readBooleanArray(boolArray);
        setGatewayConfigured(boolArray[0]);
        if(boolArray[1]) {
            setTotalEstimatedPrice(null);
        } else {
            setTotalEstimatedPrice(new BigDecimal(in.readString()));
        }
        if(boolArray[2]) {
            setTotalPreauthorizationAmount(null);
        } else {
            setTotalPreauthorizationAmount(new BigDecimal(in.readString()));
        }
        medicationRefillOrders = new ArrayList<>();
        // Items are read with MedRefillOrder's class loader so that the Parcel can find its
        // CREATOR.
        in.readList(medicationRefillOrders, MedRefillOrder.class.getClassLoader());
    }
}
