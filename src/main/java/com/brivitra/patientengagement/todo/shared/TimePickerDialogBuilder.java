package com.brivitra.patientengagement.todo.shared;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.todo.R;

/**
 * Generates a time picker dialog with optional min/maxTime functionality.
 */
public class TimePickerDialogBuilder extends AlertDialog.Builder {
    private TimePicker.OnTimeChangedListener listener;
    /**
     * -1 means "no limit" or "unset". A limit applies only when both its hour and minute are set.
     */
    private int minHour = -1;
    private int minMinute = -1;
    private int maxHour = -1;
    private int maxMinute = -1;
    private int defaultHour = -1;
    private int defaultMinute = -1;
    private boolean suppressListener = false;

    public TimePickerDialogBuilder(Context context) {
        super(context);
    }

    /**
     * Method to get a time from a time picker. Implementation changes depending on API level
     * due to deprecated methods
     *
     * @param timePicker Time picker to get time from
     * @return Selected hour
     */
    public static int getHour(TimePicker timePicker) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return timePicker.getHour();
        }
        else {
            return timePicker.getCurrentHour();
        }
    }

    /**
     * Method to get a time from a time picker. Implementation changes depending on API level
     * due to deprecated methods
     *
     * @param timePicker Time picker to get time from
     * @return Selected minute
     */
    public static int getMinute(TimePicker timePicker) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return timePicker.getMinute();
        }
        else {
            return timePicker.getCurrentMinute();
        }
    }

    /**
     * Handles an attempt to change the time. If the time change is allowed, invoke
     * the subscribed listener. Otherwise, set the time to either minHour or maxHour.
     *
     * @param timePicker The timepicker whose time changed.
     * @param hourOfDay The new hour.
     * @param minute The new minute.
     */
    private void handleTimeChange(TimePicker timePicker, int hourOfDay, int minute) {
        // The suppress flag keeps programmatic setTime calls, made during clamping or setup, from
        // being re-checked or forwarded.
        if (!suppressListener && hasMinLimit()
                && (hourOfDay < minHour
                    || (hourOfDay == minHour && minute < minMinute))) {
            // The comparison is lexicographic on (hour, minute), so with a minimum of 9:30, 9:15
            // clamps and 10:05 does not. Clamped changes are not forwarded to the listener.
            clampToMin(timePicker);
        }
        else if (!suppressListener && hasMaxLimit()
                 && (hourOfDay > maxHour
                     || (hourOfDay == maxHour && minute > maxMinute))) {
            clampToMax(timePicker);
        }
        else if (listener != null) {
            listener.onTimeChanged(timePicker, hourOfDay, minute);
        }
    }

    /**
     * Hack to make the timepicker actually update the "typing widget" on API levels 14 and 15
     * This just traverses the view hierarchy in the time picker and applies a text watcher to the "typing widget".
     * TimePickerDialogBuilder.handleTimeChange will be invoked responded by any change in the typing widget.
     *
     * @param timePicker The timepicker to listen for text changes for.
     */
    private void addTypingWatcher(final TimePicker timePicker) {
        //Various views in the chain have variable length (depending on locale, I believe).
        //Thus, the most likely typing view is surrounded by a ViewGroup, so it is safe to look inside ViewGroups for our typing view.
        View callbackFrame = timePicker.getChildAt(0);
        // Each index lookup is guarded by a type check, so an unexpected layout simply leaves no
        // watcher attached.
        if (!(callbackFrame instanceof ViewGroup)) {
            return;
        }

        View typingLayout = ((ViewGroup)callbackFrame).getChildAt(3);
        if (!(typingLayout instanceof ViewGroup)) {
            return;
        }

        View typingBox = ((ViewGroup)typingLayout).getChildAt(1);
        if (!(typingBox instanceof EditText)) {
            return;
        }

        ((EditText)typingBox).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The user has entered a time in the text box. We'll update the underlying mTimePicker based
                // on that text.
                handleTimeChange(timePicker, getHour(timePicker), getMinute(timePicker));
            }
        });
    }

    /**
     * Updates the given timePicker with the given hour/minute.
     *
     * @param timePicker The timepicker to adjust.
     * @param hour The hour to make the timepicker display
     * @param minute The minute the make the timepicker display.
     */
    public static void setTime(TimePicker timePicker, int hour, int minute) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and above the non-deprecated setters are used. Below that, setCurrentHour
            // and setCurrentMinute do the same job.
            timePicker.setHour(hour);
            timePicker.setMinute(minute);
        }
        else {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }
    }

    /**
     * Clamps the given mTimePicker widget to the latest allowed time.
     *
     * @param timePicker The timepicker to clamp.
     */
    private void clampToMax(TimePicker timePicker) {
        if (hasMaxLimit()) {
            // The flag is reset right after, because setTime can call back into handleTimeChange
            // synchronously.
            suppressListener = true;
            setTime(timePicker, maxHour, maxMinute);
            suppressListener = false;
        }
    }

    /**
     * Returns whether this builder implementation has a maximum time constraint, meaning the
     * fragment will ignore times on the dial that come after the maximum time.
     * @return Boolean of whether there is a maximum time constraint.
     */
    public boolean hasMaxLimit() {
        return maxHour != -1 && maxMinute != -1;
    }

    /**
     * Returns whether this builder implementation has a minimum time constraint, meaning the
     * fragment will ignore times on the dial that come before the minimum time.
     * @return Boolean of whether there is a minimum time constraint.
     */
    public boolean hasMinLimit() {
        return minHour != -1 && minMinute != -1;
    }

    /**
     * Sets the time that will be displayed first when the time picker is shown.
     *
     * @param hour The hour that will be displayed first when the time picker is shown.
     * @param minute The minute that will be displayed first when the time picker is shown.
     */
    public void setDefaultTime(int hour, int minute) {
        defaultHour = hour;
        defaultMinute = minute;
    }

    /**
     * Sets the latest time the user can pick on the dialog.
     *
     * @param hour THe hour of the latest allowed date.
     * @param minute The minute of the latest allowed date.
     */
    public void setMaxTime(int hour, int minute) {
        maxHour = hour;
        maxMinute = minute;
    }

    /**
     * Sets the earliest time the user can pick on the dialog.
     *
     * @param hour THe hour of the earliest allowed date.
     * @param minute The minute of the earliest allowed date.
     */
    public void setMinTime(int hour, int minute) {
        minHour = hour;
        minMinute = minute;
    }

    /**
     * Sets a callback that will be invoked when the time of the dialog changes.
     *
     * @param onTimeChangedListener The callback that will be invoked when the time of the dialog
     * changes.
     */
    public void setOnTimeChangedListener(TimePicker.OnTimeChangedListener onTimeChangedListener) {
        listener = onTimeChangedListener;
    }

    /**
     * Clamps the given mTimePicker widget to the earliest allowed time.
     *
     * @param timePicker The timepicker to clamp.
     */
    public void clampToMin(TimePicker timePicker) {
        if (hasMinLimit()) {
            suppressListener = true;
            setTime(timePicker, minHour, minMinute);
            suppressListener = false;
        }
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        LayoutInflater layoutInflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        FrameLayout frameLayout = new FrameLayout(getContext());

        View timePickerLayout =
                layoutInflater.inflate(R.layout.wp_time_picker_dialog, frameLayout, false);

        dialog.setView(timePickerLayout);
        TimePicker picker =
                timePickerLayout.findViewById(R.id.wp_timepickerdialog_timepicker);
        picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                handleTimeChange(view, hourOfDay, minute);
            }
        });

        // The default time and the 12/24-hour mode are applied with the listener suppressed, so
        // neither clamping nor a callback happens at startup.
        suppressListener = true;
        // If no default was set, -1 is passed to setTime.
        setTime(picker, defaultHour, defaultMinute);
        picker.setIs24HourView(
                LocaleUtil.isMyChartRefEnabled() || DateFormat.is24HourFormat(getContext()));
        suppressListener = false;

        // The typing watcher is attached only on API 14 and 15.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            addTypingWatcher(picker);
        }

        return dialog;
    }
}
