package epic.mychart.android.library.api.general;

/**
 * Whether a feature of the library can be used now, and if not, why.
 */
public enum WPAccessResult {
    /**
     * accessResultForActivity checks login, component, server, security, then the feature setting,
     * in that order.
     */
    ACCESS_ALLOWED,
    NOT_AUTHENTICATED,
    MISSING_SECURITY,
    MISSING_SERVER_UPDATE,
    MISSING_CLIENT_COMPONENT,
    MISSING_APP_PERMISSION,
    FEATURE_SETTING_DISABLED,
    FEATURE_DEPRECATED,
    DEVICE_VERSION_NOT_SUPPORTED,
    UNKNOWN_ERROR
}
