package epic.mychart.android.library.api.symptomchecker;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * A class which is surfaced on WPAPI to access anything related to SymptomChecker feature.
 *
 */
public final class WPAPISymptomChecker {

    private WPAPISymptomChecker() {

    }

    /**
     * Determines whether or not SymptomChecker feature is accessible.
     *
     * Returns {@link WPAccessResult#NOT_AUTHENTICATED} if the user is not authenticated in the application.
     * Returns {@link WPAccessResult#ACCESS_ALLOWED} if the SymptomChecker feature is accessible.
     * Returns {@link WPAccessResult#MISSING_SECURITY} if the SymptomChecker feature is not OTP secured.
     * Returns {@link WPAccessResult#MISSING_SERVER_UPDATE} if the server doesn't support SymptomChecker feature.
     */
    @Deprecated
    public static WPAccessResult accessResultForSymptomChecker() {
        // Order matters: login first, then server support, then security, so the first failing
        // condition is the one reported.
        if (!SessionUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;

        } else if (!BaseFeatureType.SYMPTOMCHECKER.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;

        } else if (!BaseFeatureType.SYMPTOMCHECKER.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Gets an intent that can be used to launch SymptomChecker feature, None if the request fails.
     *
     * @param context The application context used to make the intent.
     * @return An intent that can be used to launch SymptomChecker, NULL if request fails.
     */
    @Deprecated
    public static Intent makeSymptomCheckerIntent(Context context) {
        // Any non-allowed access result yields a null intent with no reason given.
        if (accessResultForSymptomChecker() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        // The intent targets the feature's activity class directly, without any patient context
        // attached.
        return new Intent(context, BaseFeatureType.SYMPTOMCHECKER.getActivityClass());
    }

}
