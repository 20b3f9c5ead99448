/*
 * Maps data values to chart coordinates in two stages: first from a value to layout units inside
 * the padded plot area, then from layout units to pixels or slots. configure stores the layout and
 * resets the bounds. Subclasses then widen the X and Y ranges through the extend methods, and each
 * extension recomputes the span that the mapping uses. Extend calls made before configure are
 * therefore discarded. The mapping methods return -1 as a sentinel when a size they divide by is
 * zero.
 */
package epic.mychart.android.library.graphics;

abstract class ChartAxis {
    private double minY;
    private double minX;
    private double maxY;
    private double maxX;
    private double ySpan;
    private double xSpan;

    private int slotCount;
    private int originY;
    private double width;
    private double leftPadding;
    private double rightPadding;
    private double topPadding;
    private double height;
    private double bottomPadding;

    private void updateXSpan() {
        setXSpan(maxX - minX);
    }

    private void updateYSpan() {
        setYSpan(maxY - minY);
    }

    /**
     * Clamped at zero because right after resetBounds, extending only one side leaves max below
     * min and makes the difference negative.
     */
    private void setXSpan(final double span) {
        xSpan = span > 0 ? span : 0.0;
    }

    private void setYSpan(final double span) {
        ySpan = span > 0 ? span : 0.0;
    }

    /**
     * Converts slot units back to layout width units, the inverse of scaleToPixelX; returns -1
     * when there are no slots.
     */
    private double slotToPixel(final float slotValue) {
        if (ChartUtil.isZero(slotCount)) {
            return -1.0;
        }

        return slotValue / slotCount * width;
    }

    private void resetBounds() {
        maxY = maxX = Double.MIN_VALUE;
        minY = minX = Double.MAX_VALUE;
    }

    /**
     * Linear map into the inner width: width 100 with padding 10 on each side gives 80, so with
     * minX 0 and xSpan 50, value 25 lands at 10 + 25/50*80 = 50. When all X values are equal the
     * span is zero and the point is centred in the plot area.
     */
    double valueToX(final double value) {
        final double tw = getInnerWidth();
        if (ChartUtil.isZero(tw)) return -1.0;
        if (ChartUtil.isZero(xSpan)) return leftPadding + tw / 2.0;
        return leftPadding + (value - minX) / xSpan * tw;
    }

    float valueToYPixel(final double value) {
        return toPixelY(valueToY(value));
    }

    /**
     * Same mapping vertically, starting from topPadding, so larger values give larger levels;
     * toPixelY then turns that level into a screen y.
     */
    double valueToY(final double value) {
        final double th = getInnerHeight();
        if (ChartUtil.isZero(th)) return -1.0;
        if (ChartUtil.isZero(ySpan)) return topPadding + th / 2.0;
        return topPadding + (value - minY) / ySpan * th;
    }

    void extendMaxX(final double value) {
        if (maxX < value) {
            maxX = value;
            updateXSpan();
        }
    }

    void extendMaxY(final double value) {
        if (maxY < value) {
            maxY = value;
            updateYSpan();
        }
    }

    void extendMinX(final double value) {
        if (minX > value) {
            minX = value;
            updateXSpan();
        }
    }

    void extendMinY(final double value) {
        if (minY > value) {
            minY = value;
            updateYSpan();
        }
    }

    public void addSeries(final ChartSeries flowsheetSeries) {
        addSeriesArray(new ChartSeries[] {flowsheetSeries});
    }

    /**
     * Widens the Y range so each series' warning limits stay visible: the stored min, which is the
     * upper limit, can raise maxY, and the stored max, which is the lower limit, can lower minY.
     */
    public void addSeriesArray(final ChartSeries[] flowsheetSeries) {
        for (final ChartSeries ser : flowsheetSeries) {
            if (ser.hasMin()) {
                extendMaxY(ser.getMin());
            }
            if (ser.hasMax()) {
                extendMinY(ser.getMax());
            }
        }
    }

    public int getSlotCount() {
        return slotCount;
    }

    float getPixelRight() {
        return scaleToPixelX(getInnerRight());
    }

    float getPixelLeft() {
        return scaleToPixelX(getLeftPadding());
    }

    float getPixelTop() {
        return toPixelY(getTopPadding());
    }

    double getPixelWidth() {
        return getPixelRight() - getPixelLeft();
    }

    double getInnerHeight() {
        return height - bottomPadding - topPadding;
    }

    double getInnerWidth() {
        return width - leftPadding - rightPadding;
    }

    double getInnerRight() {
        return getInnerWidth() + leftPadding;
    }

    double getLeftPadding() {
        return leftPadding;
    }

    double getTopPadding() {
        return topPadding;
    }

    double getTotalHeight() {
        return height;
    }

    /**
     * Returns a fraction of the inner width, not an axis value: the slot position is converted to
     * layout units, the left padding is removed, and the rest is divided by the inner width.
     */
    double pixelToValueX(final float value) {
        final double tw = getInnerWidth();
        if (ChartUtil.isZero(tw)) {
            return -1.0;
        }
        return (slotToPixel(value) - leftPadding) / tw;
    }

    double getMaxX() {
        return maxX;
    }

    double getMaxY() {
        return maxY;
    }

    double getMinX() {
        return minX;
    }

    double getMinY() {
        return minY;
    }

    double getYSpan() {
        return ySpan;
    }

    /**
     * Sets the layout and discards any previous bounds, so it must run before any extend call;
     * each subclass calls it first in its own configure.
     */
    public void configure(final int slotCount, final int originY, final double width, final double height, final double leftPadding, final double rightPadding, final double bottomPadding, final double topPadding) {
        this.slotCount = slotCount;
        this.originY = originY;
        this.width = width;
        this.height = height;
        this.leftPadding = leftPadding;
        this.rightPadding = rightPadding;
        this.bottomPadding = bottomPadding;
        this.topPadding = topPadding;
        resetBounds();
    }

    /**
     * Scales layout units to slots: with width 100 and 400 slots, 50 becomes 200.
     */
    float scaleToPixelX(final double value) {
        if (ChartUtil.isZero(width)) {
            return -1.0f;
        }
        return (float) (value / width * slotCount);
    }

    /**
     * Inverse of valueToX: with the numbers above, location 50 gives 0 + (50 - 10)/80*50 = 25.
     */
    public double pixelToValue(final double location) {
        final double tw = getInnerWidth();
        if (ChartUtil.isZero(tw)) {
            return -1.0;
        }

        return minX + (location - leftPadding) / tw * xSpan;
    }

    /**
     * Flips the level so that level 0 maps to originY and a level equal to height maps to 0: with
     * originY 200 and height 100, level 25 gives 200 - 0.25*200 = 150.
     */
    float toPixelY(final double level) {
        if (ChartUtil.isZero(height)) {
            return -1.0f;
        }
        return (float) (originY - level / height * originY);
    }

    float valueToXPixel(final double value) {
        return scaleToPixelX(valueToX(value));
    }
}
