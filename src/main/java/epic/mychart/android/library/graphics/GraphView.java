/*
 * Stacks a header row (legend and trend switch), an average line and a frame that holds the data
 * view with a message view over it, and builds a new data view on each showGraph call. showGraph
 * keeps the row, range and type it was given, so the trend switch can redraw the same graph:
 * onTrendSwitched stores the new state, calls showGraph again, then reports to
 * onTrendSwitchListener. trendShown carries over from one showGraph call to the next, but it is
 * cleared whenever the new graph cannot offer a trend, and resetControls clears it along with the
 * stored row. The data view reports its axis labels through a callback, which sets its content
 * description. fillParent and tryShowLastReadingLine are kept here so that each data view created
 * later gets the same height mode and last reading setting.
 */
package epic.mychart.android.library.graphics;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.trackmyhealth.FlowsheetChartBuilder;
import epic.mychart.android.library.trackmyhealth.FlowsheetInsulinRowWithReadings;
import epic.mychart.android.library.trackmyhealth.FlowsheetRowWithReadings;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * The graph of a flowsheet row: a legend and an hourly trend switch above the data, the data view
 * for the row's graph type, and a message shown in place of the data when there is nothing to draw.
 */
public class GraphView extends LinearLayout {

    /**
     * How a row's readings are drawn, by the graph type code the server sends.
     */
    public enum GraphType {
        LINE("1"),
        BAR("2"),
        POINT("3"),
        /**
         * INSULIN has no code, so getEnum never returns it; an insulin graph is only drawn when a
         * caller passes INSULIN directly.
         */
        INSULIN(null);

        private final String code;

        GraphType(final String code) {
            this.code = code;
        }

        /**
         * @return the graph type with the given server code; a line graph for an unknown code
         */
        public static GraphType getEnum(final String code) {
            // The null check skips INSULIN. For example, "2" returns BAR, while null or an unknown
            // code such as "9" matches nothing and falls through to LINE.
            for (final GraphType type : values()) {
                if (type.code != null && type.code.equals(code)) {
                    return type;
                }
            }
            return LINE;
        }
    }

    /**
     * Told when the user switches the hourly trend on or off.
     */
    public interface OnTrendSwitchListener {
        void onTrendToggled(boolean isTrendShown, String rowId);
    }

    /**
     * May be null; onTrendSwitched checks it before calling.
     */
    public OnTrendSwitchListener onTrendSwitchListener;

    private final GraphLegend legend;
    private final SwitchCompat trendSwitch;
    private final TextView averageView;
    private final FrameLayout graphContainer;
    private final TextView messageView;

