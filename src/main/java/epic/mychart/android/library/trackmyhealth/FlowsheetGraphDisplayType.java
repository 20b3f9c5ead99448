package epic.mychart.android.library.trackmyhealth;

/**
 * Enum for what a flowsheet row's graph shows: its data, or the reason it is empty.
 */
public enum FlowsheetGraphDisplayType {
    /**
     * These constants carry no server value, so only their names and order identify them.
     */
    DATA_DISPLAYED,
    EMPTY_NO_DATA_IN_RANGE,
    EMPTY_TAP_TO_ADD_READINGS,
    EMPTY_NO_DATA
}
