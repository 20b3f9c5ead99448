/*
 * Wraps a VaccinePdfInfo under the "VaccinePdfInfo" key for responses that carry only the PDF
 * details.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Container class for the vaccine PDF info
 */
public class VaccinePdfResponse implements Serializable
{
    @SerializedName("VaccinePdfInfo")
    private VaccinePdfInfo vaccinePdfInfo;

    public VaccinePdfInfo getVaccinePdfInfo()
    {
        return this.vaccinePdfInfo;
    }
}
