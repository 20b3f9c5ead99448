package epic.mychart.android.library.clinical;

import androidx.annotation.NonNull;

import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.ClinicalInfoResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class implements callers for MyChart2016Service's clinical info apis
 */
public final class ClinicalInfoApi
{
    //region Listeners
    public interface CareTeamListener{
        /**
         * Interface definition for a callback to be invoked when the PROVIDERWIDGETLIST list is retrieved.
         * @param providers list of providers in the widget list.
         * @param integratedOrganizations list of external organizations.
         */
        void onGetCareTeam(@NonNull List<Provider> providers, List<OrganizationInfo> integratedOrganizations);

        /**
         * Interface definition for a callback to be invoked when the PROVIDERWIDGETLIST list
         * could not be retrieved by the server.
         */
        void onNotGetCareTeam();
    }

    public interface GoalsListener{
        /**
         * Interface definition for a callback to be invoked when a list of Goals is retrieved.
         * @param goals list of goals fetched.
         * @param isSharingNotesEnabled true if sharing of goal notes is enabled, false if disabled
         */
        void onGetGoals(@NonNull List<Goal> goals, boolean isSharingNotesEnabled);

        /**
         * Interface definition for a callback to be invoked when GOALSREVIEW
         * could not be retrieved by the server.
         */
        void onNotGetGoals();
    }
    //endregion

    /**
     * Fetches the goals for the current patient
     * @param traceId Trace ID to associate this request with.
     * @param listener Set if you want a response from fetching the users goals
     * @param conditionId condition id
     */
    public static void fetchGoals(final int traceId, String conditionId, final GoalsListener listener)
    {
        final CustomAsyncTask<String> task = new CustomAsyncTask<>(new Callback<String>()
        {
            @Override
            public void onFailure(ServerResponse response)
            {
                // Dismissible failures are presumably handled elsewhere, so the listener hears
                // only about the others.
                if (listener != null && !response.isDismissible())
                {
                    listener.onNotGetGoals();
                }
            }

            @Override
            public void onSuccess(String responseBody)
            {
                if (listener != null)
                {
                    // Runs on the callback path; a malformed numeric element in any goal throws
                    // out of this call.
                    ServerListResult<Goal> goals = XmlUtils.parseServerList(responseBody, "Goal", Goal.class);
                    ArrayList<Goal> goalList = goals.getItems();
                    // A missing attribute yields false, since parseBoolean(null) is false.
                    boolean isSharingNotesEnabled = Boolean.parseBoolean(goals.getExtraElements().get("IsSharingNotesEnabled"));
                    listener.onGetGoals(goalList, isSharingNotesEnabled);
                }
            }
        });

        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
        // When offline the request is skipped instead of queued.
        task.setSkipIfOffline(true);
        try
        {
            task.postWithTimeout("ClinicalInfo/GetGoals", buildGoalsRequest(conditionId), traceId);
        }
        catch (IOException ioException) {
            if (listener != null)
            {
                listener.onNotGetGoals();
            }
        }
    }

    /**
     * Fetches the goals for the current patient.
     * @param conditionId condition id
     * @param listener Set if you want a response from fetching the users goals
     */
    public static void fetchGoalsForCondition(String conditionId, final GoalsListener listener)
    {
        // The local user index serves as the trace ID.
        ClinicalInfoApi.fetchGoals(Session.getLocalUserIndex(), conditionId, listener);
    }

