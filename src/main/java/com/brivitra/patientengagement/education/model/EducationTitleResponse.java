/*
 * Envelope whose PatientEducationList property Gson maps to the list of assigned titles,
 * searchable by element id.
 */
package com.brivitra.patientengagement.education.model;

import com.google.gson.annotations.SerializedName;

public class EducationTitleResponse {
    @SerializedName("PatientEducationList")
    private EducationTitleList titleList;

    /**
     * Returns the titles
     *
     * @return the titles
     */
    public EducationTitleList getTitleList() {
        return titleList;
    }
}
