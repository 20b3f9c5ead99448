/*
 * Holds a single comments string that Gson fills from the JSON key "Comments".
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.google.gson.annotations.SerializedName;

public class InpatientComments
{
    @SerializedName("Comments")
    private String comments;

    public String getComments()
    {
        return this.comments;
    }
}
