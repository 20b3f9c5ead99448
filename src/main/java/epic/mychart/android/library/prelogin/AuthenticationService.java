package epic.mychart.android.library.prelogin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.homepage.menu.webservice.MenusLiveModel;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountDeviceManager;
import epic.mychart.android.library.accountsettings.PasswordChangeActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.idletimer.IdleTimeoutManager;
import epic.mychart.android.library.idletimer.SessionIdleTimer;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.AuthenticationRequest;
import epic.mychart.android.library.general.BrandingLoader;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.MyChartBrandingConfiguration;
import epic.mychart.android.library.general.PasswordAuthenticateRequest;
import epic.mychart.android.library.pushnotifications.NotificationSession;
import epic.mychart.android.library.pushnotifications.PushNotificationDetails;
import epic.mychart.android.library.pushnotifications.PushNotificationHelper;
import epic.mychart.android.library.utilities.AppConfigUtil;
import epic.mychart.android.library.utilities.AppLogger;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.ThisDeviceUtil;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;
import epic.mychart.android.library.webapp.WebSessionHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Functions related to authentication (log in, two-factor authentication, password change, terms and conditions).
 */
public final class AuthenticationService {
    private static final String KEY_LOGIN_RESULT = "epic.mychart.android.library.prelogin.AuthenticationService#KEY_LOGIN_RESULT";

    /**
     * Listener for callbacks.
     */
    public interface LoginCallback {
        void onSucceeded();
        void onError(LoginResult error);
    }

    public interface PushLoadCallback {
        void onDetailsLoaded(final String url);
    }

    public interface PatientAccessCallback {
        void onSucceeded();
        void onError(LoginResult error);
    }

    // Broadcast receiver to receive notification when user finishes 2FA workflow, then
    // continues logging in.
    private static BroadcastReceiver twoFactorReceiver;

    // Broadcast receiver to receive notification when user finishes password change workflow, then
    // continues logging in.
    private static BroadcastReceiver passwordChangeReceiver;

    private static BroadcastReceiver termsReceiver;

    /** The object calling Authentication APIs will implement this interface. */
    public interface LoginHost {
        /** @deprecated Use {@link #getFragment()}, {@link #getFragmentActivity()}, or {@link #startActivityForResult(Intent, int)} */
        @Deprecated
        Context getContext();
        Fragment getFragment();
        FragmentActivity getFragmentActivity();
        void startActivityForResult(Intent intent, int code);
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Different error states seen when attempting to login with a secondary method.
     */
    public static boolean isSecondaryLoginFailure(LoginResult result) {
        switch (result) {
            case SecondaryLoginUnknownError:
            case SecondaryLoginInvalidAuthToken:
            case SecondaryLoginPasswordChanged:
            case SecondaryLoginDeviceInActive:
            case SecondaryLoginDeviceNotFound:
                return true;
            default:
                return false;
        }
    }

    /**
     * Log in with Biometrics
     */
    public static void loginWithBiometric(final LoginHost host, final int requestCode) {
        final Context context = resolveContext(host);

        final WebServer webServer = WebServer.getBrandedInstance(context);
        if (webServer == null) {
            throw new AssertionError("The method libraryBiometricLogin must be called in a branded app.");
        }

        final String orgId = webServer.getOrgId();
        final String username = ThisDeviceUtil.getDecryptedUsername(orgId);

        // Biometric login is refused before any prompt is shown if secondary login is disabled for
        // the org, biometrics are not enabled for this user, or no username is stored.
        if (webServer.isDisableSecondaryLogin() || !ThisDeviceUtil.hasFingerprintEnabledForUser(orgId) || StringUtilities.isEmpty(username)) {
            // Secondary login is no longer allowed for the org
            host.onActivityResult(requestCode, Activity.RESULT_CANCELED, createResultIntent(LoginResult.SecondaryLoginIncorrectBiometricDisabled));
            return;
        }

        BiometricUtils.IOnBiometricLogin onBiometricLogin = new BiometricUtils.IOnBiometricLogin() {
            @Override
            public void onSuccess() {
                // The stored token is passed in the password position. startLogin routes it to the
                // secondary-login request because the method is BIOMETRIC.
                startLogin(host, username, ThisDeviceUtil.getTokenForUser(orgId), false, webServer, true, LoginActivity.SecondaryLoginMethod.BIOMETRIC, requestCode);
            }

            @Override
            public void onCancel() {
                // Pass cancel back to the activity so it can cancel/finish.
                Intent resultIntent = AuthenticationService.createResultIntent(LoginResult.UserCanceled);
                host.onActivityResult(requestCode, Activity.RESULT_CANCELED, resultIntent);
            }

            @Override
            public void onFailure() {
                // Any other biometric error disables biometric login the same way as too many
                // attempts.
                onMaxAttempts();
            }

            @Override
            public void onMaxAttempts() {
                // Clear out the stored biometric values for the user.
                ThisDeviceUtil.clearDeviceForUser(context, orgId);
                Intent resultIntent = AuthenticationService.createResultIntent(LoginResult.SecondaryLoginIncorrectBiometricDisabled);
                host.onActivityResult(requestCode, Activity.RESULT_CANCELED, resultIntent);
            }
        };

        // The prompt is attached to the fragment when there is one, otherwise to the activity,
        // matching the order used by resolveContext.
        if (host.getFragment() != null) {
            BiometricUtils.showBiometricPrompt(host.getFragment(), context.getString(R.string.app_name), onBiometricLogin);
        } else {
            BiometricUtils.showBiometricPrompt(host.getFragmentActivity(), context.getString(R.string.app_name), onBiometricLogin);
        }
    }

