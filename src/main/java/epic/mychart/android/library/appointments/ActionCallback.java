package epic.mychart.android.library.appointments;

/**
 * Callback for an appointment action.
 */
public interface ActionCallback {
    /**
     * Invoked with no arguments; implementers must capture whatever state they need.
     */
    void onAction();
}
