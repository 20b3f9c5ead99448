package epic.mychart.android.library.api.campaigns;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.campaigns.CampaignCard;
import epic.mychart.android.library.campaigns.CampaignsListFragment;
import epic.mychart.android.library.campaigns.CampaignsService;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;

import java.util.List;

/**
 * Access checks and fragment creation for the Campaigns feature.
 */

@Deprecated
public class WPAPICampaigns {

    /**
     * Action name for the refresh broadcast; getPatientFromCampaignsRefreshBroadcast reads the
     * patient from intents sent with it.
     */
    public static final String PATIENT_CAMPAIGNS_REFRESH = "WPCampaigns.PatientCampaignsRefresh";

    private WPAPICampaigns() {}

    // General

    /**
     * Determine whether the user can access the Campaigns feature.
     *
     * @return The result of the check
     */
    public static WPAccessResult accessResultForCampaigns() {
        // There is no security check here; availability alone decides between
        // MISSING_SERVER_UPDATE and ACCESS_ALLOWED.
        if (!SessionUtil.isLoggedIn())
            return WPAccessResult.NOT_AUTHENTICATED;
        else if (!CampaignsService.isCampaignsAvailable())
            return WPAccessResult.MISSING_SERVER_UPDATE;
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Marks displayed Campaigns as viewed.
     *
     * @param viewController The controller to check for possible visible campaigns
     */
    public static void auditVisibleCampaigns(Fragment viewController) {
        // Fragments that are not a CampaignsListFragment, including null, are ignored without
        // error.
        if (viewController instanceof CampaignsListFragment)
            ((CampaignsListFragment)viewController).markCampaignsViewed();
    }

    // Creating Campaigns Fragment

    public interface IWPCreateCampaignsFragmentListener {
        /**
         * Called upon successfully creating the fragment.
         *
         * @param viewController The fragment. May be null, if the patient has no campaigns to
         *                       display.
         */
        void onCreated(Fragment viewController);

        /**
         * Called upon failing to create the fragment.
         *
         * @param error The WPError
         */
        void onFailed(WPError error);
    }

    /**
     * Get the fragment, loaded with campaigns.
     *
     * @param listener The listener, called once the fragment is created.
     */
    public static void getCampaignsController(final IWPCreateCampaignsFragmentListener listener) {
        // Only the three results accessResultForCampaigns can return are handled; any other value
        // would leave the listener uncalled.
        switch (accessResultForCampaigns()) {
            case ACCESS_ALLOWED:
                // Loading is asynchronous, so the listener fires later from the service callback
                // rather than before this method returns.
                CampaignsService.getCampaigns(Session.getLocalUserIndex(), new CampaignsService.CampaignsLoadListener() {
                    @Override
                    public void onLoadCampaignsCompleted(List<CampaignCard> campaigns) {
                        // An empty list is reported as success with a null fragment, not as a
                        // failure, so onCreated callers must handle null.
                        if (campaigns.isEmpty()) {
                            listener.onCreated(null);
                        }
                        else {
                            // The fragment is bound to the patient access current when loading
                            // completes, which may differ from the one current at request time.
                            CampaignsListFragment fragment = CampaignsListFragment.newInstance(Session.getCurrentPatientAccess(), campaigns);
                            listener.onCreated(fragment);
                        }
                    }

                    @Override
                    public void onLoadCampaignsFailed() {
                        listener.onFailed(new WPError("Server error occurred while loading campaigns", WPError.WPErrorType.GENERIC_FAILURE));
                    }
                });
                break;
            // These failures are reported synchronously, before the method returns.
            case NOT_AUTHENTICATED:
                listener.onFailed(new WPError("User not logged in", WPError.WPErrorType.NOT_AUTHENTICATED));
                break;
            case MISSING_SERVER_UPDATE:
                listener.onFailed(new WPError("Server not updated to use the Campaigns feature", WPError.WPErrorType.MISSING_SERVER_UPDATE));
                break;
        }
    }

    /**
     * Sets the given event listener to listen for certain events associated with Campaigns.
     *
     * @param fragment The fragment to set the listener to
     * @param listener The listener to set onto the fragment
     */
    public static void setCampaignsEventListener(Fragment fragment, final IWPCampaignsEventListener listener) {
        // Other fragment types get no listener; the wrapper just forwards the dismiss event.
        if (fragment instanceof CampaignsListFragment) {
            ((CampaignsListFragment)fragment).setDismissListener(new CampaignsListFragment.AllDismissedListener() {
                @Override
                public void onAllCampaignsDismissed() {
                    listener.onAllCampaignsDismissed();
                }
            });
        }
    }

    /**
     * Logic for determining the patient included in a {@link #PATIENT_CAMPAIGNS_REFRESH} broadcast.
     *
     * @return The patient, or null if no patient could be found
     */
    public static IWPPatient getPatientFromCampaignsRefreshBroadcast(Intent intent) {
        // The default of 0 is never used because the extra's presence is checked first.
        if(intent.hasExtra("patient_intent_index_key")) {
            int patientIndex = intent.getIntExtra("patient_intent_index_key", 0);
            return Session.getPatientAccess(patientIndex);
        }

        // Broadcasts without the index extra yield null rather than a default patient.
        return null;
    }

    /**
     * A listener for events associated with Campaigns.
     */
    public interface IWPCampaignsEventListener {
        /**
         * Called when all Campaigns in a fragment have been dismissed.
         */
        void onAllCampaignsDismissed();
    }
}
