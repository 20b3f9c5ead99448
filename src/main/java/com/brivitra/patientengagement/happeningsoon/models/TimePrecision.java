/*
 * Gson maps the JSON strings "1" through "4" onto these four constants, in declared order.
 */
package com.brivitra.patientengagement.happeningsoon.models;

import com.google.gson.annotations.SerializedName;

public enum TimePrecision {
    @SerializedName("1")
    EXACT, @SerializedName("2")
    NEARBY, @SerializedName("3")
    TIME_OF_DAY, @SerializedName("4")
    DAY_ONLY
}
