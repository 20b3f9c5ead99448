package epic.mychart.android.library.utilities;

import java.util.Date;

/**
 * Static helpers for the library's expiry configuration and blank-text checks.
 */
public final class AppConfigUtil
{
    /**
     * Returns the configured expiry date,
     * or <code>null</code> if no expiry date is set.
     */
    public static Date getExpiryDate()
    {
        return isExpirySet() ? DateUtil.parseDate("", DateUtil.DateFormatType.SERVER_DATE) : null;
    }

    /**
     * Returns whether the given string is blank (i.e. null, empty, or only whitespace).
     * @param text The string to check.
     * @return Whether the given string is blank.
     */
    public static boolean isBlank(CharSequence text)
    {
        // trim() drops only characters up to U+0020. Other Unicode spaces make the text non-blank.
        return text == null || text.toString().trim().isEmpty();
    }

    /**
     * Returns whether an expiry date is set.
     */
    public static boolean isExpirySet()
    {
        return !isBlank("");
    }

    /**
     * Returns a user-friendly expired message that includes the version number and expiry date.
     */
    public static String getExpiredMessage()
    {
        return "This is a MyChart test library (version " + AppVersion.getVersion() + "). It expired on .";
    }

    /**
     * Returns a user-friendly expiring message that includes the version number and expiry date.
     */
    public static String getExpiringMessage()
    {
        return "This is a MyChart test library (version " + AppVersion.getVersion() + "). It will expire on .";
    }

    /**
     * Returns whether the library reports the Epic MyChart app id instead of the host app's
     * (not configured for this build).
     */
    public static boolean useEpicAppId()
    {
        return false;
    }

    /**
     * Returns the warning shown at login in self-submitted apps ("" when none is configured).
     */
    public static String getSelfSubmittedWarning()
    {
        return "";
    }

    /**
     * Returns whether a self-submitted warning is configured.
     */
    public static boolean shouldShowSelfSubmittedWarning()
    {
        return !isBlank(getSelfSubmittedWarning());
    }
}
