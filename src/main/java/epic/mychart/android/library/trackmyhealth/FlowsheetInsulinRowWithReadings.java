package epic.mychart.android.library.trackmyhealth;

import androidx.annotation.NonNull;

import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.graphics.GraphView;

/**
 * FlowsheetInsulinRow is a subclass of the FlowsheetRowWithReadings class representing special
 * insulin rows that have two types of readings (Basal readings, and Bolus readings)
 */
public class FlowsheetInsulinRowWithReadings extends FlowsheetRowWithReadings {
    private FlowsheetRowWithReadings basalReadings;
    private FlowsheetRowWithReadings bolusReadings;
    /**
     * Default "2" matches the DAY setting of setGraphRange.
     */
    private String graphRange = "2";

    /**
     * Constructor for FlowsheetInsulinRowWithReadings. Requires two rows for the basal and bolus
     * readings from this row. Requires the unit of this row, as well as the source name
     * of the row.
     *
     * @param basalReadings - the basal readings for this row
     * @param bolusReadings - the bolus readings for this row
     */
    public FlowsheetInsulinRowWithReadings(FlowsheetRowWithReadings basalReadings,
                                           FlowsheetRowWithReadings bolusReadings,
                                           String unit,
                                           String sourceName) {
        this.basalReadings = basalReadings;
        this.bolusReadings = bolusReadings;
        setId("insulin");
        setUnit(unit);
        setSourceName(sourceName);
        setPrecision(this.basalReadings.getSortOrder());
    }

    public String getGraphRange() {
        return graphRange;
    }
    /**
     * Getter for this row's bolus readings.
     *
     * @return The bolus readings for this row
     */
    public FlowsheetRowWithReadings getBolusReadings() {
        return bolusReadings;
    }

    /**
     * Getter for this row's basal readings.
     *
     * @return The basal readings for this row
     */
    public FlowsheetRowWithReadings getBasalReadings() {
        return basalReadings;
    }

    @NonNull
    @Override
    public FlowsheetInsulinRowWithReadings copy() {
        // The sub-rows are copied so the copy does not share reading lists with this row. The
        // combined readings and graph range are copied separately below.
        FlowsheetInsulinRowWithReadings result = new FlowsheetInsulinRowWithReadings(basalReadings.copy(), bolusReadings.copy(), getUnit(), getCategory());
        result.replaceReadings(super.copy().getReadings());
        result.graphRange = this.graphRange;
        return result;
    }

    public void setGraphRange(DayWeekMonthYear range) {
        if(range == DayWeekMonthYear.DAY) {
            // WEEK and MONTH share "3", and any unlisted range falls back to "2" like DAY.
            graphRange = "2";
        } else if (range == DayWeekMonthYear.WEEK) {
            graphRange = "3";
        } else if (range == DayWeekMonthYear.MONTH) {
            graphRange = "3";
        } else if (range == DayWeekMonthYear.YEAR) {
            graphRange = "5";
        } else {
            graphRange = "2";
        }
    }
    @Override
    void addReading(FlowsheetReading rdg) {
        // Every reading is kept in the combined list as well as in one sub-row; a reading flagged
        // as neither goes only into the combined list.
        super.addReading(rdg);

        if(rdg.isInsulinBolus()) {
            bolusReadings.addReading(rdg);
        } else if (rdg.isInsulinBasal()){
            basalReadings.addReading(rdg);
        }
    }

    @Override
    void clearReadings() {
        // All three lists are cleared together so the combined and split readings stay in step.
        super.clearReadings();
        basalReadings.clearReadings();
        bolusReadings.clearReadings();
    }

    @Override
    boolean isTimeSeries() {
        return true;
    }

    @Override
    GraphView.GraphType getGraphType() {
        return GraphView.GraphType.INSULIN;
    }

    /**
     * {@inheritDoc}
     *
     * Note: Returns true if this row has any readings in its Basal or Bolus readings.
     */
    @Override
    public boolean hasReadings() {
        // Only the sub-rows are checked, so readings held only in the combined list do not count.
        return basalReadings.hasReadings() || bolusReadings.hasReadings();
    }
}
