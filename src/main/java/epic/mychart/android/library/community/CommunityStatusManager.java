package epic.mychart.android.library.community;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtils;

/**
 * Follows the update of the data of the user's linked organizations (the community): which
 * feature's data is being refreshed, whether an update is running, and asks the server how it is
 * going. The answer is broadcast (CommunityUtil.sendDataUpdatingBroadcast).
 */
public final class CommunityStatusManager {

    /** The organizations linked for a feature. */
    public interface OrganizationsCallback {
        void onOrganizationsLoaded(List<OrganizationInfo> organizations);

        void onFailure();
    }

    /**
     * One process-wide instance, so the feature and the update state are shared by every caller.
     */
    private static final CommunityStatusManager INSTANCE = new CommunityStatusManager();

    /** The feature (its number) whose data is refreshed; "-1" for none. */
    private String feature = "-1";
    /** -1 nothing running, 0 an update is running. */
    private int updateState = -1;

    private CommunityStatusManager() {
    }

    public static CommunityStatusManager getInstance() {
        return INSTANCE;
    }

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        // Null becomes "-1", the "none" value that refreshCommunityUpdates checks, so null never
        // reaches a request.
        this.feature = feature == null ? "-1" : feature;
    }

    public int getUpdateState() {
        return updateState;
    }

    public void setUpdateState(Context context, int state) {
        updateState = state;
    }

    /** When a refresh was last requested (System.currentTimeMillis), 0 if never. */
    private long lastRefreshRequestMillis;

    /** Asks that the feature's data be refreshed (sendRefresh sends it). */
    public void requestRefresh(String feature) {
        // This only records the feature, marks an update as running (0) and stamps the time.
        // Nothing is sent until sendRefresh.
        setFeature(feature);
        updateState = 0;
        lastRefreshRequestMillis = System.currentTimeMillis();
    }

    public long getLastRefreshRequestMillis() {
        return lastRefreshRequestMillis;
    }

    /** Sends the refresh requested with requestRefresh. */
    public static void sendRefresh(Context context) {
        refreshCommunityUpdates(context);
    }

    private static String buildRequest(String feature) {
        // For feature "51", this gives a CommunityUpdateStatusRequest in the 2018 namespace
        // holding one Feature element, "51".
        return XmlUtils.openTagWithNamespace("CommunityUpdateStatusRequest", CustomAsyncTask.Namespace.MyChart_2018_Service)
                + XmlUtils.element("Feature", feature)
                + XmlUtils.closeTag("CommunityUpdateStatusRequest");
    }

    /**
     * Asks the server how the update of the current feature's data is going; the answer is
     * broadcast. Nothing is asked when no feature is being refreshed.
     */
    public static void refreshCommunityUpdates(final Context context) {
        final String feature = getInstance().getFeature();
        // With no feature or no signed-in user, nothing is posted and no broadcast is sent.
        if ("-1".equals(feature) || Session.getUser() == null) {
            return;
        }
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new Callback<String>() {
            @Override
            public void onSuccess(String xml) {
                CommunityUpdateResponse response = XmlUtils.parseObject(xml, "CommunityUpdateStatusResponse", CommunityUpdateResponse.class);
                // A response that parses to null is broadcast as unsuccessful, just like a failed
                // request.
                CommunityUtil.sendDataUpdatingBroadcast(context, response, response != null);
            }

            @Override
            public void onFailure(ServerResponse response) {
                CommunityUtil.sendDataUpdatingBroadcast(context, null, false);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2018_Service);
        // A background check, so no loading indicator is shown.
        task.setShowLoading(false);
        task.postWithTimeout("community/updateStatus", buildRequest(feature), Session.getLocalUserIndex());
    }

    /** The organizations linked for the current feature (the user's own one first). */
    public static void getOrganizationsWithFeature(final OrganizationsCallback callback) {
        // This passes the current feature even when it is "-1". Unlike refreshCommunityUpdates, it
        // posts anyway.
        getOrganizationsWithFeature(callback, getInstance().getFeature());
    }

    /** The organizations linked for the feature (its number, e.g. "51"), the user's own one first. */
    public static void getOrganizationsWithFeature(final OrganizationsCallback callback, String feature) {
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new Callback<String>() {
            @Override
            public void onSuccess(String xml) {
                ServerListResult<OrganizationInfo> result = XmlUtils.parseServerList(xml, "OrganizationInfo", OrganizationInfo.class);
                // The parsed objects are copied into a new list that is handed to the callback.
                callback.onOrganizationsLoaded(new ArrayList<>(result.getObjectList()));
            }

            @Override
            public void onFailure(ServerResponse response) {
                callback.onFailure();
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2018_Service);
        task.setShowLoading(false);
        // Sends the same request body as the status query, the Feature element alone.
        task.postWithTimeout("community/organizations", buildRequest(feature), Session.getLocalUserIndex());
    }
}
