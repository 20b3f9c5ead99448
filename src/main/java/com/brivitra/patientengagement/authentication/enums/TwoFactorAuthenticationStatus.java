/*
 * Maps the server's numeric status for a two-factor code check to constants and to user-facing
 * text. Gson reads the JSON strings "0" to "6" through @SerializedName, and fromValue converts a
 * plain int. The two message methods pick string resources for the body and title of an error
 * message.
 */
package com.brivitra.patientengagement.authentication.enums;

import android.content.Context;

import com.brivitra.patientengagement.authentication.R;
import com.google.gson.annotations.SerializedName;

/**
 * Represents the status of the user's two-factor authentication code
 */
public enum TwoFactorAuthenticationStatus {
    @SerializedName("0") Unknown(0),
    @SerializedName("1") Success(1),
    @SerializedName("2") Failure(2),
    @SerializedName("3") AccountDisabled(3),
    @SerializedName("4") RecordLocked(4),
    @SerializedName("5") CodeExpired(5),
    @SerializedName("6") MustLogout(6);

    private int _value;

    TwoFactorAuthenticationStatus(int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }

    /**
     * Linear search over the constants; an unmatched value such as 7 returns null, so callers must
     * check the result.
     */
    public static TwoFactorAuthenticationStatus fromValue(int value) {
        for (TwoFactorAuthenticationStatus type : TwoFactorAuthenticationStatus.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return null;
    }

    /**
     * The workflow matters only for MustLogout; RecordLocked, Success and Unknown all fall through
     * to the generic unknown message.
     */
    public String getErrorMessage(Context context, TwoFactorWorkflow workflow) {
        switch (this) {
            case MustLogout:
                // During enrollment the account-disabled message is shown instead.
                if(workflow == TwoFactorWorkflow.Enrollment) {
                    return context.getString(R.string.wp_two_factor_error_account_disabled_message);
                } else {
                    return context.getString(R.string.wp_two_factor_error_must_logout_message_code);
                }

            case AccountDisabled:
                return context.getString(R.string.wp_two_factor_error_account_disabled_message);

            case Failure:
                return context.getString(R.string.wp_two_factor_error_wrong_code);

            case CodeExpired:
                return context.getString(R.string.wp_two_factor_error_code_expired);

            default:
                return context.getString(R.string.wp_two_factor_error_unknown);
        }
    }

    /**
     * Only MustLogout and AccountDisabled have a title; any other status returns an empty string.
     */
    public String getTitleForErrorMessage(Context context) {
        switch (this) {
            case MustLogout:
                return context.getString(R.string.wp_two_factor_error_must_logout_title);

            case AccountDisabled:
                return context.getString(R.string.wp_two_factor_error_account_disabled_title);

            default:
                return "";
        }
    }
}
