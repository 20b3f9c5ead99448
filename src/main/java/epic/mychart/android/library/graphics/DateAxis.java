/*
 * Sets up an axis for hour-of-day data. X spans the given start and end dates in milliseconds. Y
 * spans from the lowest minimum to the highest maximum across the series' hour buckets. configure
 * resets the base bounds first, then applies the dates, then the buckets.
 */
package epic.mychart.android.library.graphics;

import java.util.Date;

public class DateAxis extends ChartAxis {
    private HourlySeries hourlySeries;
    private Date startDate;
    private Date endDate;

    private void applyDateRange() {
        extendMinX(startDate.getTime());
        extendMaxX(endDate.getTime());
    }

    private void applyHourlyValues() {
        if (hourlySeries == null) {
            return;
        }

        // Buckets for hours with no data are null and are skipped.
        for (final HourBucket hb : hourlySeries.getBuckets()) {
            if (hb == null) {
                continue;
            }
            extendMinY(hb.getMin());
            extendMaxY(hb.getMax());
        }
    }

    public void configure(final HourlySeries series, final int slotCount, final int originY, final double totalWidth, final double totalHeight,
                          final double paddingLeft, final double paddingRight, final double paddingBottom, final double paddingTop,
                          final Date startDate, final Date endDate) {
        super.configure(slotCount, originY, totalWidth, totalHeight, paddingLeft, paddingRight, paddingBottom, paddingTop);
        hourlySeries = series;
        this.startDate = startDate;
        this.endDate = endDate;
        applyDateRange();
        applyHourlyValues();
    }
}
