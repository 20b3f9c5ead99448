package epic.mychart.android.library.trackmyhealth;

/**
 * Enum for the sign a flowsheet reading's numeric value must have to be valid.
 */
public enum FlowsheetDataSign {
    /**
     * These constants carry no server value, unlike the other flowsheet enums, so only their names
     * and order identify them.
     */
    POSITIVE_ONLY,
    POSITIVE_OR_ZERO,
    NEGATIVE_ONLY,
    NEGATIVE_OR_ZERO
}
