/*
 * Holds the "Success" flag of a server reply, which is false when the key is absent.
 */
package com.brivitra.patientengagement.todo.models.response;

import com.google.gson.annotations.SerializedName;

public class SuccessResponse {
    @SerializedName("Success")
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
