package epic.mychart.android.library.api.springboard;

import androidx.fragment.app.Fragment;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.clinical.ClinicalInfoApi;
import epic.mychart.android.library.components.ComponentHostFragment;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.PatientCareTeamFragment;
import epic.mychart.android.library.utilities.SessionUtil;

import java.util.List;

/**
 * A class which is surfaced on WPAPI to access anything related to Care Team feature.
 *
 */
public class WPAPICareTeam {
    /**
     * Broadcast action string; its value must stay stable because receivers match on the exact
     * text.
     */
    public static final String CARE_TEAM_WIDGET_NEED_RELOADED = "epic.mychart.android.library.utilities.CARE_TEAM_WIDGET_NEED_RELOADED";

    private WPAPICareTeam() {

    }

    /**
     * Defines the callback interface to be called when a care team fragment creation succeeds or fails.
     */
    public interface IWPOnCreateCareTeamFragmentListener {
        /**
         * Callback method when care team fragment has been created.
         * @param fragment the created fragment, or null when there are no providers
         */
        void onCreated(Fragment fragment);

        /**
         * Callback method for handling care team fragment creation failures.
         */
        void onFailed(WPError error);
    }

   /**
     * Determines whether or not the Care Team feature is accessible.
     *
     * Returns {@link WPAccessResult#NOT_AUTHENTICATED} if the user is not authenticated in the application.
     * Returns {@link WPAccessResult#ACCESS_ALLOWED} if the care team is accessible.
     * Returns {@link WPAccessResult#MISSING_SERVER_UPDATE} if the server doesn't support care team activity.
     * Returns {@link WPAccessResult#MISSING_SECURITY} if the care team widget list is not OTP secured.
     *
     * @return {@link WPAccessResult} indicating if the care team feature is accessed.
     */
    public static WPAccessResult accessResultForCareTeam() {
        // Order matters: login is checked before server support, and server support before the
        // widget-list security point, so the first failing condition wins.
        if (!SessionUtil.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;

        } else if (!ClinicalInfoApi.isClinicalInfoAvailable()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;

        } else if (!ClinicalInfoApi.isProviderWidgetListEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Gets the default name of the MyChart Now WPAPICareTeam controller.
     *
     * @return String containing default name of the MyChart Now WPAPICareTeam controller.
     */
    public static String getMyChartNowFeatureName() {
        return BaseFeatureType.CARE_TEAM.getActivityDescriptor();
    }

    /**
     * Get a care team fragment. The callback method of listener will be called when the fragment creation succeeds or fails.
     *
     * @param listener The listener of it will be called when the fragment creation succeeds or fails.
     */
    public static void makeCareTeamFragment(final IWPOnCreateCareTeamFragmentListener listener) {
        // The listener is always called exactly once, either synchronously for a denied result or
        // later from the fetch callback.
        switch (WPAPICareTeam.accessResultForCareTeam()) {
            case ACCESS_ALLOWED:
                ClinicalInfoApi.fetchCareTeamDefault(new ClinicalInfoApi.CareTeamListener() {
                    @Override
                    public void onGetCareTeam(List<Provider> providers, List<OrganizationInfo> organizations) {
                        // An empty provider list is reported as success with a null fragment, not
                        // as a failure, matching the listener contract.
                        if (providers.isEmpty()) {
                            listener.onCreated(null);
                        }
                        else {
                            PatientCareTeamFragment careTeamFragment = PatientCareTeamFragment.newInstance(providers, organizations);
                            // The care team fragment is wrapped in a component host before being
                            // handed out, unlike the goals fragment.
                            listener.onCreated(ComponentHostFragment.wrapFragment(careTeamFragment));
                        }
                    }

                    @Override
                    public void onNotGetCareTeam() {
                        // Any fetch failure is reported as GENERIC_FAILURE regardless of cause.
                        listener.onFailed(new WPError("Server error occurs while getting providers", WPError.WPErrorType.GENERIC_FAILURE));
                    }
                });

                break;
            case NOT_AUTHENTICATED:
                listener.onFailed(new WPError("User not logged in", WPError.WPErrorType.NOT_AUTHENTICATED));

                break;
            case MISSING_SERVER_UPDATE:
                listener.onFailed(new WPError("Server not updated to use Care Team feature", WPError.WPErrorType.MISSING_SERVER_UPDATE));

                break;
            // MISSING_CLIENT_COMPONENT is never returned by accessResultForCareTeam, but it and
            // any unexpected value are reported as a missing security point.
            case MISSING_CLIENT_COMPONENT:
            case MISSING_SECURITY:
            default:
                listener.onFailed(new WPError("Care Team security point is missing", WPError.WPErrorType.MISSING_SECURITY));
        }
    }
}
