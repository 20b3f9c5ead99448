/*
 * Draws each data series as filled dots placed by a multi-series axis, over a horizontal middle
 * line, with an optional text label in the left padding. onDraw configures the axis from the
 * series and view sizes, widens its x range to startTime and endTime, then draws the line, the
 * label and the dots in that order, so later items paint over earlier ones. setupDataSet must run
 * before drawing, because onDraw throws when no series or no positive logical size is set. Every
 * circle shares linePaint, so each draw sets its color and style first.
 */
package epic.mychart.android.library.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import epic.mychart.android.library.R;

import java.util.Arrays;
import java.util.List;

/**
 * Draws one or more data series as dots along a middle line, with an optional entry label.
 */
public class PointGraphView extends GraphDataView {
    /**
     * One axis per view, reconfigured from the current series and sizes on every draw.
     */
    private final MultiSeriesAxis canvasHelper = new MultiSeriesAxis();
    private DataSeries[] series;
    /**
     * Dot radius in pixels, from a dimension resource unless setRadius replaces it.
     */
    private float radius = getResources().getDimensionPixelSize(R.dimen.wp_graph_circle_radius);
    private String entryLabel = getContext().getString(R.string.wp_flowsheet_point_graph_entry);
    private int middleLineColor = getResources().getColor(R.color.wp_graph_point_middle_line);

    //--------------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------------

    /**
     * Required for inflation.
     * @param context Context
     * @param attrs Attributes
     */
    public PointGraphView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Required for inflation.
     * @param context Context
     * @param attrs Attributes
     * @param defStyle Theme style
     */
    public PointGraphView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    //--------------------------------------------------------------------------------
    // Helper Methods
    //--------------------------------------------------------------------------------

    private void drawPoint(Canvas canvas, double x, double y, int color) {
        // With a radius of 4 this paints a circle of radius 6 in the given color, then one of
        // radius 2 in the background color, leaving a ring 4 pixels wide.
        drawPointWithHalo(canvas, x, y, color, getRadius() * 1.5f, getRadius() * .5f);
    }

    private void drawPointWithHalo(Canvas canvas, double x, double y, int color, float outerRadius, float innerRadius) {
        drawCircle(canvas, x, y, color, outerRadius);
        // The inner circle must be drawn second so it covers the middle of the outer one.
        drawCircle(canvas, x, y, canvasBackgroundColor, innerRadius);
    }

    private void drawMiddleLine(Canvas canvas) {
        double x1 = getPointCanvasHelper().getLeftPadding();
        // Half the logical height, so the line runs across the vertical middle of the graph area.
        double y1 = ((double) logicalHeight) / 2;
        double x2 = getPointCanvasHelper().getInnerRight();
        double y2 = y1;

        drawLine(canvas, x1, y1, x2, y2, middleLineColor);
    }

    private void drawDot(Canvas canvas, double x, double y, int color) {
        drawCircle(canvas, x, y, color, getRadius());
    }

    /**
     * linePaint is shared with other drawing, so color and fill style are set on each call.
     */
    private void drawCircle(Canvas canvas, double x, double y, int color, float radius) {
        linePaint.setColor(color);

        float xPix = getPointCanvasHelper().valueToXPixel(x);
        float yPix = getPointCanvasHelper().valueToYPixel(y);

        // Draw a filled circle
        linePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(xPix, yPix, radius, linePaint);
    }

    private void drawPoints(Canvas canvas) {
        if (DataSeries.isAllEmpty(series)) {
            // Nothing is contained in this graph, exit
            return;
        }

        for (DataSeries seriesToDraw : series) {
            // Every point gets a plain dot; the last point in list order is then drawn again with
            // a halo on top of its dot.
            drawSeriesDots(canvas, seriesToDraw.getPoints());
            if (!seriesToDraw.isEmpty()) {
                DataPoint pt = seriesToDraw.getPoints().get(seriesToDraw.getPoints().size() - 1);
                drawPoint(canvas, pt.getTime(), pt.getValue(), normalColor);
            }
        }
    }

    private void drawSeriesDots(Canvas canvas, List<DataPoint> plotValues) {
        for (DataPoint point : plotValues) {
            drawDot(canvas, point.getTime(), point.getValue(), normalColor);
        }
    }

    private void drawEntryLabel(Canvas canvas) {
        if (ChartUtil.isBlank(entryLabel)) {
            // An entry label is not being displayed for this graph
            return;
        }

        int color = textColor;
        // Half the left padding, which places the label midway across the space left of the data.
        double x = getPointCanvasHelper().getLeftPadding() / 2.0;
        double y = ((double) logicalHeight) / 2;

        drawText(canvas, entryLabel, color, x, y);
    }

    @Override
    public ChartAxis getCanvasHelper() {
        return getPointCanvasHelper();
    }

    public MultiSeriesAxis getPointCanvasHelper() {
        return canvasHelper;
    }

    public float getRadius() {
        return radius;
    }

    @Override
    public boolean hasData() {
        // A null or zero-length array counts as no data.
        if (series == null || series.length == 0) return false;

        for (DataSeries ds : series) {
            // Returns as soon as one series has a point.
            if (!ds.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (series == null || logicalWidth <= 0 || logicalHeight <= 0){
            throw new IllegalArgumentException("Graph data or logical width or height were not set up correctly.");
        }

        getPointCanvasHelper().configure(series, getWidth(), getHeight(), logicalWidth, logicalHeight,
                yAxisWidth, dataPaddingRight, dataPadding, dataPaddingBottom);
        // Both ends of the chosen time window are added to the x range, so the window sets the
        // scale rather than the points alone.
        getPointCanvasHelper().extendMinX(startTime);
        getPointCanvasHelper().extendMaxX(endTime);

        // The middle line is drawn first so the label and dots appear over it.
        drawMiddleLine(canvas);
        drawEntryLabel(canvas);
        drawPoints(canvas);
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
        // Zero or negative values are ignored and the previous radius stays.
        if (radius > 0) {
            this.radius = radius;
        }
    }

    /**
     * Sets the data series to draw, keeping a copy of the array.
     */
    public void setupDataSet(DataSeries[] dataSet) {
        // Shallow copy: later changes to the caller's array do not affect this view, but the
        // series objects themselves are shared.
        series = Arrays.copyOf(dataSet, dataSet.length);
    }
}
