package epic.mychart.android.library.api.alerts;

/**
 * A date of an alert, already formatted for display.
 */
public interface IWPFormattedDate {

    /** The date part ("Today" for today's date). */
    String getFormattedDate();

    /** The time part, or empty when the alert has no time. */
    String getFormattedTime();

    /**
     * When true, getFormattedDate reads "Today" instead of a date.
     */
    boolean isToday();
}
