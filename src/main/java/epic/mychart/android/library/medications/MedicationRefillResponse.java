/*
 * Holds the result of a refill request as parsed from XML: status, shadow flag, payment response,
 * and two medication lists. readFromXml walks child elements until endTag, matches names
 * case-insensitively, and afterwards leaves both lists non-null. The Parcel form writes status,
 * the shadow flag as a one-element boolean array, the payment response, then the RAR list and the
 * refilled list. The Parcel constructor reads these in the same order.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.billing.PaymentResponse;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
  Result of a medication refill request.
 */
public class MedicationRefillResponse implements IParcelable {
    private PaymentResponse paymentResponse;
    private String status;
    private ArrayList<Medication> refilledMedications;
    private ArrayList<Medication> rarMedications;
    private boolean onShadow;

    public MedicationRefillResponse() {}

    /**
     * The payment response of the refill request.
     */
    public PaymentResponse getPaymentResponse()
    {
        return paymentResponse;
    }

    /**
     * The meds listed under RARMedications.
     */
    public ArrayList<Medication> getRarMedications()
    {
        return rarMedications;
    }

    /**
     * The meds which were refilled.
     */
    public ArrayList<Medication> getRefilledMedications()
    {
        return refilledMedications;
    }

    /**
     * The status of the refill request.
     */
    public String getStatus()
    {
        return status;
    }

    public void setOnShadow(boolean onShadow) {
        this.onShadow = onShadow;
    }

    public void setPaymentResponse(PaymentResponse paymentResponse) {
        this.paymentResponse = paymentResponse;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void readFromXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Steps past the current element, so each loop pass sees one child event.
        int eventType = parser.next();
        String elementName;
        while(XmlUtils.isInsideElement(parser, eventType, endTag)){
            switch(eventType) {
                case XmlPullParser.START_TAG: {
                    elementName = XmlUtils.getElementName(parser);
                    // Lowercasing with Locale.US makes "Status" and "STATUS" match. It also keeps
                    // the default locale's case rules from changing the comparison.
                    elementName = elementName.toLowerCase(Locale.US);
                    if(elementName.equals("status")){
                        setStatus(parser.nextText());
                    }
                    else if(elementName.equals("onshadow")){
                        setOnShadow(Boolean.parseBoolean(parser.nextText()));
                    }
                    else if(elementName.equals("refilledmedications")) {
                        // Each list is built from RefillMedication items up to its own closing
                        // tag. A repeated element replaces the list parsed earlier.
                        refilledMedications = XmlUtils.parseList(parser, "RefillMedication", "RefilledMedications", Medication.class).getItems();
                    }
                    else if(elementName.equals("rarmedications")) {
                        rarMedications = XmlUtils.parseList(parser, "RefillMedication", "RARMedications", Medication.class).getItems();
                    }
                    else if(elementName.equals("paymentresponse")) {
                        PaymentResponse tempPayResponse = new PaymentResponse();
                        tempPayResponse.readFromXml(parser, "PaymentResponse");
                        if(tempPayResponse.getResultStatus() == null){//Default to Undefined when no result status was parsed.
                            tempPayResponse.setResultStatus(PaymentResponse.ResultStatus.Undefined);
                        }
                        setPaymentResponse(tempPayResponse);
                    }
                }
            }
            eventType = parser.next();
        }

        // Absent list elements yield empty lists, so callers of the getters get non-null lists
        // after parsing.
        if(refilledMedications == null) { refilledMedications = new ArrayList<>();}
        if(rarMedications == null) { rarMedications = new ArrayList<>();}
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        // Read back into a one-element array by the Parcel constructor.
        dest.writeBooleanArray(new boolean[]{onShadow});
        dest.writeParcelable(getPaymentResponse(), flags);

        // RAR medications are written before refilled ones. The Parcel constructor must read them
        // in this order.
        dest.writeList(rarMedications);
        dest.writeList(refilledMedications);
    }

    public static final Parcelable.Creator<MedicationRefillResponse> CREATOR = new Parcelable.Creator<MedicationRefillResponse>(){
        @Override
        public MedicationRefillResponse createFromParcel(Parcel source){ return new MedicationRefillResponse(source); }
        @Override
        public MedicationRefillResponse[] newArray(int size){ return new MedicationRefillResponse[size]; }
    };

    public MedicationRefillResponse(Parcel source) {
        boolean[] onShadowArray = new boolean[1];
        status = source.readString();
        source.readBooleanArray(onShadowArray);
        setOnShadow(onShadowArray[0]);
        paymentResponse = source.readParcelable(PaymentResponse.class.getClassLoader());

        // The lists are created before reading, so a restored response also has non-null lists.
        this.rarMedications = new ArrayList<>();
        source.readList(this.rarMedications, Medication.class.getClassLoader());
        this.refilledMedications = new ArrayList<>();
        source.readList(this.refilledMedications, Medication.class.getClassLoader());
    }
}
