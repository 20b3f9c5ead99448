package epic.mychart.android.library.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.google.android.material.tabs.TabLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.utilities.AndroidCompat;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.ThemeUiUtil;

import java.util.Date;

/**
 * A {@link MyChartFragment} that contains a {@link TabLayout} with Day/Week/Month/Year options to be
 * used by the owner of this frame to specify how it should interact with this {@link TabLayout}.
 */
public class DayWeekMonthYearFragment extends MyChartFragment {
	/**
	 * This holds a tab position, not the enum. The position depends on layout direction and is
	 * turned back into a period in onCreate using ARG_YEAR_FIRST when given, else yearFirst.
	 */
	private static final String ARG_DEFAULT_WHICH = "epic.mychart.android.library.fragments.DayWeekMonthYearFragment#ARG_DEFAULT_WHICH";

	/**
	 * The direction the position in ARG_DEFAULT_WHICH was written for, when it was written before
	 * the fragment could know its own.
	 */
	private static final String ARG_YEAR_FIRST = "epic.mychart.android.library.fragments.DayWeekMonthYearFragment#ARG_YEAR_FIRST";

	/**
	 * True to order the tabs year-first in the 'Year/Month/Week/Day' order, i.e. for RTL languages.
	 */
	private boolean yearFirst;

	/**
	 * The {@link TabLayout} containing the tabs showing each time interval
	 */
	private TabLayout tabLayout;

	/**
	 * Listens for changes in the {@link TabLayout}
	 */
	private TabLayout.OnTabSelectedListener tabSelectedListener;

	/**
	 * The {@link DayWeekMonthYearListener} that is listening for changes defined by this fragment when added to a
	 * {@link Context}
	 */
	private DayWeekMonthYearListener listener;

	/**
	 * The text view that shows the current interval we are viewing, beneath the tabs
	 */
	private TextView dateTextView;

	/**
	 * The currently selected time period to view
	 */
	private DayWeekMonthYear selectedPeriod;

	/**
	 * The current date, set once in onCreate()
	 */
	private Date date;

	/**
	 * Returns an index-order array of the 4 string ids in this fragment dependant on the current layout direction.
	 *
	 * @return 4 int ids related to the tabs. See {@link #getTabAccessibilityLabels()} for more details on the returned values.
	 */
	private int[] getTabTitles() {
		// This order must match getTabAccessibilityLabels and the positions used by
		// DayWeekMonthYear, because index i of each array belongs to tab i.
		int[] orderedTabStringIds;
		if (yearFirst) {
			orderedTabStringIds = new int[]{R.string.wp_day_week_month_year_tab_year, R.string.wp_day_week_month_year_tab_month, R.string.wp_day_week_month_year_tab_week, R.string.wp_day_week_month_year_tab_day};
		} else {
			orderedTabStringIds = new int[]{R.string.wp_day_week_month_year_tab_day, R.string.wp_day_week_month_year_tab_week, R.string.wp_day_week_month_year_tab_month, R.string.wp_day_week_month_year_tab_year};
		}

		return orderedTabStringIds;
	}

	/**
	 * Returns an index-order array of the 4 accessibility string ids in this fragment dependant on the current layout direction.
	 *
	 * @return 4 int ids related to the tabs, should reflect same order returned by {@link #getTabTitles()}.
	 */
	private int[] getTabAccessibilityLabels() {
		int[] orderedAccessibilityStringIds;
		if (yearFirst) {
			orderedAccessibilityStringIds = new int[]{R.string.wp_trackmyhealth_acc_display_year, R.string.wp_trackmyhealth_acc_display_month, R.string.wp_trackmyhealth_acc_display_week, R.string.wp_trackmyhealth_acc_display_today};
		} else {
			orderedAccessibilityStringIds = new int[]{R.string.wp_trackmyhealth_acc_display_today, R.string.wp_trackmyhealth_acc_display_week, R.string.wp_trackmyhealth_acc_display_month, R.string.wp_trackmyhealth_acc_display_year};
		}

		return orderedAccessibilityStringIds;
	}

