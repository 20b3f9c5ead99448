/*
 * Lists the kinds of inpatient timeline event. Gson maps each wire code in the JSON to a constant
 * through its @SerializedName value.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.google.gson.annotations.SerializedName;

public enum InpatientEventType {
    @SerializedName("1") USER_EVENT,
    @SerializedName("2") MEDICATION_ADMINISTRATION,
    @SerializedName("3") NURSING_TASK,
    @SerializedName("4") SURGERY,
    @SerializedName("5") APPOINTMENT,
    @SerializedName("6") HOV_APPOINTMENT
}
