/*
 * Holds a named link as Gson reads it from the "Name" and "URL" keys; PatientCovidStatus and
 * CovidBarcodes carry these for resources and the health wallet.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Defines the ResourceLink model
 */
public class ResourceLink implements Serializable
{
    @SerializedName("Name")
    private String name;
    @SerializedName("URL")
    private String url;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
