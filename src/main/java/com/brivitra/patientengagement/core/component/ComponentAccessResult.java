package com.brivitra.patientengagement.core.component;

/**
 * The outcome of a component's access check for a given context.
 */
public enum ComponentAccessResult {
    /**
     * ACCESS_ALLOWED is the one success value; every other value names a reason for no access.
     */
    ACCESS_ALLOWED,
    NOT_AUTHENTICATED,
    MISSING_SECURITY,
    MISSING_SERVER_UPDATE,
    UNKNOWN_ERROR
}
