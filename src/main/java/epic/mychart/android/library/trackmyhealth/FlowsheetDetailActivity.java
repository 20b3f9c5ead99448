/*
 * Hosts one FlowsheetDetailFragment in a single container and passes date-picker, period and
 * app-bar events to it. The Flowsheet arrives as an intent extra built by makeIntent and is read
 * in onCreate. prepareContent then sets the screen title and attaches the fragment. Each fragment
 * callback first checks that the fragment exists and is still added, and onPause removes the
 * fragment once the activity is finishing. The base class's session and state-saving hooks are
 * left empty, and isSessionRequired returns false.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.fragments.DatePickerFragment;
import epic.mychart.android.library.fragments.DayWeekMonthYearFragment;
import epic.mychart.android.library.utilities.LocaleUtil;

import java.util.Calendar;

/**
 * This activity displays a view that contains the graph and graph options for a given flowsheet.
 */
public class FlowsheetDetailActivity extends TitledMyChartActivity implements DayWeekMonthYearFragment.DayWeekMonthYearListener, DatePickerFragment.DatePickerListener {
    /**
     * Static method that can be used by other activities to make an Intent that will open this
     * activity.
     *
     * @param context Reference to the current context
     * @param flowsheet The Flowsheet object associated with this view (from the list of flowsheets)
     * @return An intent that will open this Activity
     */
    static Intent makeIntent(@NonNull Context context, @NonNull Flowsheet flowsheet) {
        Intent i = new Intent(context, FlowsheetDetailActivity.class);
        // The same key is read back in onCreate with getParcelableExtra, so both sides must keep
        // using MAKE_INTENT.
        i.putExtra(MAKE_INTENT, flowsheet);
        return i;
    }

    /**
     * The intent extra key for the flowsheet shown by this activity
     */
    private static final String MAKE_INTENT = "epic.mychart.android.library.trackmyhealth.FlowsheetDetailActivity#MakeIntent";

    /**
     * Set in prepareContent; callbacks check it for null and isAdded before use, because a
     * callback can arrive while the fragment is detached.
     */
    private FlowsheetDetailFragment detailFragment;
    private Flowsheet flowsheet;
    /**
     * Kept so onOffsetChanged can adjust the container's bottom margin as the app bar moves.
     */
    private FrameLayout fragmentContainer;

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_general_fragment_container;
    }

    @Override
    protected boolean isSessionRequired() { return false; }

    @Override
    protected boolean hasSession() {
        return false;
    }

    @Override
    protected void showSignIn() {
        // nothing, not needed
    }

    @Override
    protected void loadContent() {
        // nothing, not needed
    }

    @Override
    protected Object getActivityData() {
        return null;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        // nothing, not needed
    }

    @Override
    protected boolean handleRestoredData(@NonNull Object data) {
        return false; // nothing, not needed
    }

    @Override
    protected void saveState(Bundle outState) {
        // nothing, not needed
    }

    @Override
    public boolean onDatePicked(DatePickerFragment datePicker, int selectedYear, int selectedMonth, int selectedDay) {
        boolean isStillAttached = (detailFragment != null && detailFragment.isAdded());
        // Calendar months are zero-based, so month 0 (January) is accepted, while year and day
        // must be positive.
        if (selectedYear > 0 && selectedMonth >= 0 && selectedDay > 0 && isStillAttached) {
            Calendar calendar = Calendar.getInstance(LocaleUtil.getLocale());
            // Only the date fields are set; the time of day stays at the current time taken by
            // getInstance.
            calendar.set(selectedYear, selectedMonth, selectedDay);
            detailFragment.onDateSelected(calendar.getTime());
        }
        // Orientation is restored whenever the fragment is attached, even if the picked values
        // were rejected above.
        if (isStillAttached) {
            detailFragment.restoreOrientation();
        }

        // The pick is reported as handled in every case.
        return true;
    }

    @Override
    public void onDatePickerCancelled() {
        if (detailFragment != null && detailFragment.isAdded()) {
            detailFragment.restoreOrientation();
        }
    }

    @Override
    protected void prepareContent() {
        fragmentContainer = findViewById(R.id.wp_general_fragment_container);
        setTitle(flowsheet.getName());

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After the activity is recreated, the fragment manager may already hold the fragment in
        // the container, so it is reused instead of a second one being created.
        detailFragment = (FlowsheetDetailFragment)fragmentManager.findFragmentById(R.id.wp_general_fragment_container);
        if (detailFragment == null) {
            detailFragment = FlowsheetDetailFragment.newInstance(flowsheet, null, null, null, null, false);
        }
        // Skipping the add for an already-attached fragment keeps it from being added to the
        // container twice.
        if (!detailFragment.isAdded()) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.wp_general_fragment_container, detailFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the field is already set while the base class runs its
        // creation steps; prepareContent calls flowsheet.getName() without a null check.
        flowsheet = getIntent().getParcelableExtra(MAKE_INTENT);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // isFinishing separates leaving the screen from an ordinary pause, such as moving to the
        // background, so the fragment survives those pauses.
        if (isFinishing() && detailFragment != null) { // They are no longer on this screen - release all resources
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(detailFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onPeriodSelected(DayWeekMonthYear dwmy) {
        if (detailFragment != null && detailFragment.isAdded()) {
            // The period goes to onYearChanged only while the fragment is attached.
            detailFragment.onYearChanged(dwmy);
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        super.onOffsetChanged(appBarLayout, verticalOffset);
        if (fragmentContainer != null && appBarLayout != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) fragmentContainer.getLayoutParams();
            // verticalOffset is zero when the app bar is expanded and turns negative as it
            // collapses. For example, a measured height of 200 with an offset of -150 gives a
            // bottom margin of 50.
            params.setMargins(0, 0, 0, appBarLayout.getMeasuredHeight() + verticalOffset);
            fragmentContainer.requestLayout();
        }
    }
}
