/*
 * A string-type reading with fixed text, "-" by default, that is always editable and never
 * abnormal.
 */
package epic.mychart.android.library.trackmyhealth;

/**
 * A placeholder reading that shows a fixed string value.
 */
 class DummyReading extends FlowsheetReading {
    private String value;

    public DummyReading() {
        this("-");
    }

    public DummyReading(String s) {
        value = s;

    }

    @Override
    public FlowsheetRowValueType getValueType() {
        return FlowsheetRowValueType.STRING;
    }

    @Override
    public String getStringValue() {
        return value;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public boolean isAbnormal() {
        return false;
    }
}
