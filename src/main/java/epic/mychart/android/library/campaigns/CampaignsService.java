package epic.mychart.android.library.campaigns;

import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.List;

/**
 * @exclude
 */
public final class CampaignsService
{
    public static boolean isCampaignsAvailable()
    {
        return Session.hasFeature2017(AuthenticateResponse.Available2017Features.CAMPAIGNS);
    }

    /**
     * Get a list of {@link CampaignCard}s to display in MyChart.
     *
     * @param timeout The timeout passed on to the request.
     * @param listener The callback that is notified of the result.
     */
    public static void getCampaigns(final int timeout, final CampaignsListCallback listener)
    {
        CustomAsyncTask<CampaignListResponse> getCampaignsTask = new CustomAsyncTask<CampaignListResponse>(
                new Callback<CampaignListResponse>()
        {
            @Override
            public void onFailure(ServerResponse serverResponse)
            {
                // Dismissible errors do not reach the listener, which is then never called.
                if (listener != null && !serverResponse.isDismissible())
                {
                    listener.onLoadCampaignsFailed();
                }
            }

            @Override
            public void onSuccess(CampaignListResponse result)
            {
                if (listener != null)
                {
                    listener.onLoadCampaignsCompleted(result.getCampaigns());
                }
            }
        });

        getCampaignsTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
        getCampaignsTask.setSkipIfOffline(true);
        // Skipped when offline, so neither callback may run.
        getCampaignsTask.getObjectWithTimeout("Campaigns/GetCampaigns", null, CampaignListResponse.class, "GetCampaignsResponse", timeout);
    }

    /**
     * @exclude
     * Starts the asynchronous Web Services call and returns immediately. Returns the campaign detail via
     * callback.
     *
     * @param campaignId The Campaign ID.
     */
    public static void getCampaignDetail(final String campaignId, final CampaignDetailCallback callback)
    {
        CustomAsyncTask<String> getCampaignDetailTask = new CustomAsyncTask<String>(null, new Callback<String>()
        {
            @Override
            public void onFailure(ServerResponse serverResponse)
            {
                // Unlike onSuccess, this does not check callback for null.
                callback.onCampaignDetailFailed();
            }

            @Override
            public void onSuccess(String result)
            {
                // A response without a CampaignDetail element yields an empty string.
                CampaignDetailResponse response = XmlUtils.parseObject(result, "GetCampaignDetailResponse", CampaignDetailResponse.class);
                if (callback != null)
                {
                    callback.onCampaignDetailLoaded(response.getCampaignDetail());
                }
            }
        });

        getCampaignDetailTask.setShowLoading(false);
        try
        {
            getCampaignDetailTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
            getCampaignDetailTask.postWithTimeout("Campaigns/GetCampaignDetail", buildCampaignDetailRequest(campaignId), Session.getLocalUserIndex());
        }
        catch (IOException e)
        {
            callback.onCampaignDetailFailed();
        }
    }

    /**
     * @exclude
     * Audit the action taken on a {@link epic.mychart.android.library.campaigns.CampaignCard}.
     *
     * @param campaignId The ID associated with the CampaignCard.
     * @param action The {@link CampaignAuditAction} to be audited.
     */
    public static void auditCampaign(final String campaignId, final CampaignAuditAction action)
    {
        // Fire and forget: no callback, and an IOException while building is dropped.
        CustomAsyncTask<ServerResponse> auditCampaignTask = new CustomAsyncTask<ServerResponse>(null, null);

        auditCampaignTask.setShowLoading(false);

        try
        {
            auditCampaignTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
            auditCampaignTask.postWithTimeout("Campaigns/AuditCampaigns", buildAuditCampaignsRequest(campaignId, action), Session.getLocalUserIndex());
        }
        catch (IOException ignored) { }
    }

    /**
     * @exclude
     * Dismiss a {@link CampaignCard}.
     *
     * @param campaignId The ID associated with the CampaignCard.
     */
    public static void dismissCampaign(final String campaignId)
    {
        CustomAsyncTask<ServerResponse> dismissCampaignTask = new CustomAsyncTask<ServerResponse>(null, null);

        dismissCampaignTask.setShowLoading(false);

        try
        {
            dismissCampaignTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
            dismissCampaignTask.postWithTimeout("Campaigns/DismissCampaign", buildDismissCampaignRequest(campaignId), Session.getLocalUserIndex());
        }
        catch (IOException ignored) { }
    }

    /**
     * Defines the callback to be invoked upon completion of the loading of the list of campaigns.
     */
    public interface CampaignsListCallback
    {
        /**
         * @exclude
         * Called if a list of campaigns is successfully loaded.
         *
         * @param campaigns A list of campaigns retrieved from the server.
         */
        void onLoadCampaignsCompleted(List<CampaignCard> campaigns);

        /**
         * @exclude
         * Called if an error occurs while trying to load the campaigns data.
         */
        void onLoadCampaignsFailed();
    }

    /**
     * The campaign list callback under the name the springboard cache uses.
     */
    public interface CampaignsCallback extends CampaignsListCallback
    {
    }

    /**
     * The campaign list callback under the name the public API uses.
     */
    public interface CampaignsLoadListener extends CampaignsListCallback
    {
    }

    /**
     * Defines the callback to be invoked upon completion of the loading of campaign details.
     */
    public interface CampaignDetailCallback
    {
        /**
         * Called if campaign details are successfully loaded.
         *
         * @param campaignDetails The details of the campaign retrieved from the server.
         */
        void onCampaignDetailLoaded(String campaignDetails);

        /**
         * Called if an error occurs while trying to load the campaign detail data.
         */
        void onCampaignDetailFailed();
    }

    public enum CampaignAuditAction
    {
        /**
         * These numbers are sent to the server as CampaignAction and must stay as they are.
         */
        CARDSEEN(4),
        INFOLINKCLICK(5),
        ACTIONLINKCLICK(6);

        private int _value;

        CampaignAuditAction(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }
    }

    private static String buildCampaignDetailRequest(String campaignId) throws IOException
    {
        XmlWriter xml = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2017_Service);

        xml.startDocument();
        {
            xml.startDefaultTag("GetCampaignDetailRequest");
            xml.writeElement("CampaignID", campaignId);
            xml.endDefaultTag("GetCampaignDetailRequest");
        }
        xml.endDocument();

        return xml.toString();
    }

    private static String buildAuditCampaignsRequest(String campaignId, CampaignAuditAction action) throws IOException
    {
        XmlWriter xml = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2017_Service);

        xml.startDocument();
        {
            xml.startDefaultTag("AuditCampaignsRequest");
            xml.writeElement("CampaignID", campaignId);
            xml.writeElement("CampaignAction", Integer.toString(action.getValue()));
            xml.endDefaultTag("AuditCampaignsRequest");
        }
        xml.endDocument();

        return xml.toString();
    }

    private static String buildDismissCampaignRequest(String campaignId) throws IOException
    {
        XmlWriter xml = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2017_Service);

        xml.startDocument();
        {
            xml.startDefaultTag("DismissCampaignRequest");
            xml.writeElement("CampaignID", campaignId);
            xml.endDefaultTag("DismissCampaignRequest");
        }
        xml.endDocument();

        return xml.toString();
    }
}
