/*
 * Shows one flowsheet as a list of cells, each with a graph, its latest value and a unit, filtered
 * by the day/week/month/year range chosen in a child fragment. onCreate reads the arguments,
 * onCreateView finds the views and attaches the range fragment, and onViewCreated builds the
 * cells. It then either fetches readings page by page into the Session cache or uses readings
 * already cached there. Once readings are cached, showContent calls markReady, which runs
 * refreshRows: rows are refilled from Session first without a range and then for the saved range,
 * and each cell is bound; until then, range changes only save the position. rowsById and
 * cellViewsById share row ids as keys, paired rows merge into one cell, and the add-readings, row
 * detail and Google Fit linking screens are started for a result that rebinds or reloads the rows.
 */
package epic.mychart.android.library.trackmyhealth;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.BottomButton;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.fragments.DatePickerFragment;
import epic.mychart.android.library.fragments.DayWeekMonthYearFragment;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.googlefit.GoogleFitInfo;
import epic.mychart.android.library.googlefit.GoogleFitJobScheduler;
import epic.mychart.android.library.googlefit.GoogleFitLinksActivity;
import epic.mychart.android.library.graphics.GraphView;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The individual flowsheet screen.
 */
public class FlowsheetDetailFragment extends MyChartFragment implements GraphView.OnTrendSwitchListener {

    /**
     * Argument keys under which newInstance stores, and onCreate reads back, the flowsheet, the
     * Google Fit info, the three per-row maps and the sign-in flag.
     */
    private static final String EXTRA_FLOWSHEET = "epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#EXTRA_FLOWSHEET";
    private static final String EXTRA_GOOGLE_FIT_INFO = "epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#EXTRA_GOOGLE_FIT_INFO";
    private static final String EXTRA_ROW_NAMES = "epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#EXTRA_ROW_NAMES";
    private static final String EXTRA_DECIMAL = "epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#EXTRA_DECIMAL";
    private static final String EXTRA_UNIT = "epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#EXTRA_UNIT";
    private static final String EXTRA_TRY_SIGN_IN_GOOGLE_FIT = "epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#EXTRA_TRY_SIGN_IN_GOOGLE_FIT";

    /**
     * The flowsheet being displayed by this fragment.
     */
    private Flowsheet flowsheet;

    /**
     * Whether the rows have been built and the readings are available. Range changes are ignored until then.
     */
    private final AtomicBoolean isReady = new AtomicBoolean(false);

    /**
     * The default locale when this fragment was created.
     */
    private Locale defaultLocale;

    /**
     * Whether the locale ID is RTL.
     */
    private boolean localeId;

    /**
     * The fragment containing the list of date ranges (day, week, month, year)
     */
    private DayWeekMonthYearFragment yearFragment;

    /**
     * The loading indicator and the inner detail root; showContent swaps them, and the Google Fit
     * reload in onActivityResult swaps them back while readings are fetched again.
     */
    private View loadingView;
    private View rootView;

    //Google Fit components
    /**
     * The interface with the Google Fit APIs.
     */
    private GoogleFitJobScheduler googleFitClient;

    /**
     * The Google Fit info passed in the arguments.
     */
    private GoogleFitInfo googleFitInfo;

    /**
     * Extra field to denote whether to launch the Google Fit links after loading is complete
     */
    private boolean trySignInGoogleFit;

    //Dynamic UI components/value holders
    private NestedScrollView scrollView;
    /**
     * Vertical list that buildRows fills with group headers, one inflated cell per displayed row
     * and an optional bottom spacer.
     */
    private LinearLayout rowContainer;
    /**
     * Both bottom buttons are made visible only in updateButtons; editability and Google Fit
     * decide which of them appear.
     */
    private BottomButton addReadingsButton;
    private BottomButton manageConnectionsButton;

    //The count of readings loads from the server
    private int loadCount = 0;

    //Values populated and updated during the creation of this fragment
    private final HashMap<Integer, String> rowNames = new HashMap<>();
    /**
     * Together with rowNames and rowUnits, these maps are copied from the arguments in onCreate
     * and passed unchanged to the Google Fit linking screen and the new-row prompt.
     */
    private final HashMap<Integer, Integer> rowDecimals = new HashMap<>();
    private final HashMap<Integer, String> rowUnits = new HashMap<>();
    /**
     * Display rows keyed by row id, including the combined pair rows; updateReadings refills their
     * readings and refreshRows binds each one to the cell stored under the same key in
     * cellViewsById.
     */
    private final Map<String, FlowsheetRowWithReadings> rowsById = new HashMap<>();
    /**
     * Inflated cell per row id; cleared at the start of buildRows, and onTrendToggled ignores ids
     * missing from either map.
     */
    private final Map<String, View> cellViewsById = new HashMap<>();

    /**
     * Get whether a row has any readings associated with it or not.
     *
     * @param row The row to check for readings.
     * @return Whether any readings exist for the provided row.
     */
    private boolean hasReadings(FlowsheetRowWithReadings row) {
        // Looks up the session's copy of the row, which updateReadings stores after adding every
        // cached reading regardless of range, so this answers whether the row has any data at all,
        // unlike row.hasReadings() in bindRow, which sees only the current range.
        if (row instanceof FlowsheetTwoRowsWithReadings) {
            FlowsheetRowWithReadings rowWithReading = Session.getRowsWithReadings(flowsheet.getId()).get(row.getRowId());
            if (rowWithReading != null) {
                // A two-row cell counts as having data if either its primary or its secondary list
                // is non-empty, for example when only secondary readings exist.
                return rowWithReading.getReadingCount() > 0 || ((FlowsheetTwoRowsWithReadings) rowWithReading).getSecondaryReadingCount() > 0;
            } else {
                // A row missing from the session map, such as one not yet copied there by
                // updateReadings, is treated as having no data.
                return false;
            }
        } else {
            FlowsheetRowWithReadings rowWithReading = Session.getRowsWithReadings(flowsheet.getId()).get(row.getRowId());
            if (rowWithReading != null) {
                return rowWithReading.getReadingCount() > 0;
            } else {
                return false;
            }
        }
    }

