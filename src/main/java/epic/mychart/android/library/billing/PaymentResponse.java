/*
 * Models the server's reply to a payment submission: the amount and authorization code as text,
 * the transaction id, the result message, a ResultStatus, and the result code of an optional
 * nested card-storage response. readFromXml fills it from child tags matched regardless of case
 * and hands the StoreCardResponse element to a nested loop. The object is then passed between
 * screens as a Parcelable whose write order and read order must match.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds response information on whether a payment was successful
 */
public class PaymentResponse implements IParcelable
{
    /**
     * Each constant carries the numeric code the server sends, which getEnum matches; any code not
     * listed maps to Undefined.
     */
    public enum ResultStatus
    {
        Undefined(0),
        Success(1),
        Declined(2),
        SuccessButFailedToPostToCache(101),
        SuccessButFailedToSaveCreditCard(102);

        private int value;

        ResultStatus(int val) {
            this.value = val;
        }

        /**
         * Input that is not numeric, null included (Integer.valueOf throws NumberFormatException
         * for it), gives Undefined; a numeric string goes through getEnum(int), so "2" gives
         * Declined and "7" gives Undefined.
         */
        public static ResultStatus getEnum(String resultStatus)
        {
            try {
                int value = Integer.valueOf(resultStatus);
                return getEnum(value);
            } catch (NumberFormatException e) {
                return Undefined;
            }
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search by code, not by ordinal: 101 gives SuccessButFailedToPostToCache even
         * though its ordinal is 3.
         */
        public static ResultStatus getEnum(int num) {
            for (ResultStatus rs : ResultStatus.values()) {
                if (rs.getValue() == num) {
                    return rs;
                }
            }
            return Undefined;
        }
    }

    private String amount;
    private String authorizationCode;
    private String transactionId;
    private String resultMessage;
    /**
     * Null until a resultcode tag is parsed.
     */
    private ResultStatus resultStatus;
    /**
     * Result code from the nested store-card response; 0 when it is absent or not numeric.
     */
    private int storeCardResultCode;

    public PaymentResponse()
    {

    }

    /**
     * Reads only the resultcode tag inside the store-card element and stops at its end tag; a code
     * that is not numeric is stored as 0.
     */
    private void parseStoreCardResponse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        int event = xpp.next();
        while(XmlUtils.isWithinTag(xpp, event, endTag))
        {
            if(event == XmlPullParser.START_TAG)
            {
                String tagName = XmlUtils.readTagName(xpp).toLowerCase(Locale.US);
                if(tagName.equals("resultcode"))
                {
                    try {
                        setStoreCardResultCode(Integer.parseInt(xpp.nextText()));
                    } catch (NumberFormatException e) {
                        setStoreCardResultCode(0);
                    }
                }
            }
            event = xpp.next();
        }
    }
    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getAmount() {
        return amount;
    }

    public ResultStatus getResultStatus() {
        return resultStatus;
    }

    public void setAuthorizationCode(String authorizationCode)
    {
        this.authorizationCode = authorizationCode;
    }

    public void setAmount(String amount)
    {
        this.amount = amount;
    }

    public void setResultStatus(ResultStatus resultStatus)
    {
        this.resultStatus = resultStatus;
    }

    public void setResultMessage(String resultMessage)
    {
        this.resultMessage = resultMessage;
    }

    @Override
    public void readFromXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException
    {
        int event = xpp.next();
        while(XmlUtils.isWithinTag(xpp, event, endTag))
        {
            if(event == XmlPullParser.START_TAG)
            {
                String tagName = XmlUtils.readTagName(xpp).toLowerCase(Locale.US);
                // Tag names are lowercased with Locale.US first, so each case label is the
                // lowercase form; tags without a case are skipped.
                switch(tagName)
                {
                    case "amount":
                        setAmount(xpp.nextText());
                        break;
                    case "authorizationcode":
                        setAuthorizationCode(xpp.nextText());
                        break;
                    case "resultcode":
                        setResultStatus(ResultStatus.getEnum(xpp.nextText()));
                        break;
                    case "resultmessage":
                        setResultMessage(xpp.nextText());
                        break;
                    case "transactionid":
                        setTransactionId(xpp.nextText());
                        break;
                    // The whole element goes to parseStoreCardResponse, so its inner ResultCode is
                    // stored as storeCardResultCode and does not reach the resultcode case as the
                    // payment status.
                    case "storecardresponse":
                        parseStoreCardResponse(xpp, "StoreCardResponse");
                        break;
                }
            }
            event = xpp.next();
        }
    }

    public void setStoreCardResultCode(int storeCardResultCode) {
        this.storeCardResultCode = storeCardResultCode;
    }

    public void setTransactionId(String transactionId)
    {
        this.transactionId = transactionId;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(amount);
        dest.writeString(authorizationCode);
        dest.writeString(transactionId);
        dest.writeString(resultMessage);
        // If no result code was ever parsed, resultStatus is null and Undefined's code is written.
        // Writing the numeric code, not the ordinal, keeps parcels valid across enum reordering.
        dest.writeInt(resultStatus == null ? ResultStatus.Undefined.getValue() : resultStatus.getValue());
        dest.writeInt(storeCardResultCode);
    }

    /**
     * Reads the fields in the order writeToParcel writes them; one shifted read would put a string
     * into the wrong field.
     */
    public PaymentResponse(Parcel in) {
        amount = in.readString();
        authorizationCode = in.readString();
        transactionId = in.readString();
        resultMessage = in.readString();
        resultStatus = ResultStatus.getEnum(in.readInt());
        storeCardResultCode = in.readInt();
    }

    public static final Parcelable.Creator<PaymentResponse> CREATOR = new Parcelable.Creator<PaymentResponse>()
    {
        @Override
        public PaymentResponse createFromParcel(Parcel source)
        {
            return new PaymentResponse(source);
        }

        @Override
        public PaymentResponse[] newArray(int size)
        {
            return new PaymentResponse[size];
        }
    };
}