    /**
     * Fetches the care team for the current patient
     * @param traceId Trace ID to associate this request with.
     * @param listener Set if you want a response from fetching the users care team
     */
    public static void fetchCareTeam(final int traceId, final CareTeamListener listener)
    {
        final CustomAsyncTask<ClinicalInfoResponse> task = new CustomAsyncTask<>(new Callback<ClinicalInfoResponse>()
        {
            @Override
            public void onFailure(ServerResponse response)
            {
                if (listener != null && !response.isDismissible())
                {
                    listener.onNotGetCareTeam();
                }
            }

            @Override
            public void onSuccess(ClinicalInfoResponse response)
            {
                if (listener != null)
                {
                    // The providers arrive as an XML string inside the response object and are
                    // parsed separately.
                    ServerListResult<Provider> providers = XmlUtils.parseServerList(response.getProvidersXml(), "Provider", Provider.class);
                    List<Provider> providerList = providers.getItems();
                    listener.onGetCareTeam(providerList, response.getOrganizations());
                }
            }
        });

        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
        task.setSkipIfOffline(true);
        try
        {
            // Must be set before posting so the body is decoded into ClinicalInfoResponse and not
            // a string.
            task.setResponseClass(ClinicalInfoResponse.class);
            task.postWithTimeout("ClinicalInfo/GetProviders", buildCareTeamRequest(true), traceId);
        }
        catch (IOException ioException) {
            if (listener != null)
            {
                listener.onNotGetCareTeam();
            }
        }
    }

    /**
     * Fetches the care team for the current patient
     * @param listener Set if you want a response from fetching the users care team
     */
    public static void fetchCareTeamDefault(final CareTeamListener listener)
    {
        ClinicalInfoApi.fetchCareTeam(Session.getLocalUserIndex(), listener);
    }

    /**
     * Indicates whether or not the provider widget list feature is enabled
     * on the current session.
     * @return true if enabled, false otherwise
     */
    public static boolean isProviderWidgetListEnabled()
    {
        // Session-wide check; the patient-specific form uses a patient tag with the same name.
        return Session.hasFeature("PROVIDERWIDGETLIST");
    }

    /**
     * Indicates whether or not the provider widget list feature is enabled
     * on the current session and given patient.
     * @param patient The currently selected patient.
     * @return true if enabled, false otherwise
     */
    public static boolean isProviderWidgetListEnabledFor(final IWPPatient patient)
    {
        return Session.hasPatientTag("PROVIDERWIDGETLIST", patient);
    }

    public static boolean isClinicalInfoAvailable()
    {
        return Session.hasFeature2016(AuthenticateResponse.Available2016Features.CLINICAL_INFO);
    }

    public static boolean isGoalsReviewEnabled()
    {
        return Session.hasFeature("GOALSREVIEW");
    }

    public static boolean isGoalsReviewEnabledFor(final IWPPatient patient)
    {
        return Session.hasPatientTag("GOALSREVIEW", patient);
    }

    //region Request Building Methods
    /**
     * Constructs the XML payload for the get goals request.
     * @param conditionId the ID of the condition
     * @return The XML payload for the get goals request.
     * @throws IOException
     */
    private static String buildGoalsRequest(@NonNull String conditionId) throws IOException
    {
        XmlWriter xmlWriter = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2016_Service);
        xmlWriter.startDocument();

        xmlWriter.startDefaultTag("GetGoalsRequest");
        xmlWriter.writeElement("ConditionID", conditionId);
        xmlWriter.endDefaultTag("GetGoalsRequest");

        xmlWriter.endDocument();

        return xmlWriter.toString();
    }

    /**
     * Constructs the XML payload for the get providers request.
     * @return The XML payload for the get providers request.
     * @throws IOException
     */
    private static String buildCareTeamRequest(boolean showExternal) throws IOException
    {
        XmlWriter xmlWriter = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2016_Service);
        xmlWriter.startDocument();

        xmlWriter.startDefaultTag("GetProvidersRequest");
        // Empty Sources and Actions elements are sent even when they hold no value.
        xmlWriter.writeElement("Sources", "");
        xmlWriter.writeElement("Actions", "");
        xmlWriter.writeElement("showExternal", Boolean.toString(showExternal));
        // Always false from this caller.
        xmlWriter.writeElement("isPrimaryStandalone", Boolean.toString(false));
        xmlWriter.endDefaultTag("GetProvidersRequest");

        xmlWriter.endDocument();

        return xmlWriter.toString();
    }
    //endregion
}
