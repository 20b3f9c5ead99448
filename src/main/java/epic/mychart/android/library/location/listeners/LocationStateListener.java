package epic.mychart.android.library.location.listeners;

/**
 * A callback that is invoked when the location state changes
 */
public interface LocationStateListener {
    /**
     * Tell the location state listener the result of a location check
     *
     * @param result The result of the location check
     */
    void onStateChanged(boolean result);
}
