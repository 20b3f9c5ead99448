package epic.mychart.android.library.graphics;

public abstract class ChartSeries {
    private int index;
    private String title;
    private double min;
    private double max;
    private boolean minSet;
    private boolean maxSet;
    private final String name;

    /**
     * The color argument is stored as the index returned by getIndex.
     */
    ChartSeries(final String name, final int color) {
        this.name = name;
        this.index = color;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public abstract int getPointCount();

    double getMin() {
        return min;
    }
    double getMax() {
        return max;
    }

    public boolean isEmpty() {
        return getPointCount() == 0;
    }

    boolean hasMin() {
        return minSet;
    }

    boolean hasMax() {
        return maxSet;
    }

    protected void setTitle(final String title) {
        this.title = title;
    }

    /**
     * The min and max values only count once set, which hasMin and hasMax report; an unset value
     * reads as 0.
     */
    void setMin(final double value) {
        min = value;
        minSet = true;
    }

    void setMax(final double value) {
        max = value;
        maxSet = true;
    }

    /**
     * The builders store a row's warning maximum as the series min and its warning minimum as the
     * series max (see FlowsheetChartBuilder), so the upper limit is the min value and the lower
     * limit the max value.
     */
    public boolean hasUpperLimit() {
        return hasMin();
    }

    public double getUpperLimit() {
        return getMin();
    }

    public boolean hasLowerLimit() {
        return hasMax();
    }

    public double getLowerLimit() {
        return getMax();
    }

    /**
     * Hook run during ArraySeries construction, before its points are stored; the base version
     * does nothing.
     */
    protected void onInit(final boolean fromArray) {

    }
}
