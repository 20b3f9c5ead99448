/*
 * Builds an AlertDialog that hosts a DatePicker and keeps the user's choice between optional
 * minimum and maximum days. Callers set the initial day, the bounds and a listener through
 * setters; create() then reads them. Bounds are kept as whole days: the minimum starts at midnight
 * and the maximum ends at the last millisecond. Each picker change is rebuilt as a Calendar and
 * checked against the bounds. Out-of-range days are moved back to the nearest bound, and only
 * in-range days reach the caller's listener.
 */
package epic.mychart.android.library.dialogs;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.LocaleUtil;

import java.util.Calendar;

public class DatePickerDialogBuilder extends AlertDialog.Builder{
    private Calendar maxDate;
    private Calendar minDate;
    private Calendar selectedDate;
    private DatePicker.OnDateChangedListener dateChangedListener;

    /**
     * @param context The context for the dialog.
     */
    public DatePickerDialogBuilder(Context context){
        super(context);
    }

    /**
     * Uses after(), so a date exactly equal to the midnight-based minimum counts as allowed; a
     * null minimum allows everything.
     */
    protected boolean isNotBeforeMinDate(Calendar date){
        if (minDate != null){
            return !minDate.after(date);
        }
        return true;
    }

    /**
     * Uses before(), so any time on the maximum day, including its midnight, is not after the
     * end-of-day maximum and is allowed.
     */
    protected boolean isNotAfterMaxDate(Calendar date){
        if (maxDate != null){
            return !maxDate.before(date);
        }
        return true;
    }

    /**
     * Must be set before create(), which reads selectedDate without a null check.
     */
    public void setSelectedDate(Calendar date){
        selectedDate = date;
    }

    public void setMaxDate(Calendar date){
        if(date != null){
            // Builds a new Calendar from the given day's fields, so later changes to the caller's
            // object do not move the bound.
            maxDate = Calendar.getInstance(date.getTimeZone(), LocaleUtil.getLocale());
            maxDate.clear();
            maxDate.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
            // Move to the last millisecond of the given day
            maxDate.add(Calendar.DAY_OF_MONTH, 1);
            // Example: any time on day D becomes D at midnight, then D+1 at midnight, then D at
            // 23:59:59.999.
            maxDate.add(Calendar.MILLISECOND, -1);
        }else{
            maxDate = null;
        }
    }

    /**
     * Passing null removes the bound. Otherwise time-of-day fields are dropped, so the minimum is
     * midnight of the given day.
     */
    public void setMinDate(Calendar date){
        if(date !=null){
            minDate = Calendar.getInstance(date.getTimeZone(), LocaleUtil.getLocale());
            minDate.clear();
            minDate.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
        }else{
            minDate = null;
        }
    }

    public void setOnDateChangedListener(DatePicker.OnDateChangedListener listener){
        dateChangedListener = listener;
    }

    /**
     * Reads the fields at call time, so setters called after create() do not affect the dialog
     * already built.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public AlertDialog create(){
        //Create date picker view
        final AlertDialog alertDialog = super.create();
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        FrameLayout dialogFrameLayout = new FrameLayout(getContext());
        // The temporary FrameLayout only supplies layout parameters; with attachToRoot false, the
        // view is not added to it.
        View dialogView = inflater.inflate(R.layout.wp_date_picker_dialog, dialogFrameLayout, false);
        alertDialog.setView(dialogView);

        //Initialize date picker
        DatePicker datePicker = dialogView.findViewById(R.id.wp_datepickerdialog_datepicker);
        datePicker.init(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DATE), new DatePicker.OnDateChangedListener(){
            /**
             * @param datePicker DatePicker View
             * @param year Year Selected
             * @param monthOfYear Month Selected
             * @param dayOfMonth Day selected
             */
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth){
                //Build date object of user selection to use with min/max date
                Calendar date = Calendar.getInstance(selectedDate.getTimeZone(), LocaleUtil.getLocale());
                // clear() zeroes the time fields, so a picked day equal to the minimum day
                // compares as equal, not earlier.
                date.clear();
                date.set(year, monthOfYear, dayOfMonth);

                // The minimum is checked first; a day below it snaps to the minimum and never
                // reaches the maximum check or the listener.
                if (!isNotBeforeMinDate(date)) {
                    // If date marked before min date, update to min date
                    datePicker.updateDate(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DATE));
                } else {
                    if (!isNotAfterMaxDate(date)) {
                        // If date marked after max date, update to max date
                        datePicker.updateDate(maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH), maxDate.get(Calendar.DATE));
                    } else {
                        // Date is within range, pass it on to the listener
                        if (dateChangedListener != null) {
                            dateChangedListener.onDateChanged(datePicker, year, monthOfYear, dayOfMonth);
                        }
                    }
                }
            }
        });

        // The calendar view is hidden only below Lollipop MR1. The picker's own bounds are set
        // from the stored instants, so the whole maximum day stays selectable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                //Hide the calendar view before Lollipop MR1
                datePicker.setCalendarViewShown(false);
            }

            //Set min and max dates
            if(minDate != null){
                datePicker.setMinDate(minDate.getTimeInMillis());
            }
            if(maxDate != null){
                datePicker.setMaxDate(maxDate.getTimeInMillis());
            }
        }

        return alertDialog;
    }
}
