/*
 * Wraps the "EventDetails" JSON object of a response and exposes it as InstructionDetails after
 * Gson deserialization.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.google.gson.annotations.SerializedName;

public class InstructionDetailsResponse {

    @SerializedName("EventDetails")
    private InstructionDetails eventDetails;

    public InstructionDetails getEventDetails() {
        return this.eventDetails;
    }
}
