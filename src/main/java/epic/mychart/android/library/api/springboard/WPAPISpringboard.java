package epic.mychart.android.library.api.springboard;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * <p>A class which is surfaced on WPAPI to access anything related to MyChart Springboard.</p>
 */
@Deprecated
public final class WPAPISpringboard {

    private WPAPISpringboard() {
        // Empty constructor
    }
    /**
     * Determines whether or not springboard (homepage) is accessible.
     *
     * Returns {@link WPAccessResult#NOT_AUTHENTICATED} if the user is not authenticated in the application.
     * Returns {@link WPAccessResult#ACCESS_ALLOWED} if the springboard is accessible.
     *
     * @return {@link WPAccessResult} indicating if springboard is accessed.
     */
    @Deprecated
    public static WPAccessResult accessResultForSpringboard() {
        // Only login is checked; server support and security are not considered for the
        // springboard.
        if (!SessionUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Gets an intent that can be used to launch MyChartMain (aka Springboard/Homepage/Hightlights), None if the request fails.
     *
     * @param context The application context used to make the intent.
     * @return An intent that can be used to launch MyChartMain, NULL if request fails.
     */
    @Deprecated
    public static Intent makeSpringboardIntent(Context context) {
        if (accessResultForSpringboard() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        // Passes explicit defaults: false for the first flag, the default overlay logic and no
        // extra argument.
        return MyChartManager.getMainActivityIntentInternal(context, false, IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC, null);
    }
}
