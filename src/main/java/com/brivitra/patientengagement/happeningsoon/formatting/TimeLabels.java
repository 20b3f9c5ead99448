package com.brivitra.patientengagement.happeningsoon.formatting;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.models.TimeOfDay;
import com.brivitra.patientengagement.happeningsoon.models.TimePrecision;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Utility for representing time precisions.
 */
public class TimeLabels {

    /**
     * Formats the given date to its day representation. For example, will format yesterday as
     * "Yesterday".
     *
     * @param date the date to format. Will call one of: {@link DateUtil#isTomorrow(Date)},
     *             {@link DateUtil#isToday(Date)}, {@link DateUtil#isYesterday(Date)}.
     * @param context the context to use for static resources. Note: Will not be saved outside
     *                  the scope of this method.
     * @return a human readable string of the date.
     */
    public static String formatDay(Date date, Context context) {

        // Yesterday is checked first. Dates outside that three-day window fall back to the medium
        // month/date format.
        if (DateUtil.isYesterday(date)) {
            return context.getString(R.string.wp_happening_soon_time_yesterday);
        } else if (DateUtil.isToday(date)) {
            return context.getString(R.string.wp_happening_soon_time_today);
        } else if (DateUtil.isTomorrow(date)) {
            return context.getString(R.string.wp_happening_soon_time_tomorrow);
        } else {
            return DateUtil.formatDate(date, DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE);
        }
    }

    /**
     * Formats the given time to a string with respect to the specified time precision.
     *
     * @param time the instance in time to format.
     * @param precision the time precision which the format is based off of. For example, use
     *                  TimePrecision{@link TimePrecision#EXACT} to return the exact time.
     * @param context a context to use for static resources. Note: Will not be saved outside the
     *                scope of this method.
     * @return a string representation of the time based on its precision.
     */
    public static String formatTime(Date time, TimePrecision precision, Context context){

        // An empty string is returned only if no case matches.
        String result = "";

        switch(precision){

            case EXACT:
                result = DateUtil.formatDate(time, DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES);
                result = context.getString(R.string.wp_happening_soon_time_exact, result);
                break;

            case NEARBY:
                String hour = formatHour(time, context);
                result = context.getString(R.string.wp_happening_soon_time_nearby, hour);
                break;

            case TIME_OF_DAY:
                TimeOfDay timeOfDay = TimeOfDay.fromDate(time);
                result = TimeOfDay.getDisplayName(timeOfDay, context);
                break;

            case DAY_ONLY:
                result = TimeLabels.formatDay(time, context);
                break;

        }

        return result;
    }

    /**
     * Formats the given start and stop time to a string with respect to the specified time
     * precision. For example, if the timespan is within a time of day, the description will
     * also describe how long the visit is.
     *
     * @param start the instance in time to start the formatted timespan.
     * @param stop the instance in time to end the formatted timespan.
     * @param precision the time precision which the format is based off of. For example, use
     *                  TimePrecision{@link TimePrecision#EXACT} to return the exact time.
     * @param context a context to use for static resources. Note: Will not be saved outside the
     *                scope of this method.
     * @return a string representation of the timespan based on its precision.
     */
    public static String formatTimeSpan(Date start, Date stop, TimePrecision precision, Context context) {

        // Computed once for all precisions. A stop time before the start time gives a negative
        // value, and the conversion truncates partial minutes.
        int minutesBetween = getMinutesBetween(start, stop);
        String result = "";

        switch(precision) {

            case EXACT:
                String startTime = DateUtil.formatDate(start, DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES);
                String stopTime = DateUtil.formatDate(stop, DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES);

                result = context.getString(R.string.wp_happening_soon_timespan_exact, startTime, stopTime);
                break;

            case NEARBY:
                String nearbyHour = formatHour(start, context);

                // Spans over 90 minutes are shown in rounded hours, and shorter ones in minutes.
                // For example, 91 minutes shows as 2 hours, while 90 minutes shows as "90
                // minutes".
                if (minutesBetween > 90) {
                    int roundedHours = getRoundedHours(start, stop);
                    result = context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_nearby_hours, roundedHours, nearbyHour, roundedHours);
                } else {
                    result = context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_nearby_minutes, minutesBetween, nearbyHour, minutesBetween);
                }
                break;

            case TIME_OF_DAY:
                // The time-of-day bucket comes from the start time only, so a span crossing into
                // the next bucket keeps the first label.
                TimeOfDay timeOfDay = TimeOfDay.fromDate(start);
                if (minutesBetween > 90) {
                    int roundedHours = getRoundedHours(start, stop);
                    switch (timeOfDay) {
                        case MORNING:
                            result = context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_timeofday_morning_hours, roundedHours, roundedHours);
                            break;
                        case AFTERNOON:
                            result = context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_timeofday_afternoon_hours, roundedHours, roundedHours);
                            break;
                        case EVENING:
                            result = context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_timeofday_evening_hours, roundedHours, roundedHours);
                            break;
                        case NIGHT:
                            result = context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_timeofday_night_hours, roundedHours, roundedHours);
                            break;
                    }
                } else {
                    switch (timeOfDay) {
                        case MORNING:
                            result = context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_timeofday_morning_minutes, minutesBetween, minutesBetween);
                            break;
                        case AFTERNOON:
                            result = context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_timeofday_afternoon_minutes, minutesBetween, minutesBetween);
                            break;
                        case EVENING:
                            result = context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_timeofday_evening_minutes, minutesBetween, minutesBetween);
                            break;
                        case NIGHT:
                            result = context.getResources().getQuantityString(R.plurals.wp_happening_soon_timespan_timeofday_night_minutes, minutesBetween, minutesBetween);
                            break;
                    }
                }
                break;

            // DAY_ONLY yields an empty string, unlike formatTime, which returns the day name.
            case DAY_ONLY:
                // No prefixed content for time span
                break;
        }
        return result;
    }

    private static int getRoundedHours(Date start, Date stop) {
        int minutesBetween = getMinutesBetween(start, stop);
        // Rounds half down at exactly 30 minutes. For example, 150 minutes gives 2 hours, while
        // 151 minutes gives 3.
        int hoursBetween = minutesBetween / 60;
        if (minutesBetween % 60 > 30) {
            hoursBetween += 1;
        }
        return hoursBetween;
    }

    private static int getMinutesBetween(Date start, Date stop) {
        long duration = stop.getTime() - start.getTime();
        // The cast to int cannot overflow for realistic spans. Whole minutes are truncated, so
        // 59.9 seconds counts as 0.
        return (int) TimeUnit.MINUTES.convert(duration, TimeUnit.MILLISECONDS);
    }

    private static String formatHour(Date time, Context context) {
        // The hour is rounded first, so 9:45 formats as the 10 o'clock hour.
        String hour = DateUtil.formatHourOfDay(roundToHour(time), context);

        // Remove leading zeroes
        if (hour.charAt(0) == '0') {
            // Only one leading zero is stripped. The formatted hour must be non-empty, because
            // charAt(0) is read.
            hour = hour.substring(1);
        }
        return hour;
    }

    private static Date roundToHour(Date date) {

        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Minute 30 rounds down and minute 31 rounds up. The add call carries across midnight and
        // month ends.
        if (c.get(Calendar.MINUTE) > 30) {
            c.add(Calendar.HOUR, 1);
        }
        // Milliseconds are not cleared, but only the hour is formatted from the result.
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c.getTime();
    }
}
