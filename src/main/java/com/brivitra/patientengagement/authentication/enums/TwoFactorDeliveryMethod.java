/*
 * Lists two-factor delivery channels by string code, which Gson maps through @SerializedName and
 * fromValue matches with a null-safe string comparison; an unmatched code such as "3" yields null.
 */
package com.brivitra.patientengagement.authentication.enums;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

/**
 * The delivery methods supported by two-factor authentication
 */
public enum TwoFactorDeliveryMethod {
    @SerializedName("0") None("0"),
    @SerializedName("1") Email("1"),
    @SerializedName("2") SMS("2");

    private String _value;

    TwoFactorDeliveryMethod(String value) {
        _value = value;
    }

    public String getValue() {
        return _value;
    }

    public static TwoFactorDeliveryMethod fromValue(String value) {
        for (TwoFactorDeliveryMethod type : TwoFactorDeliveryMethod.values()) {
            if (StringUtils.equalsNullSafe(type.getValue(), value)) {
                return type;
            }
        }
        return null;
    }
}
