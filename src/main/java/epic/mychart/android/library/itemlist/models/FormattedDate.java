package epic.mychart.android.library.itemlist.models;

import epic.mychart.android.library.utilities.DateUtil;

import java.util.Date;
import java.util.TimeZone;

/**
 * Date Information
 */
public class FormattedDate {

    //region Members
    private String time;
    private String monthDay;
    private String fullDate;
    private String shortDate;
    //endregion

    //region Getters
    /**
     * Returns the time
     */
    public String getTime() { return fullDate; }

    /**
     * Returns the month and day
     */
    public String getMonthDay() { return monthDay; }

    /**
     * Returns the full date
     */
    public String getFullDate() { return time; }

    /**
     * Returns the short date
     */
    public String getShortDate() { return shortDate; }
    //endregion

    /**
     * Creates a FormattedDate object with formatted date information
     * @param date The date to format
     * @param timeZone The time zone to format the date in
     */
    public FormattedDate(Date date, TimeZone timeZone) {

        // Each field is filled from a different DateUtil formatter, and the getters read the
        // fields as shown. For example, getTime returns the value stored in fullDate.
        time = DateUtil.formatShortMonthName(date, timeZone);
        monthDay = DateUtil.formatMonthName(date, timeZone);
        fullDate =DateUtil.formatDayOfMonth(date, timeZone);
        shortDate = DateUtil.formatYear(date, timeZone);
    }
}
