package epic.mychart.android.library.trackmyhealth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.fragments.DatePickerFragment;
import epic.mychart.android.library.fragments.DayWeekMonthYearFragment;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.graphics.BarGraphView;
import epic.mychart.android.library.graphics.DataSeries;
import epic.mychart.android.library.graphics.GraphDataView;
import epic.mychart.android.library.graphics.GraphView;
import epic.mychart.android.library.graphics.InsulinGraphView;
import epic.mychart.android.library.graphics.LineGraphView;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fragment for the Flowsheet Row Detail Screen.
 */
public class FlowsheetRowDetailFragment extends MyChartFragment {
    private static final String EXTRA_FLOWSHEET = "epic.mychart.android.library.trackmyhealth.FlowsheetRowDetailFragment#EXTRA_FLOWSHEET";
    private static final String EXTRA_FLOWSHEET_ROW_ID = "epic.mychart.android.library.trackmyhealth.FlowsheetRowDetailFragment#EXTRA_FLOWSHEET_ROW_ID";
    // Default locale saved in onCreate, restored after the date picker
    private Locale locale;
    private static final int REQUEST_CODE_ADD_FLOWSHEET_READING = 12345;
    private boolean isLandscape;
    private boolean isTwoRows = false;
    private LinearLayout lastReadingRoot;
    private View leftEmptyView, rightEmptyView;
    private TextView lastReadingValue, lastReadingValue2, slashView;
    private TextView lastReadingDateView;
    private TextView lastReadingUnitView;
    private List<FlowsheetReading> readings, secondaryReadings;
    private DayWeekMonthYear selectedRange = DayWeekMonthYear.DAY;
    private boolean localeCode;
    private FrameLayout dayWeekMonthYearContainer;
    private DayWeekMonthYearFragment dayWeekMonthYearFragment;
    private FlowsheetReadingsAdapter adapter;
    private Flowsheet flowsheet;
    private FlowsheetRowWithReadings row;
    private String rowId;
    private LinearLayoutManager layoutManager;

    // Readings currently shown in the list.
    private final List<FlowsheetReading> displayedReadings = new ArrayList<>();

    private GraphView graphView;
    private BottomButton addReadingsButton;
    private RecyclerView rowsView;
    private View rootView;

    /**
     * Determines whether the current {@link DayWeekMonthYear} range shows any readings.
     * @return true if the current range shows no reading, false otherwise.
     */
    private boolean isRangeEmpty() {
        // Year ranges and non-highlighted rows are drawn as lines, others as bars, matching the
        // choice in updateGraph.
        if (selectedRange == DayWeekMonthYear.YEAR || !row.isHighlighted()) {
            return DataSeries.isAllEmpty(FlowsheetChartBuilder.createLineGraphs(row, selectedRange.getStartDate()));
        } else {
            return FlowsheetChartBuilder.createBarGraph(row, selectedRange.getStartDate()).isEmpty();
        }
    }

    /**
     * Updates the graph based on the range.
     */
    private void updateGraph(DayWeekMonthYear range) {
        if (row.isTimeSeries()) {
            // Highlighted rows switch to a line graph for the year range only; other ranges use
            // the row's own graph type.
            if (range == DayWeekMonthYear.YEAR && row.isHighlighted()) {
                graphView.showGraph(row, range, GraphView.GraphType.LINE);
            } else {
                graphView.showGraph(row, range, row.getGraphType());
            }

            // A graph with no data view ready gets the empty-reading message instead.
            if (!graphView.isDataViewReady()) {
                graphView.showMessage(getResources().getString(R.string.wp_flowsheet_empty_reading));
            }
        } else {
            graphView.setVisibility(View.GONE);
        }
    }

