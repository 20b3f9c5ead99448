package com.brivitra.patientengagement.authentication.login.models;

import java.util.ArrayList;

/**
 * The answer of the patientAccesses web service: the JSON array of the patients (proxy
 * accesses) the logged-in user may act for.
 */
public class GetPatientAccessesResponse extends ArrayList<PatientAccess> {

    /**
     * Starts empty. Its elements are those of the JSON array, in order.
     */
    public GetPatientAccessesResponse() {
        super();
    }
}
