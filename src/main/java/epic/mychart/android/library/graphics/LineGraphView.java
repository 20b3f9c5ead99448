package epic.mychart.android.library.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import epic.mychart.android.library.R;

import java.util.List;

/**
 * Draws one or more data series as a line graph. Parts of a line beyond a series' upper or lower
 * limit are drawn in a different color.
 */
public class LineGraphView extends GraphDataView {
    private final ExtendedAxis canvasHelper = new ExtendedAxis();
    private DataSeries[] series;
    private float radius = getResources().getDimensionPixelSize(R.dimen.wp_graph_circle_radius);

    //--------------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------------

    /**
     * Required for inflation.
     * @param context Context
     * @param attrs Attributes
     */
    public LineGraphView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Required for inflation.
     * @param context Context
     * @param attrs Attributes
     * @param defStyle Theme style
     */
    public LineGraphView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    //--------------------------------------------------------------------------------
    // Helper Methods
    //--------------------------------------------------------------------------------

    private void drawPoint(Canvas canvas, double x, double y, int color) {
        // The halo is a ring: an outer circle at 1.5 times the radius, then an inner circle in the
        // background color at half the radius. Radius 4 gives a ring from 2 to 6 px.
        drawPointWithHalo(canvas, x, y, color, getRadius() * 1.5f, getRadius() * .5f);
    }

    private void drawPointWithHalo(Canvas canvas, double x, double y, int color, float outerRadius, float innerRadius) {
        // The inner circle must paint after the outer one to hollow it out.
        drawCircle(canvas, x, y, color, outerRadius);
        drawCircle(canvas, x, y, canvasBackgroundColor, innerRadius);
    }

    /**
     * Draws a segment between p1 and p2. Parts beyond the high or low limit are drawn in the
     * negative color, the rest in the normal color.
     * @param canvas            Canvas to draw on.
     * @param point1            First point of segment.
     * @param point2            Second point of segment.
     * @param high              High limit.
     * @param lowerIsMildWarning    True if the high limit applies.
     * @param low               Low limit.
     * @param upperIsMildWarning    True if the low limit applies.
     */
    private void drawSegment(Canvas canvas, DataPoint point1, DataPoint point2, double high, boolean lowerIsMildWarning, double low, boolean upperIsMildWarning) {
        // Draw with the earlier point first
        if (point1.getTime() > point2.getTime()) {
            // Swapping keeps point1 the earlier one. Equal times are not swapped, so this recurses
            // at most once.
            drawSegment(canvas, point2, point1, high, lowerIsMildWarning, low, upperIsMildWarning);
            return;
        }

        // Horizontal segment within the limits: draw it in the point's own color
        if (ChartUtil.nearlyEqual(point1.getValue(), point2.getValue())
                && !(lowerIsMildWarning && point1.getValue() > high)
                && !(upperIsMildWarning && point1.getValue() < low)) {
            // A flat segment inside the limits takes its point's primary or secondary color rather
            // than normalColor.
            drawTransposedLine(canvas, point1.getTime(), point1.getValue(), point2.getTime(), point2.getValue(), getColor(point1.isPrimary()));
            return;
        }

        // If the segment is contained inside the upper limit or lower limit, set the color accordingly
        // Both points are above the ref_max_value
        if (lowerIsMildWarning && point1.getValue() >= high && point2.getValue() >= high) {
            drawTransposedLine(canvas, point1.getTime(), point1.getValue(), point2.getTime(), point2.getValue(), negativeTextColor);
            return; // Path is drawn, we're done here.
        }

        // Both points are below the ref_min_value
        if (upperIsMildWarning && point1.getValue() <= low && point2.getValue() <= low) {
            drawTransposedLine(canvas, point1.getTime(), point1.getValue(), point2.getTime(), point2.getValue(), negativeTextColor);
            return; // Path is drawn, we're done here.
        }

        // Both points are in-bounds
        if (lowerIsMildWarning && point1.getValue() <= high && point2.getValue() <= high
                && upperIsMildWarning && point1.getValue() >= low && point2.getValue() >= low) {
            // This shortcut needs both limits set. With only one, the segment falls through to the
            // clipping below, which still colors it.
            drawTransposedLine(canvas, point1.getTime(), point1.getValue(), point2.getTime(), point2.getValue(), normalColor);
            return; // Path is drawn, we're done here.
        }

        // Clip the segment at the low limit first, then at the high limit
        double p1x = point1.getTime(), p1y = point1.getValue();
        double p2x = point2.getTime(), p2y = point2.getValue();

        // p1 and p2 start as the real endpoints and move onto a limit once the part beyond it is
        // drawn in the negative color. A segment crossing both limits is trimmed at each end.
        if (upperIsMildWarning){
            // Get the intersection
            double intersectionX = intersectionX(point1.getTime(), point1.getValue(), point2.getTime(), point2.getValue(), low);

            // Only clip if an intersection was computed
            if (intersectionX >= 0){
                // intersectionX can lie outside the segment, so these value checks decide whether
                // the low limit is really crossed.
                if (point1.getValue() <= low && point2.getValue() >= low){
                    // p1 is below the boundary

                    drawTransposedLine(canvas, point1.getTime(), point1.getValue(), intersectionX, low, negativeTextColor);
                    p1x = intersectionX;
                    p1y = low;
                } else if (point1.getValue() >= low && point2.getValue() <= low){
                    // p2 is below the boundary

                    drawTransposedLine(canvas, point2.getTime(), point2.getValue(), intersectionX, low, negativeTextColor);
                    p2x = intersectionX;
                    p2y = low;
                }
            } 
        }

        if (lowerIsMildWarning){
            // Get the intersection
            double intersectionX = intersectionX(point1.getTime(), point1.getValue(), point2.getTime(), point2.getValue(), high);

            // Only clip if an intersection was computed
            if (intersectionX >= 0){
                if (point1.getValue() >= high && point2.getValue() <= high){
                    // p1 is above the boundary

                    drawTransposedLine(canvas, point1.getTime(), point1.getValue(), intersectionX, high, negativeTextColor);
                    p1x = intersectionX;
                    p1y = high;
                } else if (point1.getValue() <= high && point2.getValue() >= high){
                    // p2 is above the boundary

                    drawTransposedLine(canvas, point2.getTime(), point2.getValue(), intersectionX, high, negativeTextColor);
                    p2x = intersectionX;
                    p2y = high;
                }
            }
        }

        // Finally we draw the middle segment
        drawTransposedLine(canvas, p1x, p1y, p2x, p2y, normalColor);
    }

