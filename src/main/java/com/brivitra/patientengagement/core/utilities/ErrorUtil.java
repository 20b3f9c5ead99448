package com.brivitra.patientengagement.core.utilities;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;

import kotlin.NotImplementedError;

/**
 * Utility class for throwing errors
 */
public class ErrorUtil {

    /**
     * Throws an error if the application component API reports an active session.
     */
    public static void throwIfApplicationLocked() {
        // With no application component registered, nothing is thrown.
        IApplicationComponentAPI modelAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (modelAPI != null && modelAPI.hasActiveSession()) {
            // NotImplementedError is an Error, not an Exception, so catch (Exception) blocks do
            // not stop it.
            throw new NotImplementedError();
        }
    }
}
