/*
 * Lists reconciliation actions with explicit wire values 0, 46 and 47, not ordinals. Gson matches
 * them by SerializedName, and fromValue matches them by the stored value.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

/**
 * Used to specify possible patient reconciliation actions.
 */
public enum PatientReconAction {
    @SerializedName("0")
    None(0),
    @SerializedName("46")
    Add(46),
    @SerializedName("47")
    Remove(47);

    private int _value;

    /**
     * Stores the given value, so Remove.getValue() is 47 although its ordinal is 2, and
     * fromValue(1) returns null.
     */
    PatientReconAction(int value) {
        _value = value;
    }

    public static PatientReconAction fromValue(int value) {
        for (PatientReconAction e : PatientReconAction.values()) {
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
