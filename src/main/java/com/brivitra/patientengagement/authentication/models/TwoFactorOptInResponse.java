/*
 * Gson model holding the opt-in status read from OptInStatus; it has no accessor.
 */
package com.brivitra.patientengagement.authentication.models;

import com.brivitra.patientengagement.authentication.enums.TwoFactorOptInStatus;
import com.google.gson.annotations.SerializedName;

public class TwoFactorOptInResponse {
    @SerializedName("OptInStatus")
    private TwoFactorOptInStatus optInStatus;
}
