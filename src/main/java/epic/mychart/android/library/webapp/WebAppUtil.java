package epic.mychart.android.library.webapp;

/**
 * Whether features are shown by the organization's mobile web app instead of native screens.
 */
public final class WebAppUtil {

    private WebAppUtil() {
    }

    /** Whether the organization's mobile-optimized web app can be shown. */
    public static boolean isWebAppAvailable() {
        return WebLoginTokens.isMobileOptimizedWebAvailable();
    }

    /** Whether billing is shown by the web app, so the native billing screens are not used. */
    public static boolean isNativeBillingDisabled() {
        // Billing follows web app availability alone: whenever the web app can be shown, the
        // native billing screens are not used.
        return isWebAppAvailable();
    }

    /** Whether the billing web component may be shown (for a proxy user as well). */
    public static boolean isBillingComponentAllowed(boolean isProxy) {
        // Proxy and non-proxy users get the same answer here.
        return isWebAppAvailable();
    }
}
