/*
 * Identifies a vaccine PDF and its generation state, with defaults that keep both getters non-null
 * when the server omits the keys.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Defines the VaccinePdfInfo model
 */
public class VaccinePdfInfo implements Serializable
{
    /**
     * Gson uses the implicit no-argument constructor, so these initial values survive whenever a
     * key is absent.
     */
    @SerializedName("DocumentID")
    private String documentId = "";
    @SerializedName("DocumentStatus")
    private CovidPDFDocumentStatus documentStatus = CovidPDFDocumentStatus.DocumentNotGenerated;

    public String getDocumentId() { return documentId; }

    public CovidPDFDocumentStatus getDocumentStatus() { return documentStatus; }
}