    /**
     * Sets up the Day/Week/Month/Year fragment that controls the ranges of the graphs.
     */
    private void setupYearFragment() {
        // Reuses the child fragment the manager already holds, for example after recreation, and
        // creates one at the saved range position only when none is found.
        yearFragment = (DayWeekMonthYearFragment)getChildFragmentManager().findFragmentById(R.id.wp_day_week_month_year_layout);

        if (yearFragment == null) {
            // The saved position and the RTL flag are used together wherever the current range is
            // needed, so the tab shown here matches the range the rows are filtered by.
            int rangePosition = FlowsheetUtils.getSavedRangePosition(localeId);
            DayWeekMonthYear year = DayWeekMonthYear.get(rangePosition, localeId);

            yearFragment = DayWeekMonthYearFragment.newInstance(year, localeId);
        }

        // Adds the fragment only if it is not attached yet; commitAllowingStateLoss lets the
        // commit go through even after state has been saved.
        if (!yearFragment.isAdded()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.wp_day_week_month_year_layout, yearFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Get whether this flowsheet has Google Fit.
     *
     * @return Whether this flowsheet has Google Fit.
     */
    private boolean hasGoogleFit() {
        return googleFitInfo != null;
    }

    /**
     * Launches the "add readings" screen, asking for a date first if the flowsheet needs one.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void launchAddReadings() {
        // Day-entry flowsheets ask for a date first; the chosen date comes back through
        // onDateSelected, and restoreOrientation undoes the portrait lock and locale change made
        // here.
        if (flowsheet.isDayEntry()) {
            if (DeviceUtil.isPhone(getContext())) {
                // Portrait is forced only on phones; restoreOrientation checks the same condition
                // before switching back to sensor orientation.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // Changes the process-wide default locale to the app locale while the picker is open;
            // defaultLocale, captured in onCreate, is what restoreOrientation puts back.
            Locale.setDefault(LocaleUtil.getAppLocale());

            // The picker only allows past dates.
            DatePickerFragment datePickerFragment = new DatePickerFragment(-1, -1, -1, DatePickerFragment.AllowedDateType.Past, null);
            datePickerFragment.setTitle(flowsheet.getName());
            datePickerFragment.setMessage(getString(R.string.wp_flowsheet_select_date_instruction));
            datePickerFragment.setAcceptButtonText(getString(R.string.wp_flowsheet_select_date_for_add_readings));
            datePickerFragment.setRejectButtonText(getString(R.string.wp_flowsheet_cancel_date_for_add_readings));
            datePickerFragment.show(getChildFragmentManager(), "FlowsheetDetailFragment#launchAddReadings");
        }
        else {
            // Other flowsheets open the add screen directly; request code 12345 is shared with the
            // row detail screen, and an OK result rebuilds the rows in onActivityResult.
            Intent addReadingsIntent = AddFlowsheetReadingsActivity.createIntent(getContext(), flowsheet);
            startActivityForResult(addReadingsIntent, 12345);
        }
    }

    /**
     * Launches the Google Fit linking screen for this flowsheet.
     *
     * @param tryingToSignIn Whether the linking screen should try to sign in to Google Fit.
     */
    private void launchGoogleFitLinks(boolean tryingToSignIn) {
        // Passes the per-row maps and the sign-in flag to the linking screen; request code 1
        // routes its result to the Google Fit branch of onActivityResult.
        Intent intent = GoogleFitLinksActivity.createIntent(getContext(), googleFitInfo, rowNames,
                rowDecimals, rowUnits, tryingToSignIn);
        // Clears the flag so that refreshRows, which launches this screen whenever the flag is
        // set, does not open it again on a later refresh.
        this.trySignInGoogleFit = false;
        startActivityForResult(intent, 1);
    }

    /**
     * Starts a paged load: resets the page counter checked by hasExceededPageLimit and hands an
     * empty list to fetchReadings, which fills it across pages.
     */
    private void loadReadings(final Date startDate, final Date endDate){
        loadCount = 0;
        final List<FlowsheetReading> readings = new LinkedList<>();
        fetchReadings(startDate, endDate, readings);

    }

    /**
     * Fetches one page for the date range and, on success, recurses with the server's next end
     * instant until no more data remains or the page limit is hit; in both cases the accumulated
     * list is cached in Session and showContent is called.
     */
    private void fetchReadings(final Date startDate, final Date endDate, final List<FlowsheetReading> readings) {

        // Checked before each request, so with the limit in hasExceededPageLimit at most five
        // pages are fetched; on the sixth check whatever was gathered is cached as if complete and
        // the user is told the load stopped at endDate.
        if (hasExceededPageLimit()) {
            List<FlowsheetReading> lastReadings = new ArrayList<>(readings);
            Session.setFlowsheetReadings(flowsheet.getId(), lastReadings);
            showContent();
            showIncompleteLoadDialog(endDate);
            return;
        }

        FlowsheetTasks.getReadings(flowsheet.getId(), startDate, endDate, new FlowsheetTasks.ReadingsCallback() {

            @Override
            public void onError(ServerResponse error) {
                // Errors go to the base fragment's failure handler; readings gathered from earlier
                // pages are not cached on this path.
                onWebServiceTaskFailed(error, true);
            }

            @Override
            public void onSuccess(GetReadingsResponse response) {
                //We got some readings! Add them to the list.
                readings.addAll(0, response.getReadings());

                // Each page is inserted at the front, and the next request keeps startDate but
                // ends at this instant, so it returns older data; the whole list therefore stays
                // oldest first, which updateReadings relies on when it walks from the end.
                Date newEndDate = response.getNextEndInstant();

                // Loading continues only if the server reports more data and supplies a next end
                // instant; a missing instant ends the load even when more data is reported.
                boolean shouldLoadMore = response.hasMoreData() && newEndDate != null;

                if (shouldLoadMore) {
                    fetchReadings(startDate, newEndDate, readings);
                } else {
                    //We have loaded all readings available
                    List<FlowsheetReading> lastReadings = new ArrayList<>(readings);
                    Session.setFlowsheetReadings(flowsheet.getId(), lastReadings);

                    // promptGoogleFitConnect runs after showContent, so any prompt appears over
                    // the finished content.
                    showContent();
                    promptGoogleFitConnect();
                }
            }
        });
    }

    /**
     * Creates a new instance of FlowsheetDetailFragment that will display the flowsheet provided.
     *
     * @param flowsheet The flowsheet to display on the created fragment.
     * @param googleFitInfo The Google Fit information that will be displayed
     * @param rowNames The names of the different device rows.
     * @param rowDecimals The decimal expected value for each flowsheet row.
     * @param rowUnits The unit expected value for each flowsheet row.
     * @param trySignInGoogleFit Whether or not to try Google Fit sign in after launching.
     * @return The created fragment.
     */
    public static FlowsheetDetailFragment newInstance(Flowsheet flowsheet, GoogleFitInfo googleFitInfo, HashMap<Integer, String> rowNames, HashMap<Integer, Integer> rowDecimals, HashMap<Integer, String> rowUnits, boolean trySignInGoogleFit) {
        FlowsheetDetailFragment fragment = new FlowsheetDetailFragment();

        Bundle args = new Bundle();
        args.putParcelable(EXTRA_FLOWSHEET, flowsheet);

        // Optional values go into the bundle only when present, and empty maps are skipped, so
        // onCreate sees a missing key in both cases.
        if (googleFitInfo != null) {
            args.putParcelable(EXTRA_GOOGLE_FIT_INFO, googleFitInfo);
        }

        if (rowNames != null && !rowNames.isEmpty()) {
            args.putSerializable(EXTRA_ROW_NAMES, rowNames);
        }

        if (rowDecimals != null && !rowDecimals.isEmpty()) {
            args.putSerializable(EXTRA_DECIMAL, rowDecimals);
        }

        if (rowUnits != null && !rowUnits.isEmpty()) {
            args.putSerializable(EXTRA_UNIT, rowUnits);
        }

        // The sign-in flag is always stored, but onCreate reads it only when Google Fit info is
        // present.
        args.putBoolean(EXTRA_TRY_SIGN_IN_GOOGLE_FIT, trySignInGoogleFit);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Hides the loading view, shows whichever bottom buttons apply and the content, then markReady
     * fills and binds the rows from the cached readings.
     */
    private void showContent() {
        loadingView.setVisibility(View.GONE);
        updateButtons();
        rootView.setVisibility(View.VISIBLE);

        // Must follow the caching of readings, since refreshRows reads them from Session.
        markReady();
    }

    private void showIncompleteLoadDialog(Date startDate) {
        // The dialog is skipped entirely if the user chose not to see it again; in that case the
        // Google Fit prompt that its dismissal would trigger is not shown either.
        final String notShowAgainKey = notShowAgainKey();

        boolean notShowMsg = AppPreferences.getBooleanWithDefault(notShowAgainKey, false);
        if (notShowMsg) {
            return;
        }

        String title = getString(R.string.wp_flowsheet_incomplete_load_title);
        // The message shows the date passed in, which from fetchReadings is the end date of the
        // page that was not fetched, formatted as a medium date.
        String body = getString(R.string.wp_flowsheet_incomplete_load_message, DateUtil.formatDate(getContext(), startDate, DateUtil.DateFormatType.MEDIUM));
        String okText = getString(R.string.wp_flowsheet_too_many_readings_ok);
        String dontShowAgainText = getString(R.string.wp_flowsheet_too_many_readings_not_prompt);

        DialogHelper.createConfirmDialogText(getContext(), title, body, okText, dontShowAgainText, new DialogHelper.YesNoListener() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {}

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
                // The negative button is the don't-show-again choice and persists the flag under
                // the prefixed key.
                AppPreferences.putBoolean(notShowAgainKey, true);
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissal by either button leads to the Google Fit prompt, matching the
                // complete-load path in fetchReadings.
                promptGoogleFitConnect();
            }
        });
    }

    private void clearTextViews(TextView lastReading, TextView lastReading2, TextView unit) {
        // Emptying these matters because bindRow picks the row's content description by whether
        // the last-reading texts are empty; stale text from an earlier range would otherwise be
        // announced.
        lastReading.setText("");
        lastReading2.setText("");
        unit.setText("");
    }

    /**
     * Rebuilds all rows from the cached readings before opening the gate, so onYearChanged calls
     * that arrive earlier only save the range.
     */
    private void markReady() {
        // Passing null makes refreshRows first load every cached reading and then rebind using the
        // saved range.
        refreshRows(null);
        isReady.set(true);
    }

    private void setupHelpIcon(final FlowsheetRowWithReadings row, ImageView helpIcon, View reading, TextView unit) {
        // The help dialog applies only to rows whose data type, derived from the decimal places,
        // is blood glucose, and only when the saved range is not DAY; otherwise the icon is
        // hidden.
        View.OnClickListener helpIconListener = null;

        //This is blood glucose and is either week, month, or year - don't add the icon if it's day
        if (FlowsheetDataType.toDataType(row.getDecimalPlaces()) == FlowsheetDataType.BLOOD_GLUCOSE) {
            int rangePosition = FlowsheetUtils.getSavedRangePosition(localeId);
            DayWeekMonthYear year = DayWeekMonthYear.get(rangePosition, localeId);
            if (year != DayWeekMonthYear.DAY) {
                helpIconListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogHelper.showMessageDialogText(getContext(), row.getName(), getString(R.string.wp_trackmyhealth_glucose_graph_help_text));
                    }
                };
            }
        }

