/*
 * Envelope whose PatientEducationList property Gson maps to the chapter returned by getChapter.
 */
package com.brivitra.patientengagement.education.model;

import com.google.gson.annotations.SerializedName;

public class EducationChapterResponse {

    @SerializedName("PatientEducationList")
    private EducationChapter chapter;

    public EducationChapter getChapter() {
        return chapter;
    }
}
