/*
 * Element status values, each bound by Gson to a numeric string code, and a lookup from status
 * back to that code.
 */
package com.brivitra.patientengagement.education.enums;

import com.google.gson.annotations.SerializedName;

public enum EducationStatusEnum {
    @SerializedName("0")
    Unread,
    @SerializedName("1")
    Read,
    @SerializedName("2")
    Done,
    @SerializedName("3")
    Hidden,
    @SerializedName("4")
    Question;

    public static String getStatusCode(EducationStatusEnum status) {
        if (status == null) {
            return "0";
        }

        SerializedName code = null;
        // Reads the constant's annotation by reflection, so Done gives "2"; a null status falls
        // back to "0".
        try {
            code = EducationStatusEnum.class.getField(status.name()).getAnnotation(SerializedName.class);
        } catch(NoSuchFieldException e){}

        if (code != null) { return code.value(); }
        return "0";
    }
}
