package epic.mychart.android.library.api.springboard;

import androidx.fragment.app.Fragment;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.clinical.ClinicalInfoApi;
import epic.mychart.android.library.clinical.Goal;
import epic.mychart.android.library.springboard.GoalsFragment;
import epic.mychart.android.library.utilities.SessionUtil;

import java.util.List;

/**
 * A class which is surfaced on WPAPI to access anything related to Goals feature.
 *
 */
public class WPAPIGoals {

    private WPAPIGoals() {
        // Empty body
    }

    /**
     * Defines the callback interface to be called when a Goals fragment creation succeeds or fails.
     */
    public interface IWPOnCreateGoalsFragmentListener {
        /**
         * Callback method when Goals fragment has been created.
         * @param fragment the created fragment, or null when there are no goals
         */
        void onCreated(Fragment fragment);

        /**
         * Callback method for handling Goals fragment creation failures.
         */
        void onFailed(WPError error);
    }

    /**
     * Determines whether or not the Goals feature is accessible.
     *
     * Returns {@link WPAccessResult#NOT_AUTHENTICATED} if the user is not authenticated in the application.
     * Returns {@link WPAccessResult#ACCESS_ALLOWED} if the goals is accessible.
     * Returns {@link WPAccessResult#MISSING_SERVER_UPDATE} if the server doesn't support goals activity.
     * Returns {@link WPAccessResult#MISSING_SECURITY} if the goals review is not OTP secured.
     *
     * @return {@link WPAccessResult} indicating if the Goals feature is accessed.
     */
    public static WPAccessResult accessResultForGoals() {
        // Checks run in order: login, then server support, then goals review security; the first
        // failure is returned.
        if (!SessionUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;

        } else if (!ClinicalInfoApi.isClinicalInfoAvailable()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;

        } else if (!ClinicalInfoApi.isGoalsReviewEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Get a Goals fragment. The callback method of listener will be called when the fragment creation succeeds or fails.
     *
     * @param listener The listener of it will be called when the fragment creation succeeds or fails.
     */
    public static void makeGoalsFragment(final IWPOnCreateGoalsFragmentListener listener) {
        switch (WPAPIGoals.accessResultForGoals()) {
            case ACCESS_ALLOWED:
                // The empty condition argument is passed as is to fetch the default goals list.
                ClinicalInfoApi.fetchGoalsForCondition("", new ClinicalInfoApi.GoalsListener() {
                    @Override
                    public void onGetGoals(List<Goal> goals, boolean hasMoreGoals) {
                        // No goals yields success with a null fragment rather than an error.
                        if (goals.isEmpty()) {
                            listener.onCreated(null);
                        }
                        else {
                            GoalsFragment goalsFragment = GoalsFragment.newInstance(goals);
                            // The goals fragment is returned directly, without the component host
                            // wrapper used for care team.
                            listener.onCreated(goalsFragment);
                        }
                    }

                    @Override
                    public void onNotGetGoals() {
                        listener.onFailed(new WPError("Server error occurs while getting goals", WPError.WPErrorType.GENERIC_FAILURE));
                    }
                });

                break;
            case NOT_AUTHENTICATED:
                listener.onFailed(new WPError("User not logged in", WPError.WPErrorType.NOT_AUTHENTICATED));

                break;
            case MISSING_SERVER_UPDATE:
                listener.onFailed(new WPError("Server not updated to use Goals feature", WPError.WPErrorType.MISSING_SERVER_UPDATE));

                break;
            // Client-component and unknown results fall through to the security error, since
            // accessResultForGoals never returns them.
            case MISSING_CLIENT_COMPONENT:
            case MISSING_SECURITY:
            default:
                listener.onFailed(new WPError("Goals security point is missing", WPError.WPErrorType.MISSING_SECURITY));
        }
    }
}
