package epic.mychart.android.library.dialogs;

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

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.AndroidCompat;

/**
 * Builds a dialog holding a TimePicker that snaps times outside the optional min and max back to
 * the nearest bound. A value of -1 means unset.
 */
public class TimePickerDialogBuilder extends AlertDialog.Builder{

    private TimePicker.OnTimeChangedListener timeChangedListener;
    private int minHour = -1;
    private int minMinute = -1;
    private int maxHour = -1;
    private int maxMinute = -1;
    private int hourOfDay = -1;
    private int minute = -1;
    /**
     * While true, time changes skip the min/max checks. Set while the time is changed programmatically.
     */
    private boolean suppressCallbacks = false;

    /**
     * @param context The context for the dialog
     */
    public TimePickerDialogBuilder(Context context){
        super(context);
    }

    /**
     * Called whenever the time value on the time picker is changed. Moves the picker to the
     * min or max time when the new time is out of range; otherwise notifies the registered listener.
     *
     * @param timePicker The picker reporting the change.
     * @param hourOfDay The hour value according to the picker mode.
     * @param minute The minute value.
     */
    private void onPickerTimeChanged(TimePicker timePicker, int hourOfDay, int minute){
        // The times are compared as hour first, then minute, in 24-hour terms. Example: with a min
        // of 9:30, 9:15 is below it and 10:00 is not.
        if (!suppressCallbacks && hasMinTime()) {
            boolean belowMin = hourOfDay < minHour || (hourOfDay == minHour && minute < minMinute);
            if (belowMin) {
                clampToMinTime(timePicker);
                return;
            }
        }
        if (!suppressCallbacks && hasMaxTime()) {
            boolean aboveMax = hourOfDay > maxHour || (hourOfDay == maxHour && minute > maxMinute);
            if (aboveMax) {
                clampToMaxTime(timePicker);
                return;
            }
        }
        if (timeChangedListener != null) {
            timeChangedListener.onTimeChanged(timePicker, hourOfDay, minute);
        }
    }

    /**
     * Watches the picker's minute text field so typed values are checked against the min and max times.
     *
     * @param timePicker The picker whose minute field to observe.
     */
    private void attachMinuteTextWatcher(final TimePicker timePicker){
        // This walks the picker's internal child views by fixed positions. If any step does not
        // have the expected type, the method quietly does nothing.
        View hourSpinner = timePicker.getChildAt(0);
        if (!(hourSpinner instanceof ViewGroup)) {
            return;
        }
        View minuteLayout = ((ViewGroup)hourSpinner).getChildAt(3);
        if (!(minuteLayout instanceof ViewGroup)) {
            return;
        }
        View minuteEditText = ((ViewGroup)minuteLayout).getChildAt(1);
        if (!(minuteEditText instanceof EditText)) {
            return;
        }

        ((EditText)minuteEditText).addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable editable){
                onPickerTimeChanged(timePicker, AndroidCompat.getTimePickerHour(timePicker), AndroidCompat.getTimePickerMinute(timePicker));
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after){
                //Unused
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count){
                //Unused
            }
        });
    }

    /**
     * Moves the time picker's selection to the maximum time, if one is set.
     *
     * @param timePicker The picker to reset.
     */
    private void clampToMaxTime(TimePicker timePicker){
        // The flag stops the change fired by setting the time from clamping again. The listener is
        // still told about the clamped time.
        if (hasMaxTime()) {
            suppressCallbacks = true;
            AndroidCompat.setTimePickerTime(timePicker, maxHour, maxMinute);
            suppressCallbacks = false;
        }
    }

    /**
     * @return true if a maximum time has been set; false if not.
     */
    public boolean hasMaxTime(){
        // A bound counts only when both the hour and the minute are set, so setting just one has
        // no effect.
        return maxHour != -1 && maxMinute != -1;
    }

    /**
     * @return true if a minimum time is set; false if not.
     */
    public boolean hasMinTime(){
        return minHour != -1 && minMinute != -1;
    }

    /**
     * @param hourOfDay time to initially select. uses 24 hour mode.
     * @param minute time to initially select.
     */
    public void setTime(int hourOfDay, int minute){
        // If this is left unset, -1 values go straight to the picker in create.
        this.hourOfDay = hourOfDay;
        this.minute = minute;
    }

    /**
     * The largest time this time picker should allow.
     *
     * @param hourOfDay hour of the day this time picker should allow. Uses 24 hour mode.
     * @param minute minute of the hour this time picker should allow.
     */
    public void setMaxTime(int hourOfDay, int minute){
        this.maxHour = hourOfDay;
        this.maxMinute = minute;
    }

    /**
     * The smallest time this time picker should allow.
     *
     * @param hourOfDay hour of the day this time picker should allow. Uses 24 hour mode.
     * @param minute minute of the hour this time picker should allow.
     */
    public void setMinTime(int hourOfDay, int minute){
        this.minHour = hourOfDay;
        this.minMinute = minute;
    }

    public void setOnTimeChangedListener(TimePicker.OnTimeChangedListener listener){
        this.timeChangedListener = listener;
    }

    /**
     * Moves the time picker's selection to the minimum time, if one is set.
     *
     * @param timePicker The picker to reset.
     */
    public void clampToMinTime(TimePicker timePicker){
        if(hasMinTime()){
            suppressCallbacks = true;
            AndroidCompat.setTimePickerTime(timePicker, minHour, minMinute);
            suppressCallbacks = false;
        }
    }

    @Override
    public AlertDialog create(){
        //Create time picker view
        final AlertDialog alertDialog = super.create();
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        FrameLayout dialogFrameLayout = new FrameLayout(getContext());
        View dialogView = inflater.inflate(R.layout.wp_time_picker_dialog, dialogFrameLayout, false);
        alertDialog.setView(dialogView);

        TimePicker timePicker = dialogView.findViewById(R.id.wp_timepickerdialog_timepicker);

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){
            @Override
            public void onTimeChanged(TimePicker timePicker, int hour, int minute){
                onPickerTimeChanged(timePicker, hour, minute);
            }
        });

        // Callbacks are suppressed while the initial time and the 12/24-hour mode are applied, so
        // the starting value is not clamped. The listener may still be called.
        suppressCallbacks = true;
        AndroidCompat.setTimePickerTime(timePicker, hourOfDay, minute);
        // Use 24-hour view when the locale or the device settings call for it
        timePicker.setIs24HourView(LocaleUtil.uses24HourTime() || DateFormat.is24HourFormat(getContext()));
        suppressCallbacks = false;

        // Only on API levels 14 and 15 is the minute text field watched as well, so that typed
        // minutes also get the bound checks.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
            //Watch the minute field for typed input on Ice Cream Sandwich.
            attachMinuteTextWatcher(timePicker);
        }

        return alertDialog;
    }
}