    private void drawSeries(Canvas canvas) {
        if (DataSeries.isAllEmpty(series)) {
            // Nothing is contained in this graph, exit
            return;
        }

        // Ranges are drawn first so the lines paint over them.
        drawRanges(canvas, series);

        DataPoint mostRecentPoint = null;
        boolean drewMetadata = false;
        for (DataSeries seriesToDraw : series) {
            if (seriesToDraw == null) {
                continue;
            }
            drawPath(canvas, seriesToDraw.getPoints(),
                    seriesToDraw.getUpperLimit(), seriesToDraw.hasUpperLimit(),
                    seriesToDraw.getLowerLimit(), seriesToDraw.hasLowerLimit());

            // drewMetadata becomes true once any series placed a meal marker on its last point,
            // and then no series gets the final halo below.
            if (showMetadata) {
                boolean drewMetadataForThisSeries = drawMealMarkers(canvas, seriesToDraw);
                if (!drewMetadata) {
                    drewMetadata = drewMetadataForThisSeries;
                }
            }

            if (!seriesToDraw.isEmpty()) {
                // Each series' last list entry is compared by time, and the latest one across all
                // series gets the last-reading line.
                DataPoint pt = seriesToDraw.getPoints().get(seriesToDraw.getPoints().size() - 1);
                if (mostRecentPoint == null || pt.getTime() > mostRecentPoint.getTime()) {
                    mostRecentPoint = pt;
                }
            }
        }

        if (mostRecentPoint != null) {
            drawLastReadingLine(canvas, mostRecentPoint.getTime());
        }

        if (!drewMetadata) {
            for (DataSeries seriesToDraw : series) {
                if (seriesToDraw == null || seriesToDraw.isEmpty()) {
                    continue;
                }

                DataPoint pt = seriesToDraw.getPoints().get(seriesToDraw.getPoints().size() - 1);
                drawPoint(canvas, pt.getTime(), pt.getValue(), getColor(pt.isPrimary()));
            }
        }
    }

    private void drawPath(Canvas canvas, List<DataPoint> plotValues,
                                 double upperLimit, boolean upperIsMildWarning,
                                 double lowerLimit, boolean lowerIsMildWarning) {
        // Segments join neighbouring list entries, so a series with fewer than two points draws no
        // line.
        for (int i = 1; i < plotValues.size(); i++) {
            DataPoint point1 = plotValues.get(i - 1);
            DataPoint point2 = plotValues.get(i);
            // upperIsMildWarning fills drawSegment's fifth parameter, which gates the high limit,
            // and lowerIsMildWarning gates the low limit.
            drawSegment(canvas, point1, point2, upperLimit, upperIsMildWarning, lowerLimit, lowerIsMildWarning);
        }
    }

