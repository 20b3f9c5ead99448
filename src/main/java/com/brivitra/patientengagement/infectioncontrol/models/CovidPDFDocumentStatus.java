package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

/**
 * Used for specifying state of the COVID vaccine PDF document. It can be {@link #DocumentNotGenerated},
 * {@link #GeneratingDocument} or {@link #DocumentGenerated}
 */
public enum  CovidPDFDocumentStatus {
    /**
     * Gson reads and writes each constant by this string, so changing it changes the JSON value,
     * not just the name.
     */
    @SerializedName("0")
    DocumentNotGenerated,
    @SerializedName("1")
    GeneratingDocument,
    @SerializedName("2")
    DocumentGenerated;

    private int _value;
    CovidPDFDocumentStatus() {
        // The numeric value is the declaration position, so reordering constants changes what
        // fromValue maps each number to.
        _value = ordinal();
    }

    public static CovidPDFDocumentStatus fromValue(int value) {
        for (CovidPDFDocumentStatus e : CovidPDFDocumentStatus.values()) {
            if (e.getValue() == value) {
                return e;
            }
        }

        // Numbers outside 0 to 2 give null rather than a default status.
        return null;
    }

    public int getValue() {
        return _value;
    }
}
