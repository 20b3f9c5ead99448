/*
 * Names the kinds of two-factor flow; isPostLoginWorkflow returns true only for OptIn and OptOut.
 */
package com.brivitra.patientengagement.authentication.enums;

/**
 * Represents the types of two factor workflows
 */
public enum TwoFactorWorkflow {
    Unknown,
    LoginWithoutDeliverySelection,
    Login,
    OptIn,
    OptOut,
    Enrollment;

    public boolean isPostLoginWorkflow() {
        switch(this) {
            case OptIn:
            case OptOut:
                return true;

            default:
                return false;
        }
    }
}
