package com.brivitra.patientengagement.core.utilities;

import android.util.Patterns;

/**
 * Checks of values the user enters.
 */
public final class ValidationUtil {

    private ValidationUtil() {
    }

    /**
     * @return true if the text is a well-formed email address (surrounding spaces ignored).
     */
    public static boolean isValidEmail(String email) {
        return !StringUtils.isBlank(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }
}
