package com.brivitra.patientengagement.infectioncontrol.callbacks;

import com.brivitra.patientengagement.infectioncontrol.models.PatientCovidStatus;

/**
 * Callbacks for Infection Control related UI
 */
public interface InfectionControlCallbacks {

    /**
     * Callback for getting the status for a patient
     * @param status The updated status
     */
    void onCovidStatusLoaded(PatientCovidStatus status);

    /**
     * Callback for dismissing UI
     */
    void onDismiss();

    /**
     * Callback for reloading UI
     */
    void onReload();

    /**
     * Callback for display options updated
     */
    void onDisplayOptionsUpdated();

    /**
     * Callback for saving
     */
    void onSaved();

    /**
     * Callback for failure
     */
    void onFailed();

    /**
     * Callback for banner hiding
     */
    void onBannerHidden();
}
