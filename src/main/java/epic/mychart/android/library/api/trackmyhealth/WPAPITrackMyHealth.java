package epic.mychart.android.library.api.trackmyhealth;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Class used for retrieving functionality related to Track My Health.
 */
public final class WPAPITrackMyHealth {
    /** {@hide} Hide the constructor on utility classes */
    private WPAPITrackMyHealth() { }

    /**
     * @return The result for accessing Track My Health related activities.
     */
    @Deprecated
    public static WPAccessResult accessResultForTrackMyHealth() {
        // Only login is checked here, not full authentication, unlike the test results checks.
        if (!SessionUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        // Server support is checked before security, so MISSING_SERVER_UPDATE wins when both fail.
        if (!BaseFeatureType.TRACK_MY_HEALTH.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }
        if (!BaseFeatureType.TRACK_MY_HEALTH.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * @return An {@link Intent} which will display the Track My Health page when launched.
     */
    @Deprecated
    public static Intent makeTrackMyHealthIntent(Context context) {
        // Null when access is not allowed; otherwise a plain intent for the feature's activity
        // class.
        if (accessResultForTrackMyHealth() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        } else {
            return new Intent(context, BaseFeatureType.TRACK_MY_HEALTH.getActivityClass());
        }
    }
}
