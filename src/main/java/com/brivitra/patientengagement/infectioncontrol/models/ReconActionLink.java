/*
 * Serializable model that Gson maps to a URI and a patient reconciliation action; only the
 * constructor sets them, and no getters are exposed.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ReconActionLink implements Serializable {
    @SerializedName("URI")
    private String uri;

    @SerializedName("Action")
    private PatientReconAction action;

    public ReconActionLink(String uri, PatientReconAction action) {
        this.uri = uri;
        this.action = action;
    }

}
