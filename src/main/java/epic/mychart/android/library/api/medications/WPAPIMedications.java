package epic.mychart.android.library.api.medications;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Interacts with the Medications feature in MyChart.
 */
@SuppressWarnings({"WeakerAccess", "DeprecatedIsStillUsed"})
public final class WPAPIMedications {
    // Static-only holder; not meant to be constructed.
    private WPAPIMedications() { }

    /**
     * <p>
     * Checks if the current user can access their own Medications. For the user to have
     * access, they must be authenticated, the organization
     * must be running a MyChart version that supports the Medications feature, and the Medications feature
     * must be enabled for the user's account.
     * </p>
     *
     * @return {@link WPAccessResult#ACCESS_ALLOWED} if the user can access their own Medications,
     * otherwise the {@link WPAccessResult} that indicates why the user cannot access their own Medications.
     */
    @Deprecated
    public static WPAccessResult accessResultForMedications() {
        // Checks run in order and the first failure wins: authentication, server support, then
        // security.
        if (!SessionUtil.isAuthenticated()) return WPAccessResult.NOT_AUTHENTICATED;
        if (!BaseFeatureType.MEDICATIONS_LIST.isServerSupported()) return WPAccessResult.MISSING_SERVER_UPDATE;
        if (!BaseFeatureType.MEDICATIONS_LIST.isSecurityEnabled()) return WPAccessResult.MISSING_SECURITY;

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Returns the activity descriptor of the Medications feature.
     *
     * @return The activity descriptor of the Medications feature.
     */
    @Deprecated
    public static String getMyChartNowFeatureName() {
        // Returns the descriptor with no access check, so it works even when the user cannot open
        // Medications.
        return BaseFeatureType.MEDICATIONS_LIST.getActivityDescriptor();
    }

    /**
     * <p>
     * Creates an {@code Intent} that can be used to launch the activity to view a user's Medications.
     * Performs access checking to ensure that the user is allowed to access their own Medications.
     * </p>
     *
     * @param context The current {@code Context}.
     * @return An {@code Intent} that can be used to launch the Medications
     * activity if the user has access to their own Medications
     * {@link WPAPIMedications#accessResultForMedications()}
     * or {@code null} if the user is not allowed to access their own Medications.
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    public static Intent makeMedicationsIntent(final Context context) {
        // Any non-allowed result, including missing server support, yields a null Intent.
        if (accessResultForMedications() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        return new Intent(context, BaseFeatureType.MEDICATIONS_LIST.getActivityClass());
    }
}
