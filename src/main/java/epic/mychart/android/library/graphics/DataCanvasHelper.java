package epic.mychart.android.library.graphics;

/**
 * Canvas helper for a single array series. The y range covers every value and starts at zero
 * unless the data has negative values.
 */
final class DataCanvasHelper extends ChartAxis {

    /**********
     * Variables
     **********/

    private ArraySeries dataSet;
    private boolean negative;

    /**********
     * Methods
     **********/

    /**
     * Minimum and Maximum values on the Y should be set from the data.
     */
    private void updateBounds(){
        // Reset on every pass, because setup can run again with new data and an earlier negative
        // value must not carry over.
        setNegative(false);
        for (int i = 0; i < dataSet.getPointCount(); i++){
            double value = dataSet.getValueAt(i);
            extendMinY(value);
            extendMaxY(value);
            if (value < 0) setNegative(true);
        }

        // If we have no instances of negative data, start the bar graphs at zero.
        // Else, allow the graph to start below the 0-mark for negative data.
        if(!isNegative() && getMinY() > 0){
            // Pulls an all-positive range down to zero. Values 3 and 7 give a y range of 0 to 7,
            // while -2 and 5 keep -2 to 5.
            extendMinY(0);
        }
    }

    /**
     * Call this when updating the canvas attributes for drawing
     * @param dataSet The data set to draw.
     * @param width The pixel width of the canvas.
     * @param height The pixel height of the canvas.
     * @param logicalWidth The logical width of the canvas.
     * @param logicalHeight The logical height of the canvas.
     * @param yAxisWidth The size of the padding by the y axis.
     * @param dataPaddingRight The size of the padding on the right of the data.
     * @param dataPadding Padding around the data.
     * @param dataPaddingBottom The size of the padding below the data.
     */
    public void setup(ArraySeries dataSet, final int width, final int height, final double logicalWidth, final double logicalHeight,
                      final double yAxisWidth , final double dataPaddingRight, final double dataPadding,
                      final double dataPaddingBottom){
        super.configure(width, height, logicalWidth, logicalHeight, yAxisWidth, dataPaddingRight, dataPadding, dataPaddingBottom);
        this.dataSet = dataSet;
        // dataSet has to be assigned first, since updateBounds reads it.
        updateBounds();
    }

    boolean isNegative() {
        return negative;
    }

    void setNegative(boolean negative) {
        this.negative = negative;
    }
}
