/*
 * Wraps the "EventDetails" JSON object of a response and exposes it as InpatientComments after
 * Gson deserialization.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.google.gson.annotations.SerializedName;

public class LinkedEventResponse {
    @SerializedName("EventDetails")
    private InpatientComments eventDetails;

    public InpatientComments getEventDetails() {
        return this.eventDetails;
    }
}
