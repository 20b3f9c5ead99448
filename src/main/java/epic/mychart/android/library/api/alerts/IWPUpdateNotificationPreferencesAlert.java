package epic.mychart.android.library.api.alerts;

/**
 * The alert of update notification preferences.
 */
public interface IWPUpdateNotificationPreferencesAlert extends IWPAlert {
    /**
     * Both contact values are plain Strings, for display.
     */
    String getEmail();

    String getPhoneNumber();
}
