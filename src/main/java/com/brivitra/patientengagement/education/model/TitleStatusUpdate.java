/*
 * Gson writes this as a TitleKey and Status pair; both values are stored exactly as passed to the
 * constructor.
 */
package com.brivitra.patientengagement.education.model;

import com.google.gson.annotations.SerializedName;

public class TitleStatusUpdate {
    @SerializedName("TitleKey")
    private String titleKey;
    @SerializedName("Status")
    private String status;

    public TitleStatusUpdate(String encryptedTitleKey, String newStatus)
    {
        titleKey = encryptedTitleKey;
        status = newStatus;
    }
}
