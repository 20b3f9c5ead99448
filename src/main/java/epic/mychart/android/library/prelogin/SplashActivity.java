package epic.mychart.android.library.prelogin;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.preference.PreferenceManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.pushnotifications.NotificationSession;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.AppVersion;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Generic splash activity subclass that takes us to the login screen after a brief delay
 */
public class SplashActivity extends PreLoginMyChartActivity {
    /**
     * Filled only in onWebServersLoaded, ordered by webServerUrls, and handed to the login
     * activity with selectedServerIndex.
     */
    private final ArrayList<WebServer> webServers = new ArrayList<>(1);

    // Member variables
    private AtomicBoolean loginLaunched = new AtomicBoolean(false);
    private int selectedServerIndex = 0;
    private boolean deepLinkLaunched = false;
    private boolean activityStarted = false;
     /**
      * Empty string when no org id is found, never null once loadOrganizationId has run.
      */
     private String organizationId;

    /**
     * Gets the org id from the string resources or from the intent.
     */
    private void loadOrganizationId() {
        // A branded org id in resources wins; the link and the saved preference are checked only
        // when it is blank.
        organizationId = getString(R.string.Branding_OrganizationID);
        if(StringUtils.isBlank(organizationId)) {
            organizationId = "";

            // See if we were started up from a web link
            Intent launchIntent = getIntent();
            if (launchIntent != null) {
                Uri launchUri = launchIntent.getData();
                if (launchUri != null) {
                    String launchPath = launchUri.getPath();
                    if (!StringUtils.isBlank(launchPath)) {
                        // Looks for a path segment of the form "orgid=<value>"; if several match,
                        // the last one is kept.
                        String[] paramValues = launchPath.split("/");
                        for (String p : paramValues) {
                            String[] paramParts = p.split("=");
                            if (paramParts.length > 1 && paramParts[0].equalsIgnoreCase("orgid")) {
                                // Remember the org id from the link
                                organizationId = paramParts[1];
                                // Adds the org id from the link to the saved web server list so
                                // that later launches can use it.
                                WebServerPreferences.addWebServerUrl(organizationId);
                            }
                        }
                    }
                }
            }

            if (StringUtils.isBlank(organizationId)) {
                // Falls back to the saved org id when neither branding nor the launch link
                // supplied one.
                organizationId = AppPreferences.getString("PrefOrgId", "");
            }
        }
    }

    /**
     * Finishes the activity if it was brought to the front by a duplicate launch
     */
    private void finishIfDuplicateLaunch() {
        Intent startIntent = getIntent();
        // A brought-to-front launch means an existing task was reused, so this second splash
        // instance is closed.
        if ((startIntent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) > 0) {
        	finish();
        }
    }

    /**
     * Indicates if we have an org id or not
     * @return True if we have an org id, false otherwise
     */
    protected boolean hasOrganizationId() {
        return !StringUtils.isBlank(organizationId);
    }

    @Override
    protected boolean isSessionRequired() {
        return true;
    }

    @Override
    protected boolean hasSession() {
        return true;
    }

    @Override
    protected void showSignIn() {
    }
    
    @Override
    protected void prepareContent() {        
    }

    @Override
    protected void loadContent() {
    }

    @Override
    protected void saveState(Bundle outState) {
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    protected Object getActivityData() {
        return null;
    }

    @Override
    protected boolean handleRestoredData(Object activityData) {
        return false;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.wp_splash);

        // Finish this activity if we see a duplicate launch
        finishIfDuplicateLaunch();

        // The delay and the server load are skipped when finishing, so navigateToLogin is never
        // reached from this instance.
        if (!isFinishing()) {
            // Post a delayed runnable to navigate to the login activity
            Handler h = new Handler();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    navigateToLogin();
                }
            };
            // First of the two navigateToLogin calls; the other comes from onWebServersLoaded once
            // servers arrive.
            h.postDelayed(r, getResources().getInteger(R.integer.wp_splash_delay_millis));

