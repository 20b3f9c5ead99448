package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

/**
 * Used for serializing return type of web services that have only a Success node for response
 */
public class SuccessResult
{
    /**
     * False when the Success node is missing.
     */
    @SerializedName("Success")
    private boolean success;

    public boolean isSuccess()
    {
        return this.success;
    }
}
