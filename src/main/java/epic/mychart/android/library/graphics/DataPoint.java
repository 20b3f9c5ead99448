/*
 * Holds one chart sample: a time, a numeric value, a primary flag and a map of string attributes.
 * All four are set only in a constructor and are read afterward. HourlySeries reads the time as
 * epoch milliseconds. The axes use the time for the X range and the value for Y, and the shorter
 * constructor sets the value to 0.
 */
package epic.mychart.android.library.graphics;

import java.util.Map;

public class DataPoint {
    private double time;
    private double value;
    private boolean primary;
    private Map<String, String> attributes;

    public DataPoint(final double time, final boolean primary, final Map<String, String> attributes) {
        this(time, 0, primary, attributes);
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public double getTime() {
        return time;
    }

    public double getValue() {
        return value;
    }

    public boolean isPrimary() {
        return primary;
    }

    public DataPoint(final double time, final double value, final boolean primary, final Map<String, String> attributes) {
        this.time = time;
        this.value = value;
        this.primary = primary;
        this.attributes = attributes;
    }
}
