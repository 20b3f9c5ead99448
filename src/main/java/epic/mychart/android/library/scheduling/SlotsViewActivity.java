package epic.mychart.android.library.scheduling;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.OnLoadCallback;
import epic.mychart.android.library.custominterfaces.ViewClickListener;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.RecyclerItemTouchListener;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

/**
 * An activity that shows slots you can choose to input a schedule request.
 */
public class SlotsViewActivity extends TitledMyChartActivity {

    private static final String INTENT_EXTRA_PROVIDER_IDS = "epic.mychart.android.library.scheduling.SlotsViewActivity.intent_extra_provider_ids";
    private static final String INTENT_EXTRA_START_DATE = "epic.mychart.android.library.scheduling.SlotsViewActivity.intent_extra_start_date";
    private static final String INTENT_EXTRA_END_DATE = "epic.mychart.android.library.scheduling.SlotsViewActivity.intent_extra_end_date";
    private static final String INTENT_EXTRA_REASON_INDEX = "epic.mychart.android.library.scheduling.SlotsViewActivity.intent_extra_reason_index";
    private static final String INTENT_EXTRA_PROVIDER = "epic.mychart.android.library.scheduling.SlotsViewActivity.intent_extra_provider";
    private static final String EXTRA_ORIGIN = "epic.mychart.android.library.scheduling.SlotsViewActivity.EXTRA_ORIGIN";

    private static final String positionExtraKey = null;
    private final ArrayList<SlotDate> slotDates = new ArrayList<>();
    private final ArrayList<Slot> slots = new ArrayList<>();
    private LinearLayoutManager layoutManager;
    private SlotDateAdapter dateAdapter;
    private SlotAdapter slotAdapter;
    private SlotsLoader slotLoader;
    private HashMap<String, ArrayList<String>> providerIds;
    private Date startDate;
    //endDate doesn't need to be a field because it is only used in onCreate, startDate is used later
    private long reasonIndex;
    private RecyclerView dateRecycler;
    private View slotList;
    private View emptyView;
    private View loadingView;
    private ImageView previousMonthButton;
    private ImageView nextMonthButton;
    private long dayCount;
    private boolean hasMoreDates;
    /**
     * Set only in onCreate and cleared by the first tap on a date or by the first date that is not
     * Unavailable; while true, loadContent keeps stepping forward to find a date with
     * availability.
     */
    private boolean loadingInitial = false;
    /**
     * Counts loadContent calls since the last selectDate; only the first one replaces the slot
     * list, and it also sets the offset of the next date to load.
     */
    private int responseCount = 0;
    /**
     * Counts dates that returned slots; loading ahead stops once this reaches 7 or responseCount
     * reaches 21.
     */
    private int nonEmptyResponseCount = 0;
    private int pendingScrollPosition = -1;
    /**
     * Turned off around programmatic scrolls and taps so that the "more dates" snackbar only shows
     * after the user scrolls to the end.
     */
    private boolean scrollingEnabled = true;
    private ScheduleStartActivity.Origin origin;

    private int selectedDateIndex = 0;
    /**
     * Handles updating the top month text view as scrolling occurs
     *
     * @param firstPosition the first position
     * @param lastPosition the last position
     */
    private void updateMonthHeader(int firstPosition, int lastPosition) {
        // The first and last months of the whole range decide whether the arrow buttons make
        // sense; this assumes slotDates is not empty.
        Calendar cal = Calendar.getInstance();
        cal.setTime(slotDates.get(0).getDate());
        int firstMonth = cal.get(Calendar.MONTH);
        int firstYear = cal.get(Calendar.YEAR);
        cal.setTime(slotDates.get(slotDates.size() - 1).getDate());
        int lastMonth = cal.get(Calendar.MONTH);

        // Month and year at the first visible position
        cal.setTime(slotDates.get(firstPosition).getDate());
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);

