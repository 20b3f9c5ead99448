/*
 * An axis over several DataSeries whose X range covers every point's time across the non-null
 * series. Y is left to subclasses such as ExtendedAxis. configure resets the bounds, keeps a
 * reference to the given array and then scans it.
 */
package epic.mychart.android.library.graphics;

class MultiSeriesAxis extends ChartAxis {
    private DataSeries[] seriesArray;

    private void includeXValues() {
        if (seriesArray == null) return;

        for (final DataSeries series : seriesArray) {
            if (series == null) continue;

            for (final DataPoint point : series.getPoints()) {
                final double x = point.getTime();
                extendMinX(x);
                extendMaxX(x);
            }
        }
    }

    DataSeries[] getSeries() {
        return seriesArray;
    }

    public void configure(final DataSeries[] series, final int slotCount, final int originY, final double totalWidth, final double totalHeight,
                          final double paddingLeft, final double paddingRight, final double paddingBottom, final double paddingTop) {
        super.configure(slotCount, originY, totalWidth, totalHeight, paddingLeft, paddingRight, paddingBottom, paddingTop);
        seriesArray = series;
        includeXValues();
    }
}
