/*
 * Lists vaccination progress states. Gson maps the JSON strings "0" to "4" by SerializedName;
 * getValue and fromValue use the ordinal, and fromValue returns null outside 0 to 4.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

/**
 * Used for specifying the vaccination status.
 */
public enum CovidVaccineStatus {
    @SerializedName("0")
    NotStarted,
    @SerializedName("1")
    InProgress,
    @SerializedName("2")
    Completed,
    @SerializedName("3")
    Unknown,
    @SerializedName("4")
    Hidden;

    private int _value;

    CovidVaccineStatus() {
        _value = ordinal();
    }

    public static CovidVaccineStatus fromValue(int value) {
        for (CovidVaccineStatus e : CovidVaccineStatus.values()) {
            if (e.getValue() == value) {
                return e;
            }
        }

        return null;
    }

    public int getValue() {
        return _value;
    }

    /**
     * Only InProgress and Completed count as started, so Unknown and Hidden return false just as
     * NotStarted does.
     */
    public boolean isStarted() {
        return this == InProgress || this == Completed;
    }
}
