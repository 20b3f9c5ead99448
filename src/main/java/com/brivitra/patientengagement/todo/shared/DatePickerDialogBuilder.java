package com.brivitra.patientengagement.todo.shared;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.todo.R;

import java.util.Calendar;

/**
 * Generates a date picker dialog with optional min/maxDate functionality.
 */
public class DatePickerDialogBuilder extends AlertDialog.Builder {

    private Calendar minDate;
    private Calendar maxDate;
    private Calendar currentDate;
    private DatePicker.OnDateChangedListener dateChangedListener;

    public DatePickerDialogBuilder(Context context) {
        super(context);
    }

    /**
     * @param calendar The date to test.
     * @return Whether the given date is within the limits of the minDate.
     */
    protected boolean isWithinMin(Calendar calendar) {
        // Inclusive comparison: a date equal to minDate counts as within the limit.
        return minDate == null || !minDate.after(calendar);
    }

    /**
     * @param calendar The date to test.
     * @return Whether the given date is not beyond the limits of the maxDate.
     */
    protected boolean isWithinMax(Calendar calendar) {
        // Inclusive comparison: maxDate is already the last millisecond of its day, so any time on
        // that day passes.
        return maxDate == null || !maxDate.before(calendar);
    }

    /**
     * Sets the date that will be displayed first when the date picker is shown.
     *
     * @param cal The date that will be displayed first when the date picker is shown.
     */
    public void setCurrentDate(Calendar cal) {
        currentDate = cal;
    }

    /**
     * Sets the latest date the user can pick on the dialog.
     *
     * @param maxDate The latest date the user can pick on the dialog.
     */
    public void setMaxDate(Calendar maxDate) {
        if (maxDate != null) {
            Calendar dateClone = Calendar.getInstance(maxDate.getTimeZone(), LocaleUtil
                    .getMyChartLocale());
            // Clearing first drops the time-of-day and milliseconds, so only the calendar date is
            // carried over.
            dateClone.clear();
            dateClone.set(maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH), maxDate
                    .get(Calendar.DAY_OF_MONTH));

            // Moving to the next midnight and stepping back 1 ms gives 23:59:59.999. For example,
            // a max of the 10th becomes the 10th at 23:59:59.999.
            dateClone.add(Calendar.DAY_OF_MONTH, 1);
            dateClone.add(Calendar.MILLISECOND, -1); //Want to go to a millisecond before midnight

            this.maxDate = dateClone;
        }
        else {
            this.maxDate = null;
        }
    }

    /**
     * Sets the earliest date the user can pick on the dialog.
     *
     * @param minDate The earliest date the user can pick on the dialog.
     */
    public void setMinDate(Calendar minDate) {
        if (minDate != null) {
            Calendar dateClone = Calendar.getInstance(minDate.getTimeZone(), LocaleUtil
                    .getMyChartLocale());
            dateClone.clear();
            dateClone.set(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate
                    .get(Calendar.DAY_OF_MONTH));

            // minDate stays at midnight, which is the start of its day, so the whole first day is
            // allowed.
            this.minDate = dateClone;
        }
        else {
            this.minDate = null;
        }
    }

    /**
     * Sets a callback that will be invoked when the date of the dialog changes.
     *
     * @param onChangedListener the callback that will be invoked when the date of the dialog
     *                          changes.
     */
    public void setOnDateChangedListener(DatePicker.OnDateChangedListener onChangedListener) {
        dateChangedListener = onChangedListener;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        LayoutInflater layoutInflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        FrameLayout frameLayout = new FrameLayout(getContext());

        View datePickerLayout =
                layoutInflater.inflate(R.layout.wp_date_picker_dialog, frameLayout, false);

        dialog.setView(datePickerLayout);
        DatePicker picker =
                datePickerLayout.findViewById(R.id.wp_datepickerdialog_datepicker);

        // currentDate must be set before the dialog is built; a null value throws here.
        picker.init(currentDate.get(Calendar.YEAR),
                currentDate.get(Calendar.MONTH),
                currentDate.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The chosen date uses currentDate's zone, so it is compared against
                        // minDate and maxDate built in their own zones.
                        Calendar chosenDate = Calendar.getInstance(currentDate.getTimeZone(), LocaleUtil
                                .getMyChartLocale());
                        chosenDate.clear();
                        chosenDate.set(year, monthOfYear, dayOfMonth);

                        if (!DatePickerDialogBuilder.this.isWithinMin(chosenDate)) {
                            // Out-of-range picks snap back to the limit and do not reach the
                            // outside listener. The updateDate call fires this callback again with
                            // an in-range date.
                            view.updateDate(minDate.get(Calendar.YEAR), minDate
                                    .get(Calendar.MONTH), minDate.get(Calendar.DAY_OF_MONTH));
                        }
                        else if (!isWithinMax(chosenDate)) {
                            view.updateDate(maxDate.get(Calendar.YEAR), maxDate
                                    .get(Calendar.MONTH), maxDate.get(Calendar.DAY_OF_MONTH));
                        }
                        else if (dateChangedListener != null) {
                            dateChangedListener.onDateChanged(view, year, monthOfYear, dayOfMonth);
                        }
                    }
                });

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            picker.setCalendarViewShown(false);
        }

        // The widget limits are set after init, so the snapping callback above covers picks that
        // the widget itself lets through.
        if (minDate != null) {
            picker.setMinDate(minDate.getTimeInMillis());
        }
        if (maxDate != null) {
            picker.setMaxDate(maxDate.getTimeInMillis());
        }

        return dialog;
    }
}
