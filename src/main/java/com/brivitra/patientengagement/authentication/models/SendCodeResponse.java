/*
 * Gson model for the send-code reply, exposing the delivery status read from SendCodeStatus, or
 * null when that key is absent.
 */
package com.brivitra.patientengagement.authentication.models;

import com.brivitra.patientengagement.authentication.enums.TwoFactorDeliveryStatus;
import com.google.gson.annotations.SerializedName;

public class SendCodeResponse {
    @SerializedName("SendCodeStatus")
    private TwoFactorDeliveryStatus sendCodeStatus;

    public TwoFactorDeliveryStatus getSendCodeStatus() {
        return sendCodeStatus;
    }
}
