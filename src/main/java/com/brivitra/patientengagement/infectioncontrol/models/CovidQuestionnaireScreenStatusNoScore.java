/*
 * Lists screening outcomes for questionnaires without a risk score. Gson matches the JSON strings
 * "0" to "5" by SerializedName, while getValue and fromValue rely on the ordinal. Both
 * PatientCovidStatus and PreviousScreeningSubmission return ScreenedError when their field is
 * null.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

/**
 * Used to specify the patient screening status.
 */
public enum CovidQuestionnaireScreenStatusNoScore
{
    @SerializedName("0")
    ScreenedError,
    @SerializedName("1")
    ScreenedNoSymptomsOrExposure,
    @SerializedName("2")
    ScreenedSymptoms,
    @SerializedName("3")
    ScreenedExposure,
    @SerializedName("4")
    ScreenedSymptomsAndExposure,
    @SerializedName("5")
    ScreenedNoRiskQuestions;

    private int _value;
    CovidQuestionnaireScreenStatusNoScore()
    {
        _value = ordinal();
    }

    /**
     * Returns null for any value outside 0 to 5.
     */
    public static CovidQuestionnaireScreenStatusNoScore fromValue(int value) {
        for (CovidQuestionnaireScreenStatusNoScore e : CovidQuestionnaireScreenStatusNoScore.values()) {
            if (e.getValue() == value) {
                return e;
            }
        }

        return null;
    }

    public int getValue() { return _value; }
}
