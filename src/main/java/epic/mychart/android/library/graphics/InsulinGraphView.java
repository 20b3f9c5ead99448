package epic.mychart.android.library.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.brivitra.patientengagement.core.utilities.color.ColorConverter;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.trackmyhealth.FlowsheetChartBuilder;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link GraphDataView} that draws comparison values as vertical bars hanging from the top of
 * the graph. Before and after meal {@link DataPoint}s can be shown side by side in different colors.
 */
public class InsulinGraphView extends GraphDataView {

    // Styling variables
    public boolean includeBeforeMeal = true;
    public boolean includeAfterMeal = true;

    // Axis Helper
    private ComparisonAxis canvasHelper = new ComparisonAxis();

    // Data
    private MergedSeries dataSet;

    /**
     * Required for inflation.
     *
     * @param context Context
     * @param attrs   Attributes
     */
    public InsulinGraphView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Required for inflation.
     *
     * @param context  Context
     * @param attrs    Attributes
     * @param defStyle Theme style
     */
    public InsulinGraphView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Draws a single bar at the specific xValue on the graph of the specified height.
     *
     * @param canvas  Canvas to draw on
     * @param xValue  X value of the bar
     * @param yValue  Y (height) of the bar
     * @param paint   Paint to be used on the bar
     * @param xOffset X Offset to be applied to the xPixel to get the actual pixel location
     */
    private void drawBar(Canvas canvas, double xValue, double yValue, Paint paint, float xOffset) {
        // The x pixel is rounded before the offset is added, so both halves of a split bar shift
        // from the same whole pixel.
        float xPix = Math.round(getInsulinCanvasHelper().valueToXPixel(xValue));
        float yPix1 = getInsulinCanvasHelper().getPixelTop(); // Always start at the top
        float yPix2 = getInsulinCanvasHelper().valueToYPixel(yValue); // Place the bottom at the comparison value
        canvas.drawLine(xPix + xOffset, yPix1, xPix + xOffset, yPix2, paint);
    }

    /**
     * Draws vertical bars along the top of the graph from the top of the graph to a comparison value
     *
     * @param canvas Canvas
     */
    private void drawBars(Canvas canvas) {

        int normalColor = getResources().getColor(R.color.wp_graph_normal);
        int normalLightColor = ColorConverter.lighten(normalColor, .5f);

        // Get the paints
        Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint lightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        normalPaint.setColor(normalColor);
        lightPaint.setColor(normalLightColor);

        // Computed once per draw and reused for every bar.
        float strokeWidth = getBarWidth();
        float xOffset = 0;

        // The loop ends only once both entries come back null, so nextPoints has to move bIndex
        // and aIndex forward through these holders.
        AtomicInteger bIndex = new AtomicInteger(0);
        AtomicInteger aIndex = new AtomicInteger(0);

        while (true) {
            // Get the next before and after meal points
            DataPoint[] nextPoints = dataSet.nextPoints(bIndex, aIndex, !includeBeforeMeal, !includeAfterMeal);

            DataPoint beforePoint = nextPoints[0];
            DataPoint afterPoint = nextPoints[1];

            // Stop once neither series has points left
            if (beforePoint == null && afterPoint == null) {
                break;
            }

            // If we're displaying both states then we'll halve the stroke width and apply a shift
            // to both points on the graph
            if (includeAfterMeal && includeBeforeMeal) {
                // Example with width 16: each half is 8 wide and centered 4 px left (before meal)
                // or right (after meal) of x. Together they cover x-8 to x+8, the span of one full
                // bar.
                float halfWidth = strokeWidth / 2;
                normalPaint.setStrokeWidth(halfWidth);
                lightPaint.setStrokeWidth(halfWidth);
                xOffset = strokeWidth / 4;
            } else {
                normalPaint.setStrokeWidth(strokeWidth);
                lightPaint.setStrokeWidth(strokeWidth);
            }

            if (beforePoint != null) {
                drawBar(canvas, beforePoint.getTime(), beforePoint.getValue(), normalPaint, -1 * xOffset);
            }
            if (afterPoint != null) {
                drawBar(canvas, afterPoint.getTime(), afterPoint.getValue(), lightPaint, xOffset);
            }
        }
    }

