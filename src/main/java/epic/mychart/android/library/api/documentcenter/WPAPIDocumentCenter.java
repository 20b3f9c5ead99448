package epic.mychart.android.library.api.documentcenter;

import android.content.Context;
import android.content.Intent;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Access checks and intents for the Document Center feature.
 */
public class WPAPIDocumentCenter {

    private WPAPIDocumentCenter() {}

    /**
     * Determine whether the user can access the Document Center.
     *
     * @return The result of the check
     */
    @Deprecated
    public static WPAccessResult accessResultForDocumentCenter() {
        // Ordered checks: login first, then server support, then security; the first failure is
        // returned.
        if (!SessionUtil.isLoggedIn())
            return WPAccessResult.NOT_AUTHENTICATED;
        else if (!BaseFeatureType.DOCUMENT_CENTER.isServerSupported())
            return WPAccessResult.MISSING_SERVER_UPDATE;
        else if (!BaseFeatureType.DOCUMENT_CENTER.isSecurityEnabled())
            return WPAccessResult.MISSING_SECURITY;
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Make the Document Center feature.
     *
     * @param context The context
     *
     * @return An Intent to open the Document Center
     */
    @Deprecated
    public static Intent makeDocumentCenterIntent(Context context) {
        // Returns null without access; otherwise the intent comes from resolving a deep link URL,
        // not from an activity class.
        if (accessResultForDocumentCenter() != WPAccessResult.ACCESS_ALLOWED)
            return null;

        return DeepLinkManager.getIntentForUrl(context, "epichttp://mydocs");
    }
}
