package epic.mychart.android.library.alerts.models;

/**
 * An alert of one of the patients the user can see (by the patient's index in the session).
 */
public interface Alert {

    /**
     * Index 0 marks the user's own record only when the user has one.
     */
    int getPatientIndex();
}