    /**
     * Log in with PIN or Passcode
     */
    public static AsyncTask loginWithPasscode(final LoginHost host, final String passcode, final int requestCode) {
        final Context context = resolveContext(host);
        WebServer webServer = WebServer.getBrandedInstance(context);
        if (webServer == null) {
            throw new AssertionError("The method libraryPasscodeLogin must be called in a branded app.");
        }

        String orgId = webServer.getOrgId();
        String username = ThisDeviceUtil.getDecryptedUsername(orgId);

        // The passcode path makes the same checks as the biometric path but reports
        // SecondaryLoginInvalidAuthToken, and returns null instead of a task.
        if (webServer.isDisableSecondaryLogin() || !ThisDeviceUtil.hasPasscodeForUser(orgId) || StringUtilities.isEmpty(username)) {
            // Secondary login is no longer allowed for the org
            host.onActivityResult(requestCode, Activity.RESULT_CANCELED, AuthenticationService.createResultIntent(LoginResult.SecondaryLoginInvalidAuthToken));
            return null;
        }

        // The passcode must be exactly 4 characters and match the stored value ignoring case. A
        // null stored passcode does not match, so the attempt counts as incorrect.
        boolean correctPasscode = passcode.length() == 4 && StringUtilities.equalsIgnoreCaseNullSafe(passcode, ThisDeviceUtil.getPasscodeForUser(orgId));

        if(correctPasscode) {
            // User is able to log in so we clear out their previous incorrect attempts
            ThisDeviceUtil.setPasscodeAttempts(0, orgId);
            return startLogin(host, username, ThisDeviceUtil.getTokenForUser(orgId), false, webServer, true, LoginActivity.SecondaryLoginMethod.PASSCODE, requestCode);
        } else {
            // Use the organization's custom strings
            Intent resultIntent;
            CustomStrings.setOrganizationKey(orgId);

            // Increment the number of attempts and update the value in preferences.
            int attempts = ThisDeviceUtil.getPasscodeAttempts(orgId) + 1;
            ThisDeviceUtil.setPasscodeAttempts(attempts, orgId);
            // The fifth consecutive wrong passcode resets the device for this org and reports the
            // disabled result. Attempts 1 through 4 report only an incorrect passcode. The counter
            // goes back to 0 only after a correct passcode or a completed secondary login.
            if (attempts == 5) {
                resultIntent = createResultIntent(LoginResult.SecondaryLoginIncorrectPasscodeDisabled);
                ThisDeviceUtil.resetDeviceForUser(context, orgId);
            } else {
                // The passcode is incorrect
                resultIntent = createResultIntent(LoginResult.SecondaryLoginIncorrectPasscode);
            }
            // Pass cancel back to the activity so it can cancel/finish.
            host.onActivityResult(requestCode, Activity.RESULT_CANCELED, resultIntent);
            return null;
        }
    }

    /**
     * Log in with username / password (primary login)
     */
    public static AsyncTask loginWithCredentials(final LoginHost host, final String username, final String password, final boolean logNewIn, final int requestCode) {
        Context context = resolveContext(host);
        WebServer server = WebServer.getBrandedInstance(context);
        if (server == null) {
            throw new AssertionError("The method libraryLogin must be called in a branded app.");
        }
        return startLogin(host, username, password, logNewIn, server, true, null, requestCode);
    }

    public static AsyncTask loginWithServer(final LoginHost host, final String username, final String password, final WebServer server, final int requestCode) {
        return startLogin(host, username, password, true, server, false, null, requestCode);
    }

    public static AsyncTask loginWithServerFlag(final LoginHost host, final String username, final String password, final WebServer server, final int requestCode, boolean flag) {
        return startLoginTask(host, username, password, false, server, false, null, requestCode, flag);
    }

    public static AsyncTask loginWithSecondaryMethod(final LoginHost host, final String username, final String token, final WebServer server, final LoginActivity.SecondaryLoginMethod loginMethod, final int requestCode) {
        return startLogin(host, username, token, false, server, false, loginMethod, requestCode);
    }

    /**
     * Ends the login attempt with the given result.
     */
    private static void finishWithResult(LoginHost host, LoginResult result, int requestCode) {
        Context context = resolveContext(host);

        // Clear out the session so it is fresh for the next attempt
        SessionUtil.clearSession(context);
        host.onActivityResult(requestCode, Activity.RESULT_CANCELED, createResultIntent(result));
        WebServerPreferences.clearSecondaryLoginMethod();
    }

    /**
     * Handles any necessary post-authenticated steps to complete the login
     * workflow. Launches other workflows as required (2FA/Password Change).
     */
    private static void completeLogin(final LoginHost host, final String username, final WebServer server, final int requestCode, final boolean loadMenus, final boolean secondaryLogin) {
        Context context = resolveContext(host);

        // Log-out of MyChart Ref in case the user was logged in to a previous mychart-ref org
        IMyChartRefComponentAPI myChartRefAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefAPI != null) {
            myChartRefAPI.logOutMyChartRef();
        }

        // If the app is self-submit, show a warning unless it has been suppressed
        if (MyChartManager.isSelfSubmittedApp() && AppConfigUtil.shouldShowSelfSubmittedWarning()) {
            Toast.makeText(context, AppConfigUtil.getSelfSubmittedWarning(), Toast.LENGTH_LONG).show();
        }

        // After a secondary login, reset the passcode attempts; otherwise remember the username.
        if (secondaryLogin) {
            ThisDeviceUtil.setPasscodeAttempts(0, server.getOrgId());
        } else {
            server.setUsername(username);
        }
        WebServerPreferences.clearSecondaryLoginMethod();

        // Set supported languages on the server
        AuthenticateResponse response = Session.getUser();
        if (response != null)
            server.setSupportedLanguages(response.getAllowedHosts());

        // Server settings must be saved before the organization and user are set, because
        // setOrganizationAndUser works on the session's server.
        saveServerSettings(context, server);
        setOrganizationAndUser(server, response);
        setInterconnectUrl();

        if (Session.hasFeature2019(AuthenticateResponse.Available2019Features.H2GAffiliateBranding)) {
            setAffiliateBranding();
        }

        // A null status skips all two-factor handling. Any status other than Disabled, Unknown or
        // NotRequired starts the two-factor workflow and ends this method. The rest of the login
        // resumes from onTwoFactorFinished.
        AuthenticateResponse.TwoFactorAuthenticationStatus twoFactorStatus = Session.getTwoFactorStatus();
        if (twoFactorStatus != null) {
            switch (twoFactorStatus) {
                case Disabled:
                    break;

                case Unknown:
                    // If two factor authentication status is unknown, but allowed methods are
                    // included, fail the login
                    if (Session.getAllowed() != null) {
                        finishWithResult(host, LoginResult.LoginServerError, requestCode);
                        return;
                    }
                    break;

                case NotRequired:
                    break;

                default:
                    // Otherwise, handle the two factor authentication/enrollment workflows
                    boolean isEnrollmentRequired = twoFactorStatus == AuthenticateResponse.TwoFactorAuthenticationStatus.EnrollmentRequired;
                    startTwoFactor(context, host, requestCode, isEnrollmentRequired, loadMenus);
                    return;
            }
        }

        // If password change required, then open password change workflow
        if (isPasswordChangeRequired()) {
            startPasswordChange(context, host, requestCode, loadMenus);
            return;
        }
        // The login continues in this order: patient accesses, then terms and conditions, then
        // push details, then menus, then finalize. Each step starts only from the previous step's
        // callback.
        loadPatientAccesses(new PatientAccessCallback() {
            @Override
            public void onSucceeded() {
                checkTermsConditions(context, host, requestCode, loadMenus);
            }

            @Override
            public void onError(LoginResult error) {
                finishWithResult(host, error, requestCode);
            }
        });
    }

    /**
     * Finishes up the login session. This includes registering the device,
     * reloading the web session and starting the session timers.
     */
    public static void finalizeLoginSession(Context context) {
        // Register the device for push notifications
        AccountDeviceManager.registerForPush(context, false, null);

        // Reload the WebSession with the correct local user index
        WebSessionHelper.reloadSession(context, Session.getLocalUserIndex());

        // Setup timeout for logged in session
        Session.getUser().setInitialized(true);
        IdleTimeoutManager.startTimer();
        SessionIdleTimer.restartTimer();
    }

