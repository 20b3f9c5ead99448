/*
 * Collects the values for one hour of the day and updates a running sum, count, average, minimum
 * and maximum on each addValue.
 */
package epic.mychart.android.library.graphics;

import java.util.ArrayList;

public class HourBucket {
    private int hour;
    private ArrayList<Double> values = new ArrayList<>();
    private double sum = 0;
    private double average = 0;
    private double min = Float.MAX_VALUE;
    private double max = Float.MIN_VALUE;

    /**
     * Adding 2 and then 4 gives sum 6, average 3, min 2 and max 4; before any value is added the
     * average stays 0.
     */
    public void addValue(final double value) {
        values.add(value);
        sum += value;
        average = sum / (double)values.size();
        if (value < min) min = value;
        if (value > max) max = value;
    }

    public double getMax() {
        return max;
    }

    public int getHour() {
        return hour;
    }

    public double getMin() {
        return min;
    }

    public double getAverage() {
        return average;
    }

    public HourBucket(final int hour) {
        this.hour = hour;
    }
}
