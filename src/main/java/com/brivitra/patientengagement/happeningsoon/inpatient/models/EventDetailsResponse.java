/*
 * Wraps the "EventDetails" JSON object of a response and exposes it as InpatientInstructions after
 * Gson deserialization.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.google.gson.annotations.SerializedName;

public class EventDetailsResponse {

    @SerializedName("EventDetails")
    private InpatientInstructions eventDetails;

    public InpatientInstructions getEventDetails() {
        return this.eventDetails;
    }
}
