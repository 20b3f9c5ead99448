package epic.mychart.android.library.healthadvisories;

import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * A set of helper methods for Health Advisories.
 */

public class HealthAdvisoryUtils {
    // ----------------------------------------------------------
    // Enums
    // ----------------------------------------------------------
    enum HealthAdvisoryActions {
        MARK_COMPLETE_AVAILABLE,
        NO_ACTION_AVAILABLE
    }

    /**
     * Determines what, if any, actions are available for the given health advisory.
     *
     * @param advisory The advisory whose update info should be compared.
     * @return An enum representing which action, if any, is available.
     */
    static HealthAdvisoryActions resolveActions(HealthAdvisory advisory) {
        // All five conditions must hold. The permission and feature checks come first, and
        // getUpdateInfo() is assumed to be non-null because it is called without a check.
        if (isMarkCompleteAllowed() && isMarkCompleteFeatureEnabled() && advisory.getUpdateInfo().getCanMarkAsComplete() && !advisory.getUpdateInfo().isUpdatePending() && advisory.isActionable()) {
            return HealthAdvisoryActions.MARK_COMPLETE_AVAILABLE;
        }

        return HealthAdvisoryActions.NO_ACTION_AVAILABLE;
    }

    /**
     * Gets whether the MARK_HMTOPIC_COMPLETE feature is enabled.
     * @return True if the MARK_HMTOPIC_COMPLETE feature is enabled, false otherwise.
     */
    static boolean isMarkCompleteFeatureEnabled(){
        // This is a server-side feature flag, separate from the user's access check in
        // isMarkCompleteAllowed.
        return SessionUtil.hasFeature2017(AuthenticateResponse.Available2017Features.MARK_HMTOPIC_COMPLETE);
    }

    /**
     * Gets whether health advisories are read from the 2017 service, whose response carries the
     * update information that marking a topic complete needs: it is used when the server has the
     * MARK_HMTOPIC_COMPLETE feature.
     */
    static boolean usesMyChart2017Service(){
        return isMarkCompleteFeatureEnabled();
    }

    /**
     * Gets whether the current user has the HMMARKASCOMPLETE access.
     */
    static boolean isMarkCompleteAllowed(){
        return SessionUtil.hasAccessForCurrent("HMMARKASCOMPLETE");
    }
}
