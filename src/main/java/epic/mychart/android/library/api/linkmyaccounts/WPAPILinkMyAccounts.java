package epic.mychart.android.library.api.linkmyaccounts;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Interacts with the Manage My Accounts feature in MyChart.
 */
@SuppressWarnings({"unused"})
public class WPAPILinkMyAccounts {
    // Static-only holder; not meant to be constructed.
    private WPAPILinkMyAccounts() { }

    /**
     * Checks if the current user can access Manage My Accounts. For the user to have
     * access, they must be authenticated, the organization
     * must be running a MyChart version that supports Manage My Accounts, and the feature
     * must be enabled for the user's account.
     *
     * @return {@link WPAccessResult#ACCESS_ALLOWED} if the user can access Manage My Accounts,
     * otherwise the {@link WPAccessResult} that indicates why the user cannot access Manage My Accounts.
     */
    @Deprecated
    public static WPAccessResult accessResultForLinkMyAccounts() {
        // Authentication is checked first, so a signed-out user never reaches the feature checks.
        if (!SessionUtil.isAuthenticated()) return WPAccessResult.NOT_AUTHENTICATED;
        if (!BaseFeatureType.COMMUNITY_MANAGE.isServerSupported()) return WPAccessResult.MISSING_SERVER_UPDATE;
        // Uses isFeatureEnabled rather than isSecurityEnabled as the other features do, yet a
        // false result is still reported as MISSING_SECURITY.
        if (!BaseFeatureType.COMMUNITY_MANAGE.isFeatureEnabled()) return WPAccessResult.MISSING_SECURITY;
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * <p>
     * Creates an {@code Intent} that can be used to launch the activity to link accounts to a
     * user's MyChart account.
     * Performs access checking to ensure that the user is allowed to access the Manage My Accounts
     * feature in MyChart.
     * </p>
     *
     * @param context The current {@code Context}.
     * @return An {@code Intent} that can be used to launch the Manage My Accounts
     * activity if the user has access to the Manage My Accounts feature,
     * or {@code null} if the user is not allowed to access Manage My Accounts.
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    public static Intent makeLinkMyAccountIntent(Context context) {
        if (WPAPILinkMyAccounts.accessResultForLinkMyAccounts() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        // The Intent comes from the activity's own factory rather than from the feature type's
        // activity class.
        return WebCommunityManageMyAccountsActivity.newIntent(context);
    }
}
