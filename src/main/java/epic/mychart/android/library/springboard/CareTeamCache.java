/*
 * Caches each user's care team providers, goals, campaigns and the organizations whose providers
 * failed to load, keyed by user index, so a screen can show them without waiting. loadCareTeam
 * answers at once from the cache when all three lists are present; otherwise it registers the
 * callback and starts a load for each missing list. Every load path, whether it succeeds, fails or
 * is disabled, ends in a synchronized cache method that stores a list and calls notifyCallbacks.
 * Once providers, goals and campaigns all exist for that user, the pending callbacks are removed
 * and each is called with shouldAnimate true.
 */
package epic.mychart.android.library.springboard;

import android.util.SparseArray;

import epic.mychart.android.library.campaigns.CampaignCard;
import epic.mychart.android.library.campaigns.CampaignsService;
import epic.mychart.android.library.clinical.ClinicalInfoApi;
import epic.mychart.android.library.clinical.Goal;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class used for caching the care team, goals, and campaigns information so
 * those may be pre-loaded.
 *
 */
public final class CareTeamCache {
    private static final SparseArray<List<Provider>> providersCache = new SparseArray<>();
    private static final SparseArray<List<Goal>> goalsCache = new SparseArray<>();
    private static final SparseArray<List<CampaignCard>> campaignsCache = new SparseArray<>();
    /**
     * Pending callbacks are keyed by user index, and a list is removed once it has been notified.
     */
    private static final Map<Integer, List<LoadCallback>> pendingCallbacks = new ConcurrentHashMap<>();
    private static final SparseArray<List<OrganizationInfo>> orgsCache = new SparseArray<>();

    /**
     * Interface that is notified once the data that was requested is loaded
     */
    public interface LoadCallback {
        /**
         * Called when latest loaded data is ready
         * @param goals list of goals
         * @param providers list of providers
         * @param campaigns list of campaigns
         * @param failedOrgs list of Organizations that failed retrieving Providers
         * @param shouldAnimate true if data was just loaded rather than taken from the cache
         */
        void onDataLoaded(List<Goal> goals, List<Provider> providers, List<CampaignCard> campaigns, List<OrganizationInfo> failedOrgs, boolean shouldAnimate);
    }

    /**
     * Add a callback to the list of listeners that should get notified once the requested info is loaded
     * @param userIndex index of the user that would need the info
     * @param callback callback to add
     * @return boolean indicating if the callback was added
     */
    private static boolean addPendingCallback(int userIndex, LoadCallback callback) {
        // The map entry is created lazily on the first registration for a user.
        if (pendingCallbacks.get(userIndex) == null) {
            pendingCallbacks.put(userIndex, new ArrayList<LoadCallback>());
        }

        // Duplicates are found with equals, so a repeat registration returns false and adds
        // nothing.
        for (LoadCallback existingCallback : pendingCallbacks.get(userIndex)) {
            if (callback.equals(existingCallback))
                return false;
        }

        return pendingCallbacks.get(userIndex).add(callback);
    }

    /**
     * Nothing is stored without an active session, and then no notification is sent either.
     */
    private static synchronized void cacheCampaigns(int userIndex, List<CampaignCard> campaigns) {
        if (SessionUtil.hasActiveSession()) {
            campaignsCache.put(userIndex, campaigns);
            notifyCallbacks(userIndex);
        }
    }

    /**
     * Providers and failed organizations are stored together, so a user who has providers also has
     * an organizations entry unless clearProviders removed the providers afterwards.
     */
    private static synchronized void cacheProviders(int userIndex, List<Provider> careTeam, List<OrganizationInfo> failedOrgs) {
        if (SessionUtil.hasActiveSession()) {
            providersCache.put(userIndex, careTeam);
            orgsCache.put(userIndex, failedOrgs);
            notifyCallbacks(userIndex);
        }
    }
    private static synchronized void cacheGoals(int userIndex, List<Goal> goalItems, boolean animate) {
        if (SessionUtil.hasActiveSession()) {
            goalsCache.put(userIndex, goalItems);
            notifyCallbacks(userIndex);
        }
    }

    public static void clearCampaigns(int userIndex){
        if(hasCampaigns(userIndex))
            campaignsCache.remove(userIndex);
    }

    public static void clearProviders() {
        providersCache.clear();
    }

    /**
     * Clears all cached data at once
     */
    public static void clearAll() {
        providersCache.clear();
        goalsCache.clear();
        campaignsCache.clear();
        orgsCache.clear();
    }

    public static List<CampaignCard> getCampaigns(int userIndex){
        if(!hasCampaigns(userIndex))
            return null;
        return campaignsCache.get(userIndex);
    }

    private static List<Provider> getProviders(int userIndex) {
        if (!hasProviders(userIndex)) {
            return null;
        }

        return providersCache.get(userIndex);
    }

    private static List<OrganizationInfo> getOrganizations(int userIndex) {
        if (!hasOrganizations(userIndex)) {
            return null;
        }

        return orgsCache.get(userIndex);
    }

    private static List<Goal> getGoals(int userIndex) {
        if (!hasGoals(userIndex))
            return null;
        return goalsCache.get(userIndex);
    }

    private static boolean hasCampaigns(int userIndex) {
        // This checks that the key exists, not the value, so a user stored with a null list still
        // counts as loaded.
        return campaignsCache.indexOfKey(userIndex) >= 0;
    }

