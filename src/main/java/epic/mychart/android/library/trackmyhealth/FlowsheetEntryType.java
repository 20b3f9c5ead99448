package epic.mychart.android.library.trackmyhealth;

/**
 * Enum for who enters the readings of a flowsheet: the patient, or a synced device.
 */
public enum FlowsheetEntryType {
    /**
     * UNKNOWN doubles as the fallback toEntryType returns for any unmatched value. Values must
     * stay distinct, because the first constant that matches wins.
     */
    UNKNOWN(-1),
    MANUAL(1),
    DEVICE_SYNCED(2);

    private final int _value;

    FlowsheetEntryType(int value) {
        _value = value;
    }

    /**
     * Gets the integer value the server sends for this FlowsheetEntryType.
     */
    public int getValue() {
        return _value;
    }

    /**
     * Returns the FlowsheetEntryType for a given integer value, or UNKNOWN if none matches.
     */
    public static FlowsheetEntryType toEntryType(int value) {
        // This is a linear scan of values(), which is enough for three constants.
        for (FlowsheetEntryType current : FlowsheetEntryType.values()) {
            if (current.getValue() == value) {
                return current;
            }
        }
        return UNKNOWN;
    }
}
