package epic.mychart.android.library.customobjects;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.AuthenticationComponentAPI;
import com.brivitra.patientengagement.careteam.CareTeamComponentAPI;
import com.brivitra.patientengagement.continuingcare.ContinuingCareComponentAPI;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.education.EducationComponentAPI;
import com.brivitra.patientengagement.happeningsoon.HappeningSoonComponent;
import com.brivitra.patientengagement.homepage.HomePageComponentAPI;
import com.brivitra.patientengagement.infectioncontrol.InfectionControlComponentAPI;
import com.brivitra.patientengagement.medications.MedicationsComponentAPI;
import com.brivitra.patientengagement.messaging.MessagingComponentAPI;
import com.brivitra.patientengagement.mychartnow.MyChartNowComponentAPI;
import com.brivitra.patientengagement.mydocuments.MyDocumentsComponentAPI;
import com.brivitra.patientengagement.preventivecare.PreventiveCareComponentAPI;
import com.brivitra.patientengagement.problemlist.ProblemListComponentAPI;
import com.brivitra.patientengagement.questionnaires.QuestionnairesComponentAPI;
import com.brivitra.patientengagement.requests.RequestsComponentAPI;
import com.brivitra.patientengagement.shareeverywhere.ShareEverywhereComponentAPI;
import com.brivitra.patientengagement.testresults.TestResultsComponentAPI;
import com.brivitra.patientengagement.todo.component.ToDoComponentAPI;
import com.brivitra.patientengagement.upcomingorders.UpcomingOrdersComponentAPI;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.general.WPAPIMyChartLibrary;
import epic.mychart.android.library.api.general.WPAppointmentSelfArrivalMechanism;
import epic.mychart.android.library.api.geolocation.WPAPIAppointmentLocationManager;
import epic.mychart.android.library.api.timer.WPAPIIdleTimer;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.community.CommunityStatusManager;
import epic.mychart.android.library.community.CommunityUpdateResponse;
import epic.mychart.android.library.community.CommunityUpdateStatus;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.idletimer.IdleTimeoutManager;
import epic.mychart.android.library.idletimer.SessionIdleTimer;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.prelogin.LoginActivity;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.DeepLinkMainActivity;
import epic.mychart.android.library.springboard.MainActivity;
import epic.mychart.android.library.springboard.SpringboardBroadcastReceiver;
import epic.mychart.android.library.telemedicine.vidyo.VidyoHandlerMessageType;
import epic.mychart.android.library.telemedicine.vidyo.VidyoVisitActivity;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.MyChartRefComponentAPI;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.AppVersion;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.AppConfigUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyChartManager {
    public static final String EPIC_PRIVACY_POLICY_URL =
            "https://www.vendor.example/about/privacypolicies#mobile-policy-patient";
    public static final String EPIC_MYCHART_APPID = "EpicMyChart-Android";
    // Preference keys to store whether they want custom phone book and servers.
    public static String sPrefKeyCustomServer;
    public static String sPrefKeyPhoneBook;
    private static final List<String> homeUrls = new ArrayList<>();
    private static String appId = "";
    private static String serverUrl = "";
    // WebServer specified redirection
    private static String redirectToHomeUrl = "";
    // Organization name for MultiOrg branding purposes
    private static WebServer organization;
    // Labels for the login id and password fields
    private static String loginIdLabel = "";
    private static String loginPasswordLabel = "";
    // Application version.
    private static Double appVersion = Double.NaN;
    // Application key in Epic.
    private static String applicationKey = "";
    // Handler to send messages to the main activity
    private static Handler handler;
    // Video support.
    private static boolean videoSupported = false;
    // The application implementation.
    protected static MyChartManager sMyChartManager;
    public static Context applicationContext;
    // The native handle.
    private long nativeHandle = 0;
    // Whether this is self-submitted
    private static boolean selfSubmitted;
    // The screenshot feature is enabled
    private boolean screenshotEnabled;

    // Screenshot state has been initialized
    private boolean screenshotInitialized;

    // Language locale override
    private Locale languageLocaleOverride;

    // Formatter locale override
    private Locale formatterLocaleOverride;

    static {
        try {
            // Both native libraries must load for video to be supported. A failure leaves
            // videoSupported false, and getVideoErrorMessage then returns the no-video message.
            System.loadLibrary("VidyoClientApp");
            System.loadLibrary("ndkVidyoClient");
            videoSupported = true;
        } catch (UnsatisfiedLinkError e) {
            // Do nothing.
        } catch (Exception e) {
            // Do nothing.
        }

    }

    // Make sure that we only register the callbacks once.
    private boolean lifecycleCallbacksRegistered = false;

    /**
     * Compares two dotted version strings piece by piece.
     * <p>
     * The return value is positive (1) if the app is newer than the server's valid version, otherwise it's negative
     * (-1), or 0 if they are equal.
     */
    public static int compareByPieces(String minVersion, String appVersion) {
        // Null inputs become empty strings. "".split returns one empty piece, so it still goes
        // through toPlainNumber and parseInt.
        if (appVersion == null) {
            appVersion = "";
        }
        if (minVersion == null) {
            minVersion = "";
        }
        String[] appVersionSplit;
        String[] minVersionSplit;

        // Parameter names are crossed: minVersion is split into appVersionSplit and appVersion
        // into minVersionSplit, so the result compares the first argument against the second,
        // positive when the first is newer. For example ("2.1.3", "2.1") gives 1, ("2.1", "2.1.3")
        // gives -1, and ("2.1", "2.1") gives 0.
        appVersionSplit = minVersion.split("\\.");
        minVersionSplit = appVersion.split("\\.");

        // The loop runs over the pieces of the first argument only. Any extra trailing pieces in
        // the second argument are handled after the loop.
        for (int i = 0; i < appVersionSplit.length; i++) {
            if (minVersionSplit.length < i + 1)
                return 1; // App version is longer than the version supported by the server (and the start was the same)

            // Each piece is normalized before parsing. Integer.parseInt still throws
            // NumberFormatException if a normalized piece is empty or too large for an int, and
            // that exception propagates to the caller.
            appVersionSplit[i] = StringUtilities.toPlainNumber(appVersionSplit[i]);
            minVersionSplit[i] = StringUtilities.toPlainNumber(minVersionSplit[i]);

            int cmVal = Integer.parseInt(appVersionSplit[i]);
            int avVal = Integer.parseInt(minVersionSplit[i]);
            if (cmVal < avVal)
                return -1;  // App version is out of date
            else if (cmVal > avVal)
                return 1;
        }
        // If they are equal, check if the server_min is longer. Otherwise, they are equal
        if (appVersionSplit.length < minVersionSplit.length)
            return -1;

        return 0;
    }

    private final BroadcastReceiver springboardReceiver = new SpringboardBroadcastReceiver();

    /**
     * Receiver for updating community connected organizations in AsyncTask.
     */
    private final BroadcastReceiver communityUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This assumes the broadcast always carries the response bundle. If the extra is
            // absent, bundle is null and the next line throws.
            Bundle bundle = intent.getBundleExtra("epic.mychart.android.library.utilities.COMMUNITY_UPDATING_RESPONSE");
            boolean status = bundle.getBoolean("epic.mychart.android.library.utilities.COMMUNITY_UPDATING_STATUS");

            // A failed refresh clears every pending organization key and sets the state and
            // feature to -1, which stops further polling.
            if (!status) {
                List<String> keyList = CommunityUtil.getPrefsKeys(context);
                for (String key : keyList) {
                    CommunityUtil.storeOrRemovePreference(context, false, key, "");
                }
                CommunityStatusManager.getInstance().setUpdateState(context, -1);
                CommunityStatusManager.getInstance().setFeature("-1");
            } else {
                String focusWpr = "";
                boolean isBannerError = false;
                boolean isBannerUpdating = false;
                boolean disableNotification = false;
                List<CommunityUpdateStatus> communityUpdateStatuses;
                StringBuilder updatedOrgsSb = new StringBuilder();
                StringBuilder failedOrgs = new StringBuilder();
                String dxoId = "";
                CommunityUpdateResponse communityUpdateResponse =
                        (CommunityUpdateResponse) bundle.getSerializable("epic.mychart.android.library.utilities.ARG_KEY_COMMUNITY_ASYNC_UPDATING_RESPONSE");
                SharedPreferences communityPrefs = context.getSharedPreferences(CommunityUtil.getUpdatingPrefsName(), 0);

                List<String> keyList = CommunityUtil.getPrefsKeys(context);
                if (communityUpdateResponse != null) {
                    communityUpdateStatuses = communityUpdateResponse.getCommunityUpdateStatuses();
                    for (CommunityUpdateStatus communityUpdateStatus : communityUpdateStatuses) {
                        // A success value of 1 means the organization finished. 0 means it is
                        // still updating, and -1 means it failed. In every case except
                        // still-updating, the organization's pending key is removed.
                        if (communityUpdateStatus.getSuccess() == 1) {
                            // dxoId and focusWpr keep only the values from the last successful
                            // organization in the list. Those are what the background notification
                            // receives.
                            dxoId = communityPrefs.getString(communityUpdateStatus.getDxoId(), "");
                            focusWpr = communityUpdateStatus.getFocusWpr();
                            CommunityUtil.storeOrRemovePreference(context, false, communityUpdateStatus.getDxoId(),
                                    "");
                            updatedOrgsSb.append(communityUpdateStatus.getOrganizationName());
                            updatedOrgsSb.append(",");
                        } else if (communityUpdateStatus.getSuccess() == -1) {
                            isBannerError = true;
                            // A failed organization that was never in the pending key list
                            // suppresses the completion message for the whole batch.
                            if (!keyList.contains(communityUpdateStatus.getDxoId()))
                                disableNotification = true;
                            CommunityUtil.storeOrRemovePreference(context, false, communityUpdateStatus.getDxoId(),
                                    "");
                            failedOrgs.append(communityUpdateStatus.getOrganizationName());
                            failedOrgs.append(",");
                        } else if (communityUpdateStatus.getSuccess() == 0) {
                            isBannerUpdating = true;
                            // An organization that is still updating is added to the pending keys
                            // only if it is not already there, so duplicates never accumulate.
                            if (!keyList.contains(communityUpdateStatus.getDxoId()))
                                CommunityUtil.storeOrRemovePreference(context, true, communityUpdateStatus.getDxoId(),
                                        "");
                        }
                    }
                }

                // The banner priority is error over loading over normal, even when other
                // organizations succeeded.
                if (isBannerError) {
                    CommunityUtil.sendRefreshBannerUpdate(context, CommunityDataSourceRefreshView.CommunityDataRefreshStatus.ERROR);
                } else if (isBannerUpdating) {
                    CommunityUtil.sendRefreshBannerUpdate(context, CommunityDataSourceRefreshView.CommunityDataRefreshStatus.LOADING);
                } else {
                    CommunityUtil.sendRefreshBannerUpdate(context, CommunityDataSourceRefreshView.CommunityDataRefreshStatus.NORMAL);
                }

                // Removes the trailing comma left by the append loop.
                if (updatedOrgsSb.length() > 0)
                    updatedOrgsSb.deleteCharAt(updatedOrgsSb.length() - 1);

                if (failedOrgs.length() > 0)
                    failedOrgs.deleteCharAt(failedOrgs.length() - 1);


                if (!disableNotification) {
                    if (isAppInForeground()) {
                        CommunityUtil.showUpdateCompleteMessage(context, updatedOrgsSb.toString(), failedOrgs.toString());
                    } else {
                        // Session.getUser() is dereferenced here, so this branch needs a logged-in
                        // user when the app is in the background.
                        NotificationUtil.showCommunityUpdateNotification(context, Session.getDefaultBrandName(), updatedOrgsSb.toString(), failedOrgs.toString(),
                                Session.getUser().getNickname(), focusWpr, dxoId);
                    }
                }
                // While any organization is still pending, another refresh is polled after 5
                // seconds. When none remain, the update state and feature are set back to -1.
                if (CommunityUtil.getPrefsKeys(context).size() > 0) {

                    // new Handler() binds to the current thread's Looper. The receiver is
                    // registered with LocalBroadcastManager, which delivers on the main thread.
                    final Handler communityUpdateHandler = new Handler();
                    communityUpdateHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CommunityStatusManager.getInstance().setUpdateState(context, 0);
                            CommunityStatusManager.refreshCommunityUpdates(context);
                        }
                    }, 5000);
                } else {
                    CommunityStatusManager.getInstance().setUpdateState(context, -1);
                    CommunityStatusManager.getInstance().setFeature("-1");
                }
            }
        }
    };

    /**
     * Getter for application key.
     */
    public static String getApplicationKey() {
        return applicationKey;
    }

    /**
     * Get an integer error message when we cannot encode in vdo.
     */
    public static int getVideoErrorMessage() {
        if (!videoSupported)
            return R.string.wp_futureappointment_novideolibrarymsg;
        else
            return 0;
    }

    /**
     * Broadcast intent filter for arrival messages.
     */
    private final static IntentFilter arrivedIntentFilter =
            new IntentFilter("epic.mychart.android.library.location.ARRIVED");
    private final static BroadcastReceiver arrivedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Arrival broadcasts are ignored unless a session is logged in and the intent carries
            // a non-empty "appt" extra.
            if(!SessionUtil.isLoggedIn())
                return;

            if(StringUtilities.isEmpty(intent.getAction()))
                return;

            String appointmentInfoString = intent.getStringExtra("appt");
            if(StringUtilities.isEmpty(appointmentInfoString))
                return;

            // Create an appointment from the intent information.
            MonitoredForArrivalAppointment appointment = new MonitoredForArrivalAppointment(appointmentInfoString);
            WPAppointmentSelfArrivalMechanism mechanism = appointment.getSelfArrivalMechanism();

            // Create an intent that will check the user in when it is launched.
            Intent checkInIntent = AppointmentLocationManager.createCheckInIntentWithAppointment(
                    context,
                    appointment.getCsn(),
                    appointment.getDisplayTime(),
                    appointment.getPatient(),
                    mechanism == WPAppointmentSelfArrivalMechanism.BLUETOOTH_BEACONS,
                    mechanism == WPAppointmentSelfArrivalMechanism.USER_INITIATED,
                    true,
                    appointment);

            // createCheckInIntentWithAppointment may return null, in which case nothing is
            // launched.
            if (checkInIntent != null) {
                context.startActivity(checkInIntent);
            }
        }
    };

    public static void initialize(Application application) throws Exception {
        // Initialization is allowed only once per process. A second call throws instead of
        // replacing the running instance.
        if (sMyChartManager == null) {
            sMyChartManager = new MyChartManager();
            sMyChartManager.init(application);
        } else {
            throw new Exception("The MyChart Library is already initialized");
        }
    }

    public static boolean isAppInForeground() {
        Lifecycle.State state = ProcessLifecycleOwner.get().getLifecycle().getCurrentState();
        // The process counts as foreground only while at least one activity is started or resumed.
        return state == Lifecycle.State.STARTED || state == Lifecycle.State.RESUMED;
    }

    /**
     * Returns true if the app is a branded app. This is true if the app is not a vanilla app.
     */
    public static boolean isBrandedApp() {
        return !isVanillaApp();
    }

    /**
     * Returns true if the app is an Epic submitted app.
     */
    @Keep
    public static boolean isEpicSubmittedApp() {
        // Self-submitted and vanilla are treated as exclusive of Epic-submitted. An app that is
        // neither is Epic-submitted.
        return !isSelfSubmittedApp() && !isVanillaApp();
    }

    /**
     * Returns true if the app is a self-submitted app.
     */
    public static boolean isSelfSubmittedApp() {
        return selfSubmitted;
    }

    /**
     * Returns true if the suggested version is equal to _or_ older than the actual app version.
     */
    public static boolean isValidVersion(String version) {
        double doubleVersion = -1;
        try {
            doubleVersion = Double.parseDouble(version);
        } catch (NumberFormatException e) {
        }

        // A negative value is a sentinel meaning the string was not a plain decimal (for example
        // "9.2.1" fails Double.parseDouble). Those strings fall back to a piece-by-piece
        // comparison, where the installed app version must be newer than or equal to the given
        // version.
        if (doubleVersion < 0)
            return compareByPieces(AppVersion.getVersion(), version) >= 0;
        else
            return getAppVersionAsDouble() >= doubleVersion;
    }

    /**
     * Checks whether or not this app is a vanilla app.
     */
    public static boolean isVanillaApp() {
        return MyChartManager.EPIC_MYCHART_APPID.equals(appId);
    }

    public static boolean isVideoSupported() {
        return videoSupported && VidyoVisitActivity.isVideoEnabled();
    }

    /**
     * Sets up application-specific information for patient engagement
     */
    public static void setApplicationVariables(Context context) {
        String packageName = context.getPackageName();

        // Only the exact package "epic.mychart.android" gets the vanilla app id. Every other
        // package gets "<package>-Android", so isVanillaApp is false for it.
        if (packageName.equals("epic.mychart.android")) {
            appId = MyChartManager.EPIC_MYCHART_APPID;
        } else {
            appId = packageName + "-Android";
        }

        String appKey =
                context.getResources().getString(R.string.Branding_MenuApplicationKey);
        // A blank branding key leaves the previous application key in place, which is "" on first
        // use.
        if (!StringUtils.isBlank(appKey)) {
            applicationKey = appKey.toUpperCase();
        }
    }

    /**
     * Simple helper method to left-pad numbers with zeros
     */
    private static String padLeft(String val, int charCnt) {
        // If val is already charCnt characters or longer, it is returned unchanged.
        String strOut = "";
        int toPad = charCnt - val.length();

        if (toPad > 0) {
            for (int index = 0; index < toPad; index++) {
                strOut += ("0");
            }
        }
        strOut += val;
        return strOut;
    }

    /**
     * Method which posts a message to the handler.
     */
    private void postVidyoMessage(VidyoHandlerMessageType msgType) {
        postVidyoMessageWithData(msgType, null);
    }

    /**
     * Method which posts a message to the handler with additional data.
     */
    private void postVidyoMessageWithData(VidyoHandlerMessageType msgType, Object data) {
        // Messages are dropped silently when no handler is set, for example after uninitialize has
        // cleared it.
        if (handler != null) {
            Message msg = Message.obtain();
            msg.setTarget(handler);
            msg.what = msgType.getValue();
            msg.obj = data;
            msg.sendToTarget();
        }
    }

    private static void resetServerUrl() {
        redirectToHomeUrl = "";
        clearHomeUrls();
    }

    /**
     * Get the application id.
     */
    public static String getAppId() {
        // When the config flag is set, the Epic id is returned even for branded packages. The
        // isVanillaApp check reads the raw appId and does not see this override.
        if (AppConfigUtil.useEpicAppId()) {
            return EPIC_MYCHART_APPID;
        }
        return appId;
    }

    /**
     * Get the application version as a double, built from major, minor and the zero-padded build number. Returns NaN
     * if the version is "0" or cannot be parsed.
     */
    public static double getAppVersionAsDouble() {
        // The parsed version is cached in a static field. Only a NaN result is recomputed on the
        // next call, which includes the "0" and unparseable cases.
        if (Double.isNaN(appVersion)) {
            if (AppVersion.getVersion().equals("0")) {
                return Double.NaN;
            }
            // Read in the values of the version and parse the string
            String[] splitNumbers = AppVersion.getVersion().split("\\.");

            if (splitNumbers.length == 0) {
                return Double.NaN;
            }

            String versionString = splitNumbers[0];

            // Append the minor version
            if (splitNumbers.length > 1) {
                // If there is no minor piece, a build piece cannot exist either, so a one-piece
                // version parses as a whole number, such as "9" giving 9.0.
                versionString += "." + splitNumbers[1];
            }

            // Append the build number
            if (splitNumbers.length > 2) {
                String build = splitNumbers[2];
                // The build number is padded to 10 digits and appended directly after the minor
                // number, so it acts as trailing decimal digits. For example, "9.2.15" becomes
                // "9.2" + "0000000015" = 9.20000000015. Builds longer than 10 digits are not
                // truncated, which shifts their weight.
                build = padLeft(build, 10); // Make sure the build number is padded with leading zeroes
                versionString += build;
            }

            try {
                appVersion = Double.parseDouble(versionString);
            } catch (NumberFormatException e) {
                // Catch an invalid version (e.g., 11.1b).
                appVersion = Double.NaN;
            }
        }
        return appVersion;
    }

    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        return context.getString(applicationInfo.labelRes);
    }

    /**
     * Returns the list of possible home urls.
     */
    @Keep
    public static List<String> getHomeUrls() {
        // This returns the live static list, not a copy. Any setter that changes the server or
        // redirect url clears it.
        return homeUrls;
    }

    public static Class<? extends Activity> getIdleTimeoutActivityClassInternal() {
        try {
            // If the library was never initialized, this falls back to the authentication
            // component's login class, or to LoginActivity when no such component is registered.
            return getMyChartManager().getIdleTimeoutActivityClass();
        } catch (Exception e) {
            e.printStackTrace();
            IAuthenticationComponentAPI authenticationComponentAPI =
                    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication,
                            IAuthenticationComponentAPI.class);
            if (authenticationComponentAPI != null) {
                return authenticationComponentAPI.getClassForLogin();
            } else {
                return LoginActivity.class;
            }
        }
    }

    public Locale getMyChartLanguageLocaleInternal() {
        return LocaleUtil.getLanguageLocale();
    }

    public Locale getMyChartFormatterLocaleInternal() {
        return LocaleUtil.getFormatterLocale();
    }

    /**
     * Get the LaunchIntent for the application. Can be null.
     */
    public static Intent getLaunchIntent(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.getLaunchIntentForPackage(context.getPackageName());
    }

    /**
     * Gets the text to use for the login id field when a custom login is in place
     */
    public static String getLoginIdLabel() {
        return loginIdLabel;
    }

    /**
     * Gets the text to use for the login password field when a custom login is in place
     */
    public static String getLoginPasswordLabel() {
        return loginPasswordLabel;
    }

    /**
     * Gets the Activity Intent used to navigate to a Fragment.
     */
    public static Intent getMainActivityIntentInternal(Context context,
                                                       IHomePageComponentAPI.HomepageOverlayType overlayType,
                                                       IPEPerson proxyPatientToLoad) {
        return getMainActivityIntentInternal(context, true, overlayType, proxyPatientToLoad);
    }

    /**
     * Gets the initialized manager instance.
     */
    public static MyChartManager getMyChartManager() throws Exception {
        if (sMyChartManager != null)
            return sMyChartManager;
        else
            throw new Exception("You must initialize the MyChart Library.");
    }

    /**
     * Returns the web server that we are currently connected to
     */
    public static WebServer getOrganization() {
        return organization;
    }

    /**
     * Gets the privacy policy url
     */
    public static String getPrivacyPolicyURL() {
        // Self-submitted apps have no privacy policy URL, so callers must handle null.
        if (isSelfSubmittedApp()) {
            return null;
        } else if (isEpicSubmittedApp()) {
            // Epic submitted apps use the branded privacy policy URL.
            return applicationContext.getResources().getString(R.string.Branding_Privacy_Policy_URL);
        } else {
            // Vanilla apps use the default privacy policy URL.
            return EPIC_PRIVACY_POLICY_URL;
        }
    }

    /**
     * Get the redirect to home url.
     */
    @Keep
    public static String getRedirectToHomeUrl() {
        return redirectToHomeUrl;
    }

    /**
     * Get the server url.
     */
    public static String getServerUrl() {
        return serverUrl;
    }

    public static String getUrlForWebServices() {
        // A non-empty redirect url takes precedence over the configured server url.
        if (!StringUtilities.isEmpty(redirectToHomeUrl)) {
            return redirectToHomeUrl;
        }
        return serverUrl;
    }

    /**
     * Sets home urls from the list given.
     */
    public static void setHomeUrls(List<String> homeUrls) {
        MyChartManager.homeUrls.clear();
        if (homeUrls != null) {
            MyChartManager.homeUrls.addAll(homeUrls);
        }
    }

    /**
     * Sets the text to use for the login id field when a custom login is in place
     */
    public static void setLoginIdLabel(String loginIdLabel) {
        // Empty labels are ignored, so the previous label stays in effect.
        if (!StringUtilities.isEmpty(loginIdLabel)) {
            MyChartManager.loginIdLabel = loginIdLabel;
        }
    }

    /**
     * Sets the text to use for the login password field when a custom login is in place
     */
    public static void setLoginPasswordLabel(String loginPasswordLabel) {
        if (!StringUtilities.isEmpty(loginPasswordLabel)) {
            MyChartManager.loginPasswordLabel = loginPasswordLabel;
        }
    }

    /**
     * Sets the organization name for MultiOrg branding purposes
     */
    public static void setOrganization(WebServer organization) {
        MyChartManager.organization = organization;
    }

    public static void setRedirectToHomeUrl(String homeUrl) {
        if (homeUrl == null) {
            redirectToHomeUrl = "";
        } else {
            redirectToHomeUrl = homeUrl;
        }
        // Changing the redirect clears the cached home urls, so urls from a previous server are
        // not reused.
        clearHomeUrls();
    }

    /**
     * Set the sever url from the String value. If the server url is null, the server url is set to blank.
     */
    public static void setServerUrl(String url) {
        if (url == null) {
            serverUrl = "";
        } else {
            serverUrl = url;
        }
        // Setting the server url also wipes both the redirect url and the home urls.
        resetServerUrl();
    }

    /**
     * Whether the logout button should be enabled The logout button should always be enabled unless we are using a
     * self-submitted app.
     */
    public static boolean shouldEnableLogoutButton() {
        // Return true if we are using vanilla or epic-submitted apps.
        if (!isSelfSubmittedApp()) {
            return true;
        }
        return applicationContext.getResources().getBoolean(R.bool.Branding_Enable_Logout_Button);
    }

    /**
     * Whether the app should hide the toolbar
     */
    public static boolean shouldHideToolBar() {
        // If this is not a self-submitted app, we want to show the toolbar.
        if (!isSelfSubmittedApp()) {
            return false;
        }

        return !applicationContext.getResources().getBoolean(R.bool.Branding_ShowEpicLogo);
    }

    /**
     * Callback from vidyo when call has ended.
     */
    @Keep
    public void callEndedCallback() {
        // Display message when call is ended.
        postVidyoMessage(VidyoHandlerMessageType.CALL_ENDED);
    }

    /**
     * Callback from vidyo when call has started.
     */
    @Keep
    public void callStartedCallback() {
        // Display message when call is started.
        postVidyoMessage(VidyoHandlerMessageType.CALL_STARTED);
    }

    /**
     * Callback from vidyo when a camera is switched.
     */
    @Keep
    public void cameraSwitchCallback(String cameraName) {
        postVidyoMessageWithData(VidyoHandlerMessageType.SWITCH_CAMERA, cameraName);
    }

    /**
     * Disables video streams.
     */
    public native void disableAllVideoStreams();

    /**
     * Clean up.
     */
    public native void dispose();

    /**
     * Enables video streams.
     */
    public native void enableAllVideoStreams();

    /**
     * Callback from vidyo when error occurs.
     */
    @Keep
    public void errorCallback() {
        // Display message when error occurs.
        postVidyoMessage(VidyoHandlerMessageType.VIDYO_ERROR);
    }

    protected WPAPIAppointmentLocationManager.IWPAppointmentArrivalCallback getAppointmentArrivalCallback() {
        // Default to null
        return null;
    }

    public Locale getFormatterLocaleOverrideInternal() {
        return formatterLocaleOverride;
    }

    public Class<? extends Activity> getIdleTimeoutActivityClass() {
        IAuthenticationComponentAPI authenticationComponentAPI =
                ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication,
                        IAuthenticationComponentAPI.class);
        if (authenticationComponentAPI != null) {
            return authenticationComponentAPI.getClassForLogin();
        } else {
            return LoginActivity.class;
        }
    }

    public Locale getLanguageLocaleOverrideInternal() {
        return languageLocaleOverride;
    }

    /**
     * Gets the intent that opens up the main activity.
     */
    protected Intent getMainActivityIntent(Context context, boolean withProxyOverride, IPEPerson proxyPatientToLoad) {
        return getMainActivityIntent(context, withProxyOverride, IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC, proxyPatientToLoad);
    }

    /**
     * Gets the intent that opens up the main activity, using the home page component when it is available.
     */
    protected Intent getMainActivityIntent(Context context, boolean withProxyOverride,
                                           IHomePageComponentAPI.HomepageOverlayType overlayType,
                                           IPEPerson proxyPatientToLoad) {
        // A pending deep link overrides every other destination.
        if (DeepLinkManager.hasPendingDeepLink()) {
            return new Intent(context, DeepLinkMainActivity.class);
        }
        IHomePageComponentAPI homePageComponentAPI =
                ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getCurrentOrganization(), Session.getUser());
        // The home page fragment is used only when a proxy override is requested, the component is
        // registered, a user context exists, and access is allowed. Otherwise MainActivity is
        // used.
        if (withProxyOverride && homePageComponentAPI != null && userContext != null
                && homePageComponentAPI.checkHomePageAccess(userContext) == ComponentAccessResult.ACCESS_ALLOWED) {
            return ComponentActivity.makeIntent(context,
                    homePageComponentAPI.getHomePageOverlayFragment(userContext, overlayType, proxyPatientToLoad));
        }
        return new Intent(context, MainActivity.class);
    }

    /**
     * Gets the filesDir with the path separator on the end.
     */
    private String getFilesDirPath(Context activity) {
        String fileDir = null;
        File file = activity.getFilesDir();
        if (file != null) {
            fileDir = file.toString() + File.separator;
        }
        return fileDir;
    }

    /**
     * Constructs the object.
     */
    public native long construct(final String displayName, final String filesDir, final Activity activity);

    // Create the arrival handler that forwards to the appointment arrival callback.
    private AppointmentLocationManager.ArrivalHandler createArrivalCallback() {
        AppointmentLocationManager.ArrivalHandler handler = null;
        // No arrival handler is installed unless a subclass overrides
        // getAppointmentArrivalCallback. The callback is fetched again on each arrival.
        if (getAppointmentArrivalCallback() != null) {
            handler = new AppointmentLocationManager.ArrivalHandler() {
                @Override
                public void onArrival(Context applicationContext,
                                      MonitoredForArrivalAppointment appointment) {
                    if (appointment != null) {
                        getAppointmentArrivalCallback().didArriveForMonitoredAppointment(applicationContext, appointment);
                    }
                }
            };
        }
        return handler;
    }

    /**
     * Method to initialize the video object.
     */
    public boolean initialize(String displayName, Activity activity) {
        // Creates the native object used to call the functions in the Vidyo Framework.
        nativeHandle = construct(displayName, getFilesDirPath(activity), activity);
        // A native handle of 0 means construction failed.
        return (nativeHandle != 0);
    }

    public void init(Application application) {
        applicationContext = application.getApplicationContext();
        try {
            // One MyChartRefComponentAPI instance is registered under many keys, so those keys
            // share its state. Any exception stops the remaining registrations, but initialization
            // still continues after the catch.
            MyChartRefComponentAPI myChartRefComponentAPI = new MyChartRefComponentAPI();
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.MyChartRef, myChartRefComponentAPI);
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.ShareEverywhere, new ShareEverywhereComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.TestResults, new TestResultsComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.ToDo, new ToDoComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.MyChartNow, new MyChartNowComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.HomePage, new HomePageComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.CareTeam, new CareTeamComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.ContinuingCare, new ContinuingCareComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Medications, new MedicationsComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.MedicationsBridging, myChartRefComponentAPI);
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.QuestionnairesBridging, myChartRefComponentAPI);
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Appointment, myChartRefComponentAPI);
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.TrackMyHealth, myChartRefComponentAPI);
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.TestResultDetail, myChartRefComponentAPI);
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.ProblemList, new ProblemListComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Education, new EducationComponentAPI());
            // shouldUseNewLogin is evaluated once here. Later calls to setShouldUseNewLogin do not
            // affect the component that is already registered.
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Authentication, new AuthenticationComponentAPI(shouldUseNewLogin(application)));
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.HappeningSoon, new HappeningSoonComponent());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.HappyTogether, myChartRefComponentAPI);
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.HealthSummaryBridging, myChartRefComponentAPI);
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.PreventiveCare, new PreventiveCareComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.MyDocuments, new MyDocumentsComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Questionnaires, new QuestionnairesComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Requests, new RequestsComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Application, myChartRefComponentAPI);
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.DeepLinkManager, myChartRefComponentAPI);
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.HappyTogetherOrgPopup, myChartRefComponentAPI);
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.InfectionControl, new InfectionControlComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.UpcomingOrders, new UpcomingOrdersComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Messages, new MessagingComponentAPI());
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.NativeMessages, myChartRefComponentAPI);
            ComponentAPIProvider.getInstance().registerComponentAPI(ComponentAPIKey.Billing, myChartRefComponentAPI);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Tells urlConnection to not use keepAlive
        System.setProperty("http.keepAlive", "false");
        // The self-submitted flag depends on the runtime subclass, so it must be set before
        // anything that calls isSelfSubmittedApp or isEpicSubmittedApp.
        selfSubmitted = this instanceof WPAPIMyChartLibrary;
        // appId must be set before getAppId is used for the user agent below.
        setApplicationVariables(application);
        AppPreferences.init(application);
        IdleTimeoutManager.init(application);

        // Apply the language locales
        LocaleUtil.setResources(application.getResources());
        LocaleUtil.applyLocale(application, true);

        sPrefKeyCustomServer = application.getString(R.string.wp_key_preferences_custom_server);
        sPrefKeyPhoneBook = application.getString(R.string.wp_key_preferences_custom_phone_book);

        AppointmentLocationManager.setArrivalHandler(createArrivalCallback());

        // Initialize the springboard broadcast receiver
        IntentFilter si = new IntentFilter();
        si.addAction("WPCampaigns.PatientCampaignsRefresh");
        si.addAction("epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE");
        si.addAction("epic.mychart.android.library.utilities.CARE_TEAM_WIDGET_NEED_RELOADED");
        LocalBroadcastManager.getInstance(application).registerReceiver(springboardReceiver, si);

        // Initialize community update receiver
        IntentFilter communityUpdateIntentFilter = new IntentFilter();
        communityUpdateIntentFilter.addAction("epic.mychart.android.library.utilities.COMMUNITY_DATA_UPDATING");
        LocalBroadcastManager.getInstance(application).registerReceiver(communityUpdateReceiver, communityUpdateIntentFilter);

        // Now that we have the product's name set the user agent
        UserAgentProvider.getInstance().setProductName(getAppId());

        if (!lifecycleCallbacksRegistered) {
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // The stored screenshot preference, default false, is applied once, on the
                    // first activity created. After that, each resume reapplies the in-memory
                    // value.
                    if (!screenshotInitialized) {
                        // The simple case: take the current preference and apply, then store
                        setScreenshotEnabledInternal(activity, AppPreferences.getBooleanWithDefault(getScreenshotPrefKey(activity), false));
                        screenshotInitialized = true;
                    }

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }

                @Override
                public void onActivityPaused(Activity activity) {
                    IdleTimeoutManager.clearIdleTimeoutListener();
                    try {
                        // unregisterReceiver throws IllegalArgumentException if the receiver is
                        // not registered on this activity. That exception is swallowed here.
                        activity.unregisterReceiver(arrivedReceiver);
                    } catch (IllegalArgumentException iaex) {
                        // Do nothing. We try to unregister the receiver every time we pause an activity from the application, but if it was never registered, an error is thrown.
                    }
                }

                @Override
                public void onActivityResumed(final Activity activity) {
                    SessionUtil.applyScreenshotSetting(activity, isScreenshotEnabledInternal());
                    WPAPIIdleTimer.IWPOnIdleTimeoutListener menuTimeoutListener = new WPAPIIdleTimer.IWPOnIdleTimeoutListener() {
                        @Override
                        public void onIdleTimeout() {
                            SessionUtil.logout(activity, true, false);
                        }

                        @Override
                        public void onIdleTimeoutComplete() {

                        }
                    };
                    IdleTimeoutManager.setIdleTimeoutListener(menuTimeoutListener);
                    // If no idle timeout fires immediately, the session timer is asked to notify
                    // this listener if the session is already idle.
                    if (!IdleTimeoutManager.fireIdleTimeout()) {
                        SessionIdleTimer.notifyIfIdle(menuTimeoutListener);
                    }
                    // The arrival receiver is registered per resumed activity as not exported, so
                    // only broadcasts from this app reach it. It is removed again on pause.
                    // (ContextCompat.registerReceiver is not in the androidx.core used here: the same
                    // call by hand, the flag exists from API 33; below it the sender must hold the
                    // app's own signature permission ARRIVAL_BROADCAST, which only this app has.)
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        activity.registerReceiver(arrivedReceiver, arrivedIntentFilter,
                                android.content.Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        activity.registerReceiver(arrivedReceiver, arrivedIntentFilter,
                                activity.getPackageName() + ".permission.ARRIVAL_BROADCAST", null);
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {

                }
            });

            lifecycleCallbacksRegistered = true;
        }
    }

    /**
     * Whether the screenshot feature is enabled.
     */
    public boolean isScreenshotEnabledInternal() {
        return screenshotEnabled;
    }

    /**
     * Callback from vidyo when kicked out.
     */
    @Keep
    public void kickedOutCallback() {
        // Display message when kicked out.
        postVidyoMessage(VidyoHandlerMessageType.VIDYO_KICKED_OUT);
    }

    /**
     * Callback from vidyo when link endpoint successful.
     */
    @Keep
    public void linkEndpointSuccessfulCallback() {
        // Display message when link endpoint is successful.
        postVidyoMessage(VidyoHandlerMessageType.LINKENDPOINT_SUCCESSFUL);
    }

    /**
     * Callback from vidyo when login attempt successful.
     */
    @Keep
    public void loginSuccessfulCallback() {
        // Display message when login attempt is successful.
        postVidyoMessage(VidyoHandlerMessageType.LOGIN_SUCCESSFUL);
    }

    /**
     * Callback from vidyo when logged out.
     */
    @Keep
    public void logoutCallback() {
        // Display message when logged out.
        postVidyoMessage(VidyoHandlerMessageType.LOGOUT);
    }

    /**
     * Callback from vidyo when out of/lost internet.
     */
    @Keep
    public void lostInternetCallback() {
        // Display message when out of/lost internet..
        postVidyoMessage(VidyoHandlerMessageType.VIDYO_LOST_CONNECTION);
    }

    /**
     * Callback from vidyo for message box.
     */
    @Keep
    public void messageBox(String toastText) {
        // Display message from vidyo.
        if (handler != null) {
            Bundle bundle = new Bundle();
            bundle.putString("text", toastText);

            Message msg = Message.obtain();
            // Unlike the other callbacks, the text goes in the message data Bundle under "text",
            // not in msg.obj.
            msg.what = VidyoHandlerMessageType.MSG_BOX.getValue();
            msg.setData(bundle);
            msg.setTarget(handler);
            msg.sendToTarget();
        }
    }

    /**
     * Callback from vidyo when audio is muted.
     */
    @Keep
    public void muteAudioCallback() {
        // Display message when muted.
        postVidyoMessage(VidyoHandlerMessageType.MUTE_AUDIO);
    }

    /**
     * Callback from vidyo when video is muted.
     */
    @Keep
    public void muteVideoCallback() {
        // Display message when video is muted.
        postVidyoMessage(VidyoHandlerMessageType.MUTE_VIDEO);
    }

    /**
     * Natively mutes the camera.
     */
    public native void muteCamera(boolean mute);

    /**
     * Natively mutes the microphone.
     */
    public native void muteMicrophone(boolean mute);

    /**
     * Natively mutes the speakers.
     */
    public native void muteSpeakers(boolean mute);

    /**
     * Callback from vidyo when participants joined.
     */
    @Keep
    public void participantsJoinedCallback() {
        // Display message when participants joined.
        postVidyoMessage(VidyoHandlerMessageType.SHOW_VIDEO);
    }

    public native void render();

    /**
     * Native render release.
     */
    public native void renderRelease();

    /**
     * Native resize.
     */
    public native void resize(int width, int height);

    /**
     * Callback from vidyo when server muted audio.
     */
    @Keep
    public void serverMutedAudioCallback(String audioName) {
        // Display message when server muted audio.
        postVidyoMessageWithData(VidyoHandlerMessageType.SERVER_MUTED_AUDIO, audioName);
    }

    /**
     * Callback from vidyo when server muted video.
     */
    @Keep
    public void serverMutedVideoCallback(String videoName) {
        // Display message when server muted video.
        postVidyoMessageWithData(VidyoHandlerMessageType.SERVER_MUTED_VIDEO, videoName);
    }

    public void setFormatterLocaleOverrideInternal(Context context, Locale locale) {
        this.formatterLocaleOverride = locale;
        LocaleUtil.refreshLocale(context);
    }

    /**
     * Sets the handler.
     */
    public void setHandler(Handler handler) {
        MyChartManager.handler = handler;
    }

    /**
     * Native method to set the type of preview mode.
     */
    public native void setPreviewModeOn(boolean previewModeOn);

    public void setLanguageLocaleOverrideInternal(Context context, Locale locale) {
        this.languageLocaleOverride = locale;
        LocaleUtil.refreshLocale(context);
    }

    /**
     * Enables/Disables the screenshot feature, stores the preference and applies it to the activity.
     */
    public void setScreenshotEnabledInternal(Activity activity, boolean enable) {
        screenshotEnabled = enable;
        // The preference is keyed by package name, so each host app keeps its own setting.
        AppPreferences.putBoolean(getScreenshotPrefKey(activity), enable);
        SessionUtil.applyScreenshotSetting(activity, enable);
    }

    /**
     * Stores whether or not to use the new login page.
     */
    public void setShouldUseNewLogin(Context applicationContext, boolean shouldUseNewLogin) {
        SharedPreferences settings =
                applicationContext.getSharedPreferences("UseNewLoginPrefs", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(getNewLoginPrefKey(applicationContext), shouldUseNewLogin);
        // commit() writes synchronously, so the value is on disk before shouldUseNewLogin reads
        // it.
        editor.commit();
    }

    /**
     * Whether or not to use the new login page: always when branding requires it, otherwise the stored preference.
     */
    public boolean shouldUseNewLogin(Context applicationContext) {
        Boolean retValue;
        // When the branding flag is set, it forces the new login and the stored preference is
        // ignored.
        if (applicationContext.getResources().getBoolean(R.bool.Branding_Use_New_Login_Page)) {
            retValue = true;
        } else {
            SharedPreferences settings =
                    applicationContext.getSharedPreferences("UseNewLoginPrefs", 0);
            retValue = settings.getBoolean(getNewLoginPrefKey(applicationContext), false);
        }
        return retValue;
    }

    /**
     * Sends the toggle camera event.
     */
    public native void sendToggleCameraEvent();

    /**
     * Method to set the camera device.
     */
    public native void setCameraDevice(int device);

    /**
     * Method to set orientation of the phone.
     */
    public native void setOrientation(int orientation);

    /**
     * Callback from vidyo when single participant detected.
     */
    @Keep
    public void singleParticipantCallback() {
        // Display message when single participant is detected.
        postVidyoMessage(VidyoHandlerMessageType.SHOW_WAITINGROOM);
    }

    /**
     * Signs off the vidyo login.
     */
    public native void signoff();

    /**
     * Uninitialize video.
     */
    public void uninitialize(Handler h) {
        dispose();

        // Only clear the handler if it is the one being uninitialized.
        if (handler == h) {
            handler = null;
        }
    }

    /**
     * Callback from vidyo when audio is unmuted.
     */
    @Keep
    public void unmuteAudioCallback() {
        // Display message when unmuted.
        postVidyoMessage(VidyoHandlerMessageType.UNMUTE_AUDIO);
    }

    /**
     * Callback from vidyo when video is unmuted.
     */
    @Keep
    public void unmuteVideoCallback() {
        // Display message when video is unmuted.
        postVidyoMessage(VidyoHandlerMessageType.UNMUTE_VIDEO);
    }

    /**
     * Logs in with the user name, pin, and ticket.
     */
    public native void login(String userName, String pin, String ticket);

    /**
     * Toggle camera natively.
     */
    public native void toggleCamera();

    /**
     * Native to set touch event.
     */
    public native void touchEvent(int touchId, int mouseState, int mouseX, int mouseY);

    /**
     * Makes sure the home url cache is cleared.
     */
    private static void clearHomeUrls() {
        homeUrls.clear();
    }

    /**
     * Gets the main activity intent with the default overlay logic.
     */
    public static Intent getMainActivityIntentInternal(Context context) {
        return getMainActivityIntentInternal(context, true, IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC,
                null);
    }

    /**
     * Gets the Activity Intent used to navigate to a Fragment.
     */
    public static Intent getMainActivityIntentInternal(Context context,
                                                       boolean withProxyOverride,
                                                       IHomePageComponentAPI.HomepageOverlayType overlayType,
                                                       IPEPerson proxyPatientToLoad) {
        Intent intent;
        try {
            // Before initialization, this falls back to a plain MainActivity intent.
            intent = getMyChartManager().getMainActivityIntent(context, withProxyOverride, overlayType, proxyPatientToLoad);
        } catch (Exception e) {
            e.printStackTrace();
            intent = new Intent(context, MainActivity.class);
        }
        return intent;
    }

    public static String getUrlForWebServices(int organizationId) {
        // Per-organization home urls are looked up by index. An out-of-range or empty entry falls
        // back to the redirect url, then to the server url. A negative organizationId would throw
        // from get.
        if (homeUrls.size() > organizationId) {
            String url = homeUrls.get(organizationId);
            if (!StringUtilities.isEmpty(url)) {
                return url;
            }
        }

        if (!StringUtilities.isEmpty(redirectToHomeUrl)) {
            return redirectToHomeUrl;
        }
        return serverUrl;
    }

    /**
     * Gets the key for the screenshot pref.
     */
    private String getScreenshotPrefKey(Context context) {
        // Pref keys are package name plus a fixed suffix, for example
        // "com.example.app#screenshot".
        return context.getPackageName() + "#screenshot";
    }

    // Key for the new login page preference
    private String getNewLoginPrefKey(Context context) {
        return context.getPackageName() + "#newloginpage";
    }
}
