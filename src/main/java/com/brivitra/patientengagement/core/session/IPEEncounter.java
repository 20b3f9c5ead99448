package com.brivitra.patientengagement.core.session;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import java.util.Collections;
import java.util.List;

/**
 * An encounter (visit or admission) of a patient, as held in ContextProvider lists;
 * getIdentifier() is the value matched by findEncounter.
 */
public interface IPEEncounter {
    String getIdentifier();

    String getSecondaryIdentifier();

    /**
     * @return the contact serial number of the encounter.
     */
    String getCsn();

    String getUci();

    String getContextId();

    String getWebServiceUrl(UrlType urlType);

    /**
     * Other names under which callers read the contact serial number and the UCI.
     */
    default String getEncounterCsn() {
        return getCsn();
    }

    /**
     * All of these names read getCsn or getUci, so an implementation overrides only those two.
     */
    default String getContactSerialNumber() {
        return getCsn();
    }

    default String getContactId() {
        return getCsn();
    }

    default String getUCI() {
        return getUci();
    }

    /**
     * @return the alerts of the given patient that count for this encounter.
     */
    default List<? extends IPEAlert> getAlerts(IPEPatient patient) {
        // Never returns null: a null patient or a null alert list gives an empty list. This
        // default applies no encounter filter and returns every alert of the patient.
        if (patient == null || patient.getAlerts() == null) {
            return Collections.emptyList();
        }
        return patient.getAlerts();
    }
}
