/*
 * Sets the Y range for comparing a primary series and a comparison series by walking their merged
 * points in time order through MergedSeries.nextPoints. The Y range starts at zero and only grows
 * upward to the largest value visited. The smallest value visited is tracked separately as the
 * lowest value. This class never extends the X range.
 */
package epic.mychart.android.library.graphics;

import java.util.concurrent.atomic.AtomicInteger;

public class ComparisonAxis extends ChartAxis {
    private MergedSeries series;
    private double lowestValue;

    private void updateLowest(final double value) {
        if (lowestValue > value) {
            lowestValue = value;
        }
    }

    /**
     * A flag passed as true includes that series, because the flag is negated before it goes to
     * nextPoints. With both flags false the loop ends at once and only zero is added to the range.
     */
    private void loadValues(final boolean useAverage1, final boolean useAverage2) {
        if (series == null) {
            return;
        }

        extendMinY(0.0);
        final AtomicInteger index1 = new AtomicInteger(0), index2 = new AtomicInteger(0);
        DataPoint[] points;
        while ((points = series.nextPoints(index1, index2, !useAverage1, !useAverage2))[0] != null || points[1] != null) {
            if (points[0] != null) {
                extendMaxY(points[0].getValue());
                updateLowest(points[0].getValue());
            }
            if (points[1] != null) {
                extendMaxY(points[1].getValue());
                updateLowest(points[1].getValue());
            }
        }
    }

    // Public
    public double getLowestValue() {
        return lowestValue;
    }

    public void configure(final MergedSeries data, final int slotCount, final int originY, final double totalWidth, final double totalHeight,
                          final double paddingLeft, final double paddingRight, final double paddingBottom, final double paddingTop,
                          final boolean useAverage1, final boolean useAverage2) {
        super.configure(slotCount, originY, totalWidth, totalHeight, paddingLeft, paddingRight, paddingBottom, paddingTop);
        series = data;
        // Reset before loading, so if configure visits no points the lowest value stays at
        // Double.MAX_VALUE.
        lowestValue = Double.MAX_VALUE;
        loadValues(useAverage1, useAverage2);
    }
}