    private boolean drawMealMarkers(Canvas canvas, DataSeries series) {
        // index starts at -1 and counts every point, including those without attributes, so it
        // matches the list position.
        int index = -1;
        boolean drewOnLast = false;
        for (DataPoint point : series.getPoints()) {
            index++;
            if (point.getAttributes() == null) {
                continue;
            }

            // Meal time attribute: "1" is before a meal, "2" is after a meal
            String mealTime = point.getAttributes().get("2");
            float xPixel = getLineCanvasHelper().valueToXPixel(point.getTime());
            float yPixel = getLineCanvasHelper().valueToYPixel(point.getValue());

            if (mealTime != null && mealTime.equals("1")) {
                BeforeMealView.drawMealMarker(getContext(), canvas, xPixel, yPixel, getColor(point.isPrimary()));
                // Only a marker on the final point counts toward the return value.
                if (index == series.getPointCount() - 1) {
                    drewOnLast = true;
                }
            } else if (mealTime != null && mealTime.equals("2")) {
                AfterMealView.drawMealMarker(getContext(), canvas, xPixel, yPixel, getColor(point.isPrimary()));
                if (index == series.getPointCount() - 1) {
                    drewOnLast = true;
                }
            }
        }

        return drewOnLast;
    }

    private void drawCircle(Canvas canvas, double x, double y, int color, float radius) {
        // linePaint is shared, so color and style are set on every call.
        linePaint.setColor(color);

        float xPix = getLineCanvasHelper().valueToXPixel(x);
        float yPix = getLineCanvasHelper().valueToYPixel(y);

        // Draw a filled circle
        linePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(xPix, yPix, radius, linePaint);
    }

    /**
     * Gets the x-value of the intersection between the segment defined by [(x1,y1) (x2, y2)] and the line y=c.
     * @param x1    x of the first point
     * @param y1    y of the first point
     * @param x2    x of the second point
     * @param y2    y of the second point
     * @param c     the y-value of the line in question
     * @return      the x-value of the intersection, or -1 for a horizontal segment. Could be a virtual
     *              intersection outside the segment.
     */
    private double intersectionX(double x1, double y1, double x2, double y2, double c){
        // A flat segment returns -1, and the callers only clip when the result is 0 or more.
        if (ChartUtil.nearlyEqual(y1, y2)){
            return -1; // Horizontal segment, return -1 to indicate no intersection calculation performed
        }

        // A vertical segment meets y=c at its own x.
        if (ChartUtil.nearlyEqual(x1, x2)){
            return x1;
        }

        // Measure from the point with the lowest y-value
        double baseX, baseY;
        if (y1 < y2){
            baseX = x1;
            baseY = y1;
        } else {
            baseX = x2;
            baseY = y2;
        }

        // Example: (0, 10) to (100, 30) with c = 20 gives (20 - 10) * 100 / 20 + 0 = 50. The slope
        // ratio is the same whichever point is the base.
        return (c - baseY) * (x2 - x1) / (y2 - y1) + baseX;
    }

    @Override
    public ChartAxis getCanvasHelper() {
        return getLineCanvasHelper();
    }

    public ExtendedAxis getLineCanvasHelper() {
        return canvasHelper;
    }

    public float getRadius() {
        return radius;
    }

    @Override
    public boolean hasData() {
        if (series == null || series.length == 0) return false;

        for (DataSeries ds : series) {
            if (ds != null && !ds.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Missing series or logical size throws. An all-empty array still configures the axis and
        // draws the axis labels.
        if (series == null || logicalWidth <= 0 || logicalHeight <= 0){
            throw new IllegalArgumentException("Graph data or logical width or height were not set up correctly.");
        }

        getLineCanvasHelper().configure(series, getWidth(), getHeight(), logicalWidth, logicalHeight, yAxisWidth, dataPaddingRight, dataPadding, dataPaddingBottom);
        // After configure, the x range is widened to the selected period.
        getLineCanvasHelper().extendMinX(startTime);
        getLineCanvasHelper().extendMaxX(endTime);
        getLineCanvasHelper().addSeriesArray(series);

        drawAxisLabels(canvas, series);
        drawSeries(canvas);
    }

    //--------------------------------------------------------------------------------
    // Public methods.
    //--------------------------------------------------------------------------------

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Sets radius. Radius must be greater than 0.
     * @param radius Radius of the dot.
     */
    public void setRadius(final float radius) {
        // Values of 0 or less are ignored and the previous radius stays.
        if (radius > 0) {
            this.radius = radius;
        }
    }

    /**
     * Sets the data series to draw.
     */
    public void setupDataSet(DataSeries[] data) {
        series = data;
    }
}