    /**
     * Creates a set of labels with just the yMax value and yMin value to pass into drawLabels
     *
     * @param canvas
     */
    private void drawBoundaryLines(Canvas canvas) {

        Set<LabeledValue> boundaryLabels = new HashSet<LabeledValue>();
        boundaryLabels.add(new LabeledValue(getInsulinCanvasHelper().getMaxY(), dataSet.getLabel()));
        boundaryLabels.add(new LabeledValue(getInsulinCanvasHelper().getLowestValue(), dataSet.getLabel()));

        drawLabels(boundaryLabels, canvas);
    }

    //--------------------------------------------------------------------------------
    // Getters/Setters
    //--------------------------------------------------------------------------------

    public float getBarWidth() {
        final float maxBarWidth = getResources().getDimensionPixelSize(R.dimen.wp_graph_max_insulin_bar_width);
        final float spaceBetweenBars = getResources().getDimensionPixelSize(R.dimen.wp_graph_insulin_space_between_bars);
        double numPoints = 0;

        // This works out the number of logical data points based on the size of the range
        // per day = 24, per week = 7, per month = range, per year = 12
        int numDays = DateUtil.countDaysBetween(startDate, endDate);
        // Counts of 1 or less, including zero, use 24 slots. For 7 days, an innerWidth of 700 and
        // an 8 px gap give 100 - 4 = 96 unless the max is smaller.
        if (numDays <= 1) {
            numPoints = 24;
        } else if (numDays > 1 && numDays <= 31) {
            // a "week or a month" should just be one data point per day
            numPoints = (double) numDays;
        } else if (numDays > 31) {
            numPoints = 12;
        }

        // Make sure the barwidth is a multiple of 4 since it may be halved and shifted by a quarter
        float width = Math.round(Math.min((getInsulinCanvasHelper().getInnerWidth() / numPoints) - (spaceBetweenBars / 2.0), maxBarWidth));
        // For example, 23 steps down to 20, and a width already a multiple of 4 is kept.
        while (width % 4 > 0) {
            width--;
        }
        return width;
    }


    @Override
    public ChartAxis getCanvasHelper() {
        return getInsulinCanvasHelper();
    }

    public ComparisonAxis getInsulinCanvasHelper() {
        return canvasHelper;
    }

    @Override
    public boolean hasData() {
        return dataSet != null && !dataSet.isEmpty();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (dataSet == null || logicalWidth <= 0 || logicalHeight <= 0) {
            throw new IllegalArgumentException("Graph data or logical width or height were not set up correctly.");
        }

        getInsulinCanvasHelper().configure(dataSet, getWidth(), getHeight(),
                logicalWidth, logicalHeight, yAxisWidth, dataPaddingRight,
                dataPadding, dataPaddingBottom, includeBeforeMeal, includeAfterMeal);

        // Widens the x range to the selected period, so bars keep their place in time even when
        // points cover only part of it.
        getInsulinCanvasHelper().extendMinX(startTime);
        getInsulinCanvasHelper().extendMaxX(endTime);

        // The labels are drawn before the bars, so the bars paint over them.
        drawBoundaryLines(canvas);
        drawBars(canvas);
    }

    @Override
    public void setDatesForRange(DayWeekMonthYear range) {
        // For YEAR, both dates are truncated with the same fields and moved forward one month. The
        // end then steps back one second, ending just before that month boundary.
        if (range == DayWeekMonthYear.YEAR) {
            int[] hours = FlowsheetChartBuilder.getHoursForPeriod("5");
            Calendar start = Calendar.getInstance(LocaleUtil.getLocale());
            start.setTime(DateUtil.truncateToFields(range.getStartDate(), hours));
            start.add(Calendar.MONTH, 1);
            startDate = start.getTime();

            Calendar end = Calendar.getInstance(LocaleUtil.getLocale());
            end.setTime(DateUtil.truncateToFields(range.getEndDate(), hours));
            end.add(Calendar.MONTH, 1);
            end.add(Calendar.SECOND, -1);
            endDate = end.getTime();
        } else {
            startDate = range.getStartDate();
            endDate = range.getEndDate();
        }
        // startTime and endTime cache the dates in milliseconds for onDraw.
        startTime = startDate.getTime();
        endTime = endDate.getTime();

    }

    public void setupDataSet(MergedSeries data) {
        dataSet = data;
    }
}