        TextView text = findViewById(R.id.SlotsView_MonthText);
        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            text.setTextColor(
                    theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));
        }

        // Year is compared as well so that the same month in the next year is not taken for the
        // first month.
        if (month == firstMonth && year == firstYear) {
            // At first position, nothing to go previous to
            previousMonthButton.setVisibility(View.INVISIBLE);
            previousMonthButton.setEnabled(false);
        } else {
            previousMonthButton.setVisibility(View.VISIBLE);
            previousMonthButton.setEnabled(true);
        }

        // The next arrow is hidden when the month at the first visible position is already the
        // last month, or when the last date is on screen.
        if (month == lastMonth || lastPosition == slotDates.size() -1) {
            // At last position, nothing to go newer to
            nextMonthButton.setVisibility(View.INVISIBLE);
            nextMonthButton.setEnabled(false);
        } else {
            nextMonthButton.setVisibility(View.VISIBLE);
            nextMonthButton.setEnabled(true);
        }

        String visibleMonth = DateUtil.formatDate(cal.getTime(), "MMMM");

        // The layout manager reports a negative position when no child is laid out, so only the
        // first visible month is shown.
        if (lastPosition < 0) {
            // Invalid last position, show only the first month
            text.setText(visibleMonth);
            return;
        }

        cal.setTime(slotDates.get(lastPosition).getDate());
        int nextMonth = cal.get(Calendar.MONTH);

        String previousMonth = DateUtil.formatDate(cal.getTime(), "MMMM");
        // Dates from two months are on screen, so the header reads like "March/April".
        if (month != nextMonth) {
            visibleMonth += "/" + previousMonth;

            if (firstPosition > 0) {
                // The visible range spans two months, so allow going back
                previousMonthButton.setVisibility(View.VISIBLE);
                previousMonthButton.setEnabled(true);
            }
        }
        text.setText(visibleMonth);
    }

    /**
     * Load the slots for the date at the given position
     */

    private void loadSlotsForDate(int selectedPosition, SlotDate selectedDate) {
        // Scrolling out of bounds messes up recycler
        if (selectedPosition >= dateAdapter.getItemCount() || selectedPosition < 0) {
            slotList.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            return;
        }
        SlotDate selected = selectedDate != null ? selectedDate : dateAdapter.getSlotDate(selectedPosition);
        slotLoader.setSlotDate(selected);

        // Unknown dates are fetched and marked Loading so a second call does not send a duplicate
        // request; a date still Loading is left alone, because its callback will call loadContent.
        if (selected.getStatus() == SlotDate.SlotStatus.Unknown) {
            selected.setStatus(SlotDate.SlotStatus.Loading);

            // Load the data from the server
            slotLoader.loadSlots(this, new SlotDateCallback());
        } else if (selected.getStatus() != SlotDate.SlotStatus.Loading) {
            // Date was already queried, refresh the list
            loadContent();
        }
    }

    /**
     * Create a new intent and populate the extras
     *
     * @param fromContext           the activity the intent will use to create
     * @param providerIds           the scheduling provider ids for filtering
     * @param slotStartDate  the start date to load
     * @param slotEndDate    the end date to load
     * @param reasonIndex           the reason index
     * @return the intent
     */
    public static Intent createIntent(Context fromContext, HashMap<String, ArrayList<String>> providerIds, Date slotStartDate, Date slotEndDate,
                                      long reasonIndex, Provider selectedProvider, ScheduleStartActivity.Origin origin) {
        Intent intent = new Intent(fromContext, SlotsViewActivity.class);

        // Setup extra
        intent.putExtra(INTENT_EXTRA_PROVIDER_IDS, providerIds);
        intent.putExtra(INTENT_EXTRA_START_DATE, slotStartDate);
        intent.putExtra(INTENT_EXTRA_END_DATE, slotEndDate);
        intent.putExtra(INTENT_EXTRA_REASON_INDEX, reasonIndex);
        intent.putExtra(INTENT_EXTRA_PROVIDER, selectedProvider);
        intent.putExtra(EXTRA_ORIGIN, origin);

        return intent;
    }

    /**
     * Scrolls the date list to the given month and selects its first date.
     * When the month lies ahead, the scroll distance is the number of days times the width of a date view.
     * @param month The month that we are jumping to.
     */
    private void scrollToMonth(@SuppressWarnings("boxing") Integer month) {
        // When the target lies ahead, the distance is days times the width of one date view; for
        // example 12 days at 90 px each is a 1080 px scroll. This assumes every date view has the
        // same width as child 0.
        int index = dateAdapter.getMonthOffset(month);

        int position1 = layoutManager.findFirstCompletelyVisibleItemPosition();

        // The list is first aligned to the current first position so the pixel offset starts at a
        // date boundary.
        layoutManager.scrollToPositionWithOffset(position1, 0);

        if (position1 <= index) {
            // Compute the number of days to scroll
            int difference = index - position1;
            // We just need the width, we have to get it from the view
            int width = dateRecycler.getChildAt(0).getWidth();
            dateRecycler.smoothScrollBy(width * difference, 0);

            // updateMonthHeader performed during scroll update
            this.selectDate(index, false);
        } else {
            dateRecycler.smoothScrollToPosition(index);

            // updateMonthHeader performed during scroll update
            this.selectDate(index, false);
        }
    }

    /**
     * Handles tasks once a date is selected (such as loading the data)
     *
     * @param position the position selected
     */
    private void selectDate(int position, boolean isForceLoadingCurrent) {
        // Scrolling out of bounds messes up recycler
        if (position >= dateAdapter.getItemCount() || position < 0) {
            slotList.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            return;
        }
        SlotDate selected = dateAdapter.getSlotDate(position);
        boolean wasSame = this.selectedDateIndex == position;
        // Tapping the date that is already selected does nothing unless a reload is forced, for
        // example after sign-in.
        if (wasSame && !isForceLoadingCurrent) {
            return;
        }
        if (!isForceLoadingCurrent && !loadingInitial) {
            // Clear the selected slot
            slotAdapter.setSelectedPosition(-1);
        }
        // The counters and the loader are reset so the look-ahead in loadContent starts again from
        // the new date.
        this.responseCount = 0;
        this.nonEmptyResponseCount = 0;
        this.selectedDateIndex = position;
        slotLoader.cancel();
        dateAdapter.setSelectedPosition(position);

        // Change text to reflect selected date
        if (slotDates.get(position) != null) {
            ((TextView) emptyView).setText(getString(R.string.wp_slotsview_empty_with_date,
                    DateUtil.formatForDisplay(this, slotDates.get(position).getDate(), DateUtil.DateFormatType.DATE)));
        }
        // Show loading GUI
        slotList.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        loadSlotsForDate(position, selected);

        dateAdapter.notifyDataSetChanged();
    }

    private void setupDateRecycler() {
        // Dates are built only once; after a restore, handleRestoredData has already filled
        // slotDates and their loaded state is kept.
        boolean firstSetup = slotDates.isEmpty();
        if (firstSetup) {
            // Initialize slot dates
            for (int i = 0; i < dayCount; i++) {
                SlotDate slotDate = new SlotDate(DateUtil.addDays(startDate, i));
                slotDates.add(slotDate);
            }
        }

        final Snackbar snackbar = Snackbar.make(slotList, R.string.wp_more_scheduling_dates, Snackbar.LENGTH_SHORT);

        dateRecycler = findViewById(R.id.SlotsView_dateRecycle);
        dateRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        dateRecycler.setLayoutManager(layoutManager);

        dateAdapter = new SlotDateAdapter(this, slotDates);
        dateRecycler.setAdapter(dateAdapter);

        dateRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (hasMoreDates && scrollingEnabled && newState == RecyclerView.SCROLL_STATE_IDLE && !dateRecycler.canScrollHorizontally(1)) {
                    // Automatically show tooltip
                    snackbar.show();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateMonthHeader(layoutManager.findFirstVisibleItemPosition(), layoutManager.findLastVisibleItemPosition());
            }
        });

        dateRecycler.addOnItemTouchListener(new RecyclerItemTouchListener(this, dateRecycler, new ViewClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Stop the initial search for an available date
                loadingInitial = false;

                // Select the next position
                scrollingEnabled = false;
                selectDate(position, false);
                scrollingEnabled = true;
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }

            @Override
            public void onItemSwipe(View view, int position) {

            }
        }));

        // Restore the saved scroll position
        if (pendingScrollPosition >= 0) {
            // The saved position is used once, then cleared so a later setup does not jump back to
            // it.
            int temp = pendingScrollPosition;

            // Resets to keep state
            pendingScrollPosition = -1;

            // Scroll to the stored position
            layoutManager.scrollToPositionWithOffset(temp, 0);
        }

    }

    /**
     * Sets up the slot list
     */
    private void setupSlotList() {
        slotAdapter = new SlotAdapter(this, slots);

        ListView slotListView = (ListView) slotList;
        slotListView.setAdapter(slotAdapter);
        slotListView.setVisibility(View.GONE);
        slotListView.setEmptyView(emptyView);
        slotListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                slotAdapter.setSelectedPosition(position);

                Slot slot = slotAdapter.getItem(position);
                Intent slotReviewIntent = SlotReviewActivity.createIntent(SlotsViewActivity.this, slot, reasonIndex, providerIds, origin);
                slotReviewIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(slotReviewIntent);
            }
        });

        /* Enables nested scrolling on the ListView. */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // API 21 is the first level that has View nested scrolling; on older devices this step
            // is skipped.
            slotList.setNestedScrollingEnabled(true);
            slotList.startNestedScroll(View.SCROLL_AXIS_NONE);
        }
    }

    @Override
    protected void loadContent() {
        SlotDate current = slotLoader.getSlotDate();

        // Only the first response after a selection fills the list; later responses come from
        // look-ahead dates and only update the date strip.
        if (responseCount == 0) {
            slots.clear();
            slots.addAll(current.getSlots());
            slotAdapter.notifyDataSetChanged();
        }

        responseCount++;

        if (!current.getSlots().isEmpty()) {
            // During the first search the strip scrolls to the first date that has slots, and only
            // once.
            if (loadingInitial && nonEmptyResponseCount == 0) {
                // Scroll to the selected date
                dateRecycler.smoothScrollToPosition(selectedDateIndex);
            }
            nonEmptyResponseCount++;
        }

        // While searching at first, an Unavailable date moves the selection to the next day. Past
        // the last date, selectDate just hides the loading view.
        if (current.getStatus() == SlotDate.SlotStatus.Unavailable && loadingInitial) {
            // Move on to the next date to find one that is available
            this.selectDate(selectedDateIndex + 1, false);
        } else {
            loadingInitial = false;
            slotList.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            // For example, after 3 responses the next load is selectedDateIndex + 3. This
            // continues until 7 dates with slots have been found or 21 dates have been tried.
            if (nonEmptyResponseCount < 7 && responseCount < 21) {
                // Load the next date until enough dates with slots are found
                loadSlotsForDate(selectedDateIndex + responseCount, null);
            }
        }
        dateAdapter.notifyDataSetChanged();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_sch_slots_view;
    }

    @Override
    protected void showSignIn() {
        // Reload the selected date
        selectDate(selectedDateIndex, true);
    }

    @Override
    protected void saveState(Bundle outState) {
        outState.putInt("bundle.selected_date", selectedDateIndex);
        // Saves the first visible position so setupDateRecycler can scroll back to it after
        // recreation.
        outState.putInt(positionExtraKey, layoutManager.findFirstVisibleItemPosition());
    }

    @Override
    protected Object getActivityData() {
        return slotDates;
    }

    public void onSlotDateLoaded(SlotDate date) {
        loadContent();
    }

    @Override
    protected void prepareContent() {
        setTitle(R.string.wp_slotsview_title);

        loadingView = findViewById(R.id.SlotsView_Loading);
        loadingView.setVisibility(View.VISIBLE);

        slotList = findViewById(R.id.SlotsView_SlotList);
        emptyView = findViewById(R.id.SlotsView_Empty);
        previousMonthButton = findViewById(R.id.SlotsView_PreviousMonth);

        // Tint the arrow drawable
        UiUtil.tintDrawableWithTheme(this, previousMonthButton.getDrawable());

        nextMonthButton = findViewById(R.id.SlotsView_NextMonth);

        // Tint the arrow drawable
        UiUtil.tintDrawableWithTheme(this, nextMonthButton.getDrawable());

        IPETheme theme = ContextProvider.getTheme();
        if (theme != null) {
            findViewById(R.id.SlotsView_Container).setBackgroundColor(
                    theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }

        setupDateRecycler();
        setupSlotList();
    }

    @Override
    protected boolean hasSession() {
        return false;
    }

    @Override
    protected boolean isSessionRequired() {
        return false;
    }

    public void nextMonth(@SuppressWarnings("unused") View button) {
        // Disable updates
        scrollingEnabled = false;

        Calendar cal = Calendar.getInstance();

        cal.setTime(slotDates.get(slotDates.size() - 1).getDate());
        int lastMonth = cal.get(Calendar.MONTH);

        int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstPos >= 0) {
            cal.setTime(slotDates.get(firstPos).getDate());
        } else {
            // No valid position, use the first date
            cal.setTime(slotDates.get(0).getDate());
        }

        int month = cal.get(Calendar.MONTH);

        // Nothing happens when the first visible date is already in the last month or the last
        // date is visible. month + 1 can be 12 in December; how that is handled depends on
        // getPositionForMonth.
        if (month != lastMonth && layoutManager.findLastCompletelyVisibleItemPosition() != slotDates.size() - 1) {
            scrollToMonth(month + 1);
        }

        // Re-enable updates
        scrollingEnabled = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Grab info from the intent extra
        Intent intent = getIntent();

        providerIds = (HashMap<String, ArrayList<String>>) intent.getSerializableExtra(INTENT_EXTRA_PROVIDER_IDS);
        startDate = (Date) intent.getSerializableExtra(INTENT_EXTRA_START_DATE);
        Date endDate = (Date) intent.getSerializableExtra(INTENT_EXTRA_END_DATE);
        reasonIndex = intent.getLongExtra(INTENT_EXTRA_REASON_INDEX, -1);
        Provider provider = (Provider) intent.getParcelableExtra(INTENT_EXTRA_PROVIDER);
        origin = (ScheduleStartActivity.Origin) intent.getSerializableExtra(EXTRA_ORIGIN);

        slotLoader = new SlotsLoader(reasonIndex, null, false, providerIds);

        final int maxDaysInDisplayable = 180;

        // Determine how many days to load in
        dayCount = DateUtil.getDaysBetween(startDate, endDate, maxDaysInDisplayable);

        // If the date range was trimmed due to length, show tip
        if (DateUtil.getDaysBetween(startDate, endDate, Integer.MAX_VALUE) > maxDaysInDisplayable) {
            hasMoreDates = true;
        }

        loadingInitial = true;

        // The fields are set before super.onCreate, which is assumed to go on to restore and
        // prepare content that reads them.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        updateMonthHeader(layoutManager.findFirstVisibleItemPosition() < 0 ? 0 : layoutManager.findFirstVisibleItemPosition(), layoutManager.findLastVisibleItemPosition());
    }

    public void previousMonth(@SuppressWarnings("unused") View button) {
        // Disable updates
        scrollingEnabled = false;

        Calendar cal = Calendar.getInstance();

        cal.setTime(slotDates.get(0).getDate());
        int firstMonth = cal.get(Calendar.MONTH);
        int firstYear = cal.get(Calendar.YEAR);

        int firstPos = layoutManager.findFirstVisibleItemPosition();
        if (firstPos >= 0) {
            cal.setTime(slotDates.get(firstPos).getDate());
        } else {
            // No valid position, use the first date
            cal.setTime(slotDates.get(0).getDate());
        }

        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);

        int lastPos = layoutManager.findLastVisibleItemPosition();
        if (lastPos >= 0) {
            cal.setTime(slotDates.get(lastPos).getDate());
        } else {
            // No valid position, use the first date
            cal.setTime(slotDates.get(0).getDate());
        }

        int nextMonth = cal.get(Calendar.MONTH);

        // Ignore previous month button if at first month
        if (month == firstMonth && year == firstYear) {
            scrollingEnabled = true;
            // nothing to go previous to
            return;
        }

        // When only one month is visible, the target is the month before it. In January this gives
        // -1, and that value goes to getPositionForMonth unchanged.
        if (month == nextMonth) {
            // Only one month is visible, jump to the prior month
            month = month - 1;
        }
        scrollToMonth(month);

        scrollingEnabled = true;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        selectedDateIndex = savedInstanceState.getInt("bundle.selected_date");
        pendingScrollPosition = savedInstanceState.getInt(positionExtraKey);
    }

    @Override
    protected boolean handleRestoredData(Object data) {
        if (data != null) {
            Collection<SlotDate> slotDateList = (Collection<SlotDate>) data;

            // Only update the initialized values if not empty
            if (!slotDateList.isEmpty()) {
                slotDates.clear();
                slotDates.addAll(slotDateList);
                // Points the loader at the restored selection without fetching again;
                // selectedDateIndex must already be restored and must be within the list.
                slotLoader.setSlotDate(slotDates.get(selectedDateIndex));
            }
        }

        // Returning false when no dates exist tells the base class there is no data to reuse.
        return !slotDates.isEmpty();
    }

    private class SlotDateCallback implements OnLoadCallback {
        @Override
        public void onLoaded(Object data) {
            onSlotDateLoaded((SlotDate) data);
        }
    }
}
