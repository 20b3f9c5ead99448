package epic.mychart.android.library.trackmyhealth;

/**
 * Enum for the status of a flowsheet.
 */
public enum FlowsheetStatus {
    UNKNOWN(-1),
    ACTIVE(1),
    INACTIVE(2);

    private final int _value;

    FlowsheetStatus(int value) {
        _value = value;
    }

    /**
     * Gets the integer value the server sends for this FlowsheetStatus.
     */
    public int getValue() {
        return _value;
    }

    /**
     * Returns the FlowsheetStatus for a given integer value, or UNKNOWN if none matches.
     */
    public static FlowsheetStatus toStatus(int value) {
        for (FlowsheetStatus current : FlowsheetStatus.values()) {
            if (current.getValue() == value) {
                return current;
            }
        }
        return UNKNOWN;
    }
}