    /**
     * Handler for a finished password change workflow.
     */
    private static void onPasswordChangeFinished(Context context, Boolean isComplete, LoginHost host, int requestCode, boolean loadMenus) {
        if (isComplete) {
            checkTermsConditions(context, host, requestCode, loadMenus);
        }
    }

    /**
     * Handler called when user accepts conditions in the accept conditions screen
     */
    private static void onTermsAccepted(final Context context, boolean isComplete, final LoginHost host, final int requestCode, final boolean loadMenus) {
        if (!isComplete) {
            return;
        }

        UserContext userContext = Session.getUserContext();
        // Menus cannot be loaded without a user context, so that case fails the login. Without
        // loadMenus a null context is allowed.
        if (loadMenus && userContext == null) {
            finishWithResult(host, LoginResult.LoginServerError, requestCode);
            return;
        }

        IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);

        boolean homePageProxyAllowed = homePageComponentAPI != null && homePageComponentAPI.checkHomePageProxyAccess(userContext) == ComponentAccessResult.ACCESS_ALLOWED;
        boolean loadHomepageMenus = Session.getServer() != null && Session.getServer().isLoadHomepageMenus();

        // Only load homepage menus if requested and allowed
        if (loadMenus && homePageProxyAllowed && loadHomepageMenus) {
            // Grab the homepage menus so they are immediately available
            MenusLiveModel menusLiveModel = new MenusLiveModel() {
                @Override
                public void onMenuLoadFailed() {
                    finishWithResult(host, LoginResult.LoginServerError, requestCode);
                }

                @Override
                public void onMenuLoadSucceeded() {
                    // The session is finalized only after the menus load, so a failed menu load
                    // leaves no timers or push registration running.
                    finalizeLoginSession(context);
                    host.onActivityResult(requestCode, Activity.RESULT_OK, null);
                }
            };
            menusLiveModel.getMenus(context, userContext);
        } else {
            finalizeLoginSession(context);
            host.onActivityResult(requestCode, Activity.RESULT_OK, null);
        }
    }

    /**
     * Handler for a finished 2FA workflow.
     */
    private static void onTwoFactorFinished(Context context, Boolean isComplete, LoginHost host, int requestCode, boolean loadMenus) {
        if (isComplete) {
            // If password change required, then open password change workflow
            if (isPasswordChangeRequired()) {
                startPasswordChange(context, host, requestCode, loadMenus);
                return;
            }
            loadPatientAccesses(new PatientAccessCallback() {
                @Override
                public void onSucceeded() {
                    checkTermsConditions(context, host, requestCode, loadMenus);
                }

                @Override
                public void onError(LoginResult error) {
                    finishWithResult(host, error, requestCode);
                }
            });
        }
    }

    private static void loadBrandingThenSetup(final Context context) {
        String brandUrl = Session.getUser().getMyChartBrandingConfigurationUrl();

        // Branding is loaded only when a URL is given and no configured branding exists. After a
        // failed load a placeholder configuration is stored, so setup still continues.
        if (StringUtils.isBlank(brandUrl)) {
            continueAfterBranding(context);
        } else if (Session.getServer().getBrandingConfiguration() != null
                && Session.getServer().getBrandingConfiguration().isConfigured()) {
            continueAfterBranding(context);
        } else {
            final String finalBrandUrl = brandUrl;
            boolean enableBrandingPaths = Session.hasFeature2020(AuthenticateResponse.Available2020Features.BRANDING_PATHS_LOOKUP);
            String localeCode = LocaleUtil.getLocaleCode();
            BrandingLoader.loadBrandingAsync(brandUrl, enableBrandingPaths, localeCode, new BrandingLoader.BrandingCallback() {
                @Override
                public void onBrandingLoaded(MyChartBrandingConfiguration brandingConfig) {
                    Session.getServer().setBrandingConfiguration(brandingConfig);
                    continueAfterBranding(context);
                }

                @Override
                public void onBrandingFailed() {
                    Session.getServer().setBrandingConfiguration(new MyChartBrandingConfiguration(finalBrandUrl, LocaleUtil.getLocaleCode(), null, null));
                    continueAfterBranding(context);
                }
            });
        }
    }

    public static void loadBranding(final Context context) {
        loadBrandingThenSetup(context);
    }

    private static void broadcastRefTasksComplete(Context context) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent();
        intent.setAction("mychartRefTasksFinished");
        intent.putExtra("mychartRefTasksComplete", true);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The ref tasks run in order: custom strings, then push details, then the completion
     * broadcast. A strings failure broadcasts completion as false.
     */
    private static void fetchRefTasks(final Context context) {
        String orgId = Session.getServer().getOrgId();
        CustomAsyncTask asyncTask = new CustomAsyncTask<>(new Callback<String>() {

            @Override
            public void onError(ServerResponse error) {
                broadcastRefTasksFailed(context);
            }

            @Override
            public void onSuccess(String result) {
                loadPushDetailsForRefTasks(context);
            }
        });
        asyncTask.getCustomStrings(orgId);
    }

    private static void broadcastRefTasksFailed(Context context) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent();
        intent.setAction("mychartRefTasksFinished");
        intent.putExtra("mychartRefTasksComplete", false);
        broadcastManager.sendBroadcast(intent);
    }

    private static void continueAfterBranding(final Context context) {
        if (Session.getServer() != null) {
            Session.getServer().isLoadHomepageMenus();
        }
        // Resolve the user context of the organization's first user
        ContextProvider.getInstance().getUserContext(ContextProvider.getInstance().getOrganizationContext().getOrganization(), ContextProvider.getInstance().getOrganizationContext().getUsers().get(0));
        fetchRefTasks(context);
    }

    /**
     * Loads push notification details, then reports the MyChart Ref tasks as complete.
     */
    private static void loadPushDetailsForRefTasks(final Context context) {
        loadPushNotificationDetails(new PushLoadCallback() {
            @Override
            public void onDetailsLoaded(String url) {
                broadcastRefTasksComplete(context);
            }
        });
    }

    /**
     * Asks the server to set the affiliate branding for the current website.
     */
    public static void setAffiliateBranding() {
        CustomAsyncTask customAsyncTask = new CustomAsyncTask<>(new Callback<String>() {
            @Override
            public void onError(ServerResponse error) {

            }

            @Override
            public void onSuccess(String result) {

            }
        });

        // Request build or post exceptions are swallowed, and the callbacks ignore the result, so
        // affiliate branding failures never affect login.
        try {
            XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2019_Service);
            writer.startDocument();
            writer.startDefaultTag("SetAffiliateBrandingWebsiteRequest");
            writer.writeElement("WebsiteName", Session.getWebsiteName());
            writer.endDefaultTag("SetAffiliateBrandingWebsiteRequest");
            writer.endDocument();

            String requestBody = writer.toString();
            customAsyncTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2019_Service);
            customAsyncTask.postDefault("setaffiliatebranding", requestBody);
        } catch (Exception e) {
        }
    }

    /**
     * Saves the appropriate server settings from the passed WebServer into the session.
     */
    public static void saveServerSettings(Context context, WebServer server) {
        // Keep color/brand name/website name/secondary login state in the session
        Session.put("keep_defaultcolor", server.getDefaultColor());
        Session.put("keep_mychartbrandname", server.getBrandName());
        Session.put("keep_websitename", server.getWebsiteName());
        Session.put("keep_secondarylogindisabled", server.isDisableSecondaryLogin());

        // Save the server to the session
        Session.setServer(context, server);

        ContextProvider.getInstance().setOrganization(server);
    }

    /**
     * Determines if the user's password has expired and needs to be changed or not.
     */
    private static boolean isPasswordChangeRequired() {
        // Password change required if password has expired and password services are available
        boolean isPasswordExpired = Session.getLoginStatus() == LoginResult.PasswordExpired;
        boolean isPasswordServicesAvailable = Session.hasFeature2017(AuthenticateResponse.Available2017Features.PASSWORD_SERVICES);

        return isPasswordExpired && isPasswordServicesAvailable;
    }

    public static void setOrganizationAndUser(IPEOrganization organization, final IPEUser user) {
        if (organization == null) {
            return;
        }
        ContextProvider.getInstance().setOrganization(organization);

        if (user == null) {
            return;
        }

        // The context provider ends up holding only this one user for the organization.
        List<IPEUser> users = new ArrayList<>();
        users.add(user);
        ContextProvider.getInstance().setUsers(organization, users);

        IMyChartNowComponentAPI myChartNowAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        if (myChartNowAPI != null) {
            myChartNowAPI.refreshMyChartNow();

            myChartNowAPI.setMyChartNowEnabled(false);
        }
    }

    /**
     * Points the Interconnect URL of the UrlProvider at the MyChart web services URL.
     */
    public static void setInterconnectUrl() {
        String url = MyChartManager.getUrlForWebServices();
        UrlProvider.getInstance().setUrl(UrlType.Interconnect, url);
    }

    /**
     * Uses the username and password passed in to authenticate the user against the server.
     * @param callback  A callback to notify of status.
     */
    public static AsyncTask authenticate(String username, String password, final LoginCallback callback) {
        Callback<String> onAuthenticateComplete = new Callback<String>() {

            @Override
            public void onError(ServerResponse error) {
                if (callback != null) {
                    callback.onError(LoginResult.LoginServerError);
                }
            }

            @Override
            public void onSuccess(String result) {
                // If the call to the server returns an authenticate result and login result is
                // success, then log in. Else, error out.
                AuthenticateResponse response = XmlUtils.parseResponse(result, "AuthenticateResponse", AuthenticateResponse.class);
                // The parsed response is used without a null check, so a body that cannot be
                // parsed into an AuthenticateResponse is not handled here.
                if (response.getLoginResult() == LoginResult.Success) {
                    if (callback != null) {
                        callback.onSucceeded();
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getLoginResult());
                    }
                }
            }
        };

        CustomAsyncTask asyncTask = new CustomAsyncTask<>(onAuthenticateComplete);

        // Build the authentication request
        String websiteName = Session.getServer() != null ? Session.getServer().getWebsiteName() : null;
        AuthenticationRequest request = new PasswordAuthenticateRequest(username, password, websiteName);
        String requestBody;

        // A failure to build the body reports LoginServerError, but the unsent task is still
        // returned.
        try {
            requestBody = request.buildBody(CustomAsyncTask.Namespace.MyChart_2010_Service);
            asyncTask.postDefault("authenticate", requestBody);
        } catch (IOException e) {
            if (callback != null) {
                callback.onError(LoginResult.LoginServerError);
            }
        }
        return asyncTask;
    }

    /**
     * Sends request off to the server to accept terms and conditions
     */
    static AsyncTask acceptTerms(final AcceptTermsCallback callback) {
        CustomAsyncTask customAsyncTask = new CustomAsyncTask<>(new Callback<String>() {
            @Override
            public void onError(ServerResponse error) {
                if(callback != null) {
                    callback.onFailed();
                }
            }

            @Override
            public void onSuccess(String result) {
                // Success is detected by a literal ">true<" anywhere in the response text. Any
                // other body counts as failure.
                if(result.contains(">true<")) {
                    if(callback != null) {
                        callback.onSucceeded();
                    }
                } else {
                    if(callback != null) {
                        callback.onFailed();
                    }
                }
            }
        });
        // A timeout of -1 is passed through to getWithTimeout as given.
        customAsyncTask.getWithTimeout("acceptTermsConditions", -1);
        return customAsyncTask;
    }

    /**
     * Starts the password change workflow, and registers a broadcast receiver to deal with the
     * finished workflow
     */
    private static void startPasswordChange(Context context, final LoginHost host, final int requestCode, final boolean loadMenus) {
        Intent passwordChangeIntent = PasswordChangeActivity.createIntent(context, PasswordChangeActivity.PasswordChangeType.PasswordExpiry);

        IntentFilter filter = new IntentFilter();
        filter.addAction("passwordChangeFinished");

        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        // This uses the same single-receiver rule as two-factor, applied to the password change
        // workflow.
        if (passwordChangeReceiver != null)
            localBroadcastManager.unregisterReceiver(passwordChangeReceiver);

        passwordChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An incomplete password change leaves the login pending, because
                // onPasswordChangeFinished does nothing in that case.
                onPasswordChangeFinished(context, intent.getBooleanExtra("passwordChangeWorkflowComplete", false), host, requestCode, loadMenus);

                // Unregister for password change callbacks; they should only ever happen once
                // and reregistered later if needed.
                localBroadcastManager.unregisterReceiver(this);
            }
        };
        localBroadcastManager.registerReceiver(passwordChangeReceiver, filter);

        host.startActivityForResult(passwordChangeIntent, requestCode);
    }

    /**
     * Start two-factor authentication workflow, and registers a broadcast receiver to deal with the
     * finished workflow
     */
    private static void startTwoFactor(final Context context, final LoginHost host, final int requestCode, boolean enrollmentRequired, final boolean loadMenus) {
        final IAuthenticationComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        final UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());

        // Enrollment needs two-factor information from the server before its intent can be built.
        // A failed load ends the login with LoginServerError.
        if (enrollmentRequired) {
            api.loadTwoFactorInformation(userContext, new OnWebServiceCompleteListener<IAuthenticationComponentAPI.ITwoFactorInformation>() {
                @Override
                public void onWebServiceComplete(IAuthenticationComponentAPI.ITwoFactorInformation response) {
                    Intent twoFactorIntent = api.getIntentForTwoFactorEnrollment(context, userContext, response);
                    startTwoFactorWorkflow(context, twoFactorIntent, host, requestCode, loadMenus);
                }
            }, new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException ex) {
                    finishWithResult(host, LoginResult.LoginServerError, requestCode);
                }
            });
        } else {
            // The allowed methods are split on a literal comma, for example "sms,email" gives
            // ["sms", "email"]. Session.getAllowed() must be non-null on this path. The
            // trusted-device option is offered only when no password change follows.
            Intent twoFactorIntent = api.getIntentForTwoFactorAuthentication(context, userContext, Session.getAllowed().split(Pattern.quote(",")), Session.isTrusted() && !isPasswordChangeRequired(), Session.getMaskedEmail(), Session.getMaskedPhone());
            startTwoFactorWorkflow(context, twoFactorIntent, host, requestCode, loadMenus);
        }
    }

    /**
     * Handles starting up a component to handle two-factor authentication
     *
     * @param context the context to use for launching the two-factor authentication component
     * @param twoFactorIntent the two-factor authentication intent that launches the component
     * @param loadMenus whether to load the homepage menus in the continuation workflow or not
     */
    private static void startTwoFactorWorkflow(final Context context, @NonNull Intent twoFactorIntent, final LoginHost host, final int requestCode, final boolean loadMenus) {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("twoFactorFinished");
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        // Only one two-factor receiver is active at a time. A receiver left from an earlier
        // attempt is removed first, so it cannot resume a stale login.
        if (twoFactorReceiver != null)
            localBroadcastManager.unregisterReceiver(twoFactorReceiver);

        twoFactorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing completion extra counts as not complete, and the login then simply
                // stops without a result being sent.
                onTwoFactorFinished(context, intent.getBooleanExtra("twoFactorWorkflowComplete", false), host, requestCode, loadMenus);

                // Unregister for two-factor notifications; they should only ever happen once and
                // reregistered later if needed.
                localBroadcastManager.unregisterReceiver(this);
            }
        };
        // The receiver is registered before the activity starts, so a completion broadcast cannot
        // be missed.
        localBroadcastManager.registerReceiver(twoFactorReceiver, intentFilter);
        host.startActivityForResult(twoFactorIntent, requestCode);

        IdleTimeoutManager.startTimer();
    }

    private static void checkTermsConditions(final Context context, final LoginHost host, final int requestCode, final boolean loadMenus) {
        // Check if terms and conditions needs to be loaded
        if (WebServerPreferences.needsTermsAcceptance()) {
            final Intent intent = new Intent(context, TermsConditionsActivity.class);

            IntentFilter filter = new IntentFilter();
            filter.addAction("termsConditionsFinished");

            final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            // This uses the same single-receiver rule for the terms and conditions screen.
            if (termsReceiver != null)
                localBroadcastManager.unregisterReceiver(termsReceiver);

            termsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onTermsAccepted(context, intent.getBooleanExtra("termsConditionsWorkflowComplete", false), host, requestCode, loadMenus);
                    localBroadcastManager.unregisterReceiver(this);
                }
            };
            localBroadcastManager.registerReceiver(termsReceiver, filter);

            host.startActivityForResult(intent, requestCode);
        } else {
            // Terms and conditions already accepted, continue finish login
            loadPushNotificationDetails(new PushLoadCallback() {
                @Override
                public void onDetailsLoaded(String url) {
                    onTermsAccepted(context, true, host, requestCode, loadMenus);
                }
            });
        }
    }

    interface AcceptTermsCallback
    {
        void onSucceeded();
        void onFailed();
    }

    /**
     * Translates a raw result to an intent that can be returned to a LoginHost activity.
     *
     * @param loginResult the result to be set for the Activity Result
     * @return the intent that should can be passed to setResult for an activity to be finished.
     */
    public static Intent createResultIntent(LoginResult loginResult) {
        Intent resultIntent = new Intent();
        // The result travels as the enum constant's name, which getLoginResultFromIntent matches
        // back. Renaming a constant breaks results that are already stored or in flight.
        resultIntent.putExtra(AuthenticationService.KEY_LOGIN_RESULT, loginResult.name());
        return resultIntent;
    }

    /**
     * Returns result from library onActivityResult. If the proper Intent is null, userCanceled is also returned.
     */
    public static LoginResult getLoginResultFromIntent(Intent result) {
        // A null intent, a missing key, or an unknown name all map to UserCanceled and are never
        // treated as an error.
        if (result == null) {
            return LoginResult.UserCanceled;
        }

        String loginResultString = result.getStringExtra(AuthenticationService.KEY_LOGIN_RESULT);
        // Set result as whatever result is. Except if somehow the activity is started with no result key, say user canceled.
        if (StringUtilities.isEmpty(loginResultString)) {
            return LoginResult.UserCanceled;
        }
        for (LoginResult loginResult : LoginResult.values()) {
            if (loginResult.name().equals(loginResultString)) {
                return loginResult;
            }
        }
        return LoginResult.UserCanceled;
    }

    /**
     * The entry point to do all of the login work. Will call out to internal method to do full work.
     *
     * @param host the LoginHost that is owning the login activity.
     * @param username the username to login against the current web server.
     * @param password the password to login against the current web server.
     * @param logNewIn whether or not the user wants to log out and log back in with credentials (Only possibly true for credentials).
     * @param server the WebServer to be logging in to.
     * @param loadMenus whether or not to load the menus as part of the flow.
     * @param secondaryLoginMethod the LoginMethod used to authenticate with MyChart using the library API.
     * @param requestCode the requestCode for the final startActivityForResult running the login workflow.
     * @return the login task being executed.
     */
    private static AsyncTask startLogin(final LoginHost host, final String username, final String password, final boolean logNewIn, final WebServer server, final boolean loadMenus, final LoginActivity.SecondaryLoginMethod secondaryLoginMethod, int requestCode) {
        return startLoginTask(host, username, password, logNewIn, server, loadMenus, secondaryLoginMethod, requestCode, false);
    }

    /**
     * Does all of the login work.
     *
     * @param host the LoginHost that is owning the login activity.
     * @param username the username to login against the current web server.
     * @param password the password to login against the current web server.
     * @param logNewIn whether or not the user wants to log out and log back in with credentials (Only possibly true for credentials).
     * @param server the WebServer to be logging in to.
     * @param loadMenus whether or not to load the menus as part of the flow.
     * @param secondaryLoginMethod the LoginMethod used to authenticate with MyChart using the library API.
     * @param requestCode the requestCode for the final startActivityForResult running the login workflow.
     * @return the login task being executed.
     */
    private static AsyncTask startLoginTask(final LoginHost host, final String username, final String password, final boolean logNewIn, final WebServer server, final boolean loadMenus, final LoginActivity.SecondaryLoginMethod secondaryLoginMethod, int requestCode, boolean useEmailLogin) {
        // Request codes are limited to 0..65535 (1 << 16 = 65536), the range the platform accepts
        // for startActivityForResult from a FragmentActivity. A code of 65536 or -1 fails here
        // before any login work or state change.
        if (requestCode < 0 || requestCode >= (1 << 16)) {
            throw new IllegalArgumentException("The request code must be a non-negative integer smaller than " + (1 << 16));
        }
        final Context context = resolveContext(host);
        IApplicationComponentAPI appComp = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // If the application component reports it is initialized, login stops here with
        // LibraryExpired, and no server branding or locale state has been changed yet.
        if (appComp != null && appComp.isInitialized()) {
            DialogHelper.showMessageDialogText(context, "Test Library", AppConfigUtil.getExpiredMessage());
            host.onActivityResult(requestCode, Activity.RESULT_CANCELED, createResultIntent(LoginResult.LibraryExpired));
            return null;
        }

        // Only BIOMETRIC and PASSCODE count as secondary login. Any other method, or null, goes
        // through the credential paths.
        final boolean secondaryLogin = secondaryLoginMethod == LoginActivity.SecondaryLoginMethod.BIOMETRIC || secondaryLoginMethod == LoginActivity.SecondaryLoginMethod.PASSCODE;
        if (secondaryLogin) {
            // The method is saved before the request so that the SecondaryLogin error messages can
            // choose passcode or biometric wording. finishWithResult and completeLogin clear it
            // afterwards.
            WebServerPreferences.saveSecondaryLoginMethod(secondaryLoginMethod);
        }

        // Set the correct branding values so that other functions like
        // login will work correctly.
        MyChartManager.setServerUrl(server.getUrl());
        MyChartManager.setOrganization(server);
        MyChartManager.setLoginIdLabel(server.getUsernameLabel(context));
        MyChartManager.setLoginPasswordLabel(server.getPasswordLabel(context));
        CustomStrings.setOrganizationKey(server.getOrgId());

        // Change resources so they can be localized for the server being logged into
        LocaleUtil.applyServerLocale(server, context.getResources());

        // Start logging in. When finished, finish up the login workflow.
        return createLoginTask(username, password, logNewIn, server, loadMenus, secondaryLogin,
            useEmailLogin, new LoginTaskCallback() {
                @Override
                public void onSucceeded() {
                    completeLogin(host, username, server, requestCode, loadMenus, secondaryLogin);
                }

                @Override
                public void onError(LoginResult error) {
                    // On a secondary-login failure code the stored device values are reset and
                    // cleared, so the user has to log in again with credentials.
                    if (secondaryLogin) {
                        if (isSecondaryLoginFailure(error)) {
                            ThisDeviceUtil.resetDeviceForUser(context, server.getOrgId());
                            // Clear out the stored values for the user
                            ThisDeviceUtil.clearDeviceForUser(context, server.getOrgId());
                        }
                        // This converts the result reported when createLoginTask rejects a
                        // secondary login whose session status is PasswordExpired.
                        if (error == LoginResult.Success &&
                            Session.getLoginStatus() == LoginResult.PasswordExpired &&
                            Session.hasFeature2017(AuthenticateResponse.Available2017Features.PASSWORD_SERVICES)) {
                            // If the password has expired, report it as a secondary login password expiry.
                            error = LoginResult.SecondaryLoginPasswordExpired;
                        }
                    }

                    finishWithResult(host, error, requestCode);
                }
            });
    }

    /**
     * Start the login attempt against the server.
     *
     * @param username the username to login against the current web server.
     * @param password the password to login against the current web server.
     * @param callback the listener that will handle if the login task has successfully completed.
     * @param useEmailLogin whether or not to use the flag to verify email login or not.
     */
    private static AsyncTask createLoginTask(final String username, final String password, final boolean logNewIn, final WebServer server, final boolean loadMenus, final boolean secondaryLogin, final boolean useEmailLogin, final LoginTaskCallback callback) {
        Callback<LoginResult> onLoginComplete = new Callback<LoginResult>() {

            @Override
            public void onError(ServerResponse error) {
                AppLogger.getInstance().logError(error, "execLoginTask failed");

                // HTTP 429 maps to ServerOverload. Every other transport error maps to
                // LoginServerError.
                if (error.getStatusCode() == 429) {
                    callback.onError(LoginResult.ServerOverload);
                } else {
                    callback.onError(LoginResult.LoginServerError);
                }
            }

            @Override
            public void onSuccess(LoginResult result) {
                String resultString = result.name();
                // PasswordExpired counts as success only when password services are available, so
                // the password change workflow can run after login. Without them it is an error.
                if (result == LoginResult.Success || (result == LoginResult.PasswordExpired && Session.hasFeature2017(AuthenticateResponse.Available2017Features.PASSWORD_SERVICES))) {
                    // A secondary login cannot continue with an expired password
                    if (Session.getLoginStatus() == LoginResult.PasswordExpired && secondaryLogin) {
                        AppLogger.getInstance().logInfo("execLoginTask result " + resultString);
                        callback.onError(result);
                        return;
                    }
                    AppLogger.getInstance().logInfo("execLoginTask OK result " + resultString);
                    callback.onSucceeded();
                } else {
                    AppLogger.getInstance().logInfo("execLoginTask result " + resultString);
                    callback.onError(result);
                }
            }
        };

        CustomAsyncTask task = new CustomAsyncTask<>(onLoginComplete);
        // The request type is chosen in a fixed order: secondary, then library login (loadMenus),
        // then log-new-in, then plain login. Only the plain login uses useEmailLogin.
        if (secondaryLogin) {
            task.secondaryLogin(username, password, server.getOrgId(), server.getWebsiteName());
        } else if (loadMenus) {
            task.libraryLogin(username, password, logNewIn, server.getOrgId(), server.getWebsiteName());
        } else if (logNewIn) {
            task.logNewIn(username, password, server.getOrgId(), server.getWebsiteName());
        } else {
            task.login(username, password, server.getOrgId(), server.getWebsiteName(), useEmailLogin);
        }
        return task;
    }
    
    private static Context resolveContext(LoginHost host) {
        // The fragment's context can be null if the fragment is detached. The deprecated
        // getContext is reached only when neither a fragment nor an activity is present.
        if (host.getFragment() != null) {
            return host.getFragment().getContext();
        } else if (host.getFragmentActivity() != null) {
            return host.getFragmentActivity();
        } else {
            return host.getContext();
        }
    }

    /**
     * Interface for the login task callback.
     */
    interface LoginTaskCallback {
        void onSucceeded();
        void onError(LoginResult error);
    }

    /**
     * Enum for the various results of a login attempt.
     */
    public enum LoginResult {
        Success             (com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.LoginStatus.Success) {
            @Override public String getErrorMessage(Context context) {
                return ""; // No need for an error.
            }
        },
        Failed              (com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.LoginStatus.Failed) {
            @Override public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alertloginfailed);
            }
        },
        PasswordExpired     (com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.LoginStatus.PasswordExpired) {
            @Override public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alertpasswordexpired);
            }
        },
        LoginInactive       (com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.LoginStatus.LoginInactive) {
            @Override public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alertlogininactive);
            }
        },
        LoginDeleted        (com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.LoginStatus.LoginDeleted) {
            @Override public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alert_login_deleted_error);
            }
        },
        LoginExpired           (com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.LoginStatus.LoginExpired) {
            @Override public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alert_login_expired_error);
            }
        },
        UnauthorizedWebsite(com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.LoginStatus.UnauthorizedWebsite) {
            @Override public String getErrorMessage(Context context) {
                // Several server statuses have no specific text of their own and reuse the generic
                // server-error message.
                return LoginResult.LoginServerError.getErrorMessage(context);
            }
        },
        NonHomeAccess       (com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.LoginStatus.NonHomeAccess) {
            @Override public String getErrorMessage(Context context) {
                return LoginResult.LoginServerError.getErrorMessage(context);
            }
        },
        ReHomeOrMergeInProgress(com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.LoginStatus.ReHomeOrMergeInProgress) {
            @Override public String getErrorMessage(Context context) {
                return LoginResult.LoginServerError.getErrorMessage(context);
            }
        },
        RemotelyAuthorized  (com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.LoginStatus.RemotelyAuthorized) {
            @Override public String getErrorMessage(Context context) {
                return LoginResult.LoginServerError.getErrorMessage(context);
            }
        },
        RemoteAuthorizationFailed(com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.LoginStatus.RemoteAuthorizationFailed) {
            @Override public String getErrorMessage(Context context) {
                return LoginResult.LoginServerError.getErrorMessage(context);
            }
        },
        RemoteProxyLogin(com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.LoginStatus.RemoteProxyLogin) {
            @Override public String getErrorMessage(Context context) {
                return LoginResult.LoginServerError.getErrorMessage(context);
            }
        },
        RemoteProxySelfLogin(com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.LoginStatus.RemoteProxySelfLogin) {
            @Override public String getErrorMessage(Context context) {
                return LoginResult.LoginServerError.getErrorMessage(context);
            }
        },
        PointerMisMatch(com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.LoginStatus.PointerMisMatch) {
            @Override public String getErrorMessage(Context context) {
                return LoginResult.LoginServerError.getErrorMessage(context);
            }
        },
        ProxyOnly           (com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.LoginStatus.ProxyOnly) {
            @Override public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alert_proxy_account_only_error);
            }
        },
        MaxAttemptsExceeded (com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.LoginStatus.MaxAttemptsExceeded) {
            @Override public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alert_maximum_attampts_exceeded_error);
            }
        },
        RedirectToHome      (com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.LoginStatus.RedirectToHome) {
            @Override public String getErrorMessage(Context context) {
                return LoginResult.LoginServerError.getErrorMessage(context);
            }
        },
        LoginServerError    (com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.LoginStatus.LoginServerError) {
            @Override public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_generic_alert_servererror);
            }
        },
        AppVersionTooLow    (com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.LoginStatus.AppVersionTooLow) {
            @Override public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_customersetminversionerror);
            }
            @Override public String getErrorTitle(Context context) {
                return context.getString(R.string.wp_login_phonebookminversiontitle);
            }
        },
        SecondaryLoginUnknownError(com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.LoginStatus.SecondaryLoginUnknownError) {
            @Override public String getErrorMessage(Context context) {
                return LoginResult.SecondaryLoginInvalidAuthToken.getErrorMessage(context);
            }
        },
        SecondaryLoginInvalidAuthToken(com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.LoginStatus.SecondaryLoginInvalidAuthToken) {
            @Override public String getErrorMessage(Context context) {
                LoginActivity.SecondaryLoginMethod secondaryLoginMethod = WebServerPreferences.getSecondaryLoginMethod();
                // The method saved in startLoginTask is used. getSecondaryLoginMethod never gives
                // null: with no method saved it gives NONE, which gets the general message.
                switch (secondaryLoginMethod) {
                    case PASSCODE:
                        return context.getString(R.string.wp_login_alert_passcode_error);
                    case BIOMETRIC:
                        return context.getString(R.string.wp_login_alert_biometric_error);
                    default:
                        return context.getString(R.string.wp_login_alertgeneral);
                }
            }
        },
        SecondaryLoginPasswordChanged(com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.LoginStatus.SecondaryLoginPasswordChanged) {
            @Override public String getErrorMessage(Context context) {
                LoginActivity.SecondaryLoginMethod secondaryLoginMethod = WebServerPreferences.getSecondaryLoginMethod();
                switch (secondaryLoginMethod) {
                    case PASSCODE:
                        return context.getString(R.string.wp_login_alertpasswordchanged_passcode, MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
                    case BIOMETRIC:
                        return context.getString(R.string.wp_login_alertpasswordchanged_biometric, MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
                    default:
                        return context.getString(R.string.wp_login_alertgeneral);
                }
            }
        },
        SecondaryLoginDeviceInActive(com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.LoginStatus.SecondaryLoginDeviceInActive) {
            @Override public String getErrorMessage(Context context) {
                return LoginResult.SecondaryLoginUnknownError.getErrorMessage(context);
            }
        },
        SecondaryLoginDeviceNotFound(com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.LoginStatus.SecondaryLoginDeviceNotFound) {
            @Override public String getErrorMessage(Context context) {
                return LoginResult.SecondaryLoginUnknownError.getErrorMessage(context);
            }
        },
        /**
         * Constants with a null status exist only on the client. fromNewAuth can match a null
         * status to the first of them, ServerOverload.
         */
        ServerOverload      (null) { // the server answered with HTTP 429
            @Override public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alert_server_overload);
            }
        },
        NoPatientAccess     (null) {
            @Override public String getErrorMessage(Context context) {
                return CustomStrings.lookupString(context, CustomStrings.StringType.NO_PATIENT_ACCESS);
            }
        },
        ReadOnlyServer      (null) {
            @Override public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alertreadonly);
            }
        },
        SecurityException   (null) {
            @Override public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_generic_badsecurityerror);
            }
        },
        UserCanceled        (null) {
            @Override public String getErrorMessage(Context context) {
                return "";
            }
        },
        PatientsLoadFailed  (null) {
            @Override public String getErrorMessage(Context context) {
                return LoginResult.LoginServerError.getErrorMessage(context);
            }
        },
        TermsConditionsDeclined(null) {
            @Override
            public String getErrorMessage(Context context) {
                return "";
            }
        },
        TermsConditionsLoadFailed(null) {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_termsconditions_couldnotload);
            }
        },
        LibraryExpired(null) {
            @Override public String getErrorMessage(Context context) {
                return "";
            }
        },
        SecondaryLoginIncorrectPasscode(null) {
            @Override
            public String getErrorMessage(Context context) {return "";}
        },
        SecondaryLoginIncorrectPasscodeDisabled(null) {
            @Override
            public String getErrorMessage(Context context) {return "";}
        },
        SecondaryLoginIncorrectBiometricDisabled(null) {
            @Override
            public String getErrorMessage(Context context) {return "";}
        },
        SecondaryLoginIncorrectBiometric(null) {
            @Override
            public String getErrorMessage(Context context) {return "";}
        },
        SecondaryLoginPasswordExpired(null) {
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alertpasswordexpired_secondarylogin, MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
            }
        },
        MaxAttemptsExceededCanResetPassword(null) {
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_max_attempts_exceeded_canresetpassword);
            }
        },
        MaxAttemptsExceededCannotResetPassword(null) {
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_max_attempts_exceeded_cannotresetpassword, MyChartManager.getLoginPasswordLabel());
            }
        },
        IncorrectPasswordCannotResetPassword(null) {
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_wrong_password_cannotresetpassword, MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
            }
        };
        private LoginResult(com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.LoginStatus newStatus) {
            this.newStatus = newStatus;
        }

        private com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.LoginStatus newStatus;
        public com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.LoginStatus getNewStatus() {
            return newStatus;
        }

        /**
         * Returns a corresponding result or "failed" if no corresponding result is found.
         */
        public static LoginResult fromNewAuth(com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse.LoginStatus status) {
            // This returns the first constant whose status is identical. Unmatched statuses fall
            // back to Failed.
            for (LoginResult result : LoginResult.values()) {
                if (result.getNewStatus() == status) {
                    return result;
                }
            }
            return Failed;
        }

        /**
         * Returns an error message associated with a given login result.
         * @param context the context to be used to reload a resource
         * @return the translated string name for the login result.
         */
        abstract public String getErrorMessage(Context context);

        /**
         * Returns an error title associated with a given login result. Titles should only be used for LoginResults that have a specific alternate title.
         * @param context the context to be used to reload a resource
         * @return the translated string title for the login result.
         */
        public String getErrorTitle(Context context) {
            return "";
        }
    }

    /**
     * Asynchronously loads the patient accesses for the currently authenticated user and
     * reports the result from the server.
     */
    public static AsyncTask loadPatientAccesses(final PatientAccessCallback callback) {
        final Callback<LoginResult> getPatientAccessesResult =  new Callback<LoginResult>() {
            @Override
            public void onError(ServerResponse error) {
                AppLogger.getInstance().logError(error, "getPatientAccesses failed");
                if (callback != null)
                    callback.onError(LoginResult.PatientsLoadFailed);
            }

            @Override
            public void onSuccess(LoginResult result) {
                String resultString = result.name();

                if (result == LoginResult.Success) {
                    AppLogger.getInstance().logInfo("getPatientAccesses OK!");

                    if (callback != null) {
                        callback.onSucceeded();
                    }
                } else {
                    AppLogger.getInstance().logInfo("getPatientAccesses result " + resultString);
                    if (callback != null) {
                        callback.onError(result);
                    }
                }
            }
        };

        CustomAsyncTask asyncTask = new CustomAsyncTask<>(getPatientAccessesResult);
        asyncTask.getPatientAccesses();

        return asyncTask;
    }

    /**
     * Loads the push notification details used to navigate to a particular page on app startup.
     */
    static void loadPushNotificationDetails(final PushLoadCallback callback) {
        String pendingId = NotificationSession.getInstance().getPendingId();
        String pendingSource = NotificationSession.getInstance().getPendingSource();
        // Details are fetched only for a pending notification from this server. Otherwise the
        // stored parameters are cleared, unless a deep link was already saved, and the callback
        // gets an empty URL.
        if (!StringUtilities.isEmpty(pendingId)
            && PushNotificationHelper.matchesServer(pendingSource)) {
            // Fetch the deep link for the pending notification
            PushNotificationHelper.fetchDetails(pendingId,
                new PushNotificationHelper.DetailsCallback() {
                    @Override
                    public void onDetailsReceived(PushNotificationDetails details) {
                        AppLogger.getInstance().logInfo("getPushNotificationDetails OK!");

                        // A null details object gives an empty URL. The pending id is cleared
                        // either way, so the same notification is not fetched twice.
                        String url = details == null ? "" : details.getDeepLinkUrl();

                        // Save the deep link if one was provided
                        if (!StringUtilities.isEmpty(url)) {
                            NotificationSession.getInstance().setUrl(url);
                        }
                        NotificationSession.getInstance().clearPendingId();
                        if (callback != null) {
                            callback.onDetailsLoaded(url);
                        }
                    }
                });
        } else {
            // Without a stored deep link, clear the notification parameters
            if (StringUtilities.isEmpty(NotificationSession.getInstance().getUrl())) {
                NotificationSession.getInstance().clearParams();
            }
            if (callback != null) {
                callback.onDetailsLoaded("");
            }
        }
    }

    /**
     * Loads terms and conditions.
     *
     * @param callback Called when loadTermsConditions completes; onFailed is called if loading fails or the text is empty.
     */
    static AsyncTask loadTermsConditions(boolean forActivation, final TermsConditionsCallback callback)
    {
        // First, create a callback to be run when we have loaded the terms and conditions, so that that can be dealt with.
        Callback<TermsConditions> onLoadTerms = new Callback<TermsConditions>() {
            @Override
            public void onError(ServerResponse error)
            {
                if (callback != null)
                    callback.onFailed();
            }

            @Override
            public void onSuccess(TermsConditions result)
            {
                // A null result or empty text counts as a failed load, so callers never receive
                // blank terms.
                if (result != null && !StringUtilities.isEmpty(result.getText())) {
                    if (callback != null)
                        callback.onTermsLoaded(result);
                } else {
                    if (callback != null)
                        callback.onFailed();
                }
            }
        };

        CustomAsyncTask asyncTask = new CustomAsyncTask<>(onLoadTerms);

        String[] params = null;

        // The locale parameter and the newer namespace are sent only when the locale is supported.
        // Otherwise params stays null.
        if (LocaleUtil.isLocaleSupported()) {
            asyncTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
            params = new String[]{LocaleUtil.getLocaleCode()};
        }

        asyncTask.getObjectWithTimeout(forActivation ? "proxyDisclaimer" : "termsConditions", params, TermsConditions.class, "string", -1);
        return asyncTask;
    }

    interface TermsConditionsCallback
    {
        void onTermsLoaded(TermsConditions result);
        void onFailed();
    }

    // region the terms workflow under the names TermsConditionsActivity uses

    /** Told when the terms and conditions are loaded. */
    public interface TermsConditionsListener extends TermsConditionsCallback {
        void onTermsConditionsLoaded(TermsConditions terms);

        @Override
        default void onTermsLoaded(TermsConditions result) {
            onTermsConditionsLoaded(result);
        }
    }

    /** Told whether the server took the user's acceptance of the terms. */
    public interface AcceptTermsListener extends AcceptTermsCallback {
    }

    /** Told when the login is finished after the terms were accepted (with the username). */
    public interface FinishLoginListener {
        void onFinished(String username);
    }

    public static AsyncTask acceptTermsConditions(final AcceptTermsListener listener) {
        return acceptTerms(listener);
    }

    /**
     * Finishes the login once the terms are accepted: the patient accesses are loaded again (the
     * terms may grant new ones), then the listener gets the username.
     */
    public static AsyncTask finishLogin(final FinishLoginListener listener) {
        return loadPatientAccesses(new PatientAccessCallback() {
            @Override
            public void onSucceeded() {
                listener.onFinished(Session.getPatientUsername());
            }

            @Override
            public void onError(LoginResult error) {
                listener.onFinished(Session.getPatientUsername());
            }
        });
    }

    /** The activity result of a failed login workflow. */
    public static Intent getFailureIntent(LoginResult loginResult) {
        return createResultIntent(loginResult);
    }

    // endregion
}
