package epic.mychart.android.library.webapp;

import android.content.Context;

import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.Session;

/**
 * A helper class that manages the user and patient contexts to the library web app
 * module.
 */
public class WebSessionHelper {

    private static UserContext createUserContext() {
        return ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
    }

    private static PatientContext createPatientContext(int pxIndex) {
        return ContextProvider.getInstance().getPatientContext(
                Session.getServer(), Session.getUser(), Session.getPatientAccess(pxIndex));
    }

    /**
     * Returns the patient index of the current web session.
     *
     * @return The patient's index, -100 if there is no user context, or -1 if no patient index is known.
     */
    public static int getCurrentPatientIndex() {
        // -100 means no user context, unlike -1, which means a user context with no known patient
        // index.
        if (WebSessionManager.getUserContext() == null) {
            return -100;
        } else {
            final PatientContext patientContext = WebSessionManager.getPatientContext();
            if (patientContext == null) {
                return -1;
            } else {
                final IPEPatient patient = patientContext.getPatient();
                // Patients that are not PatientAccess carry no local index, so they report -1.
                if (patient instanceof PatientAccess) {
                    return ((PatientAccess) patient).getPatientIndex();
                } else {
                    return -1;
                }
            }
        }
    }

    /**
     * Checks if a given web session request has been made for the current user context.
     * @return true if the user context has an existing session, false otherwise
     */
    public static boolean hasActiveSession() {
        // Fresh context from the current server and user each call; this reports whether the
        // session manager treats that context as already supporting direct URLs.
        return WebSessionManager.supportsDirectUrl(createUserContext());
    }

    /**
     * Starts a web session for a specific user and patient context.
     * @param source The context where the call to the web module occurred
     * @param pxIndex The patient index associated with the request.
     */
    public static void startSession(Context source, int pxIndex) {
        WebSessionManager.startSession(
                source, createUserContext(), createPatientContext(pxIndex));
    }

    /**
     * Shuts down the web session associated with the current user/patient session.
     */
    public static void endSession() {
        WebSessionManager.shutdownSessions();
    }

    /**
     * Queues an update to the current contexts.
     */
    public static void resumeSession(Context source, int pxIndex) {
        WebSessionManager.queueContextUpdate(
                source, createUserContext(), createPatientContext(pxIndex));
    }

    /**
     * Queues a change of contexts; WebLoginTokens waits on the session manager after calling this.
     */
    public static void restartSession(Context source, int pxIndex) {
        WebSessionManager.queueContextChange(
                source, createUserContext(), createPatientContext(pxIndex));
    }

    /**
     * Clears cookies together with the session for the given contexts.
     */
    public static void reloadSession(Context source, int pxIndex) {
        WebSessionManager.clearCookiesAndSession(source, createUserContext(),
                createPatientContext(pxIndex));
    }
}
