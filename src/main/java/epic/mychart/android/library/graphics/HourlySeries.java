/*
 * Regroups a DataSeries by hour of day into 24 buckets, keeping its name, index, title and limits.
 * The buckets are built once in the constructor, so points added to the source later are not
 * reflected in them. isEmpty still reads the source directly.
 */
package epic.mychart.android.library.graphics;

import epic.mychart.android.library.utilities.LocaleUtil;

import java.util.Calendar;
import java.util.Date;

public class HourlySeries extends ChartSeries {
    private HourBucket[] buckets;
    private double average;
    private DataSeries source;

    HourlySeries(final DataSeries series) {
        super(series.getName(), series.getIndex());
        setTitle(series.getTitle() != null ? series.getTitle() : "");
        source = series;
        if (source.hasMax()) setMax(source.getMax());
        if (source.hasMin()) setMin(series.getMin());
        buildBuckets();
    }

    /**
     * Reads each point's time as epoch milliseconds and places it by HOUR_OF_DAY in a calendar for
     * the library locale, so a point at 14:30 lands in bucket 14. The series average is taken over
     * all points, not over the bucket averages. With no points every bucket stays null and the
     * average stays 0.
     */
    private void buildBuckets() {
        buckets = new HourBucket[24];

        if (source.getPointCount() == 0) return;

        double sum = 0;
        for (final DataPoint point : source.getPoints()) {
            final Date dt = new Date((long)point.getTime());
            final Calendar cal = Calendar.getInstance(LocaleUtil.getLocale());
            cal.setTime(dt);
            final int hour = cal.get(Calendar.HOUR_OF_DAY);
            if (buckets[hour] == null) {
                buckets[hour] = new HourBucket(hour);
            }
            buckets[hour].addValue(point.getValue());
            sum += point.getValue();
        }

        average = sum / source.getPointCount();
    }

    @Override
    public boolean isEmpty() {
        return source.isEmpty();
    }

    /**
     * Counts the hours that have data: points at 8:05, 8:40 and 20:00 give 2.
     */
    @Override
    public int getPointCount() {
        int count = 0;
        for (final HourBucket bucket : buckets) {
            if (bucket != null) count++;
        }

        return count;
    }

    DataSeries getSource() {
        return source;
    }

    public double getAverage() {
        return average;
    }

    HourBucket[] getBuckets() {
        return buckets;
    }
}
