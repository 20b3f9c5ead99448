package epic.mychart.android.library.api.user;

import epic.mychart.android.library.idletimer.IdleTimeoutManager;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Class that contains methods for retrieving user information.
 */
public final class WPAPIUserManager {
    /**
     * Ordered from least to most access; LIMITED_AUTHENTICATION means a session exists but the
     * user is not fully authenticated.
     */
    public enum AuthenticationStatus {
        NOT_AUTHENTICATED,
        LIMITED_AUTHENTICATION,
        FULLY_AUTHENTICATED
    }

    /** {@hide} This is a collection of static use classes only. The constructor should never be called */
    private WPAPIUserManager() { }

    /**
     * Gets the authentication state of the user.
     *
     * @return The {@link epic.mychart.android.library.api.user.WPAPIUserManager.AuthenticationStatus} value that represents the
     *          authentication state of the user.
     */
    public static AuthenticationStatus getAuthenticationStatus() {
        // An idle timeout counts as not authenticated even while a user object is still present.
        if (getUser() == null || IdleTimeoutManager.isIdle()) {
            return AuthenticationStatus.NOT_AUTHENTICATED;
        } else if (Session.getUser().isFullyAuthenticated()) {
            return AuthenticationStatus.FULLY_AUTHENTICATED;
        } else {
            return AuthenticationStatus.LIMITED_AUTHENTICATION;
        }
    }

    /**
     * Gets the current user object.
     *
     * @return The current user object.
     */
    public static IWPUser getUser() {
        return Session.getUser();
    }

    /**
     * Checks whether the user is logged into MyChart.
     *
     * @return true if the user is logged in, false otherwise.
     */
    public static boolean isLoggedIn() {
        return SessionUtil.isLoggedIn();
    }
}
