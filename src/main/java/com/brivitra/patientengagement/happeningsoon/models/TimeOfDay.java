package com.brivitra.patientengagement.happeningsoon.models;

import android.content.Context;

import com.brivitra.patientengagement.happeningsoon.R;

import java.util.Calendar;
import java.util.Date;

/**
 * The part of the day an event falls in, for events whose time is known only roughly.
 * Morning is 5:00-11:59, afternoon 12:00-16:59, evening 17:00-20:59, night 21:00-4:59.
 */
public enum TimeOfDay {
    MORNING,
    AFTERNOON,
    EVENING,
    NIGHT;

    public static TimeOfDay fromDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour >= 5 && hour < 12) {
            return MORNING;
        } else if (hour >= 12 && hour < 17) {
            return AFTERNOON;
        } else if (hour >= 17 && hour < 21) {
            return EVENING;
        }
        return NIGHT;
    }

    public static String getDisplayName(TimeOfDay timeOfDay, Context context) {
        switch (timeOfDay) {
            case MORNING:
                return context.getString(R.string.wp_happening_soon_time_of_day_morning);
            case AFTERNOON:
                return context.getString(R.string.wp_happening_soon_time_of_day_afternoon);
            case EVENING:
                return context.getString(R.string.wp_happening_soon_time_of_day_evening);
            case NIGHT:
            default:
                return context.getString(R.string.wp_happening_soon_time_of_day_night);
        }
    }
}
