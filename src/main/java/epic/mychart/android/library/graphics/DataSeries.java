/*
 * A chart series backed by a growable list of DataPoints. It is created through a nested builder
 * that fixes the name, color and initial points, then applies a title and optional limits to the
 * same instance. Points can still be added after build, and getPoints returns a read-only view of
 * the live list.
 */
package epic.mychart.android.library.graphics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataSeries extends ChartSeries {
    private final List<DataPoint> points = new ArrayList<>();

    /**
     * True for a null array, an empty array, or an array whose entries are all null or empty.
     */
    public static boolean isAllEmpty(final ChartSeries[] flowsheetSeries) {
        if (flowsheetSeries == null) return true;

        for (ChartSeries ser : flowsheetSeries) {
            if (ser != null && !ser.isEmpty()) return false;
        }

        return true;
    }

    @Override
    public int getPointCount() {
        return points.size();
    }

    public void addPoint(final DataPoint point) {
        points.add(point);
    }

    public List<DataPoint> getPoints() {
        return Collections.unmodifiableList(points);
    }

    /**
     * Copies the elements of the given list, so later changes to the caller's list do not affect
     * this series, while the DataPoint objects themselves are shared.
     */
    private DataSeries(final String seriesName, final List<DataPoint> points, final int color) {
        super(seriesName, color);
        this.points.clear();
        this.points.addAll(points);
    }

    public static class DataSeriesBuilder {
        private final DataSeries series;

        public DataSeriesBuilder(final String name, final int color) {
            this(name, new ArrayList<>(), color);
        }

        public DataSeries build() {
            return series;
        }

        public DataSeriesBuilder withName(final String name) {
            series.setTitle(name);
            return this;
        }

        public DataSeriesBuilder withMin(final double min) {
            series.setMin(min);
            return this;
        }

        public DataSeriesBuilder withMax(final double max) {
            series.setMax(max);
            return this;
        }

        public DataSeriesBuilder(final String seriesName, final List<DataPoint> points, final int color) {
            this.series = new DataSeries(seriesName, points, color);
        }
    }
}
