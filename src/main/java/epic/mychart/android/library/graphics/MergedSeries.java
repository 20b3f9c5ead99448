/*
 * Combines a primary and a comparison DataSeries so callers can step through both together in time
 * order. Callers keep two AtomicInteger cursors and call nextPoints repeatedly. Each call returns
 * a two-element array and advances the cursor of every point it returns, until both entries come
 * back null. The merge assumes each series' points are already sorted by time.
 */
package epic.mychart.android.library.graphics;

import java.util.concurrent.atomic.AtomicInteger;

public class MergedSeries extends ChartSeries {
    private final DataSeries primarySeries;
    private final DataSeries comparisonSeries;

    public MergedSeries(final String seriesName, final DataSeries primarySeries, final DataSeries comparisonSeries, final int color) {
        super(seriesName, color);
        this.primarySeries = primarySeries;
        this.comparisonSeries = comparisonSeries;
    }

    /**
     * The number of decimal places for this series' value labels: the builder passes the row's
     * decimals as the series index.
     */
    public int getLabel() {
        return getIndex();
    }

    /**
     * A null series counts as zero points, and points with matching times are counted once in each
     * series.
     */
    @Override
    public int getPointCount() {
        return (primarySeries != null ? primarySeries.getPointCount() : 0)
                + (comparisonSeries != null ? comparisonSeries.getPointCount() : 0);
    }

    /**
     * Returns the earlier point alone, or both points when their times are equal. A series that is
     * null, or whose flag is true, is treated as having no points. With primary times 1 and 3 and
     * comparison times 2 and 3, the calls return (p1, null), (null, c2), (p3, c3), then (null,
     * null).
     */
    public DataPoint[] nextPoints(final AtomicInteger primaryIndex, final AtomicInteger comparisonIndex,
                                  final boolean useAverage1, final boolean useAverage2) {
        int primaryCount = 0;
        if (!useAverage1 && primarySeries != null) primaryCount = primarySeries.getPointCount();

        int comparisonCount = 0;
        if (!useAverage2 && comparisonSeries != null) comparisonCount = comparisonSeries.getPointCount();

        DataPoint primaryPoint = primaryIndex.intValue() < primaryCount
                                 ? primarySeries.getPoints().get(primaryIndex.intValue()) : null;
        DataPoint comparisonPoint = comparisonIndex.intValue() < comparisonCount
                                 ? comparisonSeries.getPoints().get(comparisonIndex.intValue()) : null;
        if (primaryPoint == null || comparisonPoint == null) {
            if (primaryPoint != null) {
                primaryIndex.set(1 + primaryIndex.intValue());
                comparisonPoint = null;
            } else if (comparisonPoint != null) {
                comparisonIndex.set(1 + comparisonIndex.intValue());
                primaryPoint = null;
            }
        } else if (primaryPoint.getTime() < comparisonPoint.getTime()) {
            primaryIndex.set(1 + primaryIndex.intValue());
            comparisonPoint = null;
        } else if (primaryPoint.getTime() != comparisonPoint.getTime()) {
            comparisonIndex.set(1 + comparisonIndex.intValue());
            primaryPoint = null;
        } else {
            primaryIndex.set(1 + primaryIndex.intValue());
            comparisonIndex.set(1 + comparisonIndex.intValue());
        }

        return new DataPoint[] {
            primaryPoint, comparisonPoint
        };
    }
}
