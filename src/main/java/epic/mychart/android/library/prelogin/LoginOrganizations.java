package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.text.TextUtils;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.CustomAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of functions to load WebServers for LoginActivity
 */

public final class LoginOrganizations {

    /**
     * A listener to be notified when WebServers are loaded or failed to load.
     */
    public interface ServerLoadListener {
        void onServersLoaded(ServerListResult<WebServer> servers);

        void onServersFailed(ServerResponse serverResponse);
    }

    // A list of organization IDs user selected
    private final static List<String> organizationIds = new ArrayList<>();
    // A flag representing if organizationIds has been loaded from AppPreferences
    private static boolean loaded = false;

    /**
     * Add the currently user selected organization ID to the list of organization IDs. It maintains
     * the order of the organization IDs by adding it to the end of the List.
     */
    public static void saveCurrentOrganization() {
        String orgid = CustomStrings.getOrganizationKey();
        // Removing first moves an already saved id to the end instead of adding it twice.
        organizationIds.remove(orgid);
        organizationIds.add(orgid);
        // Stored as one string joined with "^"; loadOrganizationIds splits on the same character.
        AppPreferences.putString("KeyLoginOrganizationIdList", TextUtils.join("^", organizationIds));
    }

    /**
     * Load the branded WebServer for LoginActivity unless the phonebook is used, or load all
     * servers from phonebook otherwise.
     * @param listener A callback
     */
    public static void loadOrganizationServer(final Context context, final ServerLoadListener listener) {
        final WebServer brandedServer = WebServer.getBrandedInstance(context);
        // A branded server is used alone only when the app is not set to the phonebook server
        // type.
        if (brandedServer != null && !(WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK)) {
            ServerListResult<WebServer> singleServerList = new ServerListResult<>(1);
            singleServerList.getItems().add(brandedServer);
            listener.onServersLoaded(singleServerList);
        } else {
            new CustomAsyncTask<>(new Callback<ServerListResult<WebServer>>() {
                @Override
                public void onSuccess(ServerListResult<WebServer> servers) {
                    if (listener != null) {
                        try {
                            // The branded server is appended to the phonebook results only when
                            // the new login is enabled; any exception here is printed and the list
                            // still goes to the listener.
                            if (brandedServer != null && MyChartManager.getMyChartManager() != null && MyChartManager.getMyChartManager().shouldUseNewLogin(context)) {
                                servers.getItems().add(brandedServer);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        listener.onServersLoaded(servers);
                    }
                    // See if the response sent us info about using the new sign-on page
                    if (servers.getExtras().containsKey("UseNewLoginPage")) {
                        try {
                            boolean useNewLoginPage = Boolean.parseBoolean(servers.getExtras().get("UseNewLoginPage"));
                            if (MyChartManager.getMyChartManager() != null) {
                                MyChartManager.getMyChartManager().setShouldUseNewLogin(context, useNewLoginPage);
                            }
                        } catch (Exception ignored) {
                            //We can just ignore the exception here and it'll just be not set for now.
                        }
                    }
                }

                @Override
                public void onFailure(ServerResponse details) {
                    if (listener != null) {
                        listener.onServersFailed(details);
                    }
                }
            }).getPhoneBook();
        }
    }

    /**
     * Load previously selected organization IDs saved in AppPreferences
     */
    public static void loadOrganizationIds() {
        // Runs once per process; repeat calls would otherwise add the saved ids again.
        if (!loaded) {
            String identifiers = AppPreferences.getString("KeyLoginOrganizationIdList", "");
            if (!StringUtils.isBlank(identifiers)) {
                for (String id : identifiers.split("\\^")) {
                    // Blank entries from empty pieces between separators are skipped.
                    if (!StringUtils.isBlank(id)) {
                        organizationIds.add(id);
                    }
                }
            }
            loaded = true;
        }
    }

    /**
     * Find the best match for the given organization ID from the saved pref
     * Situation:
     * case 0: Epic.MyChart.Org.12345
     * case 1: Epic.MyChart.Org.12345-ABC
     * case 2: Epic.MyChart.Org.12345-ABC;Epic.MyChart.Org.12345-ABC-DEF
     * case 3: Epic.MyChart.Org.12345;Epic.MyChart.Org.12345-ABC
     * @param orgId the given organization
     * @return the best match organization id
     */
    public static String findOrganizationId(String orgId) {
        // The dash stops "12345" from matching "123456"; only the id itself or ids extending it
        // after a dash count.
        String prefix = orgId + "-";
        // Get the last one from ["Epic.MyChart.Org.12345", "Epic.MyChart.Org.12345-ABC-DEF"] for case 0 or 2
        // Get the last one from ["Epic.MyChart.Org.12345-ABC", "Epic.MyChart.Org.12345"] for case 1 or 3
        for (int i = organizationIds.size() - 1; i >= 0; i--) {
            String id = organizationIds.get(i);
            if (id.equals(orgId) || id.startsWith(prefix)) {
                return id;
            }
        }
        // An empty string, not null, means no saved id matches.
        return "";
    }
}
