/*
 * Wraps a date picker dialog that reports the chosen year, month and day to a hosting activity
 * implementing DatePickerListener. The constructor sets the defaults, using today in the chosen
 * time zone for any negative part. onCreateDialog seeds the selection with them, onDateChanged
 * tracks each change, and the buttons report either the selection or -1 values. Optional title,
 * message and button texts are set through setters before showing. onSaveInstanceState writes out
 * every piece of state and onCreate reads it back, so a recreated dialog shows the same date,
 * limits and texts.
 */
package epic.mychart.android.library.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.DatePickerDialogBuilder;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.Calendar;
import java.util.TimeZone;

public class DatePickerFragment extends DialogFragment implements
        DatePicker.OnDateChangedListener,
        DialogInterface.OnClickListener
{
    private DatePickerListener listener;

    /**
     * No-argument form used when the system recreates the fragment: -1 parts mean today, all dates
     * are allowed and the default time zone applies, and saved state then overrides these in
     * onCreate.
     */
    public DatePickerFragment()
    {
        this(-1, -1, -1, AllowedDateType.All, null);
    }

    public DatePickerFragment(int defaultYear, int defaultMonth, int defaultDay, AllowedDateType allowedDateType, TimeZone timeZone)
    {
        this.allowedDateType = allowedDateType;

        // A null zone falls back to the device default, so timeZone is non-null afterwards;
        // onSaveInstanceState depends on that when it calls getID.
        this.timeZone = timeZone == null ? TimeZone.getDefault() : timeZone;

        // Defer to current values for all values not set
        if (defaultYear < 0 || defaultMonth < 0 || defaultDay < 0)
        {
            Calendar now = Calendar.getInstance(this.timeZone, LocaleUtil.getCurrentLocale());
            this.defaultYear = defaultYear < 0 ? now.get(Calendar.YEAR) : defaultYear;
            this.defaultMonth = defaultMonth < 0 ? now.get(Calendar.MONTH) : defaultMonth;
            this.defaultDay = defaultDay < 0 ? now.get(Calendar.DAY_OF_MONTH) : defaultDay;
        }
        else
        {
            this.defaultYear = defaultYear;
            this.defaultMonth = defaultMonth;
            this.defaultDay = defaultDay;
        }
    }

    private int defaultYear;
    private int defaultMonth;
    private int defaultDay;

    private TimeZone timeZone;
    private AllowedDateType allowedDateType;

    /**
     * The current picker selection: reported by the positive button and saved across recreation.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;

    private CharSequence message;
    private CharSequence title;

    private CharSequence acceptButtonText;
    private CharSequence rejectButtonText;

    /**
     * Fixed at Cancel, so onDismiss takes the cancellation branch whenever a listener is attached.
     */
    private final DismissType dismissType = DismissType.Cancel;
    private enum DismissType
    {
        Select, LeaveUnspecified, Cancel
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; each key must match in both places,
     * or the restored value comes back as the Bundle default.
     */
    private static final String SELECTED_DAY_KEY = "epic.mychart.android.library.fragments.WPDatePickerFragment#selectedDay";
    private static final String SELECTED_MONTH_KEY = "epic.mychart.android.library.fragments.WPDatePickerFragment#selectedMonth";
    private static final String SELECTED_YEAR_KEY = "epic.mychart.android.library.fragments.WPDatePickerFragment#selectedYear";
    private static final String TIME_ZONE_KEY = "epic.mychart.android.library.fragments.WPDatePickerFragment#tz";
    private static final String ALLOWED_TYPE_KEY = "epic.mychart.android.library.fragments.WPDatePickerFragment#allowedType";
    private static final String TITLE_KEY = "epic.mychart.android.library.fragments.WPDatePickerFragment#title";
    private static final String ACCEPT_BUTTON_TEXT_KEY = "epic.mychart.android.library.fragments.WPDatePickerFragment#acceptButton";
    private static final String REJECT_BUTTON_TEXT_KEY = "epic.mychart.android.library.fragments.WPDatePickerFragment#rejectButton";
    private static final String MESSAGE_KEY = "epic.mychart.android.library.fragments.WPDatePickerFragment#message";
    private static final String DEFAULT_DAY_KEY = "epic.mychart.android.library.fragments.WPDatePickerFragment#defaultDay";
    private static final String DEFAULT_MONTH_KEY = "epic.mychart.android.library.fragments.WPDatePickerFragment#defaultMonth";
    private static final String DEFAULT_YEAR_KEY = "epic.mychart.android.library.fragments.WPDatePickerFragment#defaultYear";

    public enum AllowedDateType
    {
        All,
        Past,
        Future
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // The cast fails for a host that does not implement the listener, and it is rethrown
            // with a message naming the missing interface.
            listener = (DatePickerListener)activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " does not implement " + DatePickerListener.class.getName());
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (which)
        {
            case DialogInterface.BUTTON_NEGATIVE:
                if (listener != null)
                {
                    // The negative button reports -1 for year, month and day, the same values the
                    // constructor treats as unset.
                    listener.onDatePicked(this, -1, -1, -1);
                }
                break;
            case DialogInterface.BUTTON_POSITIVE:
                if (listener != null)
                {
                    // Reports the tracked selection, which onCreateDialog seeds with the default,
                    // so pressing the button without touching the picker returns the default date.
                    listener.onDatePicked(this, selectedYear, selectedMonth, selectedDay);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Restores everything onSaveInstanceState wrote; on first creation the constructor values
        // stand. An unknown zone ID makes TimeZone.getTimeZone return GMT.
        if (savedInstanceState != null)
        {
            defaultYear = savedInstanceState.getInt(DEFAULT_YEAR_KEY);
            defaultMonth = savedInstanceState.getInt(DEFAULT_MONTH_KEY);
            defaultDay = savedInstanceState.getInt(DEFAULT_DAY_KEY);
            allowedDateType = AllowedDateType.valueOf(savedInstanceState.getString(ALLOWED_TYPE_KEY));
            timeZone = TimeZone.getTimeZone(savedInstanceState.getString(TIME_ZONE_KEY));

            message = savedInstanceState.getCharSequence(MESSAGE_KEY);
            title = savedInstanceState.getCharSequence(TITLE_KEY);
            acceptButtonText = savedInstanceState.getCharSequence(ACCEPT_BUTTON_TEXT_KEY);
            rejectButtonText = savedInstanceState.getCharSequence(REJECT_BUTTON_TEXT_KEY);
            selectedYear = savedInstanceState.getInt(SELECTED_YEAR_KEY);
            selectedMonth = savedInstanceState.getInt(SELECTED_MONTH_KEY);
            selectedDay = savedInstanceState.getInt(SELECTED_DAY_KEY);
        }
    }

    @Override
    public void onDateChanged(DatePicker datePicker, int year, int month, int dayOfMonth)
    {
        selectedYear = year;
        selectedMonth = month;
        selectedDay = dayOfMonth;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface)
    {
        super.onDismiss(dialogInterface);

        if (listener != null)
        {
            if (dismissType == DismissType.LeaveUnspecified)
            {
                listener.onDatePicked(this, -1, -1, -1);
            }
            else if (dismissType == DismissType.Cancel)
            {
                listener.onDatePickerCancelled();
            }
            // Done regardless; listener will be restored when onAttach is called.
            listener = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Record values used to initialize the dialog
        outState.putInt(DEFAULT_YEAR_KEY, defaultYear);
        outState.putInt(DEFAULT_MONTH_KEY, defaultMonth);
        outState.putInt(DEFAULT_DAY_KEY, defaultDay);

        // The time zone is stored by ID and the allowed type by enum name, the forms that onCreate
        // parses back.
        outState.putString(TIME_ZONE_KEY, timeZone.getID());
        outState.putCharSequence(MESSAGE_KEY, message);
        outState.putString(ALLOWED_TYPE_KEY, allowedDateType.name());
        outState.putCharSequence(TITLE_KEY, title);
        outState.putCharSequence(ACCEPT_BUTTON_TEXT_KEY, acceptButtonText);
        outState.putCharSequence(REJECT_BUTTON_TEXT_KEY, rejectButtonText);

        // Saving the selection lets onCreateDialog reopen on the user's last pick rather than the
        // default after recreation.
        outState.putInt(SELECTED_YEAR_KEY, selectedYear);
        outState.putInt(SELECTED_MONTH_KEY, selectedMonth);
        outState.putInt(SELECTED_DAY_KEY, selectedDay);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        DatePickerDialogBuilder builder = new DatePickerDialogBuilder(getActivity());

        // Create a calendar with the specified date
        Calendar c = Calendar.getInstance(timeZone, LocaleUtil.getCurrentLocale());
        // clear resets every field, including the time of day, so the calendar holds midnight of
        // the selected date in timeZone.
        c.clear();

        // Selection starts at the default date so Done returns it even if the user never changes
        // the date; after recreation the saved selection is kept.
        if (savedInstanceState == null)
        {
            selectedYear = defaultYear;
            selectedMonth = defaultMonth;
            selectedDay = defaultDay;
        }
        // Calendar is lenient by default, so an out-of-range day rolls forward; for example, month
        // 1 with day 30 becomes early March.
        c.set(selectedYear, selectedMonth, selectedDay);
        builder.setSelectedDate(c);

        // Set dialog-specific options
        if (!StringUtilities.isEmpty(message)) {
            builder.setMessage(message);
        }

        // Fill optional button values with defaults
        CharSequence rejectButtonText = this.rejectButtonText;
        CharSequence acceptButtonText = this.acceptButtonText;
        if (StringUtilities.isEmpty(rejectButtonText))
        {
            rejectButtonText = getString(R.string.wp_datetimepicker_buttonLeaveUnspecified);
        }
        if (StringUtilities.isEmpty(acceptButtonText))
        {
            acceptButtonText = getString(R.string.wp_generic_done);
        }

        // Add listeners
        builder.setNegativeButton(rejectButtonText, this);
        builder.setPositiveButton(acceptButtonText, this);
        if (!StringUtilities.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setOnDismissListener(this);
        builder.setOnDateChangedListener(this);

        // Set maximum and minimum dates
        Calendar now = Calendar.getInstance(timeZone, LocaleUtil.getCurrentLocale());
        switch (allowedDateType)
        {
            case Past:
                builder.setMaxDate(now);
                break;
            case Future:
                builder.setMinDate(now);
                break;
            case All:
                break;
        }

        return builder.create();
    }

    public void setAcceptButtonText(CharSequence text)
    {
        acceptButtonText = text;
    }

    public void setMessage(CharSequence text)
    {
        message = text;
    }

    public void setRejectButtonText(CharSequence text)
    {
        rejectButtonText = text;
    }

    public void setTitle(CharSequence title)
    {
        this.title = title;
    }

    public interface DatePickerListener
    {
        /**
         * month uses Calendar's zero-based numbering. All three values are -1 when the user leaves
         * the date unspecified.
         */
        boolean onDatePicked(DatePickerFragment sender, int year, int month, int dayOfMonth);

        /**
         * Called from onDismiss when the dialog closes while a listener is attached.
         */
        void onDatePickerCancelled();
    }
}
