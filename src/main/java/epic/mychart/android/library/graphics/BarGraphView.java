package epic.mychart.android.library.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import epic.mychart.android.library.R;

/**
 * Draws an {@link ArraySeries} as bars, one slot per value (one per day for the flowsheet bar
 * graphs), oldest on the left. A bar whose value is outside the series' limits is drawn in the
 * negative color.
 */
public class BarGraphView extends GraphDataView {
    private final DataCanvasHelper canvasHelper = new DataCanvasHelper();
    private ArraySeries dataSet;

    /**
     * Required for inflation.
     * @param context Context
     * @param attrs Attributes
     */
    public BarGraphView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Required for inflation.
     * @param context Context
     * @param attrs Attributes
     * @param defStyle Theme style
     */
    public BarGraphView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Draws a bar for each non-zero value, from zero to the value, centred in its slot.
     */
    private void drawBars(final Canvas canvas) {
        final int count = dataSet.getPointCount();
        if (count == 0) {
            return;
        }

        final float maxBarWidth = getResources().getDimensionPixelSize(R.dimen.wp_graph_max_trends_bar_width);
        final float spaceBetweenBars = getResources().getDimensionPixelSize(R.dimen.wp_graph_trends_space_between_bars);
        // Each slot gets pixelWidth / count, less the gap between bars, capped at the max width
        // and never below one pixel, so a crowded graph still shows a sliver. For example, 300 px
        // over 30 values with a 4 px gap gives 6 px bars.
        final float barWidth = (float) Math.max(1.0, Math.min(getBarCanvasHelper().getPixelWidth() / count - spaceBetweenBars, maxBarWidth));

        // Bars grow from the zero line, so negative values hang below it. The min and max on the
        // rect edges keep top above bottom either way.
        final float baseline = getBarCanvasHelper().valueToYPixel(0);
        linePaint.setStyle(Paint.Style.FILL);

        for (int i = 0; i < count; i++) {
            final double value = dataSet.getValueAt(i);
            // A zero value gets no bar at all, not a zero-height one.
            if (ChartUtil.isZero(value)) {
                continue;
            }

            // i + 0.5 is the middle of slot i, because onDraw sets the x range to 0 through count.
            final float x = getBarCanvasHelper().valueToXPixel(i + 0.5);
            final float y = getBarCanvasHelper().valueToYPixel(value);
            linePaint.setColor(getColor(dataSet.isOutOfRange(value)));
            canvas.drawRect(x - barWidth / 2, Math.min(y, baseline), x + barWidth / 2, Math.max(y, baseline), linePaint);
        }
    }

    @Override
    public ChartAxis getCanvasHelper() {
        return getBarCanvasHelper();
    }

    DataCanvasHelper getBarCanvasHelper() {
        return canvasHelper;
    }

    @Override
    public boolean hasData() {
        return dataSet != null && !dataSet.isEmpty();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Without data or a logical size the axis cannot be set up, so this fails rather than
        // drawing nothing.
        if (dataSet == null || logicalWidth <= 0 || logicalHeight <= 0) {
            throw new IllegalArgumentException("Graph data or logical width or height were not set up correctly.");
        }

        getBarCanvasHelper().setup(dataSet, getWidth(), getHeight(), logicalWidth, logicalHeight,
                yAxisWidth, dataPaddingRight, dataPadding, dataPaddingBottom);
        // One slot per value across the range, so slot i spans i to i + 1
        getBarCanvasHelper().extendMinX(0);
        getBarCanvasHelper().extendMaxX(dataSet.getPointCount());
        getBarCanvasHelper().addSeries(dataSet);

        // The order sets the layering: range band first, then grid lines and labels, then bars on
        // top.
        drawRange(canvas, dataSet);
        drawAxisLabel(canvas, dataSet);
        drawBars(canvas);
    }

    /**
     * Sets the values to draw.
     */
    public void setupDataSet(final ArraySeries data) {
        dataSet = data;
    }
}
