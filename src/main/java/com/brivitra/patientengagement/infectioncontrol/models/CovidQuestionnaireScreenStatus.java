/*
 * Lists patient screening risk levels. Gson maps the JSON strings "0" to "5" to constants by
 * SerializedName, while getValue and fromValue use the ordinal, so the two numberings agree only
 * while the constants stay in this order.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

/**
 * Used to specify the patient screening status.
 */
public enum CovidQuestionnaireScreenStatus {
    @SerializedName("0")
    NotScreened,
    @SerializedName("1")
    ScreenedLowRisk,
    @SerializedName("2")
    ScreenedMediumRisk,
    @SerializedName("3")
    ScreenedHighRisk,
    @SerializedName("4")
    ScreenedPositiveTest,
    @SerializedName("5")
    ScreenedNoScore;

    private int _value;
    CovidQuestionnaireScreenStatus() {
        _value = ordinal();
    }

    /**
     * Linear scan over values(); any number outside 0 to 5, such as 6, returns null.
     */
    public static CovidQuestionnaireScreenStatus fromValue(int value) {
        for (CovidQuestionnaireScreenStatus e : CovidQuestionnaireScreenStatus.values()) {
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