    /**
     * Kept in a field so setTrendSwitchChecked can detach and reattach this same listener.
     */
    private final CompoundButton.OnCheckedChangeListener trendSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            onTrendSwitched(isChecked);
        }
    };

    /**
     * Replaced on every showGraph; null before the first graph and after resetControls.
     */
    private GraphDataView dataView;
    /**
     * The user's trend choice. It carries over to later showGraph calls until a graph without a
     * trend clears it.
     */
    private boolean trendShown;
    private boolean tryShowLastReadingLine;
    /**
     * Remembered so that a data view added later by setDataView gets the matching height.
     */
    private boolean fillParent;

    /**
     * The arguments of the last showGraph, needed to redraw when the trend switch changes; all are
     * null after resetControls.
     */
    private FlowsheetRowWithReadings row;
    private DayWeekMonthYear range;
    private GraphType graphType;

    public GraphView(final Context context) {
        this(context, null);
    }

    public GraphView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        final float textSize = getResources().getDimension(R.dimen.wp_graph_label_text_size);
        final int textColor = getResources().getColor(R.color.wp_graph_text);
        final int padding = getResources().getDimensionPixelSize(R.dimen.wp_graph_data_padding);

        // Header: legend and trend switch
        final LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(padding, 0, padding, 0);

        legend = new GraphLegend(context);
        legend.setVisibility(View.GONE);
        // Width 0 with weight 1 gives the legend the space the switch leaves, which pushes the
        // switch to the right end.
        header.addView(legend, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        trendSwitch = new SwitchCompat(context);
        trendSwitch.setText(R.string.wp_graph_trend_switch);
        trendSwitch.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        trendSwitch.setTextColor(textColor);
        trendSwitch.setVisibility(View.GONE);
        trendSwitch.setOnCheckedChangeListener(trendSwitchListener);
        header.addView(trendSwitch, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        averageView = new TextView(context);
        averageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        averageView.setTextColor(textColor);
        averageView.setPadding(padding, 0, padding, 0);
        averageView.setVisibility(View.GONE);
        addView(averageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Data view and message
        graphContainer = new FrameLayout(context);
        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextColor(textColor);
        messageView.setPadding(padding, padding, padding, padding);
        messageView.setVisibility(View.GONE);
        // The message view is added first; setDataView inserts each data view at index 0, so the
        // message is drawn on top of it.
        graphContainer.addView(messageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(graphContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    //--------------------------------------------------------------------------------
    // Graph
    //--------------------------------------------------------------------------------

    /**
     * Draws the row's readings in the range as a graph of the given type. A line graph of a single
     * series over more than a day can be switched to its hourly trend.
     */
    public void showGraph(final FlowsheetRowWithReadings row, final DayWeekMonthYear range, final GraphType type) {
        this.row = row;
        this.range = range;
        this.graphType = type;

        final Date startDate = range.getStartDate();
        boolean trendAvailable = false;
        GraphLegend.MetadataType metadataType = null;
        int places = 0;
        double average = 0;
        final GraphDataView view;

        switch (type) {
            case BAR: {
                final BarGraphView barGraph = new BarGraphView(getContext(), null);
                barGraph.setupDataSet(FlowsheetChartBuilder.createBarGraph(row, startDate));
                view = barGraph;
                break;
            }
            case INSULIN: {
                // An INSULIN type needs a FlowsheetInsulinRowWithReadings; any other row throws
                // ClassCastException at this cast.
                final FlowsheetInsulinRowWithReadings insulinRow = (FlowsheetInsulinRowWithReadings) row;
                // Group the insulin readings by the period of the range shown
                insulinRow.setGraphRange(range);
                final InsulinGraphView insulinGraph = new InsulinGraphView(getContext(), null);
                insulinGraph.setupDataSet(FlowsheetChartBuilder.createInsulinGraph(insulinRow, startDate));
                view = insulinGraph;
                break;
            }
            case POINT: {
                final PointGraphView pointGraph = new PointGraphView(getContext(), null);
                pointGraph.setupDataSet(FlowsheetChartBuilder.createLineGraphs(row, startDate));
                view = pointGraph;
                break;
            }
            case LINE:
            default: {
                final DataSeries[] series = FlowsheetChartBuilder.createLineGraphs(row, startDate);
                // A trend needs exactly one series, a range other than a single day, and at least
                // one reading. For example, a week of one non-empty series shows the switch; two
                // series, or a day range, hide it.
                trendAvailable = series.length == 1 && range != DayWeekMonthYear.DAY && !series[0].isEmpty();
                if (trendAvailable && trendShown) {
                    // The hourly trend is drawn from the single series. The series index supplies
                    // the decimal places of the average, as it does for the axis labels.
                    final HourlySeries hourlySeries = new HourlySeries(series[0]);
                    final HourlyTrendGraph trendGraph = new HourlyTrendGraph(getContext(), null);
                    trendGraph.setupDataSet(hourlySeries);
                    places = series[0].getIndex();
                    average = hourlySeries.getAverage();
                    view = trendGraph;
                } else {
                    final LineGraphView lineGraph = new LineGraphView(getContext(), null);
                    lineGraph.setupDataSet(series);
                    // Only blood glucose readings get meal markers on their points. Any other
                    // metadata type still reaches the legend, which hides itself for it.
                    metadataType = findMetadataType(series);
                    lineGraph.setShowMetadata(metadataType == GraphLegend.MetadataType.BLOOD_GLUCOSE);
                    view = lineGraph;
                }
                break;
            }
        }

        // Clears the stored choice, so a later graph that can offer a trend starts with it off.
        if (!trendAvailable) {
            trendShown = false;
        }

        // The dates are set before setDataView adds the view, so they are in place when it first
        // draws.
        view.setDatesForRange(range);
        setDataView(view);

        // Controls
        messageView.setVisibility(View.GONE);
        // Set without the listener; otherwise this would call onTrendSwitched and run showGraph
        // again.
        setTrendSwitchChecked(trendShown);
        trendSwitch.setVisibility(trendAvailable ? View.VISIBLE : View.GONE);
        legend.setMetadataType(metadataType, view.normalColor);
        if (trendShown) {
            // Negative places are clamped to 0. For example, an average of 5.25 with places 1 is
            // formatted with one decimal place.
            averageView.setText(getContext().getString(R.string.wp_graph_trend_average, ChartUtil.formatValue(average, Math.max(places, 0))));
            averageView.setVisibility(View.VISIBLE);
        } else {
            averageView.setVisibility(View.GONE);
        }
    }

    /**
     * @return the metadata type the points of the series carry, or null if none does
     */
    private static GraphLegend.MetadataType findMetadataType(final DataSeries[] series) {
        // Returns the first match while scanning series in order, then points, then types in enum
        // order. For example, a point whose attributes hold only key "5" gives VO2_MAX; a point
        // holding both "2" and "5" gives BLOOD_GLUCOSE.
        for (final DataSeries ser : series) {
            for (final DataPoint point : ser.getPoints()) {
                final Map<String, String> attributes = point.getAttributes();
                if (attributes == null) {
                    continue;
                }
                for (final GraphLegend.MetadataType metadataType : GraphLegend.MetadataType.values()) {
                    if (attributes.get(metadataType.getKey()) != null) {
                        return metadataType;
                    }
                }
            }
        }
        return null;
    }

    private void setDataView(final GraphDataView view) {
        removeDataView();
        dataView = view;
        // Each showGraph creates a fresh view, so the current last reading setting is copied onto
        // it here.
        dataView.setTryShowLastReadingLine(tryShowLastReadingLine);
        dataView.setLabelCallback(new LabelCallback() {
            @Override
            public void onLabels(final ArrayList<String> labels) {
                updateContentDescription(labels);
            }
        });
        // Index 0 keeps the data view under the message view in the frame.
        graphContainer.addView(dataView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                fillParent ? FrameLayout.LayoutParams.MATCH_PARENT : FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    private void removeDataView() {
        if (dataView != null) {
            graphContainer.removeView(dataView);
            dataView = null;
        }
    }

    /**
     * Describes the graph by its lowest and highest labelled value (labels come highest first).
     */
    private void updateContentDescription(final ArrayList<String> labels) {
        // Nothing changes when no label was drawn, or when the callback fires after the view has
        // been removed.
        if (dataView == null || labels.isEmpty()) {
            return;
        }
        // drawLabels passes its labels highest first, so the last entry is the lowest. For
        // example, ["180", "70"] gives the description for 70 to 180.
        final String description = getContext().getString(R.string.wp_graph_content_description,
                labels.get(labels.size() - 1), labels.get(0));
        // drawLabels calls back on every draw, so the description is only set when its text
        // differs.
        if (!description.contentEquals(dataView.getContentDescription() == null ? "" : dataView.getContentDescription())) {
            dataView.setContentDescription(description);
        }
    }

    //--------------------------------------------------------------------------------
    // Trend
    //--------------------------------------------------------------------------------

    private void setTrendSwitchChecked(final boolean checked) {
        // Set without telling the listener: only the user's switching is reported
        trendSwitch.setOnCheckedChangeListener(null);
        trendSwitch.setChecked(checked);
        trendSwitch.setOnCheckedChangeListener(trendSwitchListener);
    }

    private void onTrendSwitched(final boolean isChecked) {
        // The graph is rebuilt before the listener hears of it. With no stored row, the choice is
        // kept but neither redrawn nor reported.
        trendShown = isChecked;
        if (row != null && range != null && graphType != null) {
            showGraph(row, range, graphType);
        }
        if (onTrendSwitchListener != null && row != null) {
            onTrendSwitchListener.onTrendToggled(trendShown, row.getRowId());
        }
    }

    public boolean isTrendShown() {
        return trendShown;
    }

    //--------------------------------------------------------------------------------
    // Public methods
    //--------------------------------------------------------------------------------

    /**
     * Shows the text in place of the data.
     */
    public void showMessage(final String text) {
        // INVISIBLE keeps the data view's space, so the message covers the same area. A later
        // showGraph replaces this view with a new visible one.
        if (dataView != null) {
            dataView.setVisibility(View.INVISIBLE);
        }
        trendSwitch.setVisibility(View.GONE);
        legend.setVisibility(View.GONE);
        averageView.setVisibility(View.GONE);
        messageView.setText(text);
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the graph and its controls, for a view that is bound to another row.
     */
    public void resetControls() {
        row = null;
        range = null;
        graphType = null;
        trendShown = false;
        // Goes through setTrendSwitchChecked, so unchecking the switch does not start
        // onTrendSwitched.
        setTrendSwitchChecked(false);
        trendSwitch.setVisibility(View.GONE);
        legend.setVisibility(View.GONE);
        averageView.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        removeDataView();
    }

    /**
     * @return true when a data view is shown that has something to draw
     */
    public boolean isDataViewReady() {
        return dataView != null && dataView.hasData();
    }

    public GraphDataView getDataView() {
        return dataView;
    }

    /**
     * Makes the graph fill the height of its parent (the split layout shows only the graph).
     */
    public void setFillLayoutParams() {
        fillParent = true;
        updateHeight(ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Makes the graph take its own height (above the list of readings).
     */
    public void setWrapLayoutParams() {
        fillParent = false;
        updateHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void updateHeight(final int height) {
        final ViewGroup.LayoutParams params = getLayoutParams();
        // The params are null until this view has a parent; then only the container and the data
        // view are changed.
        if (params != null) {
            params.height = height;
            setLayoutParams(params);
        }

        final LayoutParams containerParams = (LayoutParams) graphContainer.getLayoutParams();
        // For MATCH_PARENT the container gets height 0 and weight 1, so it takes what the header
        // and average line leave. WRAP_CONTENT resets the weight to 0.
        containerParams.height = height == ViewGroup.LayoutParams.MATCH_PARENT ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
        containerParams.weight = height == ViewGroup.LayoutParams.MATCH_PARENT ? 1f : 0f;
        graphContainer.setLayoutParams(containerParams);

        if (dataView != null) {
            // These params exist because setDataView always adds the data view with layout params.
            final ViewGroup.LayoutParams dataParams = dataView.getLayoutParams();
            dataParams.height = height;
            dataView.setLayoutParams(dataParams);
        }
    }

    /**
     * Whether the data view draws a line at the most recent reading.
     */
    public void setTryShowLastReadingLine(final boolean tryShowLastReadingLine) {
        this.tryShowLastReadingLine = tryShowLastReadingLine;
        // Applied to the current view at once; views created later get it in setDataView.
        if (dataView != null) {
            dataView.setTryShowLastReadingLine(tryShowLastReadingLine);
        }
    }
}
