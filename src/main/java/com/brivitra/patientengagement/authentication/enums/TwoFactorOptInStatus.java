package com.brivitra.patientengagement.authentication.enums;

import com.google.gson.annotations.SerializedName;

/**
 * Represents the user's opt-in status for two-factor authentication.
 */
public enum TwoFactorOptInStatus {
    /**
     * The constant order matches the serialized numbers 0 to 3.
     */
    @SerializedName("0") Error,
    @SerializedName("1") OptedIn,
    @SerializedName("2") OptedOut,
    @SerializedName("3") Unset
}
