/*
 * Wraps the single display flag sent with the covid status; PatientCovidStatus.isPreloginEnabled
 * reads it, and a missing key leaves it false.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A container class that encapsulates display options.
 */

public class CovidDisplayOptions implements Serializable
{
    @SerializedName("HideQuickAccess")
    private boolean hideQuickAccess;

    public boolean isHideQuickAccess()
    {
        return this.hideQuickAccess;
    }
}
