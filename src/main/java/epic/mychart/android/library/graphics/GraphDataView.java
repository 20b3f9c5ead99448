package epic.mychart.android.library.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DayWeekMonthYear;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base class of the views that draw the data part of a flowsheet graph. Subclasses map their
 * values through a {@link ChartAxis}: values become logical units, and logical units become
 * pixels (the axis is configured with the pixel size and the logical size of this view).
 * This class holds the shared paints, colors, paddings and date range, and draws the parts
 * every graph shares: limit ranges, axis labels with their grid lines and the last reading line.
 */
public abstract class GraphDataView extends View {

    // Paints
    protected final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Colors
    protected int normalColor;
    protected int negativeTextColor;
    protected int textColor;
    protected int canvasBackgroundColor;
    protected int gridLineColor;
    protected int rangeColor;
    protected int lastReadingLineColor;

    // Logical size of the canvas, in the units the axis works in; follows the view's size
    protected int logicalWidth;
    protected int logicalHeight;

    // Paddings around the data, in logical units. The y axis labels sit in yAxisWidth, left of
    // the data; dataPadding is kept free above the data and dataPaddingBottom below it.
    protected double yAxisWidth;
    protected double dataPaddingRight;
    protected double dataPadding;
    protected double dataPaddingBottom;

    // Date range shown on the x axis
    protected Date startDate;
    protected Date endDate;
    protected long startTime;
    protected long endTime;

    // Whether the meal markers of the points are drawn
    protected boolean showMetadata;

    private float lineWidth;
    private int defaultHeight;
    private boolean tryShowLastReadingLine;
    private LabelCallback labelCallback;

    public GraphDataView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GraphDataView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        normalColor = getResources().getColor(R.color.wp_graph_normal);
        negativeTextColor = getResources().getColor(R.color.wp_graph_abnormal);
        textColor = getResources().getColor(R.color.wp_graph_text);
        canvasBackgroundColor = getResources().getColor(R.color.wp_graph_canvas_background);
        gridLineColor = getResources().getColor(R.color.wp_graph_grid_line);
        rangeColor = getResources().getColor(R.color.wp_graph_range);
        lastReadingLineColor = getResources().getColor(R.color.wp_graph_last_reading_line);

        // These pixel dimensions are stored as logical units. That holds because onSizeChanged
        // keeps the logical size equal to the pixel size.
        yAxisWidth = getResources().getDimensionPixelSize(R.dimen.wp_graph_y_axis_width);
        dataPaddingRight = getResources().getDimensionPixelSize(R.dimen.wp_graph_data_padding_right);
        dataPadding = getResources().getDimensionPixelSize(R.dimen.wp_graph_data_padding);
        dataPaddingBottom = getResources().getDimensionPixelSize(R.dimen.wp_graph_data_padding_bottom);
        lineWidth = getResources().getDimensionPixelSize(R.dimen.wp_graph_line_width);
        defaultHeight = getResources().getDimensionPixelSize(R.dimen.wp_graph_height);

        linePaint.setStrokeWidth(lineWidth);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextSize(getResources().getDimension(R.dimen.wp_graph_label_text_size));
        textPaint.setColor(textColor);

