/*
 * Lists test result states. Gson maps the JSON strings "0" to "3" by SerializedName, while
 * getValue and fromValue use the ordinal, and fromValue returns null for anything else.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

/**
 * Used for specifying the test result status.
 */
public enum CovidTestingStatus
{
    @SerializedName("0")
    Unknown,
    @SerializedName("1")
    Detected,
    @SerializedName("2")
    NotDetected,
    @SerializedName("3")
    Pending;

    private int _value;
    CovidTestingStatus()
    {
        _value = ordinal();
    }

    public static CovidTestingStatus fromValue(int value)
    {
        for (CovidTestingStatus e : CovidTestingStatus.values())
        {
            if (e.getValue() == value)
            {
                return e;
            }
        }

        return null;
    }

    public int getValue()
    {
        return _value;
    }


    /**
     * True only for Detected and NotDetected; Unknown and Pending count as not resulted. This is
     * the same pair PatientCovidStatus.hasResultedTest checks inline.
     */
    public boolean isResulted() {
        return this == Detected || this == NotDetected;
    }

}
