package epic.mychart.android.library.api.shareeverywhere;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IShareEverywhereComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * A class which is surfaced on WPAPI to access anything related to ShareEverywhere feature.
 */
public final class WPAPIShareEverywhere {

    private WPAPIShareEverywhere() {

    }

    /**
     * Determines whether or not ShareEverywhere feature is accessible.
     *
     * Returns {@link WPAccessResult#NOT_AUTHENTICATED} if the user is not authenticated in the application.
     * Returns {@link WPAccessResult#ACCESS_ALLOWED} if the ShareEverywhere feature is accessible.
     * Returns {@link WPAccessResult#MISSING_CLIENT_COMPONENT} if any of ShareEverywhere clients components is not implemented.
     * Returns {@link WPAccessResult#MISSING_SECURITY} if the ShareEverywhere feature is not OTP secured.
     * Returns {@link WPAccessResult#MISSING_SERVER_UPDATE} if the server doesn't support ShareEverywhere feature.
     */
    @Deprecated
    public static WPAccessResult accessResultForShareEverywhere() {
        // The component lookup and patient context are both fetched before any check, so a missing
        // component is reported only after authentication passes.
        IShareEverywhereComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ShareEverywhere, IShareEverywhereComponentAPI.class);
        PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess());

        // A logged-in session with no patient context is treated as not authenticated, because
        // every later call needs that context.
        if (!SessionUtil.isLoggedIn() || patientContext == null) {
            return WPAccessResult.NOT_AUTHENTICATED;

        } else if (componentAPI == null) {
            return WPAccessResult.MISSING_CLIENT_COMPONENT;
        }

        // Only the component's own result decides server and security status; any value other than
        // the three handled here maps to UNKNOWN_ERROR.
        ComponentAccessResult componentAccess = componentAPI.checkShareEverywhereAccess(patientContext);
        if (componentAccess == ComponentAccessResult.MISSING_SERVER_UPDATE) {
            return WPAccessResult.MISSING_SERVER_UPDATE;

        } else if (componentAccess == ComponentAccessResult.MISSING_SECURITY) {
            return WPAccessResult.MISSING_SECURITY;

        } else if (componentAccess != ComponentAccessResult.ACCESS_ALLOWED) {
            return WPAccessResult.UNKNOWN_ERROR;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Gets an intent that can be used to launch Share Everywhere, None if the request fails.
     *
     * @param context The application context used to make the intent.
     * @return An intent that can be used to launch Share Everywhere, NULL if request fails.
     */
    @Deprecated
    public static Intent makeShareEverywhereIntent(Context context) {
        // Reuses the full access check, so every non-allowed result collapses to a null intent and
        // the caller cannot tell the reasons apart.
        if (accessResultForShareEverywhere() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        // The patient context is looked up again here rather than reused from the access check.
        return BaseFeatureType.SHARE_EVERYWHERE.getComponentIntent(context,
                ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess()));
    }

}
