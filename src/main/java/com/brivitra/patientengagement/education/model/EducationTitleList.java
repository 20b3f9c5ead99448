package com.brivitra.patientengagement.education.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EducationTitleList {
    @SerializedName("ChildEducationElements")
    private List<EducationTitle> titles;

    /**
     * Returns the EducationTitle whose element id matches the given element id
     *
     * @param elementId the element id of the EducationTitle to return
     * @return the EducationTitle whose element id matches the given element id
     */
    public EducationTitle findTitle(String elementId) {
        // Matching ignores case; a null element id argument throws once titles is non-null.
        if (titles != null) {
            for(EducationTitle title : getTitles()) {
                if (elementId.equalsIgnoreCase(title.getElementId())) {
                    return title;
                }
            }
        }
        return null;
    }

    /**
     * Returns the titles of this list
     *
     * @return the titles
     */
    public List<EducationTitle> getTitles() { return titles; }

}