    private static boolean hasProviders(int userIndex) {
        return providersCache.indexOfKey(userIndex) >= 0;
    }

    private static boolean hasOrganizations(int userIndex) {
        return orgsCache.indexOfKey(userIndex) >= 0;
    }

    private static boolean hasGoals(int userIndex) {
        return goalsCache.indexOfKey(userIndex) >= 0;
    }

    public static void loadCareTeam(int userIndex, List<String> categoriesFilter, LoadCallback callback) {
        //cache an empty care team if the relevant category is filtered out
        if(BaseFeatureType.isFeatureFiltered(BaseFeatureType.CARE_TEAM, categoriesFilter)) {
            // When the feature is filtered out, empty providers are stored before the check below,
            // so hasProviders is true and no provider fetch starts. As with any cache write, this
            // can also notify callbacks that are already waiting.
            cacheProviders(userIndex, Collections.<Provider>emptyList(), Collections.<OrganizationInfo>emptyList());
        }

        // For example, if providers and goals are cached but campaigns are not, the callback is
        // queued and only loadCampaigns runs. When the callback is already queued,
        // addPendingCallback returns false and no load is started again.
        if (hasProviders(userIndex) && hasGoals(userIndex) && hasCampaigns(userIndex)) {
            callback.onDataLoaded(getGoals(userIndex), getProviders(userIndex), getCampaigns(userIndex), getOrganizations(userIndex), false);
        } else if (addPendingCallback(userIndex, callback)) {
            if (!hasProviders(userIndex)) {
                loadProviders(userIndex);
            }
            if (!hasGoals(userIndex)) {
                loadGoals(userIndex);
            }
            if (!hasCampaigns(userIndex)) {
                loadCampaigns(userIndex);
            }
        }
    }

    private static void notifyCallbacks(int userIndex) {
        // Callbacks fire only after all three lists exist, so loads that finish in any order are
        // reported once, by whichever finishes last.
        if (hasProviders(userIndex) && hasGoals(userIndex) && hasCampaigns(userIndex)) {
            // Removing the list before iterating means each callback runs once, and later cache
            // writes find nothing to notify.
            List<LoadCallback> callbacks = pendingCallbacks.remove(userIndex);
            if (callbacks != null) {
                for (LoadCallback callback : callbacks) {
                    if (callback != null) {
                        try {
                            // An exception from one callback is swallowed so the remaining
                            // callbacks still run.
                            callback.onDataLoaded(getGoals(userIndex), getProviders(userIndex), getCampaigns(userIndex), getOrganizations(userIndex), true);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    private static void loadCampaigns(final int userIndex) {
        if (CampaignsService.isCampaignsAvailable()) {
            CampaignsService.getCampaigns(userIndex, new CampaignsService.CampaignsCallback() {
                @Override
                public void onLoadCampaignsCompleted(List<CampaignCard> campaignCards) {
                    cacheCampaigns(userIndex, campaignCards);
                }

                @Override
                public void onLoadCampaignsFailed() {
                    // Failure, and the service being unavailable below, both store an empty list
                    // so that the all-three condition can still be met and waiting callbacks are
                    // released.
                    cacheCampaigns(userIndex, Collections.<CampaignCard>emptyList());
                }
            });
        } else {
            cacheCampaigns(userIndex, Collections.<CampaignCard>emptyList());
        }
    }

    private static void loadProviders(final int userIndex) {
        // Whether providers are fetched depends on the patient access for this user index. If the
        // fetch is skipped or fails, an empty care team is stored.
        boolean shouldLoadProviderList = ClinicalInfoApi.isProviderWidgetListEnabledFor(Session.getPatientAccess(userIndex));
        if (shouldLoadProviderList) {
            ClinicalInfoApi.fetchCareTeam(userIndex, new ClinicalInfoApi.CareTeamListener() {
                @Override
                public void onGetCareTeam(List<Provider> careTeam, List<OrganizationInfo> failedOrgs) {
                    cacheProviders(userIndex, careTeam, failedOrgs);
                }

                @Override
                public void onNotGetCareTeam() {
                    cacheProviders(userIndex, Collections.<Provider>emptyList(), Collections.<OrganizationInfo>emptyList());
                }
            });
        } else {
            cacheProviders(userIndex, Collections.<Provider>emptyList(), Collections.<OrganizationInfo>emptyList());
        }
    }

    private static void loadGoals(final int userIndex) {
        boolean shouldLoadGoals = ClinicalInfoApi.isGoalsReviewEnabledFor(Session.getPatientAccess(userIndex));
        if (shouldLoadGoals) {
            ClinicalInfoApi.fetchGoals(userIndex, "", new ClinicalInfoApi.GoalsListener() {
                @Override
                public void onGetGoals(List<Goal> goals, boolean wasRequiresVerification) {
                    // The verification flag is passed along as the animate argument of cacheGoals.
                    cacheGoals(userIndex, goals, wasRequiresVerification);
                }

                @Override
                public void onNotGetGoals() {
                    cacheGoals(userIndex, Collections.<Goal>emptyList(), false);
                }
            });
        } else {
            cacheGoals(userIndex, Collections.<Goal>emptyList(), false);
        }
    }
}
