/*
 * Hosts AddFlowsheetReadingsFragment so the user can add or edit flowsheet readings, and passes
 * picker and dialog callbacks on to it. onCreate reads the flowsheet, date, row-reading map,
 * read-only flag and an optional "id" query parameter from the intent. prepareContent then picks
 * the title and either reuses the fragment already in the container or builds a new one. When the
 * fragment reports that saving is done, through a toast or a dismissed dialog, the activity sends
 * a local refresh broadcast, sets RESULT_OK and finishes. Pressing back with unsaved changes first
 * asks whether to save or discard them.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.fragments.DatePickerFragment;
import epic.mychart.android.library.fragments.TimePickerFragment;
import epic.mychart.android.library.utilities.DeviceUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class AddFlowsheetReadingsActivity extends TitledMyChartActivity implements DatePickerFragment.DatePickerListener, TimePickerFragment.TimePickerListener, AddFlowsheetReadingsFragment.AddReadingsListener {

    /**
     * These keys are shared by the intent factories below and by onCreate, which reads them back.
     */
    protected static final String EXTRA_FLOWSHEET = "epic.mychart.android.library.trackmyhealth.AddFlowsheetReadingsActivity#EXTRA_FLOWSHEET";
    protected static final String EXTRA_DATE = "epic.mychart.android.library.trackmyhealth.AddFlowsheetReadingsActivity#EXTRA_DATE";
    protected static final String EXTRA_ROW_ID_READING_MAP = "epic.mychart.android.library.trackmyhealth.AddFlowsheetReadingsActivity#EXTRA_ROW_ID_READING_MAP";
    protected static final String EXTRA_ROW_READONLY = "epic.mychart.android.library.trackmyhealth.AddFlowsheetReadingsActivity#EXTRA_ROW_READONLY";

    private AddFlowsheetReadingsFragment readingsFragment;

    private Flowsheet flowsheet;
    private long dateMillis;
    private HashMap<String, FlowsheetReading> rowReadings;
    private boolean readOnly;

    private boolean hasRowId = false;
    private String rowId;

    /**
     * The reading map is stored only when it is non-empty, so an empty map behaves like no map and
     * gives the "add" title. The date must be non-null because getTime is called on it.
     */
    public static Intent createIntentWithReadings(Context context, Flowsheet flowsheet, Date date, HashMap<String, FlowsheetReading> rowReadings, boolean readOnly){
        Intent intent = new Intent(context, AddFlowsheetReadingsActivity.class);
        intent.putExtra(EXTRA_FLOWSHEET, flowsheet);
        intent.putExtra(EXTRA_DATE, date.getTime());
        if(rowReadings != null && !rowReadings.isEmpty()) {
            intent.putExtra(EXTRA_ROW_ID_READING_MAP, rowReadings);
        }
        intent.putExtra(EXTRA_ROW_READONLY, readOnly);
        return intent;
    }

    /**
     * No date is stored here, so dateMillis reads as -1. createReadingsFragment then falls back to
     * the flowsheet-only fragment unless a row id query parameter is present.
     */
    public static Intent createIntent(Context context, Flowsheet flowsheet){
        Intent intent = new Intent(context, AddFlowsheetReadingsActivity.class);
        intent.putExtra(EXTRA_FLOWSHEET, flowsheet);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DeviceUtil.shouldLockPortrait(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Intent extras = getIntent();
        flowsheet = extras.getParcelableExtra(EXTRA_FLOWSHEET);
        // -1 marks a missing date. createReadingsFragment treats any value of 0 or less as "no
        // date".
        dateMillis = extras.getLongExtra(EXTRA_DATE, -1);
        // The cast is unchecked. The result is null when no map was put in the intent.
        rowReadings = (HashMap<String, FlowsheetReading>)extras.getSerializableExtra(EXTRA_ROW_ID_READING_MAP);
        readOnly = extras.getBooleanExtra(EXTRA_ROW_READONLY, false);


        ArrayList<Parameter> queryParams = extras.getParcelableArrayListExtra("queryparameters");
        if (queryParams != null && !queryParams.isEmpty()) {
            // Names are compared ignoring case, and the last match wins. For example, parameters
            // [ID=5, id=7] leave rowId as "7".
            for (Parameter param : queryParams) {
                if (param.getName().equalsIgnoreCase("id")) {
                    rowId = param.getValue();
                }
            }

            // An id that is present but empty does not count as a row id.
            if (rowId != null && !rowId.isEmpty()){
                hasRowId = true;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The fragment is removed only when the activity is really finishing, not on a plain
        // pause. commitAllowingStateLoss lets the removal go through even after state has been
        // saved.
        if (isFinishing()) {
            if (readingsFragment != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(readingsFragment);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * The screen works without a sign-in session. hasSession and isSessionRequired return false,
     * and loadContent and showSignIn do nothing.
     */
    @Override
    protected boolean hasSession() {
        return false;
    }

    @Override
    protected void loadContent() {
    }

    @Override
    protected void showSignIn() {
    }

    @Override
    protected boolean isSessionRequired() {
        return false;
    }

    /**
     * No activity state is saved. The fields are read again from the intent in onCreate, and
     * prepareContent gets the fragment back from the fragment manager.
     */
    @Override
    protected void saveState(Bundle outState) {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected Object getActivityData() {
        return null;
    }

    @Override
    protected boolean handleRestoredData(Object activityData) {
        return false;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_general_fragment_container;
    }

    /**
     * The fragment type is chosen in priority order: a row id, then a positive date, then the
     * flowsheet alone. For example, with no id and dateMillis of -1, the flowsheet-only fragment
     * is built.
     */
    private AddFlowsheetReadingsFragment createReadingsFragment() {
        if(hasRowId) {
            return AddFlowsheetReadingsFragment.newInstanceForEpisode(rowId);
        }
        else if (dateMillis > 0) {
            return AddFlowsheetReadingsFragment.newInstance(flowsheet, new Date(dateMillis), rowReadings, readOnly);
        }

        return AddFlowsheetReadingsFragment.newInstanceForFlowsheet(flowsheet);
    }

    @Override
    protected void prepareContent() {
        final boolean isEditing = rowReadings != null && !rowReadings.isEmpty();
        // Editing, meaning a non-empty reading map, uses the edit title, or its read-only form
        // when readOnly is set. Otherwise the add title is used.
        int title = isEditing ? (readOnly ? R.string.wp_flowsheet_edit_readings_title_readonly : R.string.wp_flowsheet_edit_readings_title) : R.string.wp_flowsheet_add_readings_title;
        setTitle(title);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // After the activity is recreated, the fragment already in the container is reused, so a
        // second copy is not added.
        readingsFragment = (AddFlowsheetReadingsFragment) fragmentManager.findFragmentById(R.id.wp_general_fragment_container);
        if (readingsFragment == null) {
            readingsFragment = createReadingsFragment();
        }

        if (!readingsFragment.isAdded()) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.wp_general_fragment_container, readingsFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void broadcastRefresh() {
        // Local receivers listening for this action string are told to refresh.
        Intent intent = new Intent("MyChartWebViewFragmentManager.ACTION_REFRESH");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public boolean onDatePicked(DatePickerFragment fragment, int year, int month, int day) {
        // month follows Calendar's zero-based months, so 0 (January) is accepted. Only the date
        // fields are set, so the calendar keeps the current time of day. The method returns true
        // whether or not the date was passed on.
        if (year > 0 && month >= 0 && day > 0 && readingsFragment != null && readingsFragment.isAdded()) {
            Calendar calendar = Calendar.getInstance(LocaleUtil.getLocale());
            calendar.set(year, month, day);
            readingsFragment.onDatePicked(calendar.getTime());
        }
        return true;
    }

    /**
     * One of the two paths that close the screen after the fragment finishes saving.
     */
    @Override
    public void onToastShown(){
        broadcastRefresh();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onDatePickerCancelled(){
        if (readingsFragment != null && readingsFragment.isAdded()) {
            readingsFragment.restoreLocale();
        }
    }

    @Override
    public void onDismissed(boolean willShowDialog) {
        if (readingsFragment != null && readingsFragment.isAdded()) {
            readingsFragment.restoreFocusAfterPicker(willShowDialog);
        }
    }

    @Override
    public void onDialogDismissed() {
        broadcastRefresh();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onTimeSelected(TimePickerFragment fragment, int hour, int minute) {
        // Midnight, 0:00, passes the check. Negative values are dropped silently.
        if ((hour >= 0) && (minute >= 0) && readingsFragment != null && readingsFragment.isAdded()) {
            readingsFragment.onTimePicked(hour, minute);
        }
        return true;
    }

    /**
     * Nothing happens on failure, so the activity stays open for another try.
     */
    @Override
    public void onAddReadingFailed() {

    }

    @Override
    public void onBackPressed() {
        // The prompt appears only when an attached fragment reports unsaved changes. Discard goes
        // back normally, Save asks the fragment to save, and dismissing the prompt keeps the user
        // on the screen.
        if (readingsFragment != null && readingsFragment.isAdded() && readingsFragment.hasUnsavedChanges()) {
            DialogHelper.createConfirmDialog(this, 0, R.string.wp_flowsheet_unsaved_changes, R.string.wp_flowsheet_unsaved_changes_save, R.string.wp_flowsheet_unsaved_changes_discard, new DialogHelper.YesNoListener() {
                @Override
                public void onNegativeClick(DialogInterface dialog, int which) {
                    // discard changes
                    AddFlowsheetReadingsActivity.super.onBackPressed();
                }

                @Override
                public void onPositiveClick(DialogInterface dialog, int which) {
                    // save changes
                    readingsFragment.onSaveClicked();
                }

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // do not exit
                }
            });
        } else {
            super.onBackPressed();
        }
    }
}
