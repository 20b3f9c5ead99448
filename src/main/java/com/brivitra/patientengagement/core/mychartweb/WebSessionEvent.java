package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * A web session event with its type and the user and patient context it applies to.
 */
class WebSessionEvent {

    /**
     * Lists what can happen to a web session: start it, switch context, clean it up, keep it
     * alive, or set up logout.
     */
    enum SessionEventType {
        INIT_SESSION,
        SWITCH_CONTEXT,
        CLEANUP_SESSION,
        KEEP_ALIVE,
        SET_UP_LOGOUT
    }

    private final SessionEventType type;
    private final UserContext userContext;
    private final PatientContext patientContext;

    /**
     * The constructor is private so that every event comes from a factory. The contexts are stored
     * as given, and null is not checked.
     */
    private WebSessionEvent(SessionEventType type, UserContext userContext, PatientContext patientContext) {
        this.type = type;
        this.userContext = userContext;
        this.patientContext = patientContext;
    }

    /**
     * @return A {@link WebSessionEvent} associated with the {@link SessionEventType#CLEANUP_SESSION} type.
     */
    static WebSessionEvent cleanupSession(UserContext userContext, PatientContext patientContext) {
        return new WebSessionEvent(SessionEventType.CLEANUP_SESSION, userContext, patientContext);
    }

    /**
     * @return A {@link WebSessionEvent} associated with the {@link SessionEventType#INIT_SESSION} type.
     */
    static WebSessionEvent initSession(UserContext userContext, PatientContext patientContext) {
        return new WebSessionEvent(SessionEventType.INIT_SESSION, userContext, patientContext);
    }

    /**
     * @return A {@link WebSessionEvent} associated with the {@link SessionEventType#KEEP_ALIVE} type.
     */
    static WebSessionEvent keepAlive(UserContext userContext, PatientContext patientContext) {
        return new WebSessionEvent(SessionEventType.KEEP_ALIVE, userContext, patientContext);
    }

    /**
     * @return A {@link WebSessionEvent} associated with the {@link SessionEventType#SET_UP_LOGOUT} type.
     */
    static WebSessionEvent setUpLogout(UserContext userContext, PatientContext patientContext) {
        return new WebSessionEvent(SessionEventType.SET_UP_LOGOUT, userContext, patientContext);
    }

    /**
     * @return A {@link WebSessionEvent} associated with the {@link SessionEventType#SWITCH_CONTEXT} type.
     */
    static WebSessionEvent switchContext(UserContext userContext, PatientContext patientContext) {
        return new WebSessionEvent(SessionEventType.SWITCH_CONTEXT, userContext, patientContext);
    }

    /**
     * Receivers use this value to pick how to handle the event. The user and patient contexts are
     * the ones given when the event was created.
     */
    SessionEventType getType() {
        return type;
    }

    PatientContext getPatientContext() {
        return patientContext;
    }

    UserContext getUserContext() {
        return userContext;
    }
}
