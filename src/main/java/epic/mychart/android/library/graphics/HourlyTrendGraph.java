package epic.mychart.android.library.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.brivitra.patientengagement.core.utilities.color.ColorConverter;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.utilities.LocaleUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * A graph view that draws, for each hour, a bar from the min to the max value with half-circle
 * caps at both ends and a dot at the average value.
 */
public class HourlyTrendGraph extends  GraphDataView {

    int normalDotColor = getResources().getColor(R.color.wp_graph_normal);
    int abnormalColor = getResources().getColor(R.color.wp_graph_abnormal);

    /**
     * The lightened colors are used for the bars and caps, and the full colors only for the
     * average dot.
     */
    int normalLightColor = ColorConverter.lighten(getResources().getColor(R.color.wp_graph_normal), .5f);
    int abnormalLightColor = ColorConverter.lighten(getResources().getColor(R.color.wp_graph_abnormal), .5f);

    private HourlySeries dataSet;
    private DateAxis canvasHelper = new DateAxis();

    private float barWidth;
    private float dotDiameter;

    /**********
     * Methods
     **********/

    public HourlyTrendGraph(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public HourlyTrendGraph(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Draws a vertical bar and fills it in.
     * @param canvas
     * @param x the x value at which to draw the bar
     * @param y1 the first y value which will make up the endpoint of the bar
     * @param y2 the second y value which will make up the other endpoint
     */
    private void drawVerticalLine(final Canvas canvas, final double x, final double y1, final double y2, final int color) {
        // linePaint is shared with the caps and dots, which switch it to FILL, so style, width and
        // color are set again on every call.
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(barWidth);
        linePaint.setColor(color);

        float xPix = getHourlyTrendCanvasHelper().valueToXPixel(x);
        float yPix1 = getHourlyTrendCanvasHelper().valueToYPixel(y1);
        float yPix2 = getHourlyTrendCanvasHelper().valueToYPixel(y2);

        canvas.drawLine(Math.round(xPix), Math.round(yPix1), Math.round(xPix), Math.round(yPix2), linePaint);
    }

    /**
     * Draws the half-circle cap for the top or bottom of a max/min bar.
     * @param canvas
     * @param x the x value of the bar
     * @param y the y value of the top or bottom point of the bar
     * @param cTop true to draw a top cap; false for a bottom cap
     */
    private void drawBarCap(final Canvas canvas, final double x, final double y, 
            final boolean cTop, final int color) {
        float xPix = getHourlyTrendCanvasHelper().valueToXPixel(x);
        float yPix = getHourlyTrendCanvasHelper().valueToYPixel(y);

        float arcStart = 0f;
        // Android arc angles run clockwise from the 3 o'clock position, so a negative sweep from 0
        // traces the upper half and a positive one the lower half.
        float arcSweep = cTop ? -180f : 180f;

        // Half circle as wide as the bar, closed so it can be filled
        Path path = new Path();
        // The arc rectangle is a barWidth square around the point, so the cap has the same
        // diameter as the bar's stroke.
        path.addArc(new RectF(Math.round(xPix - (barWidth/2)), Math.round(yPix - (barWidth/2)), 
                Math.round(xPix + (barWidth/2)), Math.round(yPix + (barWidth/2))), arcStart, arcSweep);
        path.close();

        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(color);
        canvas.drawPath(path, linePaint);
    }

    /**
     * Draws the avg dot.
     * @param canvas
     * @param x the x value of the point
     * @param y the y value of the point
     * @param color the color of the dot
     */
    private void drawDot(final Canvas canvas, final double x, final double y, final int color) {
        float xPix = getHourlyTrendCanvasHelper().valueToXPixel(x);
        float yPix = getHourlyTrendCanvasHelper().valueToYPixel(y);

        Path path = new Path();
        path.addCircle(xPix, yPix, dotDiameter / 2, Path.Direction.CW);
        path.close();

        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(color);
        canvas.drawPath(path, linePaint);
    }

    /**
     * Gets the timestamp of the middle of the given hour on the graph's start date.
     * @param hour the hour of the day, 0 to 23
     * @return the timestamp in milliseconds or -1 if the hour parameter is invalid
     */
    private double getHourTimestamp(int hour) {
        // Return -1 if the hour is invalid
        if ((hour < 0) || (hour > 23))
            return -1;

        // Minute 30 puts the bar in the middle of its hour slot. The day, seconds and milliseconds
        // come from the start date, so every bucket lands on that day.
        Calendar cal = Calendar.getInstance(LocaleUtil.getLocale());
        cal.setTime(new Date(getStartDate().getTime()));
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 30);
        return cal.getTime().getTime();
    }


    //--------------------------------------------------------------------------------
    // GraphDataView Overrides
    //--------------------------------------------------------------------------------

    @Override
    public ChartAxis getCanvasHelper() {
        return getHourlyTrendCanvasHelper();
    }

    @Override
    public boolean hasData() {
        return dataSet != null && !dataSet.isEmpty();
    }


    //--------------------------------------------------------------------------------
    // View Overrides
    //--------------------------------------------------------------------------------

    @Override
    protected void onDraw(final Canvas canvas) {
        // Missing setup throws, while an empty but present series just leaves the view blank.
        if (dataSet == null || logicalWidth <= 0 || logicalHeight <= 0){
            throw new IllegalArgumentException("Graph data or logical width or height were not set up correctly.");
        }
        if(dataSet.isEmpty()) {
            return;
        }

        // The axis is rebuilt from the current series and view size on every draw.
        getHourlyTrendCanvasHelper().configure(dataSet, getWidth(), getHeight(), logicalWidth, logicalHeight, yAxisWidth,
                dataPaddingRight, dataPadding, dataPaddingBottom, getStartDate(), getEndDate());
        getHourlyTrendCanvasHelper().addSeries(dataSet);

        drawRange(canvas, dataSet);
        drawAxisLabel(canvas, dataSet.getSource());
        drawTrends(canvas);
    }

    /**
     * Draws a bar from min to max for each hour, lighter where it lies outside the limits,
     * with upper and lower caps and a dot at the average value.
     * @param canvas
     */
    public void drawTrends(Canvas canvas) {
        // barWidth and dotDiameter are fields recomputed here on each draw, and the cap and dot
        // helpers read them.
        final float maxBarWidth = getResources().getDimensionPixelSize(R.dimen.wp_graph_max_trends_bar_width);
        final float spaceBetweenBars = getResources().getDimensionPixelSize(R.dimen.wp_graph_trends_space_between_bars);
        // Each of the 24 hour slots gets its width less half the gap, capped at the max. For
        // example, 600 px and an 8 px gap give 25 - 4 = 21, which is then made even as 20.
        barWidth = Math.round(Math.min((getHourlyTrendCanvasHelper().getPixelWidth() / 24.0) - (spaceBetweenBars/2), maxBarWidth));
        // If barWidth is not even, decrement it so that the cap and dot look good
        if ((barWidth % 2) == 1) {
            barWidth = barWidth - 1;
        }

        dotDiameter = barWidth - getResources().getDimensionPixelSize(R.dimen.wp_tmh_graph_trend_dot_width_offset);

        for (HourBucket bucket : dataSet.getBuckets()) {
            // A null bucket draws nothing for its hour.
            if (bucket == null)
                continue;
            boolean drewLight = false;
            boolean maxInLimits = true;
            boolean minInLimits = true;

            double maxToDraw = bucket.getMax();
            double minToDraw = bucket.getMin();
            // lightMax and lightMin stay 0 unless that end lies outside a limit. The caps below
            // read 0 as "use the clamped value".
            double lightMax = 0;
            double lightMin = 0;

            double timestamp = getHourTimestamp(bucket.getHour());



            // Example with limits 70 and 180: a bucket from 60 to 200 gets light abnormal bars
            // 60-70 and 180-200, the normal bar 70-180, and abnormal-colored caps at 60 and 200.
            if (dataSet.hasLowerLimit() && bucket.getMin() < dataSet.getLowerLimit()) {
                minInLimits = false;
                minToDraw = dataSet.getLowerLimit();

                // Draw a light bar from the min up to the lower limit
                double y1 = bucket.getMin();
                double y2 = minToDraw;
                lightMin = bucket.getMin();
                // When the whole bucket sits below the lower limit, the light bar spans min to max
                // and no normal bar is drawn.
                if (bucket.getMax() < dataSet.getLowerLimit()) { // Both max and min are below the lower limit
                    drewLight = true;
                    maxInLimits = false;
                    y2 = bucket.getMax();
                    lightMax = bucket.getMax();
                }
                drawVerticalLine(canvas, timestamp, y1, y2, abnormalLightColor);
            }

            if (dataSet.hasUpperLimit() && bucket.getMax() > dataSet.getUpperLimit()) {
                maxInLimits = false;
                maxToDraw = dataSet.getUpperLimit();

                // Draw a light bar from the upper limit up to the max
                double y1 = maxToDraw;
                double y2 = bucket.getMax();
                lightMax = bucket.getMax();

                // Likewise, for a bucket wholly above the upper limit, y1 moves from the limit
                // down to the min.
                if (bucket.getMin() > dataSet.getUpperLimit()) { // Both max and min are beyond the upper limit
                    drewLight = true;
                    minInLimits = false;
                    lightMin = bucket.getMin();
                    y1 = bucket.getMin();
                }
                drawVerticalLine(canvas, timestamp, y1, y2, abnormalLightColor);
            }

            // Draw regular bar if we didn't draw a whole light bar
            if (!drewLight) {
                drawVerticalLine(canvas, timestamp, minToDraw, maxToDraw, normalLightColor);
            }

            // Draw caps for max and min value - normal color only if that value is in-limits
            double capMax = (lightMax == 0 ? maxToDraw : lightMax);
            double capMin = (lightMin == 0 ? minToDraw : lightMin);
            // Caps sit at the true min and max when those lie outside the limits, and otherwise at
            // the clamped values. The top cap bulges upward and the bottom one downward.
            drawBarCap(canvas, timestamp, capMax, true, maxInLimits ? normalLightColor : abnormalLightColor);
            drawBarCap(canvas, timestamp, capMin, false, minInLimits ? normalLightColor : abnormalLightColor);

            boolean abnormal = false;
            // The dot's color depends only on the average, so a bucket whose min or max crosses a
            // limit can still have a normal dot.
            if ((dataSet.hasUpperLimit() && bucket.getAverage() > dataSet.getUpperLimit()) ||
                    (dataSet.hasLowerLimit() && bucket.getAverage() < dataSet.getLowerLimit())) {
                abnormal = true;
            }
            // Draw dot for average value
            drawDot(canvas, timestamp, bucket.getAverage(), (abnormal ? abnormalColor : normalDotColor));
        }
    }

    public double getDataSetMean() {
        return dataSet.getAverage();
    }

    /**
     * range is not used here. Only unset dates are filled, with today from 00:00:00.000 to
     * 23:59:59.000 in the default time zone.
     */
    @Override
    public void setDatesForRange(DayWeekMonthYear range) {
        // Default to the whole of today when no dates were set
        if (startDate == null) {
            Calendar calendar = Calendar.getInstance(LocaleUtil.getLocale());
            calendar.setTime(new Date());
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            startDate = calendar.getTime();
        }
        if (endDate == null) {
            Calendar calendar = Calendar.getInstance(LocaleUtil.getLocale());
            calendar.setTime(new Date());
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            endDate = calendar.getTime();
        }
    }

    public void setupDataSet(HourlySeries data) {
        dataSet = data;
    }

    //--------------------------------------------------------------------------------
    // Getters/Setters
    //--------------------------------------------------------------------------------


    public DateAxis getHourlyTrendCanvasHelper() {
        return canvasHelper;
    }

}
