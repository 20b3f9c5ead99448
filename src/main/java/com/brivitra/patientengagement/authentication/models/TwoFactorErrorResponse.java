/*
 * Gson model of a two-factor error reply whose flags choose the localized title and message shown
 * to the user. Flags missing from the reply deserialize as false.
 */
package com.brivitra.patientengagement.authentication.models;

import android.content.Context;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.google.gson.annotations.SerializedName;

public class TwoFactorErrorResponse {
    @SerializedName("Success")
    private boolean success;
    @SerializedName("PasswordVerified")
    private boolean passwordVerified;
    @SerializedName("MustLogout")
    private boolean mustLogout;
    @SerializedName("PhoneInvalid")
    private boolean phoneInvalid;
    @SerializedName("EmailInvalid")
    private boolean emailInvalid;

    public String getErrorMessage(Context context, TwoFactorWorkflow workflow) {
        // The checks run in a fixed priority: must logout, invalid email, invalid phone, then
        // unverified password. With both mustLogout and emailInvalid set, the must-logout message
        // wins.
        if (isMustLogout()) {
            return context.getString(R.string.wp_two_factor_error_must_logout_message_password);
        } else if (isEmailInvalid()) {
            return context.getString(R.string.wp_two_factor_error_invalid_email);
        } else if (isPhoneInvalid()) {
            return context.getString(R.string.wp_two_factor_error_invalid_phone);
        } else if (!isPasswordVerified() && workflow.isPostLoginWorkflow()) {
            return context.getString(R.string.wp_two_factor_error_incorrect_password);
        } else {
            return context.getString(R.string.wp_two_factor_error_unknown);
        }
    }

    public String getErrorTitle(Context context) {
        if (isMustLogout()) {
            return context.getString(R.string.wp_two_factor_error_must_logout_title);
        }
        // Without must-logout the title is an empty string, not null.
        return "";
    }

    public boolean isMustLogout() {
        return mustLogout;
    }

    public boolean isEmailInvalid() {
        return emailInvalid;
    }

    public boolean isPasswordVerified() {
        return passwordVerified;
    }

    public boolean isPhoneInvalid() {
        return phoneInvalid;
    }

    public boolean isSuccess() {
        return success;
    }
}
