package com.brivitra.patientengagement.core.session;

/**
 * A patient that the server knows by its index among the user's patients; web requests put this
 * index in their path ({PatientIndex}).
 */
public interface IPEPatientIndex {
    /**
     * An index, not an id: it has meaning only within the user's list of patients.
     */
    int getPatientIndex();
}
