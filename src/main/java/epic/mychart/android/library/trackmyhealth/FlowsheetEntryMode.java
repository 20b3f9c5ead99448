package epic.mychart.android.library.trackmyhealth;

/**
 * Enum for how readings of a flowsheet are entered: by time of day, or one per day.
 */
public enum FlowsheetEntryMode {
    /**
     * UNKNOWN doubles as the fallback toEntryMode returns for any unmatched value. Values must
     * stay distinct, because the first constant that matches wins.
     */
    UNKNOWN(-1),
    TIME(1),
    DAY(2);

    private final int _value;

    FlowsheetEntryMode(int value) {
        _value = value;
    }

    /**
     * Gets the integer value the server sends for this FlowsheetEntryMode.
     */
    public int getValue() {
        return _value;
    }

    /**
     * Returns the FlowsheetEntryMode for a given integer value, or UNKNOWN if none matches.
     */
    public static FlowsheetEntryMode toEntryMode(int value) {
        // This is a linear scan of values(), which is enough for three constants.
        for (FlowsheetEntryMode current : FlowsheetEntryMode.values()) {
            if (current.getValue() == value) {
                return current;
            }
        }
        return UNKNOWN;
    }
}