        setBackgroundColor(canvasBackgroundColor);
    }

    //--------------------------------------------------------------------------------
    // Abstract
    //--------------------------------------------------------------------------------

    /**
     * @return the axis that maps this graph's values to pixels
     */
    public abstract ChartAxis getCanvasHelper();

    /**
     * @return true if there is anything to draw
     */
    public abstract boolean hasData();

    //--------------------------------------------------------------------------------
    // Drawing helpers
    //--------------------------------------------------------------------------------

    /**
     * @return the color of a point or segment: the negative color when abnormal
     */
    protected int getColor(final boolean abnormal) {
        return abnormal ? negativeTextColor : normalColor;
    }

    /**
     * Draws a line between two points given in logical units.
     */
    protected void drawLine(final Canvas canvas, final double x1, final double y1, final double x2, final double y2, final int color) {
        final ChartAxis axis = getCanvasHelper();
        // linePaint is shared by every helper and drawBars leaves it in FILL style, so style,
        // width and colour are set on each call.
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setColor(color);
        // scaleToPixelX and toPixelY take logical units, unlike valueToXPixel and valueToYPixel,
        // which take data values.
        canvas.drawLine(axis.scaleToPixelX(x1), axis.toPixelY(y1), axis.scaleToPixelX(x2), axis.toPixelY(y2), linePaint);
    }

    /**
     * Draws a line between two data points (x is the time, y the value).
     */
    protected void drawTransposedLine(final Canvas canvas, final double x1, final double y1, final double x2, final double y2, final int color) {
        final ChartAxis axis = getCanvasHelper();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setColor(color);
        canvas.drawLine(axis.valueToXPixel(x1), axis.valueToYPixel(y1), axis.valueToXPixel(x2), axis.valueToYPixel(y2), linePaint);
    }

    /**
     * Draws text centred on a point given in logical units.
     */
    protected void drawText(final Canvas canvas, final String text, final int color, final double x, final double y) {
        final ChartAxis axis = getCanvasHelper();
        textPaint.setColor(color);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Text is drawn at its baseline. Moving it down by half of ascent plus descent (ascent is
        // negative) centres the glyphs on y.
        final float baseline = axis.toPixelY(y) - (textPaint.ascent() + textPaint.descent()) / 2f;
        canvas.drawText(text, axis.scaleToPixelX(x), baseline, textPaint);
    }

    /**
     * Shades the band between the series' lower and upper limit and draws a line at each limit
     * the series has.
     */
    protected void drawRange(final Canvas canvas, final ChartSeries series) {
        if (series == null) {
            return;
        }

        final ChartAxis axis = getCanvasHelper();
        final float left = axis.getPixelLeft();
        final float right = axis.getPixelRight();

        // The band is shaded only when both limits exist. A single limit gets only its line.
        if (series.hasUpperLimit() && series.hasLowerLimit()) {
            final float top = axis.valueToYPixel(series.getUpperLimit());
            final float bottom = axis.valueToYPixel(series.getLowerLimit());
            linePaint.setStyle(Paint.Style.FILL);
            linePaint.setColor(rangeColor);
            // min and max keep the rect valid whichever limit maps higher on screen.
            canvas.drawRect(left, Math.min(top, bottom), right, Math.max(top, bottom), linePaint);
        }

        linePaint.setStyle(Paint.Style.STROKE);
        // Limit lines use half the stroke width. The full width is restored at the end because
        // linePaint is shared.
        linePaint.setStrokeWidth(lineWidth / 2);
        linePaint.setColor(gridLineColor);
        if (series.hasUpperLimit()) {
            final float y = axis.valueToYPixel(series.getUpperLimit());
            canvas.drawLine(left, y, right, y, linePaint);
        }
        if (series.hasLowerLimit()) {
            final float y = axis.valueToYPixel(series.getLowerLimit());
            canvas.drawLine(left, y, right, y, linePaint);
        }
        linePaint.setStrokeWidth(lineWidth);
    }

    /**
     * A null array draws nothing. Null entries are passed on to drawRange, which skips them.
     */
    protected void drawRanges(final Canvas canvas, final ChartSeries[] series) {
        if (series == null) {
            return;
        }
        for (final ChartSeries ser : series) {
            drawRange(canvas, ser);
        }
    }

    protected void drawAxisLabel(final Canvas canvas, final ChartSeries series) {
        // A null series still gets the axis min and max labels.
        drawAxisLabels(canvas, new ChartSeries[] {series});
    }

    /**
     * Labels the lowest and highest value of the y axis and each series' limits, with the decimal
     * places of the first series (the builders pass the row's decimals as the series index).
     */
    protected void drawAxisLabels(final Canvas canvas, final ChartSeries[] series) {
        if (series == null) {
            return;
        }

        // Decimal places come from the first non-null series. A negative index counts as 0.
        int places = 0;
        for (final ChartSeries ser : series) {
            if (ser != null) {
                places = Math.max(ser.getIndex(), 0);
                break;
            }
        }

        final ChartAxis axis = getCanvasHelper();
        final Set<LabeledValue> labels = new HashSet<>();
        // Min and max are labelled only when the axis range is valid, with min not above max.
        if (axis.getMinY() <= axis.getMaxY()) {
            labels.add(new LabeledValue(axis.getMinY(), places));
            labels.add(new LabeledValue(axis.getMaxY(), places));
        }
        for (final ChartSeries ser : series) {
            if (ser == null) {
                continue;
            }
            if (ser.hasUpperLimit()) {
                labels.add(new LabeledValue(ser.getUpperLimit(), places));
            }
            if (ser.hasLowerLimit()) {
                labels.add(new LabeledValue(ser.getLowerLimit(), places));
            }
        }

        drawLabels(labels, canvas);
    }

    /**
     * Draws a grid line across the data at each value and its label in the y axis area, then hands
     * the labels, highest first, to the label callback.
     */
    protected void drawLabels(final Set<LabeledValue> labels, final Canvas canvas) {
        final ChartAxis axis = getCanvasHelper();
        final List<LabeledValue> sorted = new ArrayList<>(labels);
        Collections.sort(sorted, new Comparator<LabeledValue>() {
            @Override
            public int compare(final LabeledValue a, final LabeledValue b) {
                // Arguments are swapped so that the highest value comes first.
                return Double.compare(b.getValue(), a.getValue());
            }
        });

        final float left = axis.getPixelLeft();
        final float right = axis.getPixelRight();
        // Labels are right-aligned two line widths left of the data edge, in the y axis area.
        final float labelRight = left - lineWidth * 2;
        // Same vertical centring as drawText, computed once for all labels.
        final float textOffset = -(textPaint.ascent() + textPaint.descent()) / 2f;

        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.RIGHT);

        final ArrayList<String> texts = new ArrayList<>();
        for (final LabeledValue label : sorted) {
            final float y = axis.valueToYPixel(label.getValue());

            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(lineWidth / 2);
            linePaint.setColor(gridLineColor);
            canvas.drawLine(left, y, right, y, linePaint);

            // A label without text still gets its grid line, but it is neither drawn nor passed to
            // the callback.
            if (label.getLabel() != null) {
                canvas.drawText(label.getLabel(), labelRight, y + textOffset, textPaint);
                texts.add(label.getLabel());
            }
        }
        linePaint.setStrokeWidth(lineWidth);

        // The callback runs on every draw that reaches here, even with an empty list.
        if (labelCallback != null) {
            labelCallback.onLabels(texts);
        }
    }

    /**
     * Draws a vertical line through the data at the given time, when the host asked for it
     * (the split layout shows the last reading above this line).
     */
    protected void drawLastReadingLine(final Canvas canvas, final double time) {
        if (!tryShowLastReadingLine) {
            return;
        }

        final ChartAxis axis = getCanvasHelper();
        final float x = axis.valueToXPixel(time);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(lineWidth / 2);
        linePaint.setColor(lastReadingLineColor);
        // The line runs from the view's top edge down to the pixel of the axis' top padding.
        canvas.drawLine(x, 0, x, axis.toPixelY(axis.getTopPadding()), linePaint);
        linePaint.setStrokeWidth(lineWidth);
    }

    //--------------------------------------------------------------------------------
    // Public methods
    //--------------------------------------------------------------------------------

    /**
     * @return how far across the plotted data the given pixel lies, 0 at its left edge and 1 at its
     *         right edge (outside the data the value is below 0 or above 1)
     */
    public double getFractionAtX(final float x) {
        return getCanvasHelper().pixelToValueX(x);
    }

    /**
     * Sets the dates of the x axis to the range.
     */
    public void setDatesForRange(final DayWeekMonthYear range) {
        startDate = range.getStartDate();
        endDate = range.getEndDate();
        // Times are kept in milliseconds next to the dates. A range with a null date fails here.
        startTime = startDate.getTime();
        endTime = endDate.getTime();
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setShowMetadata(final boolean showMetadata) {
        this.showMetadata = showMetadata;
        // Redraws at once. setLabelCallback and setLogicalSize do not invalidate.
        invalidate();
    }

    public void setTryShowLastReadingLine(final boolean tryShowLastReadingLine) {
        this.tryShowLastReadingLine = tryShowLastReadingLine;
        invalidate();
    }

    public void setLabelCallback(final LabelCallback labelCallback) {
        this.labelCallback = labelCallback;
    }

    /**
     * Sets the size of the canvas in logical units.
     */
    public void setLogicalSize(final int width, final int height) {
        // No invalidate here; onSizeChanged calls this before the draw that follows a resize.
        logicalWidth = width;
        logicalHeight = height;
    }

    //--------------------------------------------------------------------------------
    // View Overrides
    //--------------------------------------------------------------------------------

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The width takes whatever the parent offers.
        final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height;
        // Exact height wins. AT_MOST uses the default height capped by the limit, and an
        // unspecified height uses the default.
        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.EXACTLY:
                height = MeasureSpec.getSize(heightMeasureSpec);
                break;
            case MeasureSpec.AT_MOST:
                height = Math.min(defaultHeight, MeasureSpec.getSize(heightMeasureSpec));
                break;
            default:
                height = defaultHeight;
                break;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // One logical unit per pixel, so the paddings (pixel dimensions) keep their size
        setLogicalSize(w, h);
    }
}
