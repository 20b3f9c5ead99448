package epic.mychart.android.library.api.insurance;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Methods to interact with the Insurance feature in MyChart.
 */
@SuppressWarnings({"unused", "DeprecatedIsStillUsed"})
public final class WPAPIInsurance {
    // Static-only holder; not meant to be constructed.
    private WPAPIInsurance() { }

    /**
     * Checks if the current user can access their own Insurance. For the user to have access, they
     * must be authenticated, the organization must be running a MyChart version that supports the
     * feature, and the feature must be enabled for the user's account.
     *
     * @return {@link WPAccessResult#ACCESS_ALLOWED} if the user can access their own Insurance,
     * otherwise the {@link WPAccessResult} that indicates why the user cannot access their own
     * Insurance.
     */
    @Deprecated
    public static WPAccessResult accessResultForInsurance() {
        // Checks run in order, so the first failing condition decides the result;
        // NOT_AUTHENTICATED takes priority.
        if (!SessionUtil.isAuthenticated()) return WPAccessResult.NOT_AUTHENTICATED;
        // Access is judged on the INSURANCE_LEGACY feature type, which also supplies the activity
        // launched below.
        if (!BaseFeatureType.INSURANCE_LEGACY.isServerSupported()) return WPAccessResult.MISSING_SERVER_UPDATE;
        if (!BaseFeatureType.INSURANCE_LEGACY.isSecurityEnabled()) return WPAccessResult.MISSING_SECURITY;

        return WPAccessResult.ACCESS_ALLOWED;
    }
    /**
     * Creates an {@code Intent} that can be used to launch the activity to view the user's Insurance.
     * Performs access checking to ensure that the user is allowed to access their own Insurance.
     *
     * @param context The current {@code Context}.
     * @return An {@code Intent} that can be used to launch the Insurance activity if the user has
     * access to their own Insurance, or {@code null} if the user is not allowed to access their own
     * Insurance.
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    public static Intent makeInsuranceIntent(final Context context) {
        if (accessResultForInsurance() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        // Reached only when access is allowed; always launches the legacy insurance activity.
        return new Intent(context, BaseFeatureType.INSURANCE_LEGACY.getActivityClass());
    }
}