	public static DayWeekMonthYearFragment newInstance(DayWeekMonthYear defaultSelectedPeriod) {
		DayWeekMonthYearFragment fragment = new DayWeekMonthYearFragment();
		Bundle args = new Bundle();
		// The fragment is not attached yet and has no context to learn the direction from, so the
		// position is written left-to-right and onCreate is told so.
		args.putInt(ARG_DEFAULT_WHICH, defaultSelectedPeriod.getPosition(false));
		args.putBoolean(ARG_YEAR_FIRST, false);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Same as {@link #newInstance(DayWeekMonthYear)}, with the layout direction given by the caller
	 * (true for right-to-left, which orders the tabs year-first).
	 */
	public static DayWeekMonthYearFragment newInstance(DayWeekMonthYear defaultSelectedPeriod, boolean yearFirst) {
		DayWeekMonthYearFragment fragment = new DayWeekMonthYearFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_DEFAULT_WHICH, defaultSelectedPeriod.getPosition(yearFirst));
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Notify any listeners of this fragment's changes that the selectedPeriod has changed
	 * @param period The new time period selected
	 */
	private void notifyPeriodSelected(DayWeekMonthYear period) {
		listener.onPeriodSelected(period);
	}

	/**
	 * Set up the {@link TabLayout} in the UI title, and the listeners for handling the user selection of a tab.
	 * These handlers are responsible for updating text once the selection is complete.
	 */
	private void setupTabs() {
		// Get themed color resources
		int tabBarItemColor = AndroidCompat.getColorCompat(getContext(), R.color.wp_TabBarItemColor);
		int tabIndicatorColor = AndroidCompat.getColorCompat(getContext(), R.color.wp_Black);
		IPETheme theme = ContextProvider.getTheme();
		if (theme != null) {
			tabIndicatorColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TAB_BAR_SELECTED_ITEM_COLOR);
		}

		tabLayout.setBackground(ThemeUiUtil.getBackgroundDrawable(getContext()));
		tabLayout.setSelectedTabIndicatorColor(tabIndicatorColor);
		tabLayout.setTabTextColors(tabBarItemColor, tabIndicatorColor);

		int[] titleList = getTabTitles();
		int[] labelAccList = getTabAccessibilityLabels();
		// Tabs are added in array order, so a tab's index equals its array index and its position
		// for DayWeekMonthYear.
		for (int i = 0; i < titleList.length; i++) {
			TabLayout.Tab tab = tabLayout.newTab();
			tab.setText(titleList[i]);
			tab.setContentDescription(labelAccList[i]);
			tabLayout.addTab(tab);
		}

		tabSelectedListener = new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// The period is read back from the selected position using the same direction flag
				// that ordered the tabs. Then the text updates and the listener is notified.
				selectedPeriod = DayWeekMonthYear.get(tabLayout.getSelectedTabPosition(), yearFirst);
				updateDateText(selectedPeriod);
				notifyPeriodSelected(selectedPeriod);
			}
		};

