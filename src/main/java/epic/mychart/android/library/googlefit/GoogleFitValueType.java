package epic.mychart.android.library.googlefit;

/**
 * The kind of value a Google Fit data point holds, with the key of that value in the REST API's
 * JSON ("intVal" or "fpVal").
 */
public enum GoogleFitValueType {
    /**
     * The strings are the exact JSON keys of the REST API, so they cannot be renamed freely.
     */
    INTEGER_VALUE("intVal"),
    FLOAT_POINT_VALUE("fpVal");

    private final String valueTypeString;

    GoogleFitValueType(String valueTypeString) {
        this.valueTypeString = valueTypeString;
    }

    /**
     * Gets the JSON key of this value type in a Google Fit data point's value.
     */
    public String getValueTypeString() {
        return valueTypeString;
    }
}
