package epic.mychart.android.library.api.onmyway;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * APIs to gain access to On My Way functionality.
 */

@SuppressWarnings({"WeakerAccess", "unused"})
public class WPAPIOnMyWay {

    private WPAPIOnMyWay() { }

    @Deprecated
    public static WPAccessResult accessResultForOnMyWay() {
        // Only authentication and server support are checked; no security check is made for On My
        // Way.
        if (!SessionUtil.isAuthenticated()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        if (!BaseFeatureType.ONMYWAY.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * @param context the context that will be used to start the activity that will provide access
     * to On My Way functionality.
     * @return an intent to the activity that will provide access to On My Way functionality,
     * or null when it is not accessible. The caller should call the startActivity in this context.
     */
    @Deprecated
    public static Intent makeOnMyWayIntent(Context context) {
        if (WPAPIOnMyWay.accessResultForOnMyWay() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        // The Intent targets the feature's activity class directly rather than going through a
        // deep link.
        Class activityClass = BaseFeatureType.ONMYWAY.getActivityClass();
        return new Intent(context, activityClass);
    }
}