            loadOrganizationId();
            loadWebServers();
        }

        // Set the default values for the settings if necessary
        PreferenceManager.setDefaultValues(this, R.xml.wp_preferences, false);

        // See if we should launch a deep link
        handleViewIntent();
    }

    /**
     * Navigates to the next activity in the login flow.
     */
    private void navigateToLogin() {
        // Close the activity, if another has already started
        if (activityStarted) {
            // Another activity has already been started from here, so only this splash needs
            // closing.
            requestFinish();
            return;
        }

        // Only continue on the second call, once both the splash delay and the server load are done
        boolean popToLogin = !(deepLinkLaunched || !loginLaunched.getAndSet(true));
        if (!popToLogin) {
            return;
        }

        requestFinish();
        IAuthenticationComponentAPI iAuthenticationComponentAPI = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        Intent loginIntent = null;
        if (iAuthenticationComponentAPI != null) {
            Class loginActivity = iAuthenticationComponentAPI.getClassForLogin();
            loginIntent = new Intent(this, loginActivity);
            // Org extras go only to LoginActivity; another login class gets a plain intent.
            if (loginActivity == LoginActivity.class) {
                LoginActivity.putOrgExtras(loginIntent, selectedServerIndex, webServers);
            }
        } else {
            loginIntent = LoginActivity.createLoginIntent(this, selectedServerIndex, webServers);
        }
        startActivity(loginIntent);
    }

    /**
     * Checks for a view intent from the activity start and handles if necessary
     */
    private void handleViewIntent() {
        Intent startIntent = getIntent();
        if (startIntent == null) {
            return;
        }

        String action = startIntent.getAction();
        if (!Intent.ACTION_VIEW.equals(action)) {
            return;
        }

        // Store the link URI
        Uri uri = startIntent.getData();
        if (uri != null) {
            NotificationSession.getInstance().setUrl(uri.toString());
        }

        // After a successful deep link launch, deepLinkLaunched stops the later navigateToLogin
        // from also opening login.
        if (SessionUtil.canLaunchDeepLink()) {
            DeepLinkManager.DeepLinkLaunchResult result = DeepLinkManager.launchPendingDeepLink(this, false);
            if (result == DeepLinkManager.DeepLinkLaunchResult.LaunchSuccess) {
                // Remember that we launched something here
                deepLinkLaunched = true;
                requestFinish();
            }
        }
    }

    /**
     * Loads the list of web server addresses.
     */
    private void loadWebServers() {
        // Create and send the request to load the list of web servers
        LoginOrganizations.loadOrganizationServer(this, new LoginOrganizations.ServerLoadListener() {
            @Override
            public void onServersLoaded(ServerListResult<WebServer> result) {
                // Check the min app version
                HashMap<String, String> serverSettings = result.getSettings();
                // When the server requires a newer app version, saved server preferences are
                // cleared and the login flow stops at this dialog; navigateToLogin is not called.
                if (serverSettings.containsKey("MinAndroidVersion")) {
                    String minAppVersionString = serverSettings.get("MinAndroidVersion");
                    if (!MyChartManager.isValidVersion(minAppVersionString)) {
                        // This version does not meet the minimum version requirement
                        AppPreferences.clearPhonebookPrefs();

                        DialogHelper.buildMessageDialog(SplashActivity.this,
                                getString(R.string.wp_login_phonebookminversiontitle),
                                getString(R.string.wp_login_phonebook_min_version_error, AppVersion.getVersion(), minAppVersionString),
                                getString(R.string.wp_generic_ok), new DialogHelper.OkListener() {
                                    @Override
                                    public void onOkClick(DialogInterface dialog, int button) {
                                        SessionUtil.handleUnsupportedVersion(SplashActivity.this);
                                    }

                                    @Override
                                    public void onDismiss(DialogInterface dialog) { }
                                });

                        return;
                    }
                }

                List<String> webServerUrls = WebServerPreferences.getWebServers(SplashActivity.this);
                // Adds the current org id to the URL list if it is missing, so its server gets a
                // slot in webServerList.
                if (!StringUtilities.isEmpty(organizationId) && webServerUrls.indexOf(organizationId) == -1) {
                    webServerUrls.add(organizationId);
                }

                onWebServersLoaded(result.getServers(), webServerUrls);
            }

            @Override
            public void onServersFailed(ServerResponse response) {
                showServerError(response);
            }
        });
    }

    /**
     * Triggered when the web servers are officially loaded and ready to use.
     * @param servers The list of servers that were loaded.
     * @param webServerUrls The base url for each of the servers that we will be configuring
     */
    private void onWebServersLoaded(List<WebServer> servers, List<String> webServerUrls) {
        // Copy the web servers to the list that will be passed to the login activity
        int serverCount = webServerUrls.size();
        // Slots follow webServerUrls order; servers whose URL is not in the list are dropped, and
        // URLs with no server stay null.
        WebServer[] webServerList = new WebServer[serverCount];
        for (WebServer server : servers) {
            // If two servers share a URL, the later one overwrites the earlier one.
            int index = webServerUrls.indexOf(server.getOrgId());
            if (index >= 0) {
                webServerList[index] = server;
            }
        }

        for (int i = 0; i < serverCount; i++) {
            WebServer server = webServerList[i];
            if (server != null) {
                webServers.add(server);
            }
        }

        // If we have an org id, find the org that matches in the list
        if (hasOrganizationId()) {
            // selectedServerIndex stays 0 when no server matches the org id.
            int index = 0;
            for (WebServer server : webServers) {
                if (organizationId.equals(server.getOrgId())) {
                    selectedServerIndex = index;
                    break;
                }
                index++;
            }
        }

        navigateToLogin();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);

        // Set after every started activity, so a pending navigateToLogin only finishes this
        // splash.
        activityStarted = true;
    }
}
