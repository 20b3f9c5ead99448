/*
 * Gson model holding the Success flag, which defaults to false.
 */
package com.brivitra.patientengagement.authentication.models;

import com.google.gson.annotations.SerializedName;

public class SuccessResponse {
    @SerializedName("Success")
    private boolean success;
}
