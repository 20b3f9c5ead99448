package epic.mychart.android.library.api.alerts;

/**
 * The alert of health reminders.
 */
public interface IWPHealthRemindersAlert extends IWPAlert {
    /**
     * The health reminder's name, as a String for display.
     */
    String getHealthReminderName();
}
