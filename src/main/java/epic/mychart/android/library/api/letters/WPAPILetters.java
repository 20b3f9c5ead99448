package epic.mychart.android.library.api.letters;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Interacts with the Letters feature in MyChart.
 */
@SuppressWarnings({"WeakerAccess", "DeprecatedIsStillUsed"})
public class WPAPILetters {
    // Static-only holder; not meant to be constructed.
    private WPAPILetters() { }

    /**
     * <p>
     * Checks if the current user can access Letters. For the user to have
     * access, they must be authenticated, the organization
     * must be running a MyChart version that supports Letters, and the Letters feature
     * must be enabled for the user's account.
     * </p>
     *
     * @return {@link WPAccessResult#ACCESS_ALLOWED} if the user can access Letters,
     * otherwise the {@link WPAccessResult} that indicates why the user cannot access Letters.
     */
    @Deprecated
    public static WPAccessResult accessResultForLetters() {
        // Checks run in order: authentication, then server support, then security; the first
        // failure is returned.
        if (!SessionUtil.isAuthenticated()) return WPAccessResult.NOT_AUTHENTICATED;
        if (!BaseFeatureType.LETTERS.isServerSupported()) return WPAccessResult.MISSING_SERVER_UPDATE;
        if (!BaseFeatureType.LETTERS.isSecurityEnabled()) return WPAccessResult.MISSING_SECURITY;

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Creates an {@code Intent} that can be used to launch the activity to view a user's Letters.
     * Performs access checking to ensure that the user is allowed to access their own Letters.
     *
     * @param context The current {@code Context}.
     * @return An {@code Intent} that can be used to launch the Letters
     * activity if the user has access to their own Letters,
     * or {@code null} if the user is not allowed to access their own Letters.
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    public static Intent makeLettersIntent(final Context context) {
        // Any result other than ACCESS_ALLOWED yields null, so callers must handle a null Intent.
        if (accessResultForLetters() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        return new Intent(context, BaseFeatureType.LETTERS.getActivityClass());
    }
}
