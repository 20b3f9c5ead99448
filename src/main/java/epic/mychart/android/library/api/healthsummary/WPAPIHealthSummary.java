package epic.mychart.android.library.api.healthsummary;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * The class is not itself deprecated, but every public method is.
 */
@SuppressWarnings({"unused", "DeprecatedIsStillUsed"})
public final class WPAPIHealthSummary {
    // Static-only holder; not meant to be constructed.
    private WPAPIHealthSummary() { }

    /**
     * Checks if the current user can access the Health Summary feature. For the user to have access,
     * they must be authenticated, the organization must be running a MyChart version that supports
     * the feature, and the feature must be enabled for the user's account.
     *
     * @return {@link WPAccessResult#ACCESS_ALLOWED} if the user can access the Health Summary feature,
     * otherwise the {@link WPAccessResult} that indicates why the user cannot access the Health
     * Summary feature.
     */
    @Deprecated
    public static WPAccessResult accessResultForHealthSummary() {
        // Order matters: authentication is reported before server support and security, so a
        // signed-out user always sees NOT_AUTHENTICATED.
        if (!SessionUtil.isAuthenticated()) return WPAccessResult.NOT_AUTHENTICATED;
        if (!BaseFeatureType.HEALTH_SUMMARY.isServerSupported()) return WPAccessResult.MISSING_SERVER_UPDATE;
        if (!BaseFeatureType.HEALTH_SUMMARY.isSecurityEnabled()) return WPAccessResult.MISSING_SECURITY;

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Creates an {@code Intent} that can be used to launch the activity to view a user's Health
     * Summary. Performs access checking to ensure the user is allowed to access the Health Summary
     * feature.
     *
     * @param context The current {@code Context}.
     * @return An {@code Intent} that can be used to launch the Health Summary activity if the user
     * has access to the Health Summary feature, or {@code null} if the user is not allowed to access
     * the Health Summary feature.
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    public static Intent makeHealthSummaryIntent(final Context context) {
        if (accessResultForHealthSummary() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        // Component features are launched through the component's own Intent, which needs a
        // PatientContext built from the current session; other builds fall back to the plain
        // activity class below.
        if (BaseFeatureType.HEALTH_SUMMARY.isComponentFeature()) {
            // Built only after access is allowed, so the session is authenticated when the server,
            // user and patient access are read.
            PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess());
            return BaseFeatureType.HEALTH_SUMMARY.getComponentIntent(context, patientContext);
        }
        return new Intent(context, BaseFeatureType.HEALTH_SUMMARY.getActivityClass());
    }
}
