package epic.mychart.android.library.trackmyhealth;

/**
 * Enum for the kind of value a flowsheet row holds.
 */
public enum FlowsheetRowValueType {
    UNKNOWN(-1),
    NUMERIC(1),
    STRING(2),
    CUSTOM_LIST(3);

    private final int _value;

    FlowsheetRowValueType(int value) {
        _value = value;
    }

    /**
     * Gets the integer value the server sends for this FlowsheetRowValueType.
     */
    public int getValue() {
        return _value;
    }

    /**
     * Returns the FlowsheetRowValueType for a given integer value, or UNKNOWN if none matches.
     */
    public static FlowsheetRowValueType toRowValueType(int value) {
        for (FlowsheetRowValueType current : FlowsheetRowValueType.values()) {
            if (current.getValue() == value) {
                return current;
            }
        }
        return UNKNOWN;
    }
}
