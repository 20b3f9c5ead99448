/*
 * Gson-populated reply to an offer response, holding display text, integer status and request type
 * codes, an appointment CSN and a FastPassFeedItem. Its getters turn the raw integers into enums:
 * status codes through the nested ResponseStatus, request types through
 * FastPassFeedItem.RequestType.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FastPassFeedItem;
import com.google.gson.annotations.SerializedName;

public class RespondToOfferResponse {
    @SerializedName("StatusDisplayText")
    private String statusDisplayText;

    @SerializedName("ResponseStatus")
    private int responseStatus;

    @SerializedName("RequestType")
    private int requestType;

    @SerializedName("AppointmentCSN")
    private String appointmentCsn;

    @SerializedName("FastPassFeedItem")
    private FastPassFeedItem fastPassFeedItem;


    public RespondToOfferResponse() {
    }


    public enum ResponseStatus {
        UNKNOWN(-1),
        FAILURE(0),
        SUCCESS(1);

        private final int _value;

        ResponseStatus(int value) {
            _value = value;
        }

        /**
         * Linear search over the three constants; any code other than -1, 0 or 1, such as 2,
         * yields UNKNOWN rather than null or an exception.
         */
        public static ResponseStatus getEnumForValue(int value) {
            for (ResponseStatus val : ResponseStatus.values()) {
                if (val._value == value) {
                    return val;
                }
            }
            return UNKNOWN;
        }
    }

    public FastPassFeedItem getFastPassFeedItem() {
        return this.fastPassFeedItem;
    }

    public FastPassFeedItem.RequestType getRequestType() {
        return FastPassFeedItem.RequestType.getEnumForValue(this.requestType);
    }

    public ResponseStatus getResponseStatus() {
        return ResponseStatus.getEnumForValue(this.responseStatus);
    }

    public String getStatusDisplayText() {
        return this.statusDisplayText;
    }

}
