package com.brivitra.patientengagement.core.component;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * The public api surface for the Application layer module.
 */
public interface IApplicationComponentAPI extends IComponentAPI {
    /**
     * Expected to run before the queries below. Use isInitialized to check this.
     */
    void initialize();

    void loginPerson(Context applicationContext, IPEPerson person);

    void logout(Context applicationContext);

    void refreshConfiguration();

    boolean isInitialized();
    boolean isDemoMode();
    boolean hasActiveSession();
    boolean isFirstLaunch();
    boolean isLoginRequired();
    boolean isPushEnabled();
    boolean isOfflineMode();
    String getDeviceName();
    String getDeviceId();
    /**
     * The identifier of this app, sent with the requests that create device tokens.
     */
    String getClientIdentifier();
    String getAppVersion();
    String getEnvironmentName();
    String getLanguage();
    String getSessionToken();
    /**
     * Needs a context, unlike the other getters, so the value may depend on device or app state.
     */
    String getUserAgent(Context applicationContext);
    UserContext getUserContext();
    PatientContext getPatientContext();

    /**
     * Hook for the app moving to the background. The session getters above report the resulting
     * state.
     */
    void onAppBackgrounded();

    /**
     * Prompts for an update of the app when one is available.
     *
     * @param applicationContext application context.
     */
    void promptForUpdate(Context applicationContext);
}
