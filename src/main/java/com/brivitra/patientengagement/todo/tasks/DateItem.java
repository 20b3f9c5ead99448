/*
 * Wraps a date as a TaskMatchable item that never matches another item. It also turns a date into
 * a display label: "today", "tomorrow", or a medium month-day-year string.
 */
package com.brivitra.patientengagement.todo.tasks;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.TaskMatchable;

import java.util.Date;

public class DateItem implements TaskMatchable {
    private final Date date;

    private DateItem(final Date date) {
        this.date = date;
    }

    /**
     * The today check runs before the tomorrow check, and both come from localized string
     * resources. Any other date, past or future, falls through to the medium month-date-year
     * format.
     */
    public static String formatDate(final Context context, final Date date) {
        if (DateUtil.isToday(date)) {
            return context.getString(R.string.wp_today);
        }

        if (DateUtil.isTomorrow(date)) {
            return context.getString(R.string.wp_tomorrow);
        }

        return DateUtil.formatDate(date, DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR);
    }

    public static DateItem create(Date date) {
        return new DateItem(date);
    }

    public Date getDate() { return date; }

    @Override
    public boolean isSameAs(TaskMatchable other) {
        return false;
    }
}