		// The selected period comes from the arguments read in onCreate, or, when the retained
		// fragment builds a new view, from the tab last selected.
		tabLayout.addOnTabSelectedListener(tabSelectedListener);
		//Select current filter tab
		selectTab(selectedPeriod.getPosition(yearFirst));
	}

	/**
	 * Updates the dateTextView text with the passed in {@link DayWeekMonthYear}; depends on locale settings
	 *
	 * @param period One of the four enumerated time periods the fragment supports.
	 */
	private void updateDateText(DayWeekMonthYear period) {
		//The final string to show under the tabs in the header
		String dateText;
		// Every range ends at the date captured in onCreate. The start dates come from DateUtil.
		switch (period) {
			case DAY:
				String today = DateUtil.formatDateOfType(getContext(), date, DateUtil.DateFormatType.LONG_WITHOUT_YEAR);
				dateText = today;
				dateTextView.setContentDescription(getString(R.string.wp_trackmyhealth_acc_display_range_today, dateText));
				break;
			case WEEK:
				DateUtil.DateFormatType lastWeekType = DateUtil.DateFormatType.LONG_WITHOUT_YEAR;
				Date startOfLastWeek = DateUtil.startOfLastWeek();

				// A week starting in an earlier year shows the year on both ends, so the range
				// cannot be misread.
				if (!DateUtil.isInCurrentYear(startOfLastWeek)) {
					lastWeekType = DateUtil.DateFormatType.LONG;
				}

				String fromWeekdate = DateUtil.formatDateOfType(getContext(), startOfLastWeek, lastWeekType);
				String toWeekdate = DateUtil.formatDateOfType(getContext(), date, lastWeekType);
				dateText = getString(R.string.wp_day_week_month_year_from_to, fromWeekdate, toWeekdate);
				dateTextView.setContentDescription(getString(R.string.wp_trackmyhealth_acc_display_range, fromWeekdate, toWeekdate));
				break;
			case MONTH:
				DateUtil.DateFormatType lastMonthType = DateUtil.DateFormatType.LONG_WITHOUT_YEAR;
				Date startOfLastMonth = DateUtil.startOfLastMonth();

				if (!DateUtil.isInCurrentYear(startOfLastMonth)) {
					lastMonthType = DateUtil.DateFormatType.LONG;
				}

				String fromDate = DateUtil.formatDateOfType(getContext(), startOfLastMonth, lastMonthType);
				String toDate = DateUtil.formatDateOfType(getContext(), date, lastMonthType);
				dateText = getString(R.string.wp_day_week_month_year_from_to, fromDate, toDate);
				dateTextView.setContentDescription(getString(R.string.wp_trackmyhealth_acc_display_range, fromDate, toDate));
				break;
			case YEAR:
			default:
				// The year range always includes the year, since its start is always in an earlier
				// year.
				String startOfLastYear = DateUtil.formatDateOfType(getContext(), DateUtil.startOfLastYear(), DateUtil.DateFormatType.LONG);
				String startDate = DateUtil.formatDateOfType(getContext(), date, DateUtil.DateFormatType.LONG);
				dateText = getString(R.string.wp_day_week_month_year_from_to, startOfLastYear, startDate);
				dateTextView.setContentDescription(getString(R.string.wp_trackmyhealth_acc_display_range, startOfLastYear, startDate));
				break;
		}

		//Update header
		dateTextView.setText(dateText);
		dateTextView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof DayWeekMonthYearListener) {
			this.listener = (DayWeekMonthYearListener) context;
		} else {
			throw new ClassCastException(context.toString() + " must implement " + DayWeekMonthYearListener.class.getName());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is retained, so date and selectedPeriod survive configuration changes. As a
		// result, date stays at the moment of first creation.
		setRetainInstance(true);
		yearFirst = LocaleUtil.isRightToLeft(getContext());

		Bundle args = getArguments();
		if (args != null) {
			int position = args.getInt(ARG_DEFAULT_WHICH);
			selectedPeriod = DayWeekMonthYear.get(position, args.getBoolean(ARG_YEAR_FIRST, yearFirst));
		}
		date = new Date();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.wp_day_week_month_year, container, false);

		dateTextView = fragmentView.findViewById(R.id.wp_day_week_month_year_text);

		// The first text shows the period of tab 0 in this direction. setupTabs then selects the
		// stored period.
		DayWeekMonthYear dayWeekMonthYear = yearFirst ? DayWeekMonthYear.YEAR : DayWeekMonthYear.DAY;

		//Set default time period
		updateDateText(dayWeekMonthYear);

		tabLayout = fragmentView.findViewById(R.id.wp_day_week_month_year_tablayout);
		setupTabs();
		IPETheme theme = ContextProvider.getTheme();
		if (theme != null) {
			dateTextView.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TAB_BAR_SELECTED_ITEM_COLOR));
		}

		return fragmentView;
	}

	@Override
	public void onDestroyView() {
		// This pairs with the registration in setupTabs. Each new view registers a fresh listener.
		tabLayout.removeOnTabSelectedListener(tabSelectedListener);
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.listener = null;
	}

	/**
	 * Select a tab (in 0-based order) within the fragment
	 * @param tabId The 0-based index of the tab to be selected
	 */
	public void selectTab(int tabId) {
		// This does nothing until onCreateView has built the tabs.
		if (tabLayout != null) {
			tabLayout.getTabAt(tabId).select();
		}
	}

	/**
	 * A listener that is used to update any listeners when the current time interval is changed.
	 */
	public interface DayWeekMonthYearListener {
		void onPeriodSelected(DayWeekMonthYear period);
	}
}
