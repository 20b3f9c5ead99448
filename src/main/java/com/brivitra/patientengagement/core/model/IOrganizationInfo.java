package com.brivitra.patientengagement.core.model;

import java.util.Date;

/**
 * An organization that data can come from: the patient's own organization or an external,
 * linked (Happy Together) one.
 */
public interface IOrganizationInfo {
    String getOrganizationID();

    String getOrganizationName();

    String getLogoUrl();

    int getLinkStatus();

    /**
     * True for an external, linked organization; false for the patient's own organization.
     */
    boolean isExternal();

    int getOrganizationLinkType();

    Date getLastRefreshDate();
}
