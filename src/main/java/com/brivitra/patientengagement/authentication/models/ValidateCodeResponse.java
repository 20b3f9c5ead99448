/*
 * Gson model for the validate-code reply, exposing the authentication status read from
 * ValidateCodeStatus, or null when that key is absent.
 */
package com.brivitra.patientengagement.authentication.models;

import com.brivitra.patientengagement.authentication.enums.TwoFactorAuthenticationStatus;
import com.google.gson.annotations.SerializedName;

public class ValidateCodeResponse {
    @SerializedName("ValidateCodeStatus")
    private TwoFactorAuthenticationStatus validateCodeStatus;

    public TwoFactorAuthenticationStatus getValidateCodeStatus() {
        return validateCodeStatus;
    }
}
