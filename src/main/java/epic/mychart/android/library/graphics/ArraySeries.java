/*
 * Stores a chart series of plain numbers by position, each wrapped as a LabeledValue with an empty
 * label. The nested builder creates the series once from a name, value array and color, applies a
 * title and optional limits to that same instance, and build returns it. The limit check depends
 * on ChartSeries storing the upper limit as min and the lower limit as max.
 */
package epic.mychart.android.library.graphics;

import java.util.Arrays;

public class ArraySeries extends ChartSeries {
    private LabeledValue[] points = new LabeledValue[0];

    /**
     * True when there are no points or when every value is within 0.00001 of zero, so values {0.0,
     * 0.000001} count as empty.
     */
    @Override
    public boolean isEmpty() {
        for (LabeledValue lv : points) {
            if (!ChartUtil.isZero(lv.getValue())) return false;
        }

        return true;
    }

    @Override
    public int getPointCount()
    {
        return points.length;
    }

    /**
     * Clamps the index into range: with three points, -2 reads index 0 and 7 reads index 2. Needs
     * at least one point, because an empty array throws on points[0].
     */
    public double getValueAt(int index) {
        if (index <= 0) return points[0].getValue();
        else if (index >= getPointCount() - 1) return points[getPointCount() - 1].getValue();
        else return points[index].getValue();
    }

    /**
     * True when the value is above a set upper limit or below a set lower limit; with only an
     * upper limit of 10, 12 is out of range and 8 is not.
     */
    public boolean isOutOfRange(double max)
    {
        if (hasMin() && max > getMin()) {
            return true;
        }

        if (hasMax() && max < getMax()) {
            return true;
        }

        return false;
    }

    private ArraySeries(final String seriesName, final double[] values, final int color)
    {
        super(seriesName, color);

        LabeledValue[] newPoints = new LabeledValue[values.length];
        for (int i = 0; i < values.length; i++) {
            newPoints[i] = new LabeledValue(values[i], "");
        }

        onInit(true);

        points = Arrays.copyOf(newPoints, newPoints.length);
    }

    public static class ArraySeriesBuilder {
        private final ArraySeries series;

        public ArraySeriesBuilder(final String name, final double[] values, final int color) {
            this.series = new ArraySeries(name, values, color);
        }

        public ArraySeries build() {
            return series;
        }

        public ArraySeriesBuilder withName(final String name) {
            series.setTitle(name);
            return this;
        }

        public ArraySeriesBuilder withMin(final double min) {
            series.setMin(min);
            return this;
        }

        public ArraySeriesBuilder withMax(final double max) {
            series.setMax(max);
            return this;
        }
    }
}
