package com.brivitra.patientengagement.core.session;

import com.brivitra.patientengagement.core.alerts.IPEAlert;

import java.util.List;

/**
 * A patient as held in ContextProvider lists; getIdentifier() is the value matched by findPatient.
 */
public interface IPEPatient extends IPEPerson {

    /**
     * Check if the patient has a specific security point
     *
     * @param securityPoint The security point to check for
     * @return {true} if the patient has the specified security point, {false} otherwise
     */
    boolean hasSecurityPoint(String securityPoint);

    /**
     * Determines whether the patient is currently admitted
     *
     * @return {true} if the patient is admitted, {false} otherwise
     */
    boolean isAdmitted();

    /**
     * Returns whether the patient is currently in the ED.
     *
     * @return {true} if the patient is in the ED.
     * */
    boolean isInED();

    /**
     * Get the WPRID for the patient.
     *
     * @return the WPRID String
     */
    String getWPRID();

    /**
     * Paired accessors; the id set here is the one getNowContextId returns.
     */
    String getNowContextId();
    void setNowContextId(String contextId);

    List<? extends IPEAlert> getAlerts();
}