    /**
     * For Split Mode (landscape) - Check if we can show the Last Reading View.
     */
    private void updateLastReadingViews() {
        if (!isRangeEmpty()) {
            String description = row.getDescription();
            Date date = FlowsheetUtils.getDateForKey(flowsheet, description);
            // A two-row falls back to the secondary row's description when the primary has no
            // dated entry.
            if (date == null && row instanceof FlowsheetTwoRowsWithReadings) {
                description = ((FlowsheetTwoRowsWithReadings) row).getRowDescription();
                date = FlowsheetUtils.getDateForKey(flowsheet, description);
            }
            if (date != null) {
                // A reading outside the range makes one of these negative, which gives that side a
                // negative weight.
                long msUntilReading = date.getTime() - selectedRange.getStartDate().getTime();
                long msAfterReading = selectedRange.getEndDate().getTime() - date.getTime();

                // Weights are the milliseconds before and after the reading, so the marker sits at
                // the reading's position in the range; e.g. a reading 6 h into a 24 h day gives
                // weights 6:18, a quarter of the width on the left.
                LinearLayout.LayoutParams leftLayout = new LinearLayout.LayoutParams(0, 0, msUntilReading); // This assures the correct fractions of width are being used
                LinearLayout.LayoutParams rightLayout = new LinearLayout.LayoutParams(0, 0, msAfterReading);
                leftEmptyView.setLayoutParams(leftLayout);
                rightEmptyView.setLayoutParams(rightLayout);

                String dateString = DateUtil.formatDate(getContext(), date, DateUtil.DateFormatType.LONG);
                lastReadingDateView.setText(dateString);

                if (!displayedReadings.isEmpty()) {
                    String rowCategory = row.getCategory();
                    if (StringUtils.isNullOrEmpty(rowCategory) && row instanceof FlowsheetTwoRowsWithReadings) {
                        rowCategory = ((FlowsheetTwoRowsWithReadings) row).getRowCategory();
                    }
                    if (!StringUtils.isNullOrEmpty(rowCategory)) {
                        lastReadingUnitView.setText(rowCategory);
                        lastReadingUnitView.setVisibility(View.VISIBLE);
                    }
                    // Index 0 is the newest displayed reading, because the lists are ordered
                    // newest first.
                    FlowsheetReading reading = displayedReadings.get(0);
                    lastReadingValue.setTextColor(FlowsheetUtils.getStateColor(getContext(), reading.isAbnormal()));
                    lastReadingValue.setText(reading.formatValue(true, row.getSortOrder()));
                    // The slash and second value are only shown here, never hidden again, so they
                    // stay visible after a later single reading.
                    if (reading instanceof FlowsheetTwoReadings) {
                        slashView.setVisibility(View.VISIBLE);
                        FlowsheetTwoReadings twoReadings = (FlowsheetTwoReadings) reading;
                        lastReadingValue2.setTextColor(FlowsheetUtils.getStateColor(getContext(), twoReadings.hasValue()));
                        lastReadingValue2.setText(twoReadings.formatValue2(true, row.getSortOrder()));
                        lastReadingValue2.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            lastReadingRoot.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the list of readings that should be displayed, based on the given cutoff date. Set the cutoff date to null to show all readings
     */
    private void fillDisplayedReadings(Date cutoffDate) {
        // Cleared first, so each call rebuilds the list rather than appending to it.
        displayedReadings.clear();
        // Fills the empty side of a two-reading when only one of the rows has a value on that
        // date.
        DummyReading displayReading = new DummyReading(getString(R.string.wp_flowsheet_dummy_reading));

        // Both lists are assumed newest first; the merge keeps that order, and the cutoff stops it
        // at the first reading older than cutoffDate.
        if (isTwoRows) {

            int numReadings = readings.size();
            int numReadings2 = secondaryReadings.size();

            // Make sure not to do a looping merge if one side is empty
            boolean done1 = (numReadings == 0);
            boolean done2 = (numReadings2 == 0);

            int index1 = 0;
            int index2 = 0;

            // Merge, considering all available dates
            while (!(done1 && done2)) {
                if (done1) {
                    while (index2 < numReadings2) {
                        FlowsheetReading secondaryReading = secondaryReadings.get(index2);
                        if (cutoffDate == null || !secondaryReading.getInstantTaken().before(cutoffDate)) {
                            displayedReadings.add(new FlowsheetTwoReadings(displayReading, secondaryReading));
                            index2++;
                        } else {
                            break;
                        }
                    }
                    break;
                } else if (done2) {
                    while (index1 < numReadings) {
                        FlowsheetReading reading = readings.get(index1);
                        if (cutoffDate == null || !reading.getInstantTaken().before(cutoffDate)) {
                            displayedReadings.add(new FlowsheetTwoReadings(reading, displayReading));
                            index1++;
                        } else {
                            break;
                        }
                    }
                    break;
                }
                FlowsheetReading reading = readings.get(index1);
                FlowsheetReading secondaryReading = secondaryReadings.get(index2);
                long readingTime = reading.getInstantTaken().getTime();
                long secondaryTime = secondaryReading.getInstantTaken().getTime();
                // The newer of the two heads is taken first; e.g. primary at 10:00 and secondary
                // at 9:00 gives the primary with a placeholder, then the secondary on the next
                // pass.
                if (readingTime > secondaryTime) {
                    if (cutoffDate == null || !reading.getInstantTaken().before(cutoffDate)) {
                        displayedReadings.add(new FlowsheetTwoReadings(reading, displayReading));
                        if (++index1 == numReadings) {
                            done1 = true;
                        }
                    } else {
                        // Any head older than the cutoff ends the whole merge, even if the other
                        // list still has newer readings.
                        break;
                    }
                } else if (readingTime < secondaryTime) {
                    if (cutoffDate == null || !secondaryReading.getInstantTaken().before(cutoffDate)) {
                        displayedReadings.add(new FlowsheetTwoReadings(displayReading, secondaryReading));
                        if (++index2 == numReadings2) {
                            done2 = true;
                        }
                    } else {
                        break;
                    }
                } else {
                    if (cutoffDate == null || !reading.getInstantTaken().before(cutoffDate)) {
                        displayedReadings.add(new FlowsheetTwoReadings(reading, secondaryReading));
                        if (++index1 == numReadings) {
                            done1 = true;
                        }
                        if (++index2 == numReadings2) {
                            done2 = true;
                        }
                    } else {
                        break;
                    }
                }
            }
        } else {
            // Stops at the first reading older than the cutoff, which relies on newest-first
            // order.
            for (int i = 0; i < readings.size(); i++) {
                FlowsheetReading reading = readings.get(i);
                if (cutoffDate == null || !reading.getInstantTaken().before(cutoffDate)) {
                    displayedReadings.add(reading);
                } else {
                    break;
                }
            }
        }
    }

    private void setupRowsAdapter() {
        List<FlowsheetReading> sectionedList = new ArrayList<>();
        Date prevDate = null;
        for (FlowsheetReading reading : displayedReadings) {
            // Update the dates in the case of two-rows
            Date date = reading.getInstantTaken();
            if (date == null && reading instanceof FlowsheetTwoReadings) {
                date = ((FlowsheetTwoReadings) reading).getDate();
                reading.setInstantTaken(date);
            }

            // Add sections
            if (prevDate == null || !DateUtil.isSameMonth(prevDate, date)) {
                sectionedList.add(new FlowsheetReadingSectionHeader(date));
                prevDate = date;
            }
            sectionedList.add(reading);
        }

        adapter = new FlowsheetReadingsAdapter(this, flowsheet, row, sectionedList);
        rowsView.setAdapter(adapter);
    }

    private void reloadReadings() {
        // Clear the readings to avoid duplicating readings when we add them later from Session
        row.clearReadings();
        // Two-rows also hold secondary readings, which must be cleared or they would be added
        // twice.
        if (row instanceof FlowsheetTwoRowsWithReadings) {
            // Also clear the secondary readings
            ((FlowsheetTwoRowsWithReadings) row).clearSecondaryReadings();
        }

        // Now reload the readings from Session
        List<FlowsheetReading> updatedReadings = Session.getFlowsheetReadings(flowsheet.getId());
        // Session readings are walked from last to first before being added to the row.
        for (int i = updatedReadings.size() - 1; i >= 0; i--) {
            FlowsheetReading reading = updatedReadings.get(i);

            // A reading belongs to the row if its row description matches, or if it is an insulin reading of an insulin row.
            // Otherwise it may belong to the secondary row of a two-row.
            if (reading.getRowId().equals(row.getDescription()) || (row instanceof FlowsheetInsulinRowWithReadings && (reading.isInsulinBasal() || reading.isInsulinBolus()))) {
                row.addReading(reading);
            } else if (row instanceof FlowsheetTwoRowsWithReadings) {
                if (reading.getRowId().equals(((FlowsheetTwoRowsWithReadings)row).getRowDescription())) {
                    FlowsheetTwoRowsWithReadings twoRows = (FlowsheetTwoRowsWithReadings) row;
                    twoRows.addSecondaryReading(reading);
                }
            }
        }
    }

    /**
     * Called when we are in Detail Mode (portrait) and we receive a touch event on the graph. Maps the
     * touch position to the closest flowsheet reading.
     * @return the position of the reading in displayedReadings, or -1 if the reading wasn't found.
     */
    private int getReadingIndexAt(GraphDataView graph, float touchX) {
        if (displayedReadings.isEmpty()) {
            return -1;
        } else if (!(graph instanceof LineGraphView) && !(graph instanceof BarGraphView) && !(graph instanceof InsulinGraphView)) {
            return -1;
        } else {
            double amntFromStart = graph.getFractionAtX(touchX);
            // Touches exactly on or outside the plotted edges map to no reading, so the list is
            // not scrolled.
            if (amntFromStart <= 0.0 || amntFromStart >= 1.0) {
                return -1;
            }

            // Maps the touch fraction linearly onto the range's span, e.g. a fraction of 0.25 over
            // a 4-day range gives a point one day after the start date.
            long proportionOfMillis = Math.round((selectedRange.getEndDate().getTime() - selectedRange.getStartDate().getTime()) * amntFromStart);
            long millisOfTouch = selectedRange.getStartDate().getTime() + proportionOfMillis;

            int[] intervalFormat = getIntervalFormats();

            // The whole list is searched, so endIndex is one past the last valid position.
            int index = binarySearchReading(displayedReadings, 0, displayedReadings.size(), millisOfTouch, intervalFormat);

            // Make sure we are the first reading on the best date
            while (index > 0) {
                Date dateOfReading = displayedReadings.get(index).getInstantTaken();
                Date prevDateOfReading = displayedReadings.get(index - 1).getInstantTaken();
                if (DateUtil.isSameInterval(dateOfReading, prevDateOfReading, intervalFormat)) {
                    index--;
                } else {
                    return index;
                }
            }

            return index;
        }
    }

    /**
     * Find the best index of FlowsheetReading in displayedReadings based off date in range [startIndex, endIndex].
     * @param displayedReadings list of FlowsheetReadings
     * @param startIndex Starting index on list
     * @param endIndex Ending index on list
     * @param millisSinceEpoch Date we want to match to, in form of milliseconds since epoch
     * @param intervalFormats Interval formats of the current graph range
     * @return index of FlowsheetReading with date closest to millisSinceEpoch
     */
    private int binarySearchReading(List<FlowsheetReading> displayedReadings, int startIndex, int endIndex, long millisSinceEpoch, int[] intervalFormats) {
        // The search runs over the half-open range [startIndex, endIndex), and mid is always below
        // endIndex unless the range is empty.
        int mid = (startIndex + endIndex) / 2;

        // An empty range can only be reached when the search moved past the last element, so the
        // last checked position is returned.
        if (mid == endIndex) {
            return mid - 1;
        }

        FlowsheetReading reading = displayedReadings.get(mid);
        Date date = reading.getInstantTaken();

        // With one element left, it is compared to its right neighbour and the nearer of the two
        // wins, measured on either date of a two-reading.
        if (mid == startIndex) {
            // There is no right neighbour when the window ends at the list end, so this element is
            // the answer.
            if (endIndex >= displayedReadings.size()) {
                return mid;
            }

            // Starts at Long.MAX_VALUE so any reading with a date beats it; if this element has no
            // date, the neighbour wins whenever it has one.
            long minDiff = Long.MAX_VALUE;
            int minIndex = mid;

            if (date != null) {
                minDiff = Math.abs(date.getTime() - millisSinceEpoch);
            }
            if (reading instanceof FlowsheetTwoReadings) {
                FlowsheetTwoReadings twoReadings = (FlowsheetTwoReadings) reading;
                Date date2 = twoReadings.getDate();
                if (date2 != null) {
                    long minDiff2 = Math.abs(date2.getTime() - millisSinceEpoch);
                    if (minDiff2 < minDiff) {
                        minDiff = minDiff2;
                    }
                }
            }

            reading = displayedReadings.get(endIndex);
            date = reading.getInstantTaken();
            if (date != null) {
                long minDiff2 = Math.abs(date.getTime() - millisSinceEpoch);
                if (minDiff2 < minDiff) {
                    minDiff = minDiff2;
                    minIndex = endIndex;
                }
            }
            if (reading instanceof FlowsheetTwoReadings) {
                FlowsheetTwoReadings twoReadings = (FlowsheetTwoReadings) reading;
                Date date2 = twoReadings.getDate();
                if (date2 != null) {
                    long minDiff2 = Math.abs(date2.getTime() - millisSinceEpoch);
                    if (minDiff2 < minDiff) {
                        // A nearer secondary date of the neighbour wins outright, without updating
                        // minDiff.
                        return endIndex;
                    }
                }
            }

            return minIndex;
        }

        Date target = new Date(millisSinceEpoch);

        // Check this reading for a possible first date
        boolean shouldMoveLeft = true;
        if (date != null) {
            // A reading in the same interval as the target counts as an exact match, even if
            // another reading is closer in milliseconds.
            if (DateUtil.isSameInterval(date, target, intervalFormats)) {
                // The dates match
                return mid;
            }
            // The list is newest first, so a target later than this reading lies toward lower
            // indices.
            shouldMoveLeft = millisSinceEpoch > date.getTime();
        }

        // Check this for a second date
        if (reading instanceof FlowsheetTwoReadings) {
            FlowsheetTwoReadings twoReadings = (FlowsheetTwoReadings) reading;
            date = twoReadings.getDate();

            if (date != null) {
                if (DateUtil.isSameInterval(date, target, intervalFormats)) {
                    return mid;
                }
                // When both dates are present, the secondary date decides the direction.
                shouldMoveLeft = millisSinceEpoch > date.getTime();
            }
        }

        if (shouldMoveLeft) {
            return binarySearchReading(displayedReadings, startIndex, mid, millisSinceEpoch, intervalFormats);
        } else {
            return binarySearchReading(displayedReadings, mid + 1, endIndex, millisSinceEpoch, intervalFormats);
        }
    }

    /**
     * Return the number of section headers before a certain index because adapter's getItemCount() includes section headers
     * @param readings List of readings
     * @param readingIndex List index
     * @return Total number of section headers before readings[readingIndex]
     */
    private int countSectionsBefore(List<FlowsheetReading> readings, int readingIndex) {
        if (readings == null || readings.size() == 0) {
            return 0;
        }

        // Counts one header for the newest month plus one per month change going back to readingIndex,
        // matching the headers setupRowsAdapter inserts.
        int sectionsCount = 1; // The first section header
        Date prevDate = null;

        // Walks from readingIndex down to 0, so readingIndex must be inside the list.
        for (int i = readingIndex; i >= 0; i--) {
            FlowsheetReading reading = readings.get(i);
            Date date = reading.getInstantTaken();

            if (prevDate != null && !DateUtil.isSameMonth(prevDate, date)) {
                sectionsCount++;
            }

            prevDate = date;
        }

        return sectionsCount;
    }

    // region Layout

    /**
     * Switches between the split layout (graph only) and the detail layout (graph and rows).
     */
    private void updateLayoutForOrientation() {
        // Only tablets in landscape with time-series rows use the graph-only split layout.
        if (isSplitLayout() && row.isTimeSeries()) { // Split Screen
            // Show only the graph
            rowsView.setVisibility(View.GONE);
            dayWeekMonthYearContainer.setVisibility(View.GONE);
            addReadingsButton.setVisibility(View.GONE);
            lastReadingRoot.setVisibility(View.VISIBLE);
            rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            graphView.setFillLayoutParams();

            updateLastReadingViews();
            graphView.setTryShowLastReadingLine(true);
        } else { // Portrait Screen or Detail Mode
            // Only show the rows
            lastReadingRoot.setVisibility(View.GONE);
            rowsView.setVisibility(View.VISIBLE);
            dayWeekMonthYearContainer.setVisibility(View.VISIBLE);

            // The add button is only ever shown here, never hidden, for non-editable flowsheets.
            if (flowsheet.isEditable()) {
                addReadingsButton.setVisibility(View.VISIBLE);
            }
            rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            graphView.setWrapLayoutParams();
            graphView.setTryShowLastReadingLine(false);
        }
        // The graph is redrawn after every layout switch because its layout params have changed.
        updateGraph(selectedRange);
    }

    private void setupDayWeekMonthYearFragment() {
        dayWeekMonthYearFragment = (DayWeekMonthYearFragment) getChildFragmentManager().findFragmentById(R.id.wp_day_week_month_year_layout);

        // An existing child fragment is reused after recreation so a second copy is not added to
        // the container.
        if (dayWeekMonthYearFragment == null) {
            // The initial tab is the saved range position, resolved for the layout direction.
            dayWeekMonthYearFragment = DayWeekMonthYearFragment.newInstance(DayWeekMonthYear.get(FlowsheetUtils.getSavedRangePosition(localeCode), localeCode), localeCode);
        }

        if (!dayWeekMonthYearFragment.isAdded()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.wp_day_week_month_year_layout, dayWeekMonthYearFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Loads the row's readings and fills the displayed readings with all of them.
     */
    private void loadReadings() {
        // readings and secondaryReadings are the row's own lists, read again after reloadReadings.
        readings = row.getReadings();
        if (row instanceof FlowsheetTwoRowsWithReadings) {
            isTwoRows = true;
            secondaryReadings = ((FlowsheetTwoRowsWithReadings) row).getSecondaryReadings();
        }

        // A null cutoff shows every reading.
        fillDisplayedReadings(null);
    }
    // endregion

    // region Interface

    private boolean isSplitLayout() {
        return DeviceUtil.isTablet(getContext()) && isLandscape;
    }

    /**
     * Launches the Activity for adding a reading.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void launchAddReadings() {
        // Flowsheets that need a date ask for it first; openDate then starts the add activity.
        if (flowsheet.isDayEntry()) {
            // Lock orientation
            if (DeviceUtil.isTablet(getContext())) {
                // Portrait is locked on tablets while the picker is open; openDate and resetLocale
                // release it.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            // The process default locale is changed for the picker; resetLocale puts back the one
            // saved in onCreate.
            java.util.Locale.setDefault(LocaleUtil.getDatePickerLocale());
            // Passing -1 for year, month and day leaves the picker with no preset date.
            DatePickerFragment dateDialog = new DatePickerFragment(-1, -1, -1, DatePickerFragment.AllowedDateType.Past, null);
            dateDialog.setTitle(flowsheet.getName());
            dateDialog.setMessage(getString(R.string.wp_flowsheet_select_date_instruction));
            dateDialog.setAcceptButtonText(getString(R.string.wp_flowsheet_select_date_for_add_readings));
            dateDialog.setRejectButtonText(getString(R.string.wp_flowsheet_cancel_date_for_add_readings));
            dateDialog.show(getChildFragmentManager(), "FlowsheetRowDetailFragment#launchAddReadings");
        } else { //Just launch the activity
            Intent intent = AddFlowsheetReadingsActivity.createIntent(getContext(), flowsheet);
            startActivityForResult(intent, REQUEST_CODE_ADD_FLOWSHEET_READING);
        }
    }

    /**
     * Returns a new instance of this fragment for the provided flowsheet and Row.
     *
     * @return A new instance of fragment FlowsheetRowDetailFragment.
     */
    public static FlowsheetRowDetailFragment newInstance(Flowsheet flowsheet, String rowId) {
        FlowsheetRowDetailFragment fragment = new FlowsheetRowDetailFragment();

        Bundle args = new Bundle();
        args.putParcelable(EXTRA_FLOWSHEET, flowsheet);
        args.putString(EXTRA_FLOWSHEET_ROW_ID, rowId);
        fragment.setArguments(args);

        return fragment;
    }


    // Restores the orientation and the default locale saved in onCreate
    public void resetLocale() {
        if (DeviceUtil.isTablet(getContext())) {
            // Returns to sensor orientation, undoing the portrait lock set in launchAddReadings.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        java.util.Locale.setDefault(locale);
    }

    /**
     * Called when a date is selected in this screen's date picker.
     * @param date the selected date
     */
    public void openDate(Date date) {
        if (DeviceUtil.isTablet(getContext())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); // We just locked it - we don't want another orientation to be locked
        }
        //Launch the Add Flowsheet Reading activity for a specific date
        FlowsheetUtils.startAddReadingActivity(this, flowsheet, date);
    }

    /**
     * Called when the range is changed between Day, Week, Month, or Year.
     * @param newRange the new range selected by the user.
     */
    public void onRangeChanged(DayWeekMonthYear newRange) {
        selectedRange = newRange;
        // update cached range
        FlowsheetUtils.saveRangePosition(newRange.getPosition(localeCode));

        updateLayoutForOrientation();

        // In landscape on tablets the tab bar is kept in step with a range chosen elsewhere.
        if (DeviceUtil.isTablet(getContext()) && isLandscape && dayWeekMonthYearFragment != null && dayWeekMonthYearFragment.isAdded()) {
            dayWeekMonthYearFragment.selectTab(newRange.getPosition(localeCode));
        }

        // Marks the host result as OK so the caller knows the range changed.
        getActivity().setResult(Activity.RESULT_OK);
    }

    /**
     * Called when the Add Readings activity returns. If it was successful, the readings are
     * reloaded from Session and shown again.
     *
     * @param requestCode The request code from startActivityForResult.
     * @param resultCode The result code.
     * @param intent The standard intent object in response.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == REQUEST_CODE_ADD_FLOWSHEET_READING &&
                resultCode == Activity.RESULT_OK) {

            // Reload all readings
            reloadReadings();
            loadReadings();
            getActivity().setResult(Activity.RESULT_OK);

            // Finishes the screen when no readings remain, but the graph and list are still
            // refreshed below.
            if (displayedReadings.isEmpty()) {
                getActivity().finish();
            }

            // Reload the graph and row
            updateGraph(selectedRange);

            // Reload the readings
            setupRowsAdapter();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        updateLayoutForOrientation();
    }
    // endregion

    // region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get saved range value
        localeCode = com.brivitra.patientengagement.core.utilities.LocaleUtil.isRightToLeft(getContext());

        selectedRange = DayWeekMonthYear.get(FlowsheetUtils.getSavedRangePosition(localeCode), localeCode);
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        if(getArguments() != null) {
            flowsheet = getArguments().getParcelable(EXTRA_FLOWSHEET);
            rowId = getArguments().getString(EXTRA_FLOWSHEET_ROW_ID);
            // Assumes the arguments hold the flowsheet and its row is already stored in Session;
            // the flowsheet and row are used later without a null check.
            row = Session.getRowsWithReadings(flowsheet.getId()).get(rowId);
        }
        // Save the default locale for later
        locale = Locale.getDefault();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.wp_tmh_flowsheet_row_detail_fragment, container, false);
        this.rootView = rootView.findViewById(R.id.wp_flowsheet_row_detail_root);

        dayWeekMonthYearContainer = rootView.findViewById(R.id.wp_day_week_month_year_layout);

        lastReadingRoot = rootView.findViewById(R.id.wp_tmh_last_reading_root);
        leftEmptyView = rootView.findViewById(R.id.wp_tmh_left_empty);
        rightEmptyView = rootView.findViewById(R.id.wp_tmh_right_empty);
        lastReadingValue = rootView.findViewById(R.id.wp_tmh_last_reading);
        lastReadingValue2 = rootView.findViewById(R.id.wp_tmh_last_reading2);
        slashView = rootView.findViewById(R.id.wp_tmh_slash);
        lastReadingDateView = rootView.findViewById(R.id.wp_tmh_last_reading_date);
        lastReadingUnitView = rootView.findViewById(R.id.wp_tmh_last_reading_unit);

        graphView = rootView.findViewById(R.id.wp_flowsheet_row_graph);
        graphView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only handles taps in detail mode and always passes the event on to performClick.
                if (!isSplitLayout() && event.getAction() == MotionEvent.ACTION_DOWN) {
                    // In detail mode case, we want to select the closest reading
                    int readingIndex = getReadingIndexAt(graphView.getDataView(), event.getX());
                    if (readingIndex >= 0) {
                        // The adapter list also holds day headers, so those before the reading are
                        // added to reach its position.
                        layoutManager.scrollToPositionWithOffset(readingIndex + countSectionsBefore(displayedReadings, readingIndex), 0);
                    }
                }
                return v.performClick();
            }
        });

        lastReadingRoot.setBackgroundColor(getResources().getColor(R.color.wp_graph_canvas_background));

        rowsView = rootView.findViewById(R.id.wp_flowsheet_rows_view);

        layoutManager = new LinearLayoutManager(getActivity());
        rowsView.setLayoutManager(layoutManager);

        addReadingsButton = rootView.findViewById(R.id.wp_add_readings);
        // The bottom padding leaves room for the button so the last row is not hidden under it.
        if (flowsheet.isEditable()) {
            rowsView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.wp_room_for_bottom_button));
            addReadingsButton.setVisibility(View.VISIBLE);
            addReadingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchAddReadings();
                }
            });
            addReadingsButton.setRecyclerView(rowsView);
        }
        addReadingsButton.setContentDescription(getString(R.string.wp_trackmyhealth_acc_add_readings_btn, flowsheet.getName()));

        if (row.isTimeSeries()) {
            setupDayWeekMonthYearFragment();
        }

        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            rootView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        loadReadings();
        // The first draw uses the day range, and updateLayoutForOrientation then redraws with the
        // selected range.
        updateGraph(DayWeekMonthYear.DAY);
        setupRowsAdapter();
        updateLayoutForOrientation();
    }
    // endregion

    /**
     * Returns the intervals formats used for the current range. These formats define comparison granularity.
     *
     * @return the intervals formats used to compute the current range.
     */
    int[] getIntervalFormats() {
        switch (selectedRange) {
            case DAY:
                return FlowsheetChartBuilder.getHoursForPeriod("2");
            case WEEK:
            case MONTH:
                return FlowsheetChartBuilder.getHoursForPeriod("3");
            case YEAR:
                return FlowsheetChartBuilder.getHoursForPeriod("5");
        }
        // Only reached for a range outside the four cases.
        return new int[0];
    }
}
