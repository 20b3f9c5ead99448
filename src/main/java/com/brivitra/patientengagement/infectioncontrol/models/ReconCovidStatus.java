package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

public class ReconCovidStatus {
    /** A class for the status of a reconciliation action and the potentially-updated patient
     *  COVID status.
     *  Instantiated by Gson.
     */

    @SerializedName("ReconStatus")
    private SuccessResult reconStatus;

    /**
     * Gson leaves this null when the response has no "NewCovidStatus" key, so callers must check
     * before use.
     */
    @SerializedName("NewCovidStatus")
    private PatientCovidStatus newCovidStatus;

    /**
     * @return Whether the relevant action succeeded or failed.
     */
    public SuccessResult getReconStatus() { return reconStatus; }

    /**
     * @return The new covid status after performing the action and reconciliation.
     */
    public PatientCovidStatus getNewCovidStatus() { return newCovidStatus; }
}
