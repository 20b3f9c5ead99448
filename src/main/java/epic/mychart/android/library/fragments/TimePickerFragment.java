/*
 * Shows a time picker dialog built by TimePickerDialogBuilder and reports the user's choice to the
 * attaching Activity through TimePickerListener. newInstance stores hour, minute, time zone id and
 * allowed type in the arguments, which onCreate reads; once onDestroyView has emptied the
 * arguments, onCreate reads the saved state instead, which onSaveInstanceState fills with those
 * values plus the title, message and button texts given through the setters. onCreateDialog seeds
 * the selected time from the defaults and onTimeChanged keeps it current, so onClick can hand it
 * to the listener. onDismiss then reports whether accept was pressed and drops the listener.
 */
package epic.mychart.android.library.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.TimePickerDialogBuilder;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Fragment for displaying a time picker dialog
 */
public class TimePickerFragment extends DialogFragment implements DialogInterface.OnClickListener, TimePicker.OnTimeChangedListener {
    private static final String ARG_TIME_ZONE = "epic.mychart.android.library.fragments.WPTimePickerFragment#tz";
    private static final String ARG_DEFAULT_HOUR = "epic.mychart.android.library.fragments.WPTimePickerFragment#defaultHour";
    private static final String ARG_DEFAULT_MINUTE = "epic.mychart.android.library.fragments.WPTimePickerFragment#defaultMinute";
    private static final String ARG_ALLOWED_TYPE = "epic.mychart.android.library.fragments.WPTimePickerFragment#allowedType";
    private static final String ARG_TITLE = "epic.mychart.android.library.fragments.WPTimePickerFragment#title";
    private static final String ARG_MESSAGE = "epic.mychart.android.library.fragments.WPTimePickerFragment#message";

    private static final String ARG_REJECT_BUTTON_TEXT = "epic.mychart.android.library.fragments.WPTimePickerFragment#rejectButton";
    private static final String ARG_ACCEPT_BUTTON_TEXT = "epic.mychart.android.library.fragments.WPTimePickerFragment#acceptButton";

    private int defaultHour;
    private int defaultMinute;
    /**
     * -1 until onCreateDialog copies the default in; -1 is also what the reject button reports.
     */
    private int selectedHour = -1;
    private int selectedMinute = -1;
    private TimeZone timeZone;
    private AllowedTimeType allowedType;

    private TimePickerListener listener;

    /**
     * Set only by the positive button, and read in onDismiss to tell the listener whether a time
     * was accepted.
     */
    private boolean accepted;
    private CharSequence message;
    private CharSequence rejectButtonText;
    private CharSequence acceptButtonText;
    private CharSequence title;

    /**
     * A negative hour or minute means "use the current time" in the given zone, or in the device
     * zone when it is null; for example, hour 14 with minutes -1 at 09:37 gives 14:37. allowedType
     * must not be null, because its name is stored and turned back with valueOf in onCreate.
     */
    public static TimePickerFragment newInstance(final int hour, final int minutes, AllowedTimeType allowedType, TimeZone timeZone) {
        TimePickerFragment fragment = new TimePickerFragment();

        Bundle args = new Bundle();

        if (timeZone == null) {
            timeZone = TimeZone.getDefault();
        }

        args.putString(ARG_TIME_ZONE, timeZone.getID());

        // If either hour or minute no set, set it to current time in the given timezone.
        int initialHour = hour;
        int initialMinute = minutes;
        if (initialHour < 0 || initialMinute < 0) {
            Calendar now = Calendar.getInstance(timeZone, LocaleUtil.getLocale());
            if (initialHour < 0) {
                initialHour = now.get(Calendar.HOUR_OF_DAY);
            }
            if (initialMinute < 0) {
                initialMinute = now.get(Calendar.MINUTE);
            }
        }

        args.putInt(ARG_DEFAULT_HOUR, initialHour);
        args.putInt(ARG_DEFAULT_MINUTE, initialMinute);
        args.putString(ARG_ALLOWED_TYPE, allowedType.name());
        fragment.setArguments(args);

        return fragment;
    }

    public void setAcceptButtonText(CharSequence acceptButtonText) {
        this.acceptButtonText = acceptButtonText;
    }

    public void setMessage(CharSequence message) {
        this.message = message;
    }