        if(helpIconListener != null) {
            helpIcon.setVisibility(View.VISIBLE);
            helpIcon.setOnClickListener(helpIconListener);
            // Tapping the value or the unit opens the same dialog as the icon.
            reading.setOnClickListener(helpIconListener);
            unit.setOnClickListener(helpIconListener);
        }
        else {
            //otherwise hide the help icon.
            helpIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the latest-value texts and the unit label for one cell; called by bindRow and, for a
     * single row, by onTrendToggled.
     */
    private void bindReadings(FlowsheetRowWithReadings row, TextView lastReading, View slash, TextView lastReading2, TextView unit, GraphView graph) {
        // A row with no readings gets a DummyReading carrying the placeholder text, so the
        // formatting below always has a reading object.
        String dummy = getString(R.string.wp_flowsheet_dummy_reading);

        FlowsheetReading reading;
        // Index 0 is the newest reading because updateReadings adds readings from newest to
        // oldest.
        if (row.getReadingCount() == 0) {
            reading = new DummyReading(dummy);
        } else {
            reading = row.getReadings().get(0);
        }

        if (row instanceof FlowsheetTwoRowsWithReadings) {

            FlowsheetTwoRowsWithReadings rowWithReadings = (FlowsheetTwoRowsWithReadings) row;

            FlowsheetReading secondReading;
            if(rowWithReadings.getSecondaryReadingCount() == 0) {
                secondReading = new DummyReading(dummy);
            } else {
                secondReading = rowWithReadings.getSecondaryReadings().get(0);
            }

            //Get most recent reading based on date
            long readingTime;
            // Missing sides get time -1, which sorts before any instant from 1970 on, so a real
            // reading on the other side wins the comparisons below.
            if (reading instanceof DummyReading) {
                readingTime = -1;
            }
            else {
                readingTime = reading.getInstantTaken().getTime();
            }

            long reading2Time;
            if (secondReading instanceof DummyReading) {
                reading2Time = -1;
            }
            else {
                reading2Time = secondReading.getInstantTaken().getTime();
            }

            // The newer side shows its value and the older side shows the placeholder; equal times
            // show both. Example: primary and secondary both at 10:00 show both values, while
            // primary at 10:00 and secondary at 09:00 show the primary value and the placeholder
            // in the second slot. Two dummies tie at -1, so both DummyReadings are formatted.
            if (readingTime >= reading2Time) {
                lastReading.setText(reading.formatValue(true, row.getSortOrder()));
                // Value colour comes from the reading's abnormal flag; placeholders use the plain
                // black colour.
                lastReading.setTextColor(FlowsheetUtils.getStateColor(getContext(), reading.isAbnormal()));
            }
            else {
                lastReading.setText(R.string.wp_flowsheet_dummy_reading);
                lastReading.setTextColor(FlowsheetUtils.getBlackColor(getContext()));
            }

            if (readingTime <= reading2Time) {
                lastReading2.setText(secondReading.formatValue(true, rowWithReadings.getRowSortOrder()));
                lastReading2.setTextColor(FlowsheetUtils.getStateColor(getContext(), secondReading.isAbnormal()));
            }
            else {
                lastReading2.setText(R.string.wp_flowsheet_dummy_reading);
                lastReading2.setTextColor(FlowsheetUtils.getBlackColor(getContext()));
            }

            lastReading.setVisibility(View.VISIBLE);
            slash.setVisibility(View.VISIBLE);
            lastReading2.setVisibility(View.VISIBLE);
        }
        // Show the most recent value unless the trend is shown or this is the insulin row
        else if (!graph.isTrendShown() && !(row instanceof FlowsheetInsulinRowWithReadings)) {
                // formatReadingValue may sum the latest same-day readings rather than showing only
                // the newest one.
                lastReading.setText(formatReadingValue(row));
                lastReading.setTextColor(FlowsheetUtils.getStateColor(getContext(), reading.isAbnormal()));
                lastReading.setVisibility(View.VISIBLE);

        }
        else {
            lastReading.setVisibility(View.GONE);
        }

        // Hide the slash and last reading2 views if not two readings row
        if (!(row instanceof FlowsheetTwoRowsWithReadings)) {
            slash.setVisibility(View.GONE);
            lastReading2.setVisibility(View.GONE);
        }

        // The unit label falls back to the two-row cell's category when the row has no unit; if
        // both are empty the label is hidden.
        String category = row.getUnit();
        if (StringUtilities.isEmpty(category) && row instanceof FlowsheetTwoRowsWithReadings) {
            category = ((FlowsheetTwoRowsWithReadings)row).getRowCategory();
        }

        if (!StringUtilities.isEmpty(category)) {
            unit.setText(category);
            unit.setVisibility(View.VISIBLE);
        } else {
            unit.setVisibility(View.GONE);
        }
    }

    /**
     * With null, first refills the rows from all cached data and stores copies in Session, then
     * calls itself with the saved range; with a range, refills every row for that range, rebinds
     * each cell and, if a Google Fit sign-in is pending, opens the linking screen.
     */
    private void refreshRows(DayWeekMonthYear changedTo) {
        updateReadings(changedTo);

        if (changedTo == null) {
            int rangePosition = FlowsheetUtils.getSavedRangePosition(localeId);
            DayWeekMonthYear year = DayWeekMonthYear.get(rangePosition, localeId);

            // Rebinding happens only in this ranged call, never in the unfiltered pass.
            refreshRows(year);
        }
        else {
            // Iterates rowsById and looks up the cell under the same id; buildRows puts entries
            // into both maps together.
            for (String rowId : rowsById.keySet()) {
                View rowView = cellViewsById.get(rowId);
                FlowsheetRowWithReadings row = rowsById.get(rowId);

                bindRow(rowView, row);
            }

            // Launching clears the flag, so a later refresh does not reopen the linking screen.
            if (trySignInGoogleFit) {
                launchGoogleFitLinks(trySignInGoogleFit);
            }
        }
    }

    /**
     * Inflates one cell per displayed row, group by group, merging each pair kind into a single
     * cell, and records each cell in rowsById and cellViewsById.
     */
    private void buildRows() {
        // The session's adjusted-row list is appended to only when it was empty on entry, so
        // building the view again does not add the rows twice.
        boolean hasAdjustedFlowsheet = !Session.getAdjustedRows(flowsheet.getId()).isEmpty();

        // Index of the flowsheet's rows by id, used to resolve each group's row ids.
        final Map<String, FlowsheetRow> allRows = new HashMap<>();
        for (FlowsheetRow row : flowsheet.getRows()) {
            allRows.put(row.getId(), row);
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Only the cell map is reset here; rowsById entries are overwritten by id.
        cellViewsById.clear();

        for (FlowsheetRowGroup group : flowsheet.getDisplayRowGroups()) {
            //create a separate model for dummy group.
            if (flowsheet.hasMultipleGroupLayout()) {
                String groupTitle;
                // Unassigned groups get a fixed title string instead of the group name.
                if (group.isUnassigned()) {
                    groupTitle = getString(R.string.wp_flowsheet_naked_group);
                }
                else {
                    groupTitle = group.getName();
                }

                TextView newTitleRow = (TextView) inflater.inflate(R.layout.wp_section_header_view_holder, rowContainer, false);
                newTitleRow.setText(groupTitle);

                // Header text takes the branded header colour when a theme is set; otherwise the
                // layout's colour stays.
                IPETheme theme = ContextProvider.getCurrentTheme();
                if (theme != null) {
                    newTitleRow.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
                }

                rowContainer.addView(newTitleRow);

                if(!hasAdjustedFlowsheet) {
                    // The group header also goes into the adjusted-row list as a placeholder row
                    // carrying the title.
                    DummyRowWithReadings dummyRow = new DummyRowWithReadings(groupTitle);
                    Session.addAdjustedRow(flowsheet.getId(), dummyRow);
                }
            }

            //For blood pressure
            FlowsheetRowWithReadings systolic = null;
            // Pair slots are declared inside the group loop, so both halves of a pair must be in
            // the same group to be combined.
            FlowsheetRowWithReadings diastolic = null;

            //For insulin delivery
            FlowsheetRowWithReadings basal = null;
            FlowsheetRowWithReadings bolus = null;

            for (String rowId : group.getRowIds()) {
                FlowsheetRow rowData = allRows.get(rowId);
                FlowsheetRowWithReadings row = new FlowsheetRowWithReadings(rowData);

                //If we're a blood pressure row, we're actually two rows, so handle this
                if (flowsheet.hasPairedRows() && (row.isDerived() || row.isHidden())) {

                    // On flowsheets with paired rows, a derived row fills the first slot and a
                    // hidden row the second; this test runs before the insulin test, so a row
                    // matching both is treated as part of this pair.
                    if (row.isDerived()) {
                        systolic = row;
                    }
                    else {
                        diastolic = row;
                    }

                    // The combined cell is built once both halves are known, in whichever order
                    // they arrive, and neither half gets a cell of its own; updateReadings looks
                    // up the combined row by the same literal passed to its constructor here.
                    if (systolic != null && diastolic != null) {
                        FlowsheetRowWithReadings combinedBloodPressureRow = new FlowsheetTwoRowsWithReadings(systolic, diastolic,"52885287", getString(R.string.wp_flowsheet_blood_pressure));
                        rowsById.put(combinedBloodPressureRow.getRowId(), combinedBloodPressureRow);

                        View rowView = inflater.inflate(R.layout.wp_tmh_flowsheet_detail_cell, rowContainer, false);
                        cellViewsById.put(combinedBloodPressureRow.getRowId(), rowView);
                        rowContainer.addView(rowView);

                        if(!hasAdjustedFlowsheet){
                            Session.addAdjustedRow(flowsheet.getId(), combinedBloodPressureRow);
                        }
                    }
                }
                else if (flowsheet.hasSecondPair() && (row.isPlottable() || row.isCountable())) {

                    // On flowsheets with a second pair, a plottable row fills the first slot and a
                    // countable row the second; the combined insulin cell takes its title and unit
                    // label from resources.
                    if (row.isPlottable()) {
                        basal = row;
                    }
                    else {
                        bolus = row;
                    }

                    // Combined once both slots are filled; updateReadings routes both kinds of
                    // insulin readings to the entry stored under "insulin".
                    if (basal != null && bolus != null ) {
                        FlowsheetRowWithReadings combinedInsulinRow = new FlowsheetInsulinRowWithReadings(basal, bolus, getString(R.string.wp_trackmyhealth_insulin_delivery), getString(R.string.wp_trackmyhealth_units));
                        rowsById.put(combinedInsulinRow.getRowId(), combinedInsulinRow);

                        View rowView = inflater.inflate(R.layout.wp_tmh_flowsheet_detail_cell, rowContainer, false);
                        cellViewsById.put(combinedInsulinRow.getRowId(), rowView);
                        rowContainer.addView(rowView);

                        if(!hasAdjustedFlowsheet){
                            Session.addAdjustedRow(flowsheet.getId(), combinedInsulinRow);
                        }
                    }
                }
                else {
                    // Any other row gets its own cell keyed by its row id.
                    rowsById.put(row.getRowId(), row);

                    View rowView = inflater.inflate(R.layout.wp_tmh_flowsheet_detail_cell, rowContainer, false);
                    cellViewsById.put(row.getRowId(), rowView);

                    rowContainer.addView(rowView);

                    if(!hasAdjustedFlowsheet){
                        Session.addAdjustedRow(flowsheet.getId(), row);
                    }
                }
            }
        }

        // A spacer is added when at least one bottom button can be shown, reserving the height of
        // the matching dimension at the end of the list.
        if (flowsheet.isEditable() || hasGoogleFit()) {
            addBottomSpacer();
        }
    }

    /**
     * This method never hides a button; hiding happens in onActivityResult during a Google Fit
     * reload.
     */
    private void updateButtons(){
        if (flowsheet.isEditable()) {
            addReadingsButton.setVisibility(View.VISIBLE);
        }

        if (hasGoogleFit()) {
            manageConnectionsButton.setVisibility(View.VISIBLE);
        }
    }

    private void showEmptyText(String text, GraphView graph, View reading, TextView unit, ImageView helpIcon) {
        reading.setVisibility(View.GONE);
        unit.setVisibility(View.GONE);
        helpIcon.setVisibility(View.GONE);
        graph.showMessage(text);
    }

    /**
     * Cells with data, or with data only outside the current range, open the row detail screen
     * with request code 12345; empty editable cells start the add flow; empty read-only cells do
     * nothing.
     */
    private void onRowClick(FlowsheetRowWithReadings row, FlowsheetGraphDisplayType graphDisplayType) {
        switch (graphDisplayType) {
            case DATA_DISPLAYED:
            case EMPTY_NO_DATA_IN_RANGE:
                Intent intent = FlowsheetRowDetailActivity.createIntent(getContext(), flowsheet, row.getRowId());
                startActivityForResult(intent, 12345);
                break;
            case EMPTY_TAP_TO_ADD_READINGS:
                launchAddReadings();
                break;
            case EMPTY_NO_DATA:
            default:
                break;
        }
    }

    private void addBottomSpacer() {
        int bottomMarginId;

        // With both buttons, the add button's top and bottom margins are zeroed, keeping start and
        // end, and the taller two-button dimension is used.
        if (flowsheet.isEditable() && hasGoogleFit()) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) addReadingsButton.getLayoutParams();
            params.setMargins(params.getMarginStart(), 0, params.getMarginEnd(), 0);
            addReadingsButton.setLayoutParams(params);
            bottomMarginId = R.dimen.wp_room_for_two_bottom_buttons;
        }
        else {
            bottomMarginId = R.dimen.wp_room_for_bottom_button;
        }

        int bottomMargin = getResources().getDimensionPixelSize(bottomMarginId);

        TextView spacer = new TextView(getContext());
        spacer.setWidth(0);
        spacer.setHeight(bottomMargin);
        // The spacer takes no focus, so keyboard navigation skips it.
        spacer.setFocusable(false);
        spacer.setFocusableInTouchMode(false);

        rowContainer.addView(spacer);
    }

