package epic.mychart.android.library.api.familyaccess;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.familyaccess.WebFamilyAccessActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Access checks and intents for the Family Access feature.
 */
public class WPAPIFamilyAccess {
    private WPAPIFamilyAccess() {}

    /**
     * Determine whether the user can access the Family Access feature.
     *
     * @return The result of the check
     */
    @Deprecated
    public static WPAccessResult accessResultForFamilyAccess() {
        // This uses isFeatureEnabled rather than isSecurityEnabled, yet a false result is still
        // reported as MISSING_SECURITY.
        if (!SessionUtil.isLoggedIn())
            return WPAccessResult.NOT_AUTHENTICATED;
        else if (!BaseFeatureType.FAMILY_ACCESS.isServerSupported())
            return WPAccessResult.MISSING_SERVER_UPDATE;
        else if (!BaseFeatureType.FAMILY_ACCESS.isFeatureEnabled())
            return WPAccessResult.MISSING_SECURITY;
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Make the Family Access feature.
     *
     * @param context The context
     *
     * @return The Family Access feature
     */
    @Deprecated
    public static Intent makeFamilyAccessIntent(Context context) {
        if (accessResultForFamilyAccess() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        // Reached only when access is allowed; otherwise callers get null.
        return WebFamilyAccessActivity.createIntent(context);
    }
}
