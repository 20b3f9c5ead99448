/*
 * Maps the server's numeric status for sending a two-factor code, read by Gson from the
 * @SerializedName strings or by fromValue from an int. Codes jump from 3 to 99, so fromValue(4)
 * returns null.
 */
package com.brivitra.patientengagement.authentication.enums;

import com.google.gson.annotations.SerializedName;

/**
 * Represents the status of the user's two-factor authentication delivery.
 */
public enum  TwoFactorDeliveryStatus {
    @SerializedName("0") Unknown(0),
    @SerializedName("1") CodeDelivered(1),
    @SerializedName("2") DeviceTrusted(2),
    @SerializedName("3") NoDeliveryMethods(3),
    @SerializedName("99") OtherFailure(99);

    private int _value;

    TwoFactorDeliveryStatus(int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }

    public static TwoFactorDeliveryStatus fromValue(int value) {
        for (TwoFactorDeliveryStatus type : TwoFactorDeliveryStatus.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return null;
    }
}
