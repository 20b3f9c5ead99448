/*
 * One status record with the time it was entered; EducationElement.getStatus treats the last
 * record in its list as current.
 */
package com.brivitra.patientengagement.education.model;

import com.brivitra.patientengagement.education.enums.EducationStatusEnum;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class EducationStatusEntry {
    @SerializedName("Status")
    private EducationStatusEnum status;
    @SerializedName("EnteredAt")
    private Date enteredAt;

    public EducationStatusEntry(EducationStatusEnum status, Date enteredAt) {
        this.status = status;
        this.enteredAt = enteredAt;
    }

    public EducationStatusEnum getStatus() {
        return status;
    }
}
