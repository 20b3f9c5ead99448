/*
 * Lists the states of a registry query. Gson maps the JSON strings "0" to "4" by SerializedName,
 * while getValue and fromValue rely on the ordinal.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

/**
 * Used for specifying the Health Check Query result status.
 */
public enum RegistryQueryStatus {
    @SerializedName("0")
    NotStarted,
    @SerializedName("1")
    InProgress,
    @SerializedName("2")
    CompleteNewData,
    @SerializedName("3")
    CompleteNoData,
    @SerializedName("4")
    Disabled;

    private int _value;

    RegistryQueryStatus() {
        _value = ordinal();
    }

    /**
     * Scans all constants by ordinal; returns null for any value outside 0 to 4.
     */
    public static RegistryQueryStatus fromValue(int value) {
        for (RegistryQueryStatus e : RegistryQueryStatus.values()) {
            if (e.getValue() == value) {
                return e;
            }
        }

        return null;
    }

    public int getValue() {
        return _value;
    }
}