    public void setRejectButtonText(CharSequence rejectButtonText) {
        this.rejectButtonText = rejectButtonText;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    /**
     * The attaching Activity must implement TimePickerListener; otherwise the cast failure is
     * rethrown with a message naming the Activity, and attaching fails.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            listener = (TimePickerListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " does not implement epic.mychart.android.library.fragments.WPTimePickerFragment.WPTimePickerListener");
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other button, such as a neutral one, reports nothing. The boolean that
        // onTimeSelected returns is ignored.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                accepted = true;
                listener.onTimeSelected(this, selectedHour, selectedMinute);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                // -1, -1 follows the same "no time" convention that newInstance uses for its
                // inputs.
                listener.onTimeSelected(this, -1, -1);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Checking size() as well as null lets a bundle emptied by onDestroyView fall through to
        // the saved state.
        if (args != null && args.size() > 0) {
            defaultHour = args.getInt(ARG_DEFAULT_HOUR);
            defaultMinute = args.getInt(ARG_DEFAULT_MINUTE);
            timeZone = TimeZone.getTimeZone(args.getString(ARG_TIME_ZONE));
            allowedType = AllowedTimeType.valueOf(args.getString(ARG_ALLOWED_TYPE));
        }
        else if (savedInstanceState != null) {
            defaultHour = savedInstanceState.getInt(ARG_DEFAULT_HOUR);
            defaultMinute = savedInstanceState.getInt(ARG_DEFAULT_MINUTE);
            allowedType = AllowedTimeType.valueOf(savedInstanceState.getString(ARG_ALLOWED_TYPE));
            timeZone = TimeZone.getTimeZone(savedInstanceState.getString(ARG_TIME_ZONE));
            message = savedInstanceState.getCharSequence(ARG_MESSAGE);
            title = savedInstanceState.getCharSequence(ARG_TITLE);
            acceptButtonText = savedInstanceState.getCharSequence(ARG_ACCEPT_BUTTON_TEXT);
            rejectButtonText = savedInstanceState.getCharSequence(ARG_REJECT_BUTTON_TEXT);
        }
        else {
            // Default to now
            timeZone = TimeZone.getDefault();
            Calendar now = Calendar.getInstance(timeZone, LocaleUtil.getLocale());
            defaultHour = now.get(Calendar.HOUR_OF_DAY);
            defaultMinute = now.get(Calendar.MINUTE);
            allowedType = AllowedTimeType.All;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clear the arguments so that a recreated fragment restores from its saved state instead
        Bundle args = getArguments();
        if (args != null) {
            args.clear();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (listener != null) {
            listener.onDismissed(accepted);
            listener = null;
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(ARG_DEFAULT_HOUR, defaultHour);
        outState.putInt(ARG_DEFAULT_MINUTE, defaultMinute);
        outState.putString(ARG_TIME_ZONE, timeZone.getID());
        outState.putCharSequence(ARG_MESSAGE, message);
        outState.putString(ARG_ALLOWED_TYPE, allowedType.name());
        outState.putCharSequence(ARG_TITLE, title);
        outState.putCharSequence(ARG_REJECT_BUTTON_TEXT, rejectButtonText);
        outState.putCharSequence(ARG_ACCEPT_BUTTON_TEXT, acceptButtonText);
    }
    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        selectedHour = hourOfDay;
        selectedMinute = minute;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Context context = getActivity();
        TimePickerDialogBuilder builder = new TimePickerDialogBuilder(context);

        // configure the builder
        builder.setTime(defaultHour, defaultMinute);
        // Seeding the selection means accepting without moving the picker reports the default time
        // rather than -1.
        selectedHour = defaultHour;
        selectedMinute = defaultMinute;

        if (!StringUtilities.isEmpty(message)) {
            builder.setMessage(message);
        }

        CharSequence acceptButtonText = this.acceptButtonText;
        CharSequence rejectButtonText = this.rejectButtonText;
        // Null or empty texts fall back to the generic done and leave-unspecified strings.
        if (StringUtilities.isEmpty(acceptButtonText)) {
            acceptButtonText = getString(R.string.wp_generic_done);
        }

        if (StringUtilities.isEmpty(rejectButtonText)) {
            rejectButtonText = getString(R.string.wp_datetimepicker_buttonLeaveUnspecified);
        }

        builder.setNegativeButton(rejectButtonText, this);
        builder.setPositiveButton(acceptButtonText, this);

        if (!StringUtilities.isEmpty(title)) {
            builder.setTitle(title);
        }

        builder.setOnDismissListener(this);
        builder.setOnTimeChangedListener(this);

        // "Now" is taken in the picker's own time zone; for example, at 15:20 there, Past caps the
        // picker at 15:20, Future starts it there, and All adds no limit.
        Calendar now = Calendar.getInstance(timeZone, LocaleUtil.getLocale());
        switch (allowedType) {
            case Past:
                builder.setMaxTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
                break;

            case Future:
                builder.setMinTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        }

        return builder.create();
    }

    /**
     * Allow the picker to limit the time values that can be selected
     */
    public enum AllowedTimeType {
        /**
         * All times are allowed.
         */
        All,

        /**
         * Only times in the past are allowed.
         */
        Past,

        /**
         * Only times in the future are allowed.
         */
        Future
    }

    /**
     * Interface to define the contract for callers of the time picker that can be notified of events.
     */
    public interface TimePickerListener {

        /**
         * Invoked when the picker dialog is dismissed.
         *
         * @param timeRequested - Whether a time was accepted
         */
        void onDismissed(boolean timeRequested);

        /**
         * Invoked when a time is selected by the user.
         *
         * @param picker The {@link epic.mychart.android.library.fragments.TimePickerFragment} whose time was selected
         * @param hour The selected hour (24-hour clock)
         * @param minute The selected minute
         */
        boolean onTimeSelected(TimePickerFragment picker, int hour, int minute);
    }
}
