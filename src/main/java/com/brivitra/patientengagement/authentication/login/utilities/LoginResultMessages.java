package com.brivitra.patientengagement.authentication.login.utilities;

import android.content.Context;

import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;

/**
 * Provides messages for login results.
 */
public final class LoginResultMessages {

    /**
     * No message is provided for the error; always returns null.
     */
    public static String getLoginResultMessage(LoginHelper.LoginResultCode.ErrorHandler error, Context context, OrganizationLogin org) {
        // Callers must handle a null message.
        return null;
    }

}
