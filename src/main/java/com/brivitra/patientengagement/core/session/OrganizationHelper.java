package com.brivitra.patientengagement.core.session;

import java.util.ArrayList;

/**
 * Organization Helper class to help resolve common functionality.
 */
public final class OrganizationHelper {

    /**
     * Returns the display name for the given organization.
     *
     * @param organization The organization context the app is being viewed in.
     */
    public static String getOrganizationDisplayName(IPEOrganization organization) {
        // Returns an empty string for every organization, null included.
        return "";
    }

    /**
     * Returns the child organizations of the given organization.
     *
     * @param organization The organization context the app is being viewed in.
     */
    public static ArrayList getChildOrganizations(IPEOrganization organization) {
        // Returns null rather than an empty list, so callers must check for null.
        return null;
    }

}
