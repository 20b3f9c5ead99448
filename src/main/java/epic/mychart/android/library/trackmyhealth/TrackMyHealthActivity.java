/*
 * Hosts the track-my-health screens in one fragment container: a flowsheet list first, then a
 * detail fragment that takes its place when openFlowsheet is called. Both prepareContent and
 * openFlowsheet look fragments up by tag first, so an instance the FragmentManager already holds
 * is reused instead of being added twice. Date picks and period selections are forwarded to the
 * detail fragment only while it is added. When the activity finishes, onPause removes both
 * fragments and onDestroy clears the flowsheet data kept in Session.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.DayWeekMonthYear;
import epic.mychart.android.library.fragments.DatePickerFragment;
import epic.mychart.android.library.fragments.DayWeekMonthYearFragment;
import epic.mychart.android.library.googlefit.GoogleFitInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;

import java.util.Calendar;
import java.util.HashMap;

public class TrackMyHealthActivity extends TitledMyChartActivity implements FlowsheetListFragment.Navigator,
		DayWeekMonthYearFragment.DayWeekMonthYearListener, DatePickerFragment.DatePickerListener {
	/**
	 * Null until set up; openFlowsheet sets the list reference back to null once the detail
	 * fragment replaces it.
	 */
	private FlowsheetListFragment flowsheetListFragment;
	private FlowsheetDetailFragment flowsheetDetailFragment;

	private FrameLayout fragmentContainer;

	public static Intent createIntent(Context context) {
		// Returns null when patient-entered flowsheets are off, so callers must check the result
		// before starting it.
		return FlowsheetTasks.isPatientEnteredFlowsheetsEnabled() ? new Intent(context, BaseFeatureType.TRACK_MY_HEALTH.getActivityClass()) : null;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.wp_general_fragment_container;
	}

	@Override
	protected void prepareContent() {
		fragmentContainer = findViewById(R.id.wp_general_fragment_container);

		setTitle(BaseFeatureType.TRACK_MY_HEALTH.getName(this));

		FragmentManager fragmentManager = getSupportFragmentManager();

		flowsheetListFragment = (FlowsheetListFragment) fragmentManager.findFragmentByTag(TAG_FLOWSHEET_LIST);
		if (flowsheetListFragment == null) {
			flowsheetListFragment = FlowsheetListFragment.newInstance();
		}
		// A list fragment that is already attached is left as it is.
		if (!flowsheetListFragment.isAdded()) {
			//only add the list when the detail fragment isn't already shown.
			flowsheetDetailFragment = (FlowsheetDetailFragment) fragmentManager.findFragmentByTag(TAG_FLOWSHEET_DETAIL);
			// If a detail fragment is already attached, the list is not added, so the detail
			// screen stays shown; the reference kept here lets the date and period callbacks reach
			// it.
			if (flowsheetDetailFragment == null || !flowsheetDetailFragment.isAdded()) {
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.add(R.id.wp_general_fragment_container, flowsheetListFragment, TAG_FLOWSHEET_LIST);
				fragmentTransaction.commitAllowingStateLoss();
			}
		}
	}

	@Override
	protected boolean hasSession() {
		return false;
	}

	@Override
	protected boolean isSessionRequired() {
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		//clear the cached flowsheet data once the activity is finishing.
		if (isFinishing()) {
			Session.clearFlowsheetData();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// The fragments are removed only when the activity is finishing, not on an ordinary pause,
		// and each is removed in its own transaction.
		if (isFinishing()) {
			if (flowsheetListFragment != null) {
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.remove(flowsheetListFragment);
				fragmentTransaction.commitAllowingStateLoss();
			}

			if (flowsheetDetailFragment != null) {
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.remove(flowsheetDetailFragment);
				fragmentTransaction.commitAllowingStateLoss();
			}
		}

	}

	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
		super.onOffsetChanged(appBarLayout, verticalOffset);

		// The bottom margin is the app bar's height plus its vertical offset, which is zero or
		// negative; for example, a 200px bar scrolled up by 80 gives a 120px margin.
		if (fragmentContainer != null && appBarLayout!= null) {
			((ViewGroup.MarginLayoutParams) (fragmentContainer.getLayoutParams()))
					.setMargins(0, 0, 0, appBarLayout.getMeasuredHeight() + verticalOffset);
			fragmentContainer.requestLayout();
		}
	}

	//start up is in prepareContent above, loadContent does nothing.
	@Override
	protected void loadContent() {
	}

	@Override
	protected void showSignIn() {
	}

	@Override
	protected void saveState(Bundle outState) {
	}

	@Override
	protected Object getActivityData() {
		return null;
	}

	@Override
	protected void onRestoreState(Bundle savedInstanceState) {
	}

	@Override
	protected boolean handleRestoredData(Object data) {
		return false;
	}

	@Override
	public boolean onDatePicked(DatePickerFragment fragment, int year, int month, int day) {
		// Month is zero-based as Calendar expects, so 0 is accepted, while year and day must be
		// positive; true is returned even when the pick is ignored.
		if (year > 0 && month >=0 && day > 0) {
			if (flowsheetDetailFragment != null && flowsheetDetailFragment.isAdded()) {
				Calendar calendar = Calendar.getInstance(LocaleUtil.getCurrentLocale());
				// Only the date fields change, so the calendar keeps the current time of day.
				calendar.set(year, month, day);

				flowsheetDetailFragment.onDateSelected(calendar.getTime());
			}
		}

		return true;
	}

	@Override
	public void onDatePickerCancelled() {
	}

	@Override
	public void onPeriodSelected(DayWeekMonthYear data) {
		if (flowsheetDetailFragment != null && flowsheetDetailFragment.isAdded()) {
			flowsheetDetailFragment.onYearChanged(data);
		}
	}

	@Override
	public void openFlowsheet(Flowsheet flowsheet,
							  GoogleFitInfo googleFitInfo,
							  HashMap<Integer, String> rowNames,
							  HashMap<Integer, Integer> rowMinMax,
							  HashMap<Integer, String> rowLinks,
							  boolean isEditable) {
		setTitle(flowsheet.getName());

		FragmentManager fragmentManager = getSupportFragmentManager();

		flowsheetDetailFragment = (FlowsheetDetailFragment) fragmentManager.findFragmentByTag(TAG_FLOWSHEET_DETAIL);
		// An existing detail fragment found under the tag is reused, and the flowsheet and maps
		// passed in are then not applied to it.
		if (flowsheetDetailFragment == null) {
			flowsheetDetailFragment = FlowsheetDetailFragment.newInstance(flowsheet, googleFitInfo, rowNames, rowMinMax, rowLinks, isEditable);
		}

		if (!flowsheetDetailFragment.isAdded()) {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// The replace removes the list fragment from the container, and the detail fragment
			// takes its place.
			fragmentTransaction.replace(R.id.wp_general_fragment_container, flowsheetDetailFragment, TAG_FLOWSHEET_DETAIL);
			fragmentTransaction.commitAllowingStateLoss();
		}

		// With this reference cleared, onPause no longer tries to remove the list when the
		// activity finishes.
		flowsheetListFragment = null;
	}

	private static final String TAG_FLOWSHEET_LIST = "TrackMyHealthActivity#TAG_FLOWSHEET_LIST";
	private static final String TAG_FLOWSHEET_DETAIL = "TrackMyHealthActivity#TAG_FLOWSHEET_DETAIL";
}
