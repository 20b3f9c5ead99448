/*
 * Gson model of a token reply, exposing the UserId and Token values, each null when absent.
 */
package com.brivitra.patientengagement.authentication.models;

import com.google.gson.annotations.SerializedName;

public class AuthTokenResponse {
    @SerializedName("UserId")
    private String userId;
    @SerializedName("Token")
    private String token;

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
