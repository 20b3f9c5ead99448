package epic.mychart.android.library.api.healthreminders;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Methods to interact with the Health Reminders features in MyChart.
 */
@SuppressWarnings("unused")
@Deprecated
public final class WPAPIHealthReminders {
    /**
     * Private constructor: the class only holds static methods and is never instantiated.
     */
    private WPAPIHealthReminders() { }

    /**
     * Checks if the current user can access the Health Reminders feature. For the user to have
     * access, they must be authenticated, the organization must be running a MyChart version that
     * supports the feature, and the feature must be enabled for the user's account.
     *
     * @return {@link WPAccessResult#ACCESS_ALLOWED} if the user can access the Health Reminders
     * feature, otherwise the {@link WPAccessResult} that indicates why the user cannot access the
     * Health Reminders feature.
     */
    @Deprecated
    public static WPAccessResult accessResultForHealthReminders() {
        if (!SessionUtil.isAuthenticated()) return WPAccessResult.NOT_AUTHENTICATED;
        if (!BaseFeatureType.HEALTH_REMINDERS_LIST.isServerSupported()) return WPAccessResult.MISSING_SERVER_UPDATE;
        if (!BaseFeatureType.HEALTH_REMINDERS_LIST.isSecurityEnabled()) return WPAccessResult.MISSING_SECURITY;
        if (Session.hasFeature2017(AuthenticateResponse.Available2017Features.TODO)) return WPAccessResult.FEATURE_DEPRECATED;
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Creates an {@code Intent} that can be used to launch the activity to view a user's Health
     * Reminders. Performs access checking to ensure the user is allowed to access the Health
     * Reminders feature.
     *
     * @param context The current {@code Context}.
     * @return An {@code Intent} that can be used to launch the Health Reminders activity if the
     * user has access to the Health Reminders feature, or {@code null} if the user cannot access
     * the Health Reminders feature.
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    public static Intent makeHealthRemindersIntent(Context context) {
        // FEATURE_DEPRECATED still yields an Intent, so a deprecated-but-permitted user can open
        // the list; the access check runs up to twice, and both calls must agree for the result to
        // be consistent.
        if (accessResultForHealthReminders() != WPAccessResult.ACCESS_ALLOWED &&
            accessResultForHealthReminders() != WPAccessResult.FEATURE_DEPRECATED) {
            return null;
        }
        // Always targets the legacy activity class; no component path is tried here.
        return new Intent(context, BaseFeatureType.HEALTH_REMINDERS_LIST.getActivityClass());
    }
}
