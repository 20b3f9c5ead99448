/*
 * Extends the multi-series axis so that, after the base pass has set X from every point's time,
 * every point's value also widens the Y range in both directions.
 */
package epic.mychart.android.library.graphics;

/**
 * Extended domain which includes minima AND maxima
 */
class ExtendedAxis extends MultiSeriesAxis {
    private void includeValues() {
        if (getSeries() == null) return;

        for (final DataSeries series : getSeries()) {
            if (series == null) continue;

            for (final DataPoint point : series.getPoints()) {
                final double y = point.getValue();
                extendMinY(y);
                extendMaxY(y);
            }
        }
    }

    // Overrides
    @Override
    public void configure(final DataSeries[] series, final int slotCount, final int originY, final double totalWidth, final double totalHeight,
                           final double paddingLeft, final double paddingRight, final double paddingBottom, final double paddingTop) {
        // Order matters: the base configure resets the bounds, so values added before it would be
        // discarded.
        super.configure(series, slotCount, originY, totalWidth, totalHeight, paddingLeft, paddingRight, paddingBottom, paddingTop);
        includeValues();
    }
}
