package com.brivitra.patientengagement.todo.shared;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Fragment that displays a time picker dialog, and allows it to be shared across
 * activities and screens.
 */
public class TimePickerFragment extends DialogFragment implements DialogInterface.OnClickListener, TimePicker.OnTimeChangedListener {
    private static final String DEFAULT_HOUR = "epic.mychart.android.library.fragments.WPTimePickerFragment#defaultHour";
    private static final String DEFAULT_MINUTE = "epic.mychart.android.library.fragments.WPTimePickerFragment#defaultMinute";
    private static final String MESSAGE = "epic.mychart.android.library.fragments.WPTimePickerFragment#message";
    private static final String TITLE = "epic.mychart.android.library.fragments.WPTimePickerFragment#title";
    private static final String ALLOWED_TYPE = "epic.mychart.android.library.fragments.WPTimePickerFragment#allowedType";
    private static final String TIME_ZONE = "epic.mychart.android.library.fragments.WPTimePickerFragment#tz";
    private static final String REJECT_BUTTON = "epic.mychart.android.library.fragments.WPTimePickerFragment#rejectButton";
    private static final String ACCEPT_BUTTON = "epic.mychart.android.library.fragments.WPTimePickerFragment#acceptButton";
    private int defaultHour;
    private int defaultMinute;
    private int selectedHour = -1;
    private int selectedMinute = -1;
    private CharSequence message;
    private CharSequence title;
    private CharSequence rejectButton;
    private CharSequence acceptButton;
    private boolean accepted; //If the user pressed the accept button, this is set to true.
    private AllowedTimeType allowedType;
    private TimePickerListener listener;
    private TimeZone timeZone;

    /**
     * New instance of a fragment for a time picker dialog.
     *
     * @param defaultHour The hour to populate the time picker with.
     * @param defaultMin The minute to populate the time picker with.
     * @param allowedTimeType The way this time picker can disallow certain times, based on the current time.
     * @param timeZone The time zone in which times will be measured.
     *
     * @return A timepicker for the given hour, minute, and T/F past/future allowance.
     */
    public static TimePickerFragment newInstance(int defaultHour, int defaultMin, AllowedTimeType allowedTimeType, TimeZone timeZone) {
        TimePickerFragment fragment = new TimePickerFragment();

        Bundle args = new Bundle();

        TimeZone tz = timeZone;

        // A null zone falls back to the device default, and only its ID is stored, so onCreate
        // rebuilds the zone with TimeZone.getTimeZone.
        if (tz == null) {
            tz = TimeZone.getDefault();
        }

        args.putString(TIME_ZONE, tz.getID());

        // A negative hour or minute means "use now", and each part is replaced separately, so (-1,
        // 30) becomes the current hour at minute 30.
        if (defaultHour < 0 || defaultMin < 0) { //Use the current time as default
            Calendar c = Calendar.getInstance(tz, LocaleUtil.getMyChartLocale());
            if (defaultHour < 0) {
                defaultHour = c.get(Calendar.HOUR_OF_DAY);
            }
            if (defaultMin < 0) {
                defaultMin = c.get(Calendar.MINUTE);
            }
        }

        args.putInt(DEFAULT_HOUR, defaultHour);
        args.putInt(DEFAULT_MINUTE, defaultMin);
        // allowedTimeType must not be null here, and its name() string must round-trip through
        // AllowedTimeType.valueOf in onCreate.
        args.putString(ALLOWED_TYPE, allowedTimeType.name());

        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Message, title and button texts are never put into the arguments, so this bundle is the
        // only copy that survives recreation. onDestroyView clears the arguments, so onCreate then
        // reads from this bundle.
        super.onSaveInstanceState(outState);

        //Re-save the arguments
        outState.putInt(DEFAULT_HOUR, defaultHour);
        outState.putInt(DEFAULT_MINUTE, defaultMinute);
        outState.putString(TIME_ZONE, timeZone.getID());
        outState.putCharSequence(MESSAGE, message);
        outState.putString(ALLOWED_TYPE, allowedType.name());
        outState.putCharSequence(TITLE, title);
        outState.putCharSequence(REJECT_BUTTON, rejectButton);
        outState.putCharSequence(ACCEPT_BUTTON, acceptButton);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Nulling the listener after one call means onDismissed fires at most once per listener,
        // even if the dialog is dismissed again.
        if (listener != null) {
            listener.onDismissed(accepted);
            listener = null; // Prevent further calls.
        }
    }

