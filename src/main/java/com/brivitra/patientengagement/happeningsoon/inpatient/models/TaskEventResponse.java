/*
 * Wraps the "EventDetails" JSON object of a response and exposes it as InpatientTaskEventDetails
 * after Gson deserialization.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.google.gson.annotations.SerializedName;

public class TaskEventResponse {

    @SerializedName("EventDetails")
    private InpatientTaskEventDetails eventDetails;

    public InpatientTaskEventDetails getEventDetails() {
        return this.eventDetails;
    }
}
