package com.brivitra.patientengagement.authentication.login.utilities;

/**
 * Default no-op handlers for the failure and cancel callbacks of IOnBiometricLogin.
 */
public final class BiometricLoginDefaults {

    /**
     * Intentionally empty; a failure is ignored.
     */
    public static void onFailure(BiometricUtils.IOnBiometricLogin login) {
    }

    public static void onCancel(BiometricUtils.IOnBiometricLogin login) {
    }
}