    /**
     * The code that assigns the members:
     *
     * 1) Look for data within the arguments;
     * 2) If not found, look at saved data within the bundle;
     * 3) If not found look at the time for the default
     *
     * @param savedInstanceState objects that were saved from this fragment's fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // Arguments win over saved state only while they are non-empty. After onDestroyView has
        // cleared them, recreation falls through to savedInstanceState.
        if (args != null && args.size() > 0) {
            //Look in the arguments
            defaultHour = args.getInt(DEFAULT_HOUR);
            defaultMinute = args.getInt(DEFAULT_MINUTE);
            timeZone = TimeZone.getTimeZone(args.getString(TIME_ZONE));
            allowedType = AllowedTimeType.valueOf(args.getString(ALLOWED_TYPE));
        }
        else if (savedInstanceState != null) {
            // getInt returns 0 for a missing key, so a bundle without these keys yields 00:00.
            // valueOf throws if ALLOWED_TYPE is absent.
            defaultHour = savedInstanceState.getInt(DEFAULT_HOUR);
            defaultMinute = savedInstanceState.getInt(DEFAULT_MINUTE);
            allowedType = AllowedTimeType.valueOf(savedInstanceState.getString(ALLOWED_TYPE));
            timeZone = TimeZone.getTimeZone(savedInstanceState.getString(TIME_ZONE));
            message = savedInstanceState.getCharSequence(MESSAGE);
            title = savedInstanceState.getCharSequence(TITLE);
            acceptButton = savedInstanceState.getCharSequence(ACCEPT_BUTTON);
            rejectButton = savedInstanceState.getCharSequence(REJECT_BUTTON);
        }
        else {
            //Set the defaults for the default parameters.
            timeZone = TimeZone.getDefault();
            Calendar c = Calendar.getInstance(timeZone, LocaleUtil.getMyChartLocale());
            defaultHour = c.get(Calendar.HOUR_OF_DAY);
            defaultMinute = c.get(Calendar.MINUTE);
            allowedType = AllowedTimeType.All;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Bundle args = getArguments();
        if (args != null) {
            // Clearing the arguments forces the next onCreate to take the saved-state branch,
            // which also restores the custom texts.
            args.clear();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TimePickerDialogBuilder tpdb = new TimePickerDialogBuilder(getActivity());
        tpdb.setDefaultTime(defaultHour, defaultMinute);

        // Determine the current hour and minute as defaults so they will not necessarily be 0.
        selectedHour = defaultHour;
        selectedMinute = defaultMinute;

        if (!StringUtils.isBlank(message)) {
            tpdb.setMessage(message);
        }

        CharSequence localAcceptButton = acceptButton;
        CharSequence localRejectButton = rejectButton;

        if (StringUtils.isBlank(localAcceptButton)) {
            localAcceptButton = getString(R.string.wp_todo_task_done);
        }

        if (StringUtils.isBlank(localRejectButton)) {
            localRejectButton = getString(R.string.wp_todo_personalize_timepicker_cancel);
        }

        tpdb.setNegativeButton(localRejectButton, this);
        tpdb.setPositiveButton(localAcceptButton, this);

        if (!StringUtils.isBlank(title)) {
            tpdb.setTitle(title);
        }

        tpdb.setOnDismissListener(this);

        tpdb.setOnTimeChangedListener(this);

        // Limits are taken from the clock when the dialog is built, not when the user confirms.
        Calendar currentTime = Calendar.getInstance(timeZone, LocaleUtil.getMyChartLocale());

        switch (allowedType) {
            case PAST:
                // PAST caps the picker at the current hour:minute. The builder clamps later times
                // back to that value.
                tpdb.setMaxTime(currentTime.get(Calendar.HOUR_OF_DAY), currentTime.get(Calendar.MINUTE));
                break;
            case FUTURE:
                tpdb.setMinTime(currentTime.get(Calendar.HOUR_OF_DAY), currentTime.get(Calendar.MINUTE));
                break;
            // All sets no limit, so the builder's -1 sentinels stay and hasMinLimit/hasMaxLimit
            // return false.
            case All:
            default:
        }

        return tpdb.create();

    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        selectedHour = hourOfDay;
        selectedMinute = minute;
    }

    public TimePickerFragment setRejectButton(CharSequence rejectText) {
        rejectButton = rejectText;
        return this;
    }

    public TimePickerFragment setAcceptButton(CharSequence acceptText) {
        acceptButton = acceptText;
        return this;
    }

    public TimePickerFragment setListener(TimePickerListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch(which) {
            case DialogInterface.BUTTON_POSITIVE:
                 // Must be set before onDismiss runs so onDismissed reports true. The negative
                 // button leaves it false.
                 accepted = true; //Mark that we've accepted
                if (listener != null) {
                    listener.onTimeSet(TimePickerFragment.this, selectedHour, selectedMinute);
                }

                break;
            case DialogInterface.BUTTON_NEGATIVE:
                if (listener != null) {
                    // -1, -1 signals cancellation. This matches the initial unselected sentinel
                    // values.
                    listener.onTimeSet(TimePickerFragment.this, -1, -1);
                }

                break;
        }
    }

    public interface TimePickerListener {
        /**
         * Called each time the modal is dismissed, such as clicking "Cancel" or "Set", or rotating the screen.
         * This will be called for both accepted/cancelled modals.
         *
         * @param accepted true if the user hit the set button.
         */
        void onDismissed(boolean accepted);
        /**
         * Invoked when the user presses "Set" or "Cancel"
         *
         * @param timePickerFragment Reference to the time picker object.
         * @param selectedHour The selected hour, will be -1 if the user presses Cancel
         * @param selectedMinute THe selected minute, will be -1 if the user presses Cancel
         *
         * @return true if the selected time is valid.
         */
        boolean onTimeSet(TimePickerFragment timePickerFragment, int selectedHour, int selectedMinute);
    }

    public enum AllowedTimeType {
        All, //Allow every time
        PAST,   //Allow only the past, including the current time
        FUTURE //Allow only the future, including the current time
    }
}
