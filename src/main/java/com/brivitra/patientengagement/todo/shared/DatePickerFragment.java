package com.brivitra.patientengagement.todo.shared;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Dialog fragment that reports the chosen date, or a request to leave it unset, to its target
 * fragment.
 */
public class DatePickerFragment extends DialogFragment
        implements DatePicker.OnDateChangedListener, DialogInterface.OnClickListener {
    private DatePickerDialogListener listener;

    // Range of allowed dates for selection.
    private AllowedDateType allowedDateType;

    // If the date picker doesn't have a default date, use the current date.
    private int defaultYear;
    private int defaultMonth;
    private int defaultDay;
    private TimeZone timeZone;

    // UI Properties
    private CharSequence message;
    private CharSequence title;
    private CharSequence acceptButtonText;
    private CharSequence rejectButtonText;

    // Tracks the date the user has selected.
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;

    private enum DismissType {
        /**
         * The user selected a date.
         */
        Select,

        /**
         * The date picker was dismissed without setting a date.
         */
        LeaveUnspecified,

        /**
         * The date picker dialog was dismissed.
         */
        Cancel
    }

    ;

    // The way the dialog is dismissed.
    private DismissType dismissType = DismissType.Cancel;

    private static final String KEY_DEFAULT_YEAR = "epic.mychart.android.library.fragments.WPDatePickerFragment#_defaultYear";
    private static final String KEY_DEFAULT_MONTH = "epic.mychart.android.library.fragments.WPDatePickerFragment#_defaultMonth";
    private static final String KEY_DEFAULT_DAY = "epic.mychart.android.library.fragments.WPDatePickerFragment#_defaultDay";
    private static final String KEY_ALLOWED_DATE_TYPE = "epic.mychart.android.library.fragments.WPDatePickerFragment#_allowedDateType";
    private static final String KEY_TIME_ZONE = "epic.mychart.android.library.fragments.WPDatePickerFragment#_tz";
    private static final String KEY_MESSAGE = "epic.mychart.android.library.fragments.WPDatePickerFragment#_message";
    private static final String KEY_TITLE = "epic.mychart.android.library.fragments.WPDatePickerFragment#_title";
    private static final String KEY_ACCEPT_BUTTON = "epic.mychart.android.library.fragments.WPDatePickerFragment#_acceptButton";
    private static final String KEY_REJECT_BUTTON = "epic.mychart.android.library.fragments.WPDatePickerFragment#_rejectButton";

    private static final String KEY_SELECTED_YEAR = "epic.mychart.android.library.fragments.WPDatePickerFragment#_selectedYear";
    private static final String KEY_SELECTED_MONTH = "epic.mychart.android.library.fragments.WPDatePickerFragment#_selectedMonth";
    private static final String KEY_SELECTED_DAY = "epic.mychart.android.library.fragments.WPDatePickerFragment#_selectedDay";

    /**
     * Record of types of dates that can be selected.
     */
    public enum AllowedDateType {
        /**
         * The user can select any date
         */
        All,

        /**
         * The user can only select today or earlier
         */
        Past,

        /**
         * The user can only select today or later
         */
        Future
    }

    /**
     * Listener for callbacks from the date picker.
     */
    public interface DatePickerDialogListener {
        /**
         * Called when a date has been updated.
         *
         * @param fragment The DatePickerFragment.
         * @param year     The new year.
         * @param month    The new month.
         * @param day      The new day.
         */
        boolean onDateSet(DatePickerFragment fragment, int year, int month, int day);

        /**
         * Notifies the listener that the user cancelled the date picker.
         */
        void onDatePickerCancelled();
    }

    /**
     * Constructor.
     *
     * @param year            Default year for DatePicker, < 0 to use current year.
     * @param month           Default month for DatePicker (Note: 0-based, so January is 0), < 0 to use current month.
     * @param day             Default day for DatePicker, < 0 to use current day.
     * @param allowedDateType Range of allowed dates for selection.
     * @param timeZone        Timezone for selectable dates.
     */
    public DatePickerFragment(int year, int month, int day, AllowedDateType allowedDateType, TimeZone timeZone) {
        this.allowedDateType = allowedDateType;
        // A null time zone falls back to the device default, and that fallback is what gets saved
        // and restored.
        this.timeZone = (timeZone != null) ? timeZone : TimeZone.getDefault();

        // Each negative part is filled in on its own from today, e.g. year 2030 with month and day
        // -1 gives 2030 with today's month and day.
        if (year < 0 || month < 0 || day < 0) {
            final Calendar cal = Calendar.getInstance(this.timeZone, LocaleUtil.getMyChartLocale());
            defaultYear = (year < 0) ? cal.get(Calendar.YEAR) : year;
            defaultMonth = (month < 0) ? cal.get(Calendar.MONTH) : month;
            defaultDay = (day < 0) ? cal.get(Calendar.DAY_OF_MONTH) : day;
        } else {
            defaultYear = year;
            defaultMonth = month;
            defaultDay = day;
        }
    }

    /**
     * Default constructor.
     */
    public DatePickerFragment() {
        // Used when the system recreates the fragment; onCreate then restores the real values from
        // the saved state.
        this(-1, -1, -1, AllowedDateType.All, null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        final Fragment targetFragment = getTargetFragment();
        // The listener comes from the target fragment, not from the host activity, so
        // setTargetFragment must be called before the dialog is shown.
        if (targetFragment instanceof DatePickerDialogListener) {
            listener = (DatePickerDialogListener) targetFragment;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + DatePickerDialogListener.class.getName());
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Month is 0-based, as in Calendar. The negative button sends -1 for year, month and day,
        // which the listener reads as "leave unspecified".
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                dismissType = DismissType.Select;
                if (listener != null) {
                    listener.onDateSet(this, selectedYear, selectedMonth,
                            selectedDay);
                }

                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // onDismiss sends the -1 values for this dismiss type.
                dismissType = DismissType.LeaveUnspecified;

                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            defaultYear = savedInstanceState.getInt(KEY_DEFAULT_YEAR);
            defaultMonth = savedInstanceState.getInt(KEY_DEFAULT_MONTH);
            defaultDay = savedInstanceState.getInt(KEY_DEFAULT_DAY);
            allowedDateType = AllowedDateType.valueOf(savedInstanceState.getString(KEY_ALLOWED_DATE_TYPE));
            // The time zone is saved by its ID and looked up again here.
            timeZone = TimeZone.getTimeZone(savedInstanceState.getString(KEY_TIME_ZONE));
            message = savedInstanceState.getCharSequence(KEY_MESSAGE);
            title = savedInstanceState.getCharSequence(KEY_TITLE);
            acceptButtonText = savedInstanceState.getCharSequence(KEY_ACCEPT_BUTTON);
            rejectButtonText = savedInstanceState.getCharSequence(KEY_REJECT_BUTTON);

            selectedYear = savedInstanceState.getInt(KEY_SELECTED_YEAR);
            selectedMonth = savedInstanceState.getInt(KEY_SELECTED_MONTH);
            selectedDay = savedInstanceState.getInt(KEY_SELECTED_DAY);
        }
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Keeps the latest picker value so the positive button reports what the user set, not the
        // default.
        selectedYear = year;
        selectedMonth = monthOfYear;
        selectedDay = dayOfMonth;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (listener != null) {
            // The listener is cleared after the first dismissal, so a second onDismiss call makes
            // no callback.
            if (dismissType == DismissType.LeaveUnspecified) {
                listener.onDateSet(this, -1, -1, -1);
            } else if (dismissType == DismissType.Cancel) {
                listener.onDatePickerCancelled();
            }

            // Unset so that the callbacks are only called once.
            listener = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(KEY_DEFAULT_YEAR, defaultYear);
        outState.putInt(KEY_DEFAULT_MONTH, defaultMonth);
        outState.putInt(KEY_DEFAULT_DAY, defaultDay);
        outState.putString(KEY_TIME_ZONE, timeZone.getID());
        outState.putCharSequence(KEY_MESSAGE, message);
        outState.putString(KEY_ALLOWED_DATE_TYPE, allowedDateType.name());
        outState.putCharSequence(KEY_TITLE, title);
        outState.putCharSequence(KEY_ACCEPT_BUTTON, acceptButtonText);
        outState.putCharSequence(KEY_REJECT_BUTTON, rejectButtonText);

        outState.putInt(KEY_SELECTED_YEAR, selectedYear);
        outState.putInt(KEY_SELECTED_MONTH, selectedMonth);
        outState.putInt(KEY_SELECTED_DAY, selectedDay);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DatePickerDialogBuilder dialogBuilder =
                new DatePickerDialogBuilder(getActivity());
        Calendar selectedDate = Calendar.getInstance(timeZone, LocaleUtil.getMyChartLocale());
        // clear() resets the time fields, so only the date part of the default is set.
        selectedDate.clear();
        selectedDate.set(defaultYear, defaultMonth, defaultDay);

        dialogBuilder.setCurrentDate(selectedDate);

        // The selection starts at the default, so pressing the positive button without changing
        // anything returns the default date. A recreated dialog keeps its restored selection.
        if (savedInstanceState == null) {
            selectedYear = defaultYear;
            selectedMonth = defaultMonth;
            selectedDay = defaultDay;
        }

        if (!StringUtils.isBlank(message)) {
            dialogBuilder.setMessage(message);
        }

        // Blank button text falls back to the library's "leave unspecified" and "done" strings.
        final CharSequence negativeButtonText =
                StringUtils.isBlank(rejectButtonText) ? getString(R.string.wp_datetimepicker_buttonLeaveUnspecified) :
                        rejectButtonText;
        final CharSequence positiveButtonText =
                StringUtils.isBlank(acceptButtonText) ? getString(R.string.wp_generic_done) :
                        acceptButtonText;

        dialogBuilder.setNegativeButton(negativeButtonText, this);
        dialogBuilder.setPositiveButton(positiveButtonText, this);

        if (!StringUtils.isBlank(title)) {
            dialogBuilder.setTitle(title);
        }

        dialogBuilder.setOnDismissListener(this);
        dialogBuilder.setOnDateChangedListener(this);

        // "now" is taken when the dialog is built, so the limit is today's date at that moment in
        // the fragment's time zone.
        Calendar now = Calendar.getInstance(timeZone, LocaleUtil.getMyChartLocale());
        switch (allowedDateType) {
            case Past:
                dialogBuilder.setMaxDate(now);
                break;
            case Future:
                dialogBuilder.setMinDate(now);
                break;
            default:
                break;
        }

        return dialogBuilder.create();
    }

    public void setRejectButtonText(CharSequence text) {
        rejectButtonText = text;
    }
}
