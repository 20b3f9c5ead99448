package epic.mychart.android.library.utilities;

import android.content.Context;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parsing of the dates the MyChart web services send and formatting of dates for display.
 */
public final class DateUtil {

    /** The formats of dates: the server's (SERVER*, ISO_8601) and the display ones. */
    public enum DateFormatType {
        SERVER("yyyy-MM-dd'T'HH:mm:ss"),
        SERVER_DATE("yyyy-MM-dd"),
        SERVER_TIME("HH:mm:ss"),
        /**
         * XXX reads offsets such as "-05:00" and also "Z".
         */
        SERVER_WITH_TIMEZONE("yyyy-MM-dd'T'HH:mm:ssXXX"),
        /**
         * The 'Z' here is a literal, so this type is parsed and formatted in UTC.
         */
        ISO_8601("yyyy-MM-dd'T'HH:mm:ss'Z'"),
        /**
         * Constants with a null pattern need a case in createFormat. Otherwise they reach new
         * SimpleDateFormat(null, ...), which throws a NullPointerException.
         */
        DATE(null),
        DATETIME(null),
        TIME(null),
        TIME_24("HH:mm"),
        MEDIUM(null),
        MEDIUM_DATE_AND_TIME(null),
        LONG(null),
        LONG_WITHOUT_YEAR("MMMM d"),
        FULL(null),
        FULL_DATE_AND_TIME(null),
        FULL_WITHOUT_TIME_OR_YEAR("EEEE, MMMM d"),
        DAY_IN_WEEK_AND_MONTH("EEE, MMM d"),
        DAY_IN_WEEK_AND_FULL_MONTH("EEEE, MMMM d"),
        MONTH_YEAR("MMMM yyyy"),
        RELATIVE(null),
        DAY_WITH_RELATIVE_DATE("EEEE, MMMM d");

        private final String pattern;

        DateFormatType(String pattern) {
            this.pattern = pattern;
        }

        /**
         * These formats are parsed under Locale.US, so a new server format must be added here as
         * well as to SERVER_FORMATS.
         */
        boolean isServerFormat() {
            return this == SERVER || this == SERVER_DATE || this == SERVER_TIME || this == SERVER_WITH_TIMEZONE
                    || this == ISO_8601;
        }

