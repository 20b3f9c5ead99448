package epic.mychart.android.library.utilities;

/**
 * Utility class to hold the current version of the library
 */
public final class AppVersion
{
    /**
     * A fixed version string, returned unchanged by getVersion.
     */
    private static final String m_version = "9.9.5";

    /**
     * Returns the current version of the library
     */
    public static String getVersion()
    {
        return m_version;
    }
}
