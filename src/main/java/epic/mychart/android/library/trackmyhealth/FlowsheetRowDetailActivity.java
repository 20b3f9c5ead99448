/*
 * Shows the detail screen for one flowsheet row inside a single fragment container, with day,
 * week, month and year range tabs in a custom action bar. onCreate reads the flowsheet and row id
 * from the launching intent and looks up the row's readings in the session. prepareContent then
 * sets the title and attaches a FlowsheetRowDetailFragment. Range-tab clicks and date-picker
 * callbacks reach that fragment only while it is attached. The tabs show only in landscape on a
 * tablet for a time-series row, and the container's bottom margin follows the app bar's height and
 * scroll offset.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.fragments.DatePickerFragment;
import epic.mychart.android.library.fragments.DayWeekMonthYearFragment;
import epic.mychart.android.library.utilities.AndroidCompat;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.ThemeUiUtil;

import java.util.Calendar;

public class FlowsheetRowDetailActivity extends TitledMyChartActivity implements DayWeekMonthYearFragment.DayWeekMonthYearListener, DatePickerFragment.DatePickerListener
{
    //region Fields
    private static final String EXTRA_FLOWSHEET = FlowsheetRowDetailActivity.class.getName() + "#EXTRA_FLOWSHEET";
    private static final String EXTRA_FLOWSHEET_ROW_ID = FlowsheetRowDetailActivity.class.getName() + "#EXTRA_FLOWSHEET_ROW_ID";

    private FlowsheetRowDetailFragment mDetailFragment;
    private Flowsheet mFlowsheet;
    private FlowsheetRowWithReadings mRow;
    private boolean mIsRtl;
    private boolean mIsLandscape;
    private FrameLayout mFragmentContainer;
    private LinearLayout mActionBarContainer;
    /**
     * Holds the four range tabs by visual slot. In right-to-left layouts the slot order is the
     * reverse of the label order, as set up in setupToolbar.
     */
    private Button[] mTabButtons = new Button[4];
    private String mFlowsheetRowId;
    //endregion

    static Intent createIntent(Context context, Flowsheet flowsheet, String rowId)
    {
        // The flowsheet travels as a Parcelable and the row id as a string, and onCreate reads
        // both back with the same keys.
        Intent intent = new Intent(context, FlowsheetRowDetailActivity.class);
        intent.putExtra(EXTRA_FLOWSHEET, flowsheet);
        intent.putExtra(EXTRA_FLOWSHEET_ROW_ID, rowId);
        return intent;
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.wp_general_fragment_container;
    }

    @Override
    protected void setupToolbar()
    {
        if (actionBar != null && SessionUtil.shouldCustomizeActionBar())
        {
            actionBar.setBackgroundDrawable(ThemeUiUtil.getBarTintDrawable(this));
            if (actionBar.getCustomView() == null) actionBar.setCustomView(R.layout.wp_tmh_row_detail_actionbar); // the range tabs' container
            mActionBarContainer = actionBar.getCustomView().findViewById(R.id.wp_actionbar_right_container);
            int[] rangeIds = getTabLabelIds();
            int size = rangeIds.length;
            for (int i = 0; i < mTabButtons.length; i++)
            {
                Button button = createTabButton(rangeIds[i]);
                // In right-to-left layouts the label at i is stored in the mirrored slot. With 4
                // labels, Day (i=0) goes to slot 3 and Year (i=3) to slot 0, while the buttons are
                // still added to the container in label order.
                int index = mIsRtl ? size - i - 1 : i;
                mTabButtons[index] = button;
                mActionBarContainer.addView(button);
            }
            for (int i = 0; i < mTabButtons.length; i++)
            {
                // Each listener captures its slot index and lets DayWeekMonthYear.get turn slot
                // plus direction into a period, so that lookup has to agree with the mirroring
                // above.
                final int tabIndex = i;
                mTabButtons[i].setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onPeriodSelected(DayWeekMonthYear.get(tabIndex, mIsRtl));
                    }
                });
            }
            // Highlights the range the user last chose, as saved by highlightTab.
            selectTab(FlowsheetUtils.getSavedRangePosition(mIsRtl));
        }
    }

    /**
     * Nothing is written to or read from the saved-state bundle. The detail fragment is recovered
     * through the fragment manager in prepareContent instead.
     */
    @Override
    protected void saveState(Bundle outState)
    {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState)
    {

    }

    @Override
    protected boolean handleRestoredData(Object data)
    {
        return false;
    }

    @Override
    protected void prepareContent()
    {
        mFragmentContainer = findViewById(R.id.wp_general_fragment_container);
        // The listener waits for the first pre-draw at which the inherited appBarLayout exists,
        // then removes itself so the margin is set only once. Until then it returns true so
        // drawing is not held up.
        mFragmentContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                if (appBarLayout == null)
                    return true;

                mFragmentContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mFragmentContainer.getLayoutParams();
                // The bottom margin starts at the bar's full height, and onOffsetChanged later
                // shrinks it as the bar scrolls.
                params.setMargins(0, 0, 0, appBarLayout.getMeasuredHeight());
                mFragmentContainer.requestLayout();
                return true;
            }
        });

        // The base title is getUnit(), which is the row's subtitle. Insulin rows (exact class
        // match, not subclasses) append the units label, and other rows append their category when
        // one is set.
        String rowName = mRow.getUnit();
        String rowCategory = mRow.getCategory();
        if (mRow.getClass() == FlowsheetInsulinRowWithReadings.class)
        {
            rowName = getString(R.string.wp_flowsheet_row_detail_title_with_unit, rowName, getString(R.string.wp_trackmyhealth_units));
        }
        else if (!StringUtils.isNullOrEmpty(rowCategory))
        {
            rowName = getString(R.string.wp_flowsheet_row_detail_title_with_unit, rowName, rowCategory);
        }
        setTitle(rowName);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager may already hold the fragment in this container,
        // so a new one is built only when none is found.
        mDetailFragment = (FlowsheetRowDetailFragment)fragmentManager.findFragmentById(R.id.wp_general_fragment_container);
        if (mDetailFragment == null)
        {
            mDetailFragment = FlowsheetRowDetailFragment.newInstance(mFlowsheet, mFlowsheetRowId);
        }

        // commitAllowingStateLoss lets the add run even after the activity's state has been saved,
        // at the cost that the transaction may not survive recreation.
        if (!mDetailFragment.isAdded())
        {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.wp_general_fragment_container, mDetailFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }

        updateActionBarVisibility();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // The orientation is refreshed on each configuration change so the tab visibility check
        // uses the current value.
        mIsLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);

        updateActionBarVisibility();
    }

    @Override
    protected void loadContent()
    {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The orientation is captured at creation so updateActionBarVisibility has a value before
        // any configuration change arrives.
        mIsLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        mFlowsheet = getIntent().getParcelableExtra(EXTRA_FLOWSHEET);
        mFlowsheetRowId = getIntent().getStringExtra(EXTRA_FLOWSHEET_ROW_ID);
        // The row comes from the session's cached readings for the flowsheet's episode, keyed by
        // the row id extra, rather than from the intent itself.
        mRow = Session.getFullReadingsMap(mFlowsheet.getEpisodeId()).get(mFlowsheetRowId);
        mIsRtl = com.brivitra.patientengagement.core.utilities.LocaleUtil.isRightToLeft(getBaseContext());
    }

    @Override
    protected void showSignIn()
    {

    }

    @Override
    protected boolean hasSession()
    {
        return false;
    }

    @Override
    protected Object getActivityData()
    {
        return null;
    }

    @Override
    protected boolean isSessionRequired()
    {
        return false;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The fragment is removed only when the activity is finishing. On an ordinary pause or
        // rotation it stays in place for reuse.
        if (this.isFinishing() && mDetailFragment != null)
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(mDetailFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void updateActionBarVisibility()
    {
        // Tabs show only when all three hold: landscape, a tablet, and a time-series row. Every
        // other case uses GONE so the container takes no space.
        if (mIsLandscape && DeviceUtil.isTablet(this) && mRow.isTimeSeries())
            mActionBarContainer.setVisibility(View.VISIBLE);
        else
            mActionBarContainer.setVisibility(View.GONE);
    }

    @Override
    public void onPeriodSelected(DayWeekMonthYear period)
    {
        // The fragment hears about the new range only while attached, but the tab highlight and
        // saved position update either way.
        if (mDetailFragment != null && mDetailFragment.isAdded())
        {
            mDetailFragment.onRangeChanged(period);
        }
        highlightTab(period.getPosition(mIsRtl));
    }

    private void highlightTab(int selectedPosition)
    {
        // Only the tab at selectedPosition is selected and its position saved. A position outside
        // 0 to 3 deselects every tab and saves nothing.
        for (int i = 0; i < mTabButtons.length; i++)
        {
            if (selectedPosition == i)
            {
                FlowsheetUtils.saveRangePosition(i);
                selectTab(i);
            }
            else
            {
                deselectTab(i);
            }
        }
    }

    private void selectTab(int position)
    {
        // A selected tab shows branded bar-tint text on white, the inverse of deselectTab's white
        // text on the range background drawable.
        mTabButtons[position].setTextColor(ContextProvider.getTheme().getBrandedColor(this, IPETheme.BrandedColor.BAR_TINT_COLOR));
        mTabButtons[position].setBackgroundResource(R.color.wp_White);
    }

    private void deselectTab(int position)
    {
        mTabButtons[position].setTextColor(AndroidCompat.getColorFromResources(getResources(), R.color.wp_White));
        mTabButtons[position].setBackgroundResource(R.drawable.wp_day_week_month_year_background);
    }

    private Button createTabButton(int textResId)
    {
        Button button = (Button)getLayoutInflater().inflate(R.layout.wp_day_week_month_year_button, mActionBarContainer, false);
        button.setText(textResId);
        return button;
    }

    private int[] getTabLabelIds()
    {
        return new int[]{
                R.string.wp_day_week_month_year_tab_day_lite,
                R.string.wp_day_week_month_year_tab_week_lite,
                R.string.wp_day_week_month_year_tab_month_lite,
                R.string.wp_day_week_month_year_tab_year_lite
        };
    }

    @Override
    public void onDatePickerCancelled()
    {
        if (mDetailFragment != null && mDetailFragment.isAdded())
        {
            mDetailFragment.resetLocale();
        }
    }

    @Override
    public boolean onDatePicked(DatePickerFragment datePickerFragment, int year, int month, int day)
    {
        boolean fragmentExists = mDetailFragment != null && mDetailFragment.isAdded();
        // Year must be positive and month and day non-negative. Calendar months are zero-based, so
        // month 0 is January. Only the date fields are set, so the time of day is the current time
        // from getInstance.
        if (year > 0 && month >= 0 && day >= 0 && fragmentExists)
        {
            Calendar calendar = Calendar.getInstance(LocaleUtil.getAppLocale());
            calendar.set(year, month, day);
            mDetailFragment.openDate(calendar.getTime());
        }

        // The fragment's locale is reset whether or not a date was opened, just as
        // onDatePickerCancelled does.
        if (fragmentExists)
        {
            mDetailFragment.resetLocale();
        }

        // The pick is always reported as handled.
        return true;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
    {
        super.onOffsetChanged(appBarLayout, verticalOffset);

        if (mFragmentContainer != null && appBarLayout != null)
        {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mFragmentContainer.getLayoutParams();
            // AppBarLayout reports verticalOffset as 0 when fully expanded and as a negative value
            // while collapsing. For example, a 168 px bar scrolled up by 40 px gives a 128 px
            // margin.
            params.setMargins(0, 0, 0, appBarLayout.getMeasuredHeight() + verticalOffset);
            mFragmentContainer.requestLayout();
        }
    }
}
