/*
 * Wraps the "Schedule" JSON object of a response and exposes it as InpatientTimeline after Gson
 * deserialization.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.google.gson.annotations.SerializedName;

public class ScheduleResponse {

    @SerializedName("Schedule")
    private InpatientTimeline schedule;

    public InpatientTimeline getSchedule() {
        return this.schedule;
    }
}