        /** The format for this type in the current locale. */
        DateFormat createFormat() {
            // The server formats use Locale.US so that parsing does not depend on the device's
            // digits or month names.
            Locale locale = isServerFormat() ? Locale.US : Locale.getDefault();
            switch (this) {
                case DATE:
                    return DateFormat.getDateInstance(DateFormat.SHORT, locale);
                case DATETIME:
                    return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
                case TIME:
                    return DateFormat.getTimeInstance(DateFormat.SHORT, locale);
                case MEDIUM:
                    return DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
                case MEDIUM_DATE_AND_TIME:
                    return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale);
                case LONG:
                    return DateFormat.getDateInstance(DateFormat.LONG, locale);
                case FULL:
                case RELATIVE:
                    return DateFormat.getDateInstance(DateFormat.FULL, locale);
                case FULL_DATE_AND_TIME:
                    return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT, locale);
                default:
                    SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
                    // Because the pattern's 'Z' is literal, the text would otherwise be read in
                    // the device's zone.
                    if (this == ISO_8601) {
                        format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    }
                    return format;
            }
        }
    }

    /** Styles of the fixed-pattern formats that getDateFormat gives. */
    public enum DateFormatStringType {
        MEDIUM_DATE("MMM d, yyyy"),
        MONTH_DATE_SHORT("M/d");

        private final String pattern;

        DateFormatStringType(String pattern) {
            this.pattern = pattern;
        }
    }

    /**
     * Order matters because DateFormat.parse ignores trailing text. SERVER would read
     * "2020-01-01T10:00:00-05:00" and drop the offset, and SERVER_DATE would match the date part
     * of any timestamp, so it comes last.
     */
    private static final DateFormatType[] SERVER_FORMATS = {
            DateFormatType.SERVER_WITH_TIMEZONE, DateFormatType.ISO_8601, DateFormatType.SERVER, DateFormatType.SERVER_DATE
    };

    private DateUtil() {
    }

    // region parsing

    /** The date in text of the given format, or null if text is blank or not in that format. */
    @Nullable
    public static Date parseDate(String text, DateFormatType type) {
        // Null or blank text, or a null type, gives null.
        if (text == null || text.trim().isEmpty() || type == null) {
            return null;
        }
        try {
            DateFormat format = type.createFormat();
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over. Text after a matched prefix is still ignored.
            format.setLenient(false);
            return format.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** A date in any of the server's formats. */
    @Nullable
    public static Date parseDate(String text) {
        return parseServerDate(text);
    }

    /** A date in any of the server's formats (with or without time and zone), or null. */
    @Nullable
    public static Date parseServerDate(String text) {
        // The first format that parses wins.
        for (DateFormatType type : SERVER_FORMATS) {
            Date date = parseDate(text, type);
            if (date != null) {
                return date;
            }
        }
        return null;
    }

    @Nullable
    public static Date parseISODate(String text) {
        return parseServerDate(text);
    }

    @Nullable
    public static Date parseIsoDate(String text) {
        return parseServerDate(text);
    }

    /** A UTC instant ("Z" or no zone) read as UTC. */
    @Nullable
    public static Date parseUtcDate(String text) {
        if (text == null) {
            return null;
        }
        // A text with an offset keeps that offset. A text without a zone is read as UTC, so
        // "2020-01-01T10:00:00" becomes 10:00 UTC.
        Date date = parseDate(text, DateFormatType.SERVER_WITH_TIMEZONE);
        if (date != null) {
            return date;
        }
        // Unlike parseDate, this format stays lenient, so out-of-range fields roll over.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The time zone of a server date with an offset (e.g. 2020-01-01T10:00:00-05:00), or null
     * if the text has none.
     */
    @Nullable
    public static TimeZone parseTimeZone(String text) {
        if (text == null) {
            return null;
        }
        String t = text.trim();
        if (t.endsWith("Z")) {
            return TimeZone.getTimeZone("UTC");
        }
        int tIndex = t.indexOf('T');
        // The date's dashes come before 'T' and are excluded. "2020-01-01T10:00:00-05:00" gives
        // "GMT-05:00", and "2020-01-01T10:00:00" gives null.
        int sign = Math.max(t.lastIndexOf('+'), t.lastIndexOf('-'));
        if (tIndex < 0 || sign <= tIndex) {
            return null;
        }
        // TimeZone.getTimeZone returns GMT for an ID it cannot read, so a malformed offset gives
        // GMT, not null.
        return TimeZone.getTimeZone("GMT" + t.substring(sign));
    }

    // endregion

    // region formatting

    /** The date in the format of type, in the device's time zone; "" for null. */
    @NonNull
    public static String formatDateOfType(@Nullable Context context, Date date, DateFormatType type) {
        return formatDateWithTimeZone(context, date, type, null);
    }

    @NonNull
    public static String format(@Nullable Context context, Date date, DateFormatType type) {
        return formatDateOfType(context, date, type);
    }

    @NonNull
    public static String formatForDisplay(@Nullable Context context, Date date, DateFormatType type) {
        return formatDateOfType(context, date, type);
    }

    @NonNull
    public static String formatDate(@Nullable Context context, Date date, DateFormatType type) {
        return formatDateOfType(context, date, type);
    }

    /** The date as a medium-length date. */
    @NonNull
    public static String formatDate(@Nullable Context context, Date date) {
        return formatDateOfType(context, date, DateFormatType.MEDIUM);
    }

    @NonNull
    public static String formatDate(@Nullable Context context, Date date, DateFormatType type, @Nullable TimeZone timeZone) {
        return formatDateWithTimeZone(context, date, type, timeZone);
    }

    /** The date in the format of type, shown in timeZone (the device's if null). */
    @NonNull
    public static String formatDateWithTimeZone(@Nullable Context context, Date date, DateFormatType type, @Nullable TimeZone timeZone) {
        // A null date or type gives "", never null.
        if (date == null || type == null) {
            return "";
        }
        TimeZone zone = timeZone != null ? timeZone : TimeZone.getDefault();
        // RELATIVE counts whole days from now in the device's zone. It ignores timeZone and
        // context.
        if (type == DateFormatType.RELATIVE) {
            return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                    DateUtils.DAY_IN_MILLIS).toString();
        }
        // Without a context, this type falls through to its plain pattern.
        if (type == DateFormatType.DAY_WITH_RELATIVE_DATE && context != null) {
            if (isToday(date, zone)) {
                return context.getString(epic.mychart.android.library.R.string.wp_date_today);
            }
            if (isTomorrow(date)) {
                return context.getString(epic.mychart.android.library.R.string.wp_date_tomorrow);
            }
        }
        DateFormat format = type.createFormat();
        // ISO_8601 stays in UTC whatever timeZone is, so its literal Z remains true.
        if (type != DateFormatType.ISO_8601) {
            format.setTimeZone(zone);
        }
        return format.format(date);
    }

    /** The date in a SimpleDateFormat pattern of the device's locale. */
    @NonNull
    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    @NonNull
    public static String formatWithPattern(Date date, String pattern) {
        return formatDate(date, pattern);
    }

    private static String formatInZone(Date date, String pattern, @Nullable TimeZone timeZone) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
        return format.format(date);
    }

    public static String formatDayOfMonth(Date date, @Nullable TimeZone timeZone) {
        return formatInZone(date, "d", timeZone);
    }

    public static String formatMonthName(Date date, @Nullable TimeZone timeZone) {
        return formatInZone(date, "MMMM", timeZone);
    }

    public static String formatShortMonthName(Date date, @Nullable TimeZone timeZone) {
        return formatInZone(date, "MMM", timeZone);
    }

    public static String formatYear(Date date, @Nullable TimeZone timeZone) {
        return formatInZone(date, "yyyy", timeZone);
    }

    public static DateFormat getDateFormat(DateFormatStringType type) {
        // A new instance is made on each call, because SimpleDateFormat must not be shared across
        // threads.
        return new SimpleDateFormat(type.pattern, Locale.getDefault());
    }

    // endregion

    // region calendar arithmetic

    private static Calendar calendar(Date date) {
        // All calendar helpers below work in the device's default zone and locale.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    public static void setToMidnight(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    public static Date startOfDay(Date date) {
        Calendar c = calendar(date);
        setToMidnight(c);
        return c.getTime();
    }

    public static Date getStartOfDay(Date date) {
        return startOfDay(date);
    }

    /** The last millisecond of the date's day. */
    public static Date endOfDay(Date date) {
        // The result is 23:59:59.999 of the date's day.
        Calendar c = calendar(date);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }

    public static Date getEndOfDay(Date date) {
        return endOfDay(date);
    }

    public static Date addDays(Date date, int days) {
        Calendar c = calendar(date);
        // Days are added on the calendar, not as 24-hour blocks, so the time of day holds across
        // daylight-saving changes and the year rolls over. December 31 plus 1 gives January 1.
        c.add(Calendar.DAY_OF_YEAR, days);
        return c.getTime();
    }

    /** The first day (midnight) of the week before this one. */
    public static Date startOfLastWeek() {
        Calendar c = Calendar.getInstance();
        setToMidnight(c);
        // The first day of the week depends on the locale. With Sunday first, Wednesday the 17th
        // goes to Sunday the 14th and then to Sunday the 7th.
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        c.add(Calendar.WEEK_OF_YEAR, -1);
        return c.getTime();
    }

    public static Date startOfLastMonth() {
        Calendar c = Calendar.getInstance();
        setToMidnight(c);
        // The day is set to the 1st before stepping back. Stepping back first would clamp March 31
        // to the end of February.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -1);
        return c.getTime();
    }

    public static Date startOfLastYear() {
        Calendar c = Calendar.getInstance();
        setToMidnight(c);
        c.set(Calendar.DAY_OF_YEAR, 1);
        c.add(Calendar.YEAR, -1);
        return c.getTime();
    }

    /** The earliest date readings can have (the epoch). */
    public static Date getMinDate() {
        return new Date(0);
    }

    /** Whole calendar days from start to end (negative if end is earlier). */
    public static int countDaysBetween(Date start, Date end) {
        long startDay = startOfDay(start).getTime();
        long endDay = startOfDay(end).getTime();
        // Across a daylight-saving change, a span of days is a few hours off whole days, for
        // example 6.96 days. Rounding gives 7.
        return (int) Math.round((endDay - startDay) / (double) DateUtils.DAY_IN_MILLIS);
    }

    /** Days between the two dates in either order, counting both ends, at most max (SlotDateAdapter takes one off). */
    public static int countDaysBetweenCapped(Date start, Date end, int max) {
        // Both ends are counted, so the same day gives 1 and January 1 to January 3 gives 3. The
        // value is widened to long before abs.
        return (int) Math.min(Math.abs((long) countDaysBetween(start, end)) + 1, max);
    }

    /** Days from start to end counting both ends, at most max. */
    public static int getDaysBetween(Date start, Date end, int max) {
        // Unlike countDaysBetweenCapped, order matters here: an end two days before the start
        // gives -1.
        long days = (long) countDaysBetween(start, end) + 1;
        return (int) Math.min(days, max);
    }

    public static boolean isSameDay(Date a, Date b) {
        if (a == null || b == null) {
            return false;
        }
        Calendar ca = calendar(a);
        Calendar cb = calendar(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    /** Same day, hour and minute (seconds ignored). */
    public static boolean isSameMinute(Date a, Date b) {
        // Seconds and milliseconds are ignored, so 10:05:00 and 10:05:59 match.
        if (!isSameDay(a, b)) {
            return false;
        }
        Calendar ca = calendar(a);
        Calendar cb = calendar(b);
        return ca.get(Calendar.HOUR_OF_DAY) == cb.get(Calendar.HOUR_OF_DAY) && ca.get(Calendar.MINUTE) == cb.get(Calendar.MINUTE);
    }

    public static boolean isSameMonth(Date a, Date b) {
        if (a == null || b == null) {
            return false;
        }
        Calendar ca = calendar(a);
        Calendar cb = calendar(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.MONTH) == cb.get(Calendar.MONTH);
    }

    /** The date with each of the Calendar fields set to its least value. */
    public static Date truncateToFields(Date date, int[] fields) {
        if (date == null) {
            return null;
        }
        Calendar c = calendar(date);
        for (int field : fields) {
            // Fields are set in array order. {HOUR_OF_DAY, MINUTE, SECOND, MILLISECOND} gives the
            // start of the day, and DAY_OF_MONTH goes to 1. A null date gives null.
            c.set(field, c.getActualMinimum(field));
        }
        return c.getTime();
    }

    /** True if both dates fall in the same period (equal once the fields are truncated). */
    public static boolean isSameInterval(Date a, Date b, int[] fields) {
        if (a == null || b == null) {
            return false;
        }
        return truncateToFields(a, fields).equals(truncateToFields(b, fields));
    }

    public static boolean isToday(Date date) {
        return isToday(date, null);
    }

    public static boolean isToday(Date date, @Nullable TimeZone timeZone) {
        if (date == null) {
            return false;
        }
        TimeZone zone = timeZone != null ? timeZone : TimeZone.getDefault();
        // Both calendars use the same zone, so the day comparison is made in that zone.
        Calendar now = Calendar.getInstance(zone);
        Calendar c = Calendar.getInstance(zone);
        c.setTime(date);
        return now.get(Calendar.YEAR) == c.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isTomorrow(Date date) {
        // Tomorrow is counted from now in the device's zone.
        return date != null && isSameDay(date, addDays(new Date(), 1));
    }

    public static boolean isInCurrentYear(Date date) {
        return date != null && calendar(date).get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
    }

    public static boolean isWeekend(Date date) {
        // The date must not be null. Saturday and Sunday are the weekend whatever the locale.
        int day = calendar(date).get(Calendar.DAY_OF_WEEK);
        return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
    }

    /** date's day with the time of day of time. */
    public static Date withTimeOf(Date date, Date time) {
        // The day comes from date, and the hour, minute, second and millisecond come from time,
        // both read in the device's zone.
        Calendar c = calendar(date);
        Calendar t = calendar(time);
        c.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
        c.set(Calendar.SECOND, t.get(Calendar.SECOND));
        c.set(Calendar.MILLISECOND, t.get(Calendar.MILLISECOND));
        return c.getTime();
    }

    // endregion

    // region millis

    public static Date fromMillis(long millis) {
        return new Date(millis);
    }

    public static long toMillis(Date date) {
        // The date must not be null.
        return date.getTime();
    }

    /** The date of millis, or null for a negative value (the parcel form of null). */
    @Nullable
    public static Date toDateIfPositive(long millis) {
        // The epoch (0) is kept. Any negative value, including the -1 that toMillisOrNegativeOne
        // writes for null, becomes null, so dates before 1970 do not round-trip.
        return millis < 0 ? null : new Date(millis);
    }

    public static long toMillisOrNegativeOne(@Nullable Date date) {
        return date == null ? -1 : date.getTime();
    }

    /** The date of a server date text (e.g. the app's expiration date). */
    @Nullable
    public static Date toDate(String text) {
        return parseServerDate(text);
    }

    /** The date itself (a date the caller already holds as a Date). */
    @Nullable
    public static Date toDate(@Nullable Date date) {
        return date;
    }

    // endregion
}
