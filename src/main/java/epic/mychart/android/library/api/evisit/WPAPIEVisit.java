package epic.mychart.android.library.api.evisit;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Access checks and intents for the eVisit feature.
 */
public final class WPAPIEVisit {
    private WPAPIEVisit() {}

    /**
     * Determine whether the user can access the eVisit feature.
     *
     * @return The result of the check
     */
    @Deprecated
    public static WPAccessResult accessResultForEvisit() {
        // First failing check wins: authentication, then server support, then security.
        if (!SessionUtil.isLoggedIn())
            return WPAccessResult.NOT_AUTHENTICATED;
        else if (!BaseFeatureType.EVISIT.isServerSupported())
            return WPAccessResult.MISSING_SERVER_UPDATE;
        else if (!BaseFeatureType.EVISIT.isSecurityEnabled())
            return WPAccessResult.MISSING_SECURITY;
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Make the eVisit feature.
     *
     * @param context The context
     *
     * @return An Intent to open eVisits
     */
    @Deprecated
    public static Intent makeEvisitIntent(Context context) {
        if (accessResultForEvisit() != WPAccessResult.ACCESS_ALLOWED)
            return null;

        // Null was already returned for any non-allowed result, so this is reached only with full
        // access.
        return new Intent(context, BaseFeatureType.EVISIT.getActivityClass());
    }
}