    /**
     * Binds one cell: name, graph or empty message, latest values, click target and accessibility
     * text.
     */
    private void bindRow(View rowView, final FlowsheetRowWithReadings row) {
        TextView name = rowView.findViewById(R.id.wp_flowsheet_detail_name);
        View reading = rowView.findViewById(R.id.wp_flowsheet_detail_reading);
        TextView lastReading = rowView.findViewById(R.id.wp_flowsheet_detail_last_reading);
        View slash = rowView.findViewById(R.id.wp_flowsheet_detail_last_slash);
        TextView lastReading2 = rowView.findViewById(R.id.wp_flowsheet_detail_last_reading2);
        TextView unit = rowView.findViewById(R.id.wp_flowsheet_detail_unit);
        GraphView graph = rowView.findViewById(R.id.wp_flowsheet_graph);
        ImageView helpText = rowView.findViewById(R.id.wp_flowsheet_help_text_icon);

        name.setText(row.getName());

        // Graph controls are reset and this fragment registered as trend listener on each bind,
        // since the same cell is rebound on every range change.
        graph.resetControls();
        graph.onTrendSwitchListener = FlowsheetDetailFragment.this;

        FlowsheetGraphDisplayType graphDisplayType;

        // Two checks: hasReadings asks whether the row has any data at all, and row.hasReadings()
        // whether it has data in the current range.
        if (hasReadings(row)) {
            int rangePosition = FlowsheetUtils.getSavedRangePosition(localeId);
            DayWeekMonthYear year = DayWeekMonthYear.get(rangePosition, localeId);

            if (row.hasReadings()) {
                reading.setVisibility(View.VISIBLE);
                // In the YEAR range a selected row is drawn as a line graph; otherwise the row's
                // own graph type is used.
                if (year == DayWeekMonthYear.YEAR && row.isSelected()){
                    graph.showGraph(row, year, GraphView.GraphType.LINE);
                } else{
                    graph.showGraph(row, year, row.getGraphType());
                }
                bindReadings(row, lastReading, slash, lastReading2, unit, graph);
                graphDisplayType = FlowsheetGraphDisplayType.DATA_DISPLAYED;
                setupHelpIcon(row, helpText, reading, unit);
            }
            else {
                // Data exists only outside the range, so the texts are cleared and the
                // accessibility text below reports no reading.
                clearTextViews(lastReading, lastReading2, unit);
                showEmptyText(getString(R.string.wp_flowsheet_empty_reading), graph, reading, unit, helpText);
                graphDisplayType = FlowsheetGraphDisplayType.EMPTY_NO_DATA_IN_RANGE;
            }
        }
        else if (flowsheet.isEditable()) {
            // No data at all: editable flowsheets invite a tap to add, others show a non-tappable
            // message.
            showEmptyText(getString(R.string.wp_flowsheet_empty_reading_tap_to_add), graph, reading, unit, helpText);
            graphDisplayType = FlowsheetGraphDisplayType.EMPTY_TAP_TO_ADD_READINGS;
        }
        else {
            showEmptyText(getString(R.string.wp_flowsheet_empty_reading_nontappable), graph, reading, unit, helpText);
            graphDisplayType = FlowsheetGraphDisplayType.EMPTY_NO_DATA;
        }

        // Copied into a final local so the click listener captures the display type decided in
        // this bind.
        final FlowsheetGraphDisplayType closureGraphDisplayType = graphDisplayType;
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowClick(row, closureGraphDisplayType);
            }
        });

        // The content description depends on which texts are filled: none, the second one (two-row
        // cell), or only the first.
        if (StringUtilities.isEmpty(lastReading.getText().toString()) && StringUtilities.isEmpty(lastReading2.getText().toString())) {
            //no last reading record
            rowView.setContentDescription(getString(R.string.wp_trackmyhealth_acc_row_summary_no_reading, name.getText().toString()));
        }
        else if (!StringUtilities.isEmpty(lastReading2.getText().toString())) {
            //blood pressure row
            rowView.setContentDescription(getString(R.string.wp_trackmyhealth_acc_row_summary, name.getText().toString(),
                    getString(R.string.wp_shared_bp_accessibility_text, lastReading.getText().toString(), lastReading2.getText().toString()), unit.getText().toString()));
        }
        else {
            //all other case
            rowView.setContentDescription(getString(R.string.wp_trackmyhealth_acc_row_summary, name.getText().toString(), lastReading.getText().toString(), unit.getText().toString()));
        }

        //Add the Tap to see more details text for accessibility service on click
        ViewCompat.setAccessibilityDelegate(rowView, new AccessibilityDelegateCompat(){
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                CharSequence clickActionText = host.getResources().getText(R.string.wp_trackmyhealth_acc_tap_for_details);

                // Labels the click action with the tap-for-details text so accessibility services
                // announce what a tap does.
                info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_CLICK, clickActionText));
            }
        });
    }

    /**
     * Runs only when Google Fit info is present; FlowsheetUtils decides whether to prompt about
     * new rows, accepting opens the linking screen with sign-in requested, and declining does
     * nothing.
     */
    private void promptGoogleFitConnect() {
        if (hasGoogleFit()) {
            FlowsheetUtils.promptNewGoogleFitRows(getContext(), googleFitClient, googleFitInfo,
                    rowNames, new SyncPromptCallback() {
                @Override
                public void onAccepted() {
                    launchGoogleFitLinks(true);
                }

                @Override
                public void onDeclined() {

                }
            });
        }
    }

    /**
     * Post-increment: returns whether the count before this call had reached 5, and counts the
     * call. After loadReadings resets it, checks at counts 0 to 4 return false and the sixth check
     * returns true.
     */
    private boolean hasExceededPageLimit() {
        return loadCount++ >= 5;
    }

    /**
     * Replaces the target's contents with each source entry's copy() result under the same key.
     */
    private static void copyRows(Map<String, FlowsheetRowWithReadings> source, Map<String, FlowsheetRowWithReadings> target) {
        target.clear();

        for (Map.Entry<String, FlowsheetRowWithReadings> entry : source.entrySet()) {
            target.put(entry.getKey(), entry.getValue().copy());
        }
    }

    /**
     * Refills every display row from the cached readings; a null year means no range filter.
     */
    private void updateReadings(DayWeekMonthYear year) {

        // Readings are cleared first because addReading only appends and the same row objects are
        // refilled on every refresh; two-row cells also clear their secondary list.
        for (FlowsheetRowWithReadings row : rowsById.values()) {
            row.clearReadings();
            if(row instanceof FlowsheetTwoRowsWithReadings) {
                ((FlowsheetTwoRowsWithReadings) row).clearSecondaryReadings();
            }
        }

        Map<String, Date> lastDateInRangeMap = Session.getLastReadings(flowsheet.getId());

        // A full pass also clears the latest-date-per-row entries; a ranged pass only adds entries
        // for ids not already present.
        if (year == null) {
            lastDateInRangeMap.clear();
        }

        boolean isGroupedRow = flowsheet.hasPairedRows();
        boolean isInsulinRow = flowsheet.hasSecondPair();

        List<FlowsheetReading> readings = Session.getFlowsheetReadings(flowsheet.getId());
        // With no cached readings the rows stay empty and the session row map is not updated.
        if (readings == null) {
            return;
        }

        // Walks from newest to oldest, since the cached list is oldest first; with a range it
        // stops at the first reading before the range start, so each row gets newest-first
        // readings. Example: readings on days 1, 5 and 9 with a range starting on day 4 add day 9,
        // then day 5, and stop at day 1.
        for (int i = readings.size() - 1; i >= 0; i--) {
            FlowsheetReading reading = readings.get(i);

            if (year != null && reading.getInstantTaken().before(year.getStartDate())) {
                break;
            }

            // Check if we need to add this to blood pressure row or an independent row.
            if (isGroupedRow && reading.isSystolic()) {
                // On paired flowsheets, systolic readings go to the combined row's primary list
                // and diastolic ones to its secondary list, both under the literal used when
                // buildRows created that row.
                FlowsheetRowWithReadings row = rowsById.get("52885287");
                row.addReading(reading);
            }
            else if (isGroupedRow && reading.isDiastolic()) {
                FlowsheetTwoRowsWithReadings row = (FlowsheetTwoRowsWithReadings)rowsById.get("52885287");
                row.addSecondaryReading(reading);
            }
            else if (isInsulinRow && (reading.isInsulinBasal() || reading.isInsulinBolus())) {
                // Basal and bolus readings both go to the single combined insulin row.
                FlowsheetRowWithReadings row = rowsById.get("insulin");
                row.addReading(reading);
            }
            else {
                // Every other reading goes to the row with its own row id.
                FlowsheetRowWithReadings row = rowsById.get(reading.getRowId());
                row.addReading(reading);
            }

            // Because the walk is newest first, the first instant stored for a row id is its
            // latest reading.
            if (!lastDateInRangeMap.containsKey(reading.getRowId())) {
                lastDateInRangeMap.put(reading.getRowId(), reading.getInstantTaken());
            }
        }

        // Only the unfiltered pass copies the rows into the session map that hasReadings reads, so
        // that map holds all readings rather than just the current range.
        if (year == null) {
            Map<String, FlowsheetRowWithReadings> sessionMap = Session.getRowsWithReadings(flowsheet.getId());
            copyRows(rowsById, sessionMap);
        }

        // The insulin row is also told the current range, which is null on the unfiltered pass.
        if (flowsheet.hasSecondPair()) {
            FlowsheetInsulinRowWithReadings row = (FlowsheetInsulinRowWithReadings)rowsById.get("insulin");
            row.setGraphRange(year);
        }
    }

    /**
     * Formats the most recent reading's value
     */
    private String formatReadingValue(FlowsheetRowWithReadings row) {
        // Selected rows show a sum of readings; others show the newest reading formatted on its
        // own.
        if (row.isSelected()) {

            // Sums the most recent readings while consecutive readings fall on the same day.
            Date lastReadingDate = null;
            double sum = 0;

            // Readings are newest first. Example: 4 at 21:00 and 3 at 08:00 on one day, then 5 the
            // day before, gives 4 + 3 = 7; the loop returns when it meets the earlier day's
            // reading.
            for (FlowsheetReading reading : row.getReadings()) {
                Date currentReadingDate = reading.getInstantTaken();

                //Stop once the previous reading is on a different day.
                if (lastReadingDate != null && !DateUtil.isSameDay(lastReadingDate, currentReadingDate)) {
                    return SessionUtil.formatValue(sum, row.getSortOrder());
                }
                sum += reading.getNumericValue();
                lastReadingDate = currentReadingDate;
            }

            return SessionUtil.formatValue(sum, row.getSortOrder());
        }
        else {
            // Index 0 is the newest reading, as updateReadings adds them newest first.
            return row.getReadings().get(0).formatValue(true, row.getSortOrder());
        }
    }

    private String notShowAgainKey() {
        // The fixed suffix is prefixed by AppPreferences.buildTokenPrefix(), and the same key is
        // used both to read and to write the don't-show-again choice.
        return AppPreferences.buildTokenPrefix() + "epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#KEY_NOT_SHOW_AGAIN";
    }

    /**
     * Restores the orientation of the device to what it was before the user was forced into portrait.
     */
    public void restoreOrientation() {
        // Mirrors launchAddReadings: the phone check matches the one that forced portrait, and the
        // locale restored is the one captured in onCreate.
        if (DeviceUtil.isPhone(getContext())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        //Return locale back to original state
        Locale.setDefault(defaultLocale);
    }

    /**
     * Finishes the add readings flow for the selected timestamp.
     */
    public void onDateSelected(Date date) {
        // Hands the chosen date and this fragment to FlowsheetUtils to start the add-reading
        // screen.
        FlowsheetUtils.startAddReadingActivity(this, flowsheet, date);
    }

    public void onYearChanged(DayWeekMonthYear changedTo) {
        // The range is saved even before the rows are ready, so the first bind in markReady uses
        // it.
        FlowsheetUtils.saveRangePosition(changedTo.getPosition(localeId));

        if (!isReady.get()) {
            return;
        }

        refreshRows(changedTo);
    }

    @Override
    public void onTrendToggled(boolean isTrendShown, String rowId) {
        // Rebinds only the latest-value texts of the toggled row, because bindReadings hides the
        // latest value while a trend is shown; unknown ids are ignored.
        View rowView = cellViewsById.get(rowId);
        FlowsheetRowWithReadings row = rowsById.get(rowId);

        if(rowView != null && row != null){
            TextView lastReading = rowView.findViewById(R.id.wp_flowsheet_detail_last_reading);
            View slash = rowView.findViewById(R.id.wp_flowsheet_detail_last_slash);
            TextView lastReading2 = rowView.findViewById(R.id.wp_flowsheet_detail_last_reading2);
            TextView unit = rowView.findViewById(R.id.wp_flowsheet_detail_unit);
            GraphView graphView = rowView.findViewById(R.id.wp_flowsheet_graph);

            bindReadings(row, lastReading, slash, lastReading2, unit, graphView);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 12345:
                // After an OK result from adding readings or from row detail, the range tab is
                // reselected from the saved position and all rows are rebuilt from the cached
                // readings.
                if (resultCode == android.app.Activity.RESULT_OK){
                    if (yearFragment != null && yearFragment.isAdded()) {
                        int position = FlowsheetUtils.getSavedRangePosition(localeId);
                        yearFragment.selectTab(position);
                    }

                    markReady();
                }
                break;
            case 1: // returned from the Google Fit links screen
                if (resultCode == android.app.Activity.RESULT_OK) {
                    // Result extras: whether to reload readings, the other linked connections, and
                    // a connection status whose sign sets both linked and authorized, while 0
                    // leaves them unchanged. Example: 1 sets both true, -1 sets both false.
                    boolean reload = data.getBooleanExtra("epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_RELOAD_READINGS", false);

                    ArrayList otherConnections = data.getParcelableArrayListExtra("epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_OTHER_CONNECTIONS");
                    if (otherConnections != null) {
                        googleFitInfo.setLinkedDevices(otherConnections);
                    }

                    int statusAdded = data.getIntExtra("epic.mychart.android.library.googlefit.GoogleFitLinksFragment#KEY_CONNECTION_STATUS", 0);
                    if (statusAdded != 0) {
                        googleFitInfo.getLinkInformation().setLinked(statusAdded > 0);
                        googleFitInfo.getLinkInformation().setAuthorized(statusAdded > 0);
                    }

                    // The button is hidden while its text is recomputed and shown again at once
                    // unless a reload follows, in which case showContent makes it visible after
                    // loading.
                    manageConnectionsButton.setVisibility(View.GONE);
                    manageConnectionsButton.setText(FlowsheetUtils.getGoogleFitMessageId(googleFitClient, googleFitInfo));

                    if (!reload) {
                        manageConnectionsButton.setVisibility(View.VISIBLE);
                    }

                    if (reload) {
                        // A reload hides the content and add button behind the loading view and
                        // fetches every reading from the minimum date to the end of today;
                        // showContent restores the views when done.
                        rootView.setVisibility(View.INVISIBLE);
                        addReadingsButton.setVisibility(View.GONE);
                        loadingView.setVisibility(View.VISIBLE);

                        Date endDate = new Date();
                        Date startDate = DateUtil.getMinDate();
                        loadReadings(startDate, DateUtil.getEndOfDay(endDate));
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the arguments from newInstance; the row maps, the sign-in flag and the Google Fit
        // client are set only when Google Fit info is present, so without it the flag stays false
        // and googleFitClient stays null.
        Bundle args = getArguments();

        if (args != null) {
            flowsheet = args.getParcelable(EXTRA_FLOWSHEET);
            googleFitInfo = args.getParcelable(EXTRA_GOOGLE_FIT_INFO);

            if (googleFitInfo != null) {
                HashMap<Integer, String> argsRowNames = (HashMap<Integer, String>)args.getSerializable(EXTRA_ROW_NAMES);
                // An empty or absent map leaves the field map as it is.
                if (argsRowNames != null && !argsRowNames.isEmpty()) {
                    this.rowNames.clear();
                    this.rowNames.putAll(argsRowNames);
                }

                HashMap<Integer, Integer> argsRowDecimals = (HashMap<Integer, Integer>)args.getSerializable(EXTRA_DECIMAL);
                if (argsRowDecimals != null && !argsRowDecimals.isEmpty()) {
                    this.rowDecimals.clear();
                    this.rowDecimals.putAll(argsRowDecimals);
                }

                HashMap<Integer, String> argsRowUnits = (HashMap<Integer, String>)args.getSerializable(EXTRA_UNIT);
                if (argsRowUnits != null && !argsRowUnits.isEmpty()) {
                    this.rowUnits.clear();
                    this.rowUnits.putAll(argsRowUnits);
                }

                this.trySignInGoogleFit = args.getBoolean(EXTRA_TRY_SIGN_IN_GOOGLE_FIT, false);
                this.googleFitClient = new GoogleFitJobScheduler(getContext());
            }
        }

        // Captured before launchAddReadings can change the default, so restoreOrientation has the
        // value to put back.
        defaultLocale = Locale.getDefault();
        // The RTL flag is passed with every lookup of the saved range position.
        localeId = com.brivitra.patientengagement.core.utilities.LocaleUtil.isRightToLeft(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is a local; the rootView field holds the inner detail root, which
        // showContent and the reload toggle.
        View rootView = inflater.inflate(R.layout.wp_tmh_flowsheet_detail_fragment, container, false);

        this.rootView = rootView.findViewById(R.id.wp_flowsheet_detail_root);
        scrollView = rootView.findViewById(R.id.wp_flowsheet_detail_scroll_view);
        rowContainer = rootView.findViewById(R.id.wp_flowsheet_detail_view);
        loadingView = rootView.findViewById(R.id.wp_loading_dialog);

        addReadingsButton = rootView.findViewById(R.id.wp_add_readings);
        // flowsheet comes from the arguments and must be set by now. The add button gets a click
        // handler only for editable flowsheets, but its content description is always set;
        // visibility is decided in updateButtons.
        if (flowsheet.isEditable()) {
            addReadingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchAddReadings();
                }
            });
            addReadingsButton.setScrollView(scrollView);
        }
        addReadingsButton.setContentDescription(getString(R.string.wp_trackmyhealth_acc_add_readings_btn, flowsheet.getName()));

        manageConnectionsButton = rootView.findViewById(R.id.wp_manage_connections);
        if (hasGoogleFit()) {
            manageConnectionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchGoogleFitLinks(trySignInGoogleFit);
                }
            });
            manageConnectionsButton.setScrollView(scrollView);
            // Button text comes from the current Google Fit state; onActivityResult recomputes it
            // after linking.
            manageConnectionsButton.setText(FlowsheetUtils.getGoogleFitMessageId(googleFitClient, googleFitInfo));
        }

        // Attached in onCreateView, before onViewCreated builds and binds the rows.
        setupYearFragment();

        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            // The background takes the branded colour only when a theme is set.
            rootView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Cells are built before any readings are bound, since refreshRows binds only the cells
        // recorded here.
        buildRows();

        List<FlowsheetReading> flowsheetReadings = Session.getFlowsheetReadings(flowsheet.getId());
        // Readings cached in Session for this flowsheet id are reused; only when none are cached
        // is the full range fetched, from the minimum date to the end of today.
        if (flowsheetReadings == null) {
            Date endDate = new Date();
            Date startDate = DateUtil.getMinDate();

            loadReadings(startDate, DateUtil.getEndOfDay(endDate));
        }
        else {
            showContent();
        }
    }
}
