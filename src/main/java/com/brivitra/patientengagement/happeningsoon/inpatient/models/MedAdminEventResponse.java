/*
 * Wraps the "EventDetails" JSON object of a response and exposes it as
 * InpatientMedAdminEventDetails after Gson deserialization.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.google.gson.annotations.SerializedName;

public class MedAdminEventResponse {

    @SerializedName("EventDetails")
    private InpatientMedAdminEventDetails eventDetails;

    public InpatientMedAdminEventDetails getEventDetails() {
        return this.eventDetails;
    }
}
