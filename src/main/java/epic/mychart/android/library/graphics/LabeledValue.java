/*
 * Pairs a numeric value with its display label, which is either given directly or produced by
 * ChartUtil.formatValue for a number of decimal places.
 */
package epic.mychart.android.library.graphics;

public final class LabeledValue {
    private double value;
    private String label;

    public LabeledValue(final double value, final int places) {
        this(value, ChartUtil.formatValue(value, places));
    }

    public String getLabel() {
        return label;
    }

    public double getValue() {
        return value;
    }

    /**
     * Compares only the values, within 0.00001, and ignores the label, so 1.000001 and 1.000002
     * with different labels are equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof LabeledValue)) return false;
        final LabeledValue other = (LabeledValue)o;
        return ChartUtil.nearlyEqual(getValue(), other.getValue());
    }

    @Override
    public int hashCode() {
        return Double.valueOf(value).hashCode();
    }

    public LabeledValue(final double value, final String label) {
        this.value = value;
        this.label = label;
    }
}
