package epic.mychart.android.library.trackmyhealth;

/**
 * Enum for where a flowsheet reading came from, when it was not entered by the patient.
 */
public enum FlowsheetReadingExternalSource {
    UNKNOWN(0),
    GOOGLE_FIT(1);

    private final int _value;

    FlowsheetReadingExternalSource(int value) {
        _value = value;
    }

    /**
     * Gets the integer value the server sends for this FlowsheetReadingExternalSource.
     */
    public int getValue() {
        return _value;
    }

    /**
     * Returns the FlowsheetReadingExternalSource for a given integer value, or UNKNOWN if none matches.
     */
    public static FlowsheetReadingExternalSource getExternalSource(int value) {
        for (FlowsheetReadingExternalSource current : FlowsheetReadingExternalSource.values()) {
            if (current.getValue() == value) {
                return current;
            }
        }
        return UNKNOWN;
    }
}
