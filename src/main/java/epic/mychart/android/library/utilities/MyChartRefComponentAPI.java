/*
 * Bridges calls from the shared patient-engagement components into this library by implementing
 * many component API interfaces on one object. Many methods forward directly to static helpers
 * such as Session, ThisDeviceUtil, MyChartManager, LocaleUtil and DeepLinkManager. The intent
 * factories first run a check*Access method and return null unless it yields ACCESS_ALLOWED. The
 * billing web view methods share buildWebArgs, which picks the patient context from the server's
 * HOME_PAGE support and the proxy login state. The class has no fields, so all shared state lives
 * in the static helpers it calls.
 */
package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.authentication.login.models.PatientAccess;
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IBillingComponentAPI;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.component.IH2GOrgPopupComponentAPI;
import com.brivitra.patientengagement.core.component.IHealthSummaryBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMedicationsBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.INativeMessagesComponentAPI;
import com.brivitra.patientengagement.core.component.IQuestionnairesBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.ITestResultDetailComponentAPI;
import com.brivitra.patientengagement.core.component.ITrackMyHealthComponentAPI;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountDeviceManager;
import epic.mychart.android.library.accountsettings.PasswordChangeActivity;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.api.appointments.WPAPIAppointments;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.user.WPAPIUserManager;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.billing.BillingUtils;
import epic.mychart.android.library.billing.BillingWebViewFragmentManager;
import epic.mychart.android.library.community.CommunityStatusManager;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.idletimer.IdleTimeoutManager;
import epic.mychart.android.library.general.BrandingLoader;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.MyChartTheme;
import epic.mychart.android.library.healthadvisories.HealthAdvisoryMarkCompleteActivity;
import epic.mychart.android.library.healthsummary.HealthIssueListFragment;
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.medications.MedicationsTabFragment;
import epic.mychart.android.library.medications.MedicationsWorkflowManager;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.preferences.PreferencesFragmentActivity;
import epic.mychart.android.library.prelogin.AccountManagementWebViewActivity;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.EulaActivity;
import epic.mychart.android.library.prelogin.LoginActivity;
import epic.mychart.android.library.prelogin.LoginOrganizations;
import epic.mychart.android.library.prelogin.PreferredProvidersActivity;
import epic.mychart.android.library.prelogin.TermsConditionsActivity;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.pushnotifications.NotificationSession;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.ProviderDetailView;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.todo.PatientAssignedQuestionnaireWebViewActivity;
import epic.mychart.android.library.trackmyhealth.TrackMyHealthActivity;
import epic.mychart.android.library.utilities.tooltips.ToolTipManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Has no instance state, so every instance behaves the same. Each interface method either
 * delegates to a static helper or builds an Intent, Fragment, Bundle or View, and the caller
 * launches or shows that object.
 */
public class MyChartRefComponentAPI implements IMyChartRefComponentAPI, IQuestionnairesBridgingComponentAPI, IAppointmentComponentAPI, ITrackMyHealthComponentAPI, IHealthSummaryBridgingComponentAPI, ITestResultDetailComponentAPI, IMedicationsBridgingComponentAPI, IH2GManageMyAccountComponentAPI, IApplicationComponentAPI, IDeepLinkComponentAPI, IH2GOrgPopupComponentAPI, INativeMessagesComponentAPI, IBillingComponentAPI, IAuthenticationComponentHostingApplication {
    @Override
    public boolean isLoginRequired() {
        // Login is reported as required only for branded apps, as decided by
        // MyChartManager.isBrandedApp.
        return MyChartManager.isBrandedApp();
    }

    @Override
    public String getClientIdentifier() {
        // Branded apps identify themselves with their own app id from MyChartManager. Every other
        // build returns the fixed identifier "2".
        return MyChartManager.isBrandedApp() ? MyChartManager.getAppId() : "2";
    }

    public String getMyChartRefLink() {
        // Reads the URL currently held by the NotificationSession singleton, the same object that
        // getPendingNotificationSource and processPendingLink use.
        return NotificationSession.getInstance().getUrl();
    }

    public boolean isAppExpired() {
        // The checks short-circuit in order. A non-branded app, or one with no expiry configured,
        // is never expired, so DateUtil.toDate is reached only when an expiry is set. Example: a
        // branded app whose expiry date was yesterday returns true, because that date is before
        // now.
        return MyChartManager.isBrandedApp() && AppConfigUtil.isExpirySet() && DateUtil.toDate(AppConfigUtil.getExpiryDate()).before(new Date());
    }

    public boolean shouldEnableLogoutButton() {
        return MyChartManager.shouldEnableLogoutButton();
    }

    @Override
    public Context getMyChartRefContext() {
        return MyChartManager.applicationContext;
    }

    @Override
    public boolean isMyChartRefInstalled(Context context) {
        // The answer comes only from the context's Branding_Enable_App_Preferences boolean
        // resource, so it depends on the build's resources. A null context throws
        // NullPointerException here.
        if (context.getResources().getBoolean(R.bool.Branding_Enable_App_Preferences)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getMyChartRefUrl(boolean includeManualTokenWithoutPassword) {
        // Passes the flag unchanged to LocaleUtil.getLocaleString and returns that string.
        return LocaleUtil.getLocaleString(includeManualTokenWithoutPassword);
    }

    @Override
    public String getSessionToken() {
        // Returns the privacy policy URL from MyChartManager.
        return MyChartManager.getPrivacyPolicyURL();
    }

    @Override
    public boolean canOpenMyChartRef(@Nullable Context context) {
        try {
            // shouldUseNewLogin may throw. Any exception is printed and the method falls through
            // to false, so callers never see the exception.
            return MyChartManager.getMyChartManager().shouldUseNewLogin(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getPendingNotificationSource() {
        return NotificationSession.getInstance().getPendingSource();
    }

    @Override
    public void storeMyChartRefCredentials(@Nullable String key, @Nullable String value) {
        // Stores the key and value as the default person through ThisDeviceUtil.
        // getMyChartRefLink(String) reads default persons back through
        // ThisDeviceUtil.getDefaultPerson.
        ThisDeviceUtil.setDefaultPerson(key, value);
    }

    @Override
    public String getDeviceId() {
        return ThisDeviceUtil.getOrCreateDeviceId();
    }

    @Override
    public void loginPerson(@NonNull Context context, @Nullable IPEPerson person) {
        // The person goes to DeepLinkManager first. After that, the MyChartNow component, if it is
        // registered with ComponentAPIProvider, is switched off. A missing component is skipped
        // rather than treated as an error.
        DeepLinkManager.handlePersonSelected(context, person);
        IMyChartNowComponentAPI myChartNowComponentAPI =ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        if (myChartNowComponentAPI != null) {
            myChartNowComponentAPI.setMyChartNowEnabled(false);
        }
    }

    @Override
    public boolean isMyChartRefActive() {
        // Returns ThisDeviceUtil's setting for whether the app review card should show.
        // setMyChartRefNotifications writes the related dismissed flag.
        return ThisDeviceUtil.shouldShowAppReviewCard();
    }

    @Override
    public UserContext getUserContext() {
        return  Session.getUserContext();
    }

    @Override
    public PatientContext getPatientContext() {
        return Session.getPatientContext();
    }

    @Override
    public boolean hasActiveSession() {
        // Constant false: no session state is consulted, so this never reports a live session.
        return false;
    }

    @Override
    public IPETheme getMyChartRefTheme() {
        // Returns the MyChartTheme singleton as the IPETheme.
        return MyChartTheme.getInstance();
    }

    @Override
    public boolean isMedicationsBridgingEnabled() {
        return Session.canShowMedications();
    }

    @Override
    public String getMyChartRefDisplayName(@NonNull Context context) {
        // The @NonNull annotation is not enforced at runtime, so a null context is still handled
        // and returns an empty string instead of crashing. Otherwise the app_name string resource
        // is returned.
        if(context == null) {
            return "";
        }
        return context.getString(R.string.app_name);
    }

    @Override
    public void navigateToCommunity(@Nullable String featureString) {
        // Only records the feature string on the CommunityStatusManager singleton. No screen is
        // opened here.
        CommunityStatusManager.getInstance().setFeature(featureString);
    }

    @Override
    public Intent createCommunityUpdateIntent(@NonNull PatientContext patient,
                                              @NonNull Context context,
                                              IH2GManageMyAccountComponentAPI.CommunityUpdateContext communityUpdateContext) {
        // Returns null unless the patient context, its patient and its organization are all
        // present. A null update context falls back to MANAGEMYACCOUNT. Only the Android context
        // and the update type reach CommunityUtil; the patient is not passed on.
        if (patient != null && patient.getPatient() != null && patient.getOrganization() != null) {
            return CommunityUtil.getManageAccountsIntent(context,
                    communityUpdateContext == null ? IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MANAGEMYACCOUNT : communityUpdateContext);
        }
        return null;
    }

    @Override
    public void initialize() {
        // Resets the idle timeout timer. refreshConfiguration starts the same timer and
        // onAppBackgrounded stops it.
        IdleTimeoutManager.resetTimer();
    }

    @Override
    public boolean shouldHideOrgSelection(Context context) {
        // The context argument is ignored. The answer comes from
        // PreferredProvidersActivity.shouldSkipProviderList.
        return PreferredProvidersActivity.shouldSkipProviderList();
    }

    @Override
    public void openDeepLink(@NonNull Context context, @Nullable IPEPerson person, @Nullable String deepLink, @Nullable String sourceId) {
        // Launches the deep link right away. createLinkIntent instead returns an Intent for the
        // caller to start.
        DeepLinkManager.launchDeepLink(context, person, deepLink, sourceId);
    }

    @Override
    public Intent createLinkIntent(String deepLink, Context context) {
        return DeepLinkManager.getIntentForDeepLink(deepLink, context);
    }

    @Override
    public String getEnvironmentName() {
        // Returns the application key from MyChartManager as the environment name.
        return MyChartManager.getApplicationKey();
    }

    @Override
    public boolean isMyChartRefLocked() {
        // Locked only when a username is stored for the current device user and it differs,
        // ignoring case, from the session's patient username. Example: stored "userA" with session
        // "USERA" gives false. Stored "userA" with session "userB" gives true. No stored name
        // gives false.
        return !com.brivitra.patientengagement.core.utilities.StringUtils.isBlank(ThisDeviceUtil.getUsernameForCurrentUser()) &&
                !StringUtilities.equalsIgnoreCaseNullSafe(Session.getPatientUsername(), ThisDeviceUtil.getUsernameForCurrentUser());
    }

    @Override
    public boolean isManageAccountEnabled() {
        return CommunityUtil.isCommunityEnabled();
    }

    @Override
    public String getDeviceLoginToken(String key) {
        // getStoredToken and getStoredTokenUsername take the same key: one returns the stored
        // token, the other the username kept for it.
        return ThisDeviceUtil.getStoredToken(key);
    }

    @Override
    public String getDeviceTokenLoginUsername(String key) {
        return ThisDeviceUtil.getStoredTokenUsername(key);
    }

    @Override
    public int tryPasscodeLogin(Context context, String passcode, String deviceId) {
        // Returns the int from ThisDeviceUtil.checkPasscode unchanged. The meaning of that code is
        // defined by ThisDeviceUtil.
        return ThisDeviceUtil.checkPasscode(context, passcode, deviceId);
    }

    @Override
    public boolean isOfflineMode() {
        // True only when the WPAPIUserManager status is exactly FULLY_AUTHENTICATED. Every other
        // status gives false.
        WPAPIUserManager.AuthenticationStatus currentStatus = WPAPIUserManager.getAuthenticationStatus();
        return currentStatus == WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED;
    }

    @Override
    public Date parseMyChartRefDate(String dateAsString) {
        // Parses with the SERVER_DATE format type. What happens with malformed text is left to
        // DateUtil.
        return DateUtil.parseDate(dateAsString, DateUtil.DateFormatType.SERVER_DATE);
    }

    @Override
    public String getUserAgent(Context context) {
        // Uses the branded WebServer for the context and returns its identifier. A null server
        // would throw NullPointerException on the next line.
        WebServer server = WebServer.getBrandedInstance(context);
        return server.getIdentifier();
    }

    @Override
    public Intent createQuestionnairesBridgingIntent(@NonNull PatientContext patient, @NonNull Context context, String identifier, String refCsnCrypt, String questionnaireURL) {
        // Only the basic null check applies: the context, patient and organization must be
        // present. No security point is required for questionnaires.
        ComponentAccessResult accessResult = checkBasicAccess(patient);
        if (accessResult != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        Intent intent = PatientAssignedQuestionnaireWebViewActivity.createIntent(context, identifier, refCsnCrypt, questionnaireURL);
        return intent;
    }

    @Override
    public Intent createAppointmentListIntent(PatientContext patient, @NonNull Context context, String orgId) {
        // Gated by the ECHECKIN security point through checkCheckInAccess. Only orgId and a new
        // OrganizationInfo(false) carry data into WebCheckInOnlineActivity; the other arguments
        // are null or false.
        ComponentAccessResult componentAccessResult = checkCheckInAccess(patient);
        if (componentAccessResult != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return WebCheckInOnlineActivity.createIntent(context, orgId, new OrganizationInfo(false), null, false, null);
    }

    @Override
    public Intent createAppointmentDetailIntent(PatientContext patient, @NonNull Context context, String csn, String orgId) {
        // Either the APPTDETAILS or the PREADMISSION security point is enough; see
        // checkAppointmentDetailsAccess.
        ComponentAccessResult accessResult = checkAppointmentDetailsAccess(patient);
        if (accessResult != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        // The new OrganizationInfo carries only the given orgId and is marked not external before
        // it goes to the appointment detail intent.
        OrganizationInfo organizationInfo = new OrganizationInfo();
        organizationInfo.setOrganizationId(orgId);
        organizationInfo.setExternal(false);
        return FutureAppointmentFragment.createIntentWithDetails(context, csn, false, organizationInfo, null, null);
    }

    @Override
    public Intent createTestResultDetailIntent(PatientContext patient, EncounterContext encounter, @NonNull Context context, @NonNull String testResultID, @NonNull String testResultName, @Nullable IOrganizationInfo organizationInfo, @Nullable String graphOn, @Nullable String activityTitle, boolean logEncounterCsn) {
        // checkTestResultDetailAccess lets a patient without LABDETAILS through only when the
        // source organization is Dxr-linked.
        ComponentAccessResult accessResult = checkTestResultDetailAccess(patient, organizationInfo);
        if (accessResult != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        // Compares the organization's link type with the Dxr enum value. A null organizationInfo
        // counts as not Dxr.
        final boolean isDxrLab = (organizationInfo != null && organizationInfo.getOrganizationLinkType() == PEOrganizationInfo.OrganizationLinkType.Dxr.getValue());
        if (patient.getPatient() == null){
            return null;
        }
        // The patient is cast to IPEPatientIndex to read its index. A patient object of any other
        // type throws ClassCastException.
        Intent intent = TestResultDetailActivity.createIntentWithOverrideUri(context, ((IPEPatientIndex) patient.getPatient()).getPatientIndex(), testResultID, graphOn, isDxrLab);
        // Extras are added only when TestResultDetailActivity returns an intent. The organization
        // extra is a new OrganizationInfo copied from organizationInfo, or an empty one when none
        // was given.
        if(intent != null) {
            intent.putExtra("patientContext", patient);
            intent.putExtra("encounterContext", encounter);
            intent.putExtra("id", testResultID);
            intent.putExtra("fromOrganization", organizationInfo != null ? new OrganizationInfo(organizationInfo) : new OrganizationInfo());
            intent.putExtra("testResultName", testResultName);
            intent.putExtra("activityTitle", activityTitle);
            intent.putExtra("logencountercsn", logEncounterCsn);
        }
        return intent;
    }

    @Override
    public Intent createScheduleIntent(@NonNull Context packageContext, IAppointmentComponentAPI.IAppointmentProvider provider) {
        // checkAccess takes no patient and only asks whether scheduling is enabled. The provider
        // goes straight to the care team intent.
        ComponentAccessResult accessResult = checkAccess();
        if (accessResult != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return WebSchedulingActivity.createCareTeamIntent(packageContext, provider);
    }

    @Override
    public Intent createMyChartRefDeepLinkIntent(PatientContext patient, @NonNull Context packageContext, String pcp) {
        ComponentAccessResult accessResult = checkAccess();
        if (accessResult != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        // The patient argument is not used. The pcp string goes to the ticket intent with two null
        // arguments and a non-external OrganizationInfo.
        return WebSchedulingActivity.createTicketIntent(packageContext, pcp, null, null, new OrganizationInfo(false));
    }

    @Override
    public Intent createCheckInIntent(PatientContext patient, @NonNull Context context, String identifier) {
        // checkVideoVisitAccess ignores the patient and maps any refusal from WPAPIAppointments to
        // NOT_AUTHENTICATED.
        ComponentAccessResult accessResult = checkVideoVisitAccess(patient);
        if (accessResult != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return WPAPIAppointments.makeOnDemandVideoVisitIntent(context, identifier);
    }

    @Override
    public ComponentAccessResult checkAccess() {
        // Shared by the scheduling and deep-link intents. Returns MISSING_SECURITY when
        // AppointmentService reports scheduling as disabled, otherwise ACCESS_ALLOWED.
        if (!AppointmentService.isSchedulingEnabled()) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public String buildMyChartRefUrl(String sessionKey, boolean openInBrowser) {
        // Returns a preference value from ThisDeviceUtil for the session key, passing
        // openInBrowser through unchanged.
        return ThisDeviceUtil.getPreferenceValue(sessionKey, openInBrowser);
    }

    @Override
    public boolean isMyChartRefEnabled() {
        WebServer server = Session.getServer();
        // Enabled for every app that is not self-submitted. A self-submitted app also needs the
        // session server's homepage to be enabled. Because of the short-circuit, the server is
        // dereferenced only for self-submitted apps.
        return (!MyChartManager.isSelfSubmittedApp()) || (server.isHomepageEnabled());
    }

    @Override
    public void showMyChartRefPrompt(Context context) {
        // Clears the current user's passcode first, then the current user's device record.
        ThisDeviceUtil.clearPasscodeCurrentUser(context);
        ThisDeviceUtil.clearCurrentUserDevice(context);
    }

    @Override
    public boolean isMyChartRefPasscodeSet() {
        // When no Authentication component is registered, the answer is false.
        IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if (authenticationComponentAPI == null) {
            return false;
        }

        // True only for a PreloginCovidStatus restricted token that is valid. Its token must equal
        // the session server identifier and its token id must equal the session patient username,
        // both compared null-safe.
        IAuthenticationComponentAPI.IRestrictedAccessToken token = authenticationComponentAPI.getRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus);
        return token != null && token.isValid() &&
                StringUtils.equalsNullSafe(token.getToken(), Session.getServer().getIdentifier()) &&
                StringUtils.equalsNullSafe(token.getTokenId(), Session.getPatientUsername());
    }

    @Override
    public void clearMyChartRefState() {
        // Sets the no-alert flag for the session's account id.
        ThisDeviceUtil.setNoAlert(Session.getAccountId());
    }

    @Override
    public boolean isFirstLaunch() {
        return MyChartManager.isEpicSubmittedApp();
    }

    @Override
    public void onInitialLoginCompleted(@NonNull Context ctx,
                                        AuthenticateResponse authResponse,
                                        IAuthenticationComponentAPI.IPhonebookEntry server,
                                        IAuthenticationComponentAPI.LoginRequest.AuthType authenticationType) {
        Session.loginUser(ctx, authResponse, server, authenticationType);
    }

    @Override
    public void loadPhonebookEntries(
            Context context,
            final OnWebServiceCompleteListener<List<IAuthenticationComponentAPI.IPhonebookEntry>> listener) {
        // Loads the organization servers asynchronously. The listener is called once, from
        // whichever of the two callbacks fires.
        LoginOrganizations.loadOrganizationServer(context, new LoginOrganizations.ServerLoadListener() {
            @Override
            public void onServersLoaded(ServerListResult<WebServer> result) {
                // Copies each WebServer into a new list typed as phonebook entries. This relies on
                // WebServer implementing IPhonebookEntry.
                ArrayList<IAuthenticationComponentAPI.IPhonebookEntry> entries = new ArrayList<>(result.getServers());
                listener.onWebServiceComplete(entries);
            }

            @Override
            public void onServersFailed(ServerResponse error) {
                // A failure reaches the listener as a null list with no error detail, so the
                // listener must treat null as failure.
                listener.onWebServiceComplete(null);
            }
        });
    }

    @Override
    public void refreshConfiguration() {
        // Starts the idle timeout timer. initialize resets it and onAppBackgrounded stops it.
        IdleTimeoutManager.startTimer();
    }

    @Override
    public void loadThemeForServer(@NonNull IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry,
                                   boolean isSystemDarkMode,
                                   String localeLang, IAuthenticationComponentHostingApplication.IThemeListener themeListener) {
        // Theme loading is delegated to BrandingLoader, which receives themeListener along with
        // the dark mode flag and the language.
        BrandingLoader.applyTheme(phonebookEntry, isSystemDarkMode, localeLang, themeListener);
    }

    @Override
    public String buildUrl(String deepLink, HashMap<String, String> params) {
        return DeepLinkManager.buildUrl(deepLink, params);
    }

    @Override
    public void logout(Context context) {
        // Logs out through SessionUtil with the flags false and true. endMyChartRefSession passes
        // false and false, so the two calls differ only in the third flag.
        SessionUtil.logout(context, false, true);
    }

    @Override
    public void performAsyncLoginTasks(Context context) {
        // Starts loading branding through AuthenticationService for the given context.
        AuthenticationService.loadBranding(context);
    }

    @Override
    public void saveMyChartRefSettings(String key, String value, boolean encryptValue) {
        // Stores the value through putEncryptedValue, passing encryptValue as given, so encryption
        // is optional per call.
        ThisDeviceUtil.putEncryptedValue(key, value, encryptValue);
    }

    @Override
    public String getMyChartRefSessionId() {
        // Returns LocaleUtil's current language, the same value getLanguage returns.
        return LocaleUtil.getCurrentLanguage();
    }

    @Override
    public boolean isEULAAccepted(Context context) {
        return EulaActivity.isEulaAccepted(context);
    }

    @Override
    public boolean isMyChartRefReady() {
        // True when LocaleUtil reports the current locale as supported.
        return LocaleUtil.isLocaleSupported();
    }

    @Override
    public boolean isWebSessionToolOn() {
        // Reads the first entry of ToolTipManager's checked items. An empty array would throw
        // ArrayIndexOutOfBoundsException.
        return ToolTipManager.getCheckedItems()[0];
    }

    @Override
    public void processPendingLink() {
        // Clears the NotificationSession parameters. getMyChartRefLink() and
        // getPendingNotificationSource read from the same singleton.
        NotificationSession.getInstance().clearParams();
    }

    @Override
    public String getDeviceName() {
        return ThisDeviceUtil.getDeviceName();
    }

    @Override
    public Intent getOrgSelectionIntent(Context context) {
        // A plain explicit intent with no extras or flags. The caller must start it from a context
        // that can launch activities.
        return new Intent(context, PreferredProvidersActivity.class);
    }

    @Override
    public Intent getEULAIntent(Context context) {
        return new Intent(context, EulaActivity.class);
    }

    @Override
    public void onAppBackgrounded() {
        // Stops the idle timer when the app goes to the background. initialize resets the timer
        // and refreshConfiguration starts it again.
        IdleTimeoutManager.stopTimer();
    }

    @Override
    public void openMyChartRef(Context context) {
        CommunityStatusManager.refreshCommunityUpdates(context);
    }

    public void refreshAlerts(Context context) {
        // Refreshes the alert cache for Session's current patient. resetMyChartRef calls this.
        AlertCache.getInstance().refresh(context, Session.getCurrentPatient());
    }

    @Override
    public void onMaxAttemptsReachedForBiometrics(Context context, String sid) {
        // After the maximum number of biometric attempts, the device record stored for this sid is
        // cleared through ThisDeviceUtil.
        ThisDeviceUtil.clearDeviceForUser(context, sid);
    }

    @Override
    public boolean isPushEnabled() {
        // Push is reported as enabled only for self-submitted apps.
        return MyChartManager.isSelfSubmittedApp();
    }

    @Override
    public Class<? extends Activity> getMyChartRefActivityClass() {
        // The activity class reported to callers is LoginActivity.
        return LoginActivity.class;
    }

    @Override
    public void setMyChartRefToken(String userId) {
        // Clears the preference stored under the given userId.
        ThisDeviceUtil.clearPreferenceKey(userId);
    }

    public String getStoredValue(String key) {
        return ThisDeviceUtil.getStoredValue(key);
    }

    public void clearTokenKey(Context context) {
        // Writes false to the MyChart_TokenKey boolean preference. The context argument is not
        // used.
        AppPreferences.putBoolean("MyChart_TokenKey", false);
    }

    @Override
    public void logOutMyChartRef() {
        // Increments ThisDeviceUtil's login counter.
        ThisDeviceUtil.incrementNumberOfLogins();
    }

    @Override
    public boolean isMyChartRefSignedIn() {
        return LocaleUtil.isDefaultLocale();
    }

    @Override
    public Intent createMyChartRefActivityIntent(PatientContext patient,
                                                 @NonNull Context context,
                                                 String orgId, String itemId, boolean showModallyParam) {
        // Gated by checkHealthRemindersAccess, which needs the HEALTHREMINDERS security point and
        // server support for MARK_HMTOPIC_COMPLETE.
        ComponentAccessResult accessResult = checkHealthRemindersAccess(patient);
        if (accessResult != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        Intent intent = WebSchedulingActivity.createProcedureIntent(context, orgId, itemId, showModallyParam);
        return intent;
    }

    @Override
    public List<SecondaryLoginMethod> getSecondaryLoginMethods(Context context) {
        // The result is empty, [PASSCODE] or [PASSCODE, BIOMETRIC]. Nothing is offered unless
        // AccountDeviceManager says the device should register for push. BIOMETRIC comes after
        // PASSCODE and only when BiometricUtils finds biometrics available.
        List<SecondaryLoginMethod> list = new ArrayList<>();
        if (AccountDeviceManager.shouldRegisterForPush()) {
            list.add(SecondaryLoginMethod.PASSCODE);
            if (BiometricUtils.isBiometricAvailable(context)) {
                list.add(SecondaryLoginMethod.BIOMETRIC);
            }
        }
        return list;
    }

    @Override
    public Locale getMyChartRefLocale() {
        // getMyChartRefLocale returns the app's current locale from LocaleUtil, while
        // getMyChartRefPreferredLocale returns the device locale.
        return LocaleUtil.getCurrentLocale();
    }

    @Override
    public Locale getMyChartRefPreferredLocale() {
        return LocaleUtil.getDeviceLocale();
    }

    @Override
    public Intent createMyChartRefLoginIntent(Context context) {
        return MyChartManager.getMainActivityIntentInternal(context);
    }

    @Override
    public View createMyChartRefView(Context context, String providerId, String providerName, String providerTitle,
                                   String photoUrl, String specialty, boolean isPcp, boolean canSchedule,
                                   boolean canMessage, boolean isExternal, String organizationId, boolean isVisible,
                                   String departmentName, String locationName) {
        // Every Provider field comes from the arguments except the last constructor argument,
        // which is fixed at false.
        Provider provider = new Provider(providerId, providerName, providerTitle, photoUrl, specialty, isPcp, canSchedule,
                canMessage, isExternal, organizationId, isVisible, departmentName, locationName, false);
        // ProviderDetailView is built with both flags false and only its view is returned. The
        // ProviderDetailView object itself is not kept.
        return new ProviderDetailView(context, provider, false, false).getView();
    }

    @Override
    public Intent createNativeMessagesIntent(@NonNull PatientContext patientContext,
                                             @NonNull Context context,
                                             IMessagingComponentAPI.IMessageProvider messageProvider) {
        // The Messages component decides visibility. If it is not registered, or it denies access,
        // no compose intent is made.
        IMessagingComponentAPI messagingComponent = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
        if (messagingComponent == null) {
            return null;
        }
        ComponentAccessResult accessResult = messagingComponent.checkMessagingVisibility(patientContext);
        if (accessResult != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        Intent intent = ComposeActivity.createProviderIntent(context, messageProvider);
        return intent;
    }

    /**
     * Builds the argument Bundle for a billing web view without creating the fragment.
     * getBillingWebFragment builds a comparable fragment directly through newInstanceFull.
     */
    public Bundle buildWebViewBundle(@NonNull Context context, String url, PatientContext patient, List<Parameter> attrs) {
        MyChartWebArgs webArgs = buildWebArgs(url, patient, attrs);
        // buildWebArgs returns null when there is no user context, and then the whole Bundle is
        // null.
        if (webArgs == null) {
            return null;
        }
        Bundle savedState = new Bundle();
        savedState.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", webArgs);
        // The title is the localized name of BILLING_ACCOUNTS_LIST, whatever URL was passed in.
        savedState.putString("MyChartWebViewFragment.KEY_TITLE", BaseFeatureType.BILLING_ACCOUNTS_LIST.getName(context));
        // The manager's class and its saved state go under separate keys. The manager instance
        // itself is not kept.
        MyChartWebViewFragmentManager webViewFragmentManager = new BillingWebViewFragmentManager();
        savedState.putSerializable("MyChartWebViewFragment.KEY_MANAGER_CLASS", BillingWebViewFragmentManager.class);
        savedState.putBundle("MyChartWebViewFragment.KEY_MANAGER_ARGS", webViewFragmentManager.getSavedState());
        // The button style is stored as the int value of CLOSE.
        savedState.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", MyChartWebViewFragment.ButtonStyle.CLOSE.getValue());
        // The flag to refresh alerts and the homepage feed on return is always true here.
        boolean refreshAlertsOnReturn = true;
        savedState.putBoolean("MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED", refreshAlertsOnReturn);
        return savedState;
    }

    @Override
    public Bundle buildBillingArguments(@NonNull Context context, String url, List<Parameter> attrs) {
        // Billing arguments always pass a null patient, so buildWebArgs uses the session's patient
        // context unless the proxy login on a server without HOME_PAGE applies.
        return buildWebViewBundle(context, url, null, attrs);
    }

    @Override
    public MyChartWebViewFragment getBillingWebFragment(@NonNull Context context, PatientContext patient) {
        // Opens the "accounts" path with the CLOSE button and the BILLING_ACCOUNTS_LIST title.
        // Returns null when there is no user context.
        MyChartWebArgs webArgs = buildWebArgs("accounts", patient, null);
        if (webArgs == null) {
            return null;
        }
        MyChartWebViewFragment fragment = MyChartWebViewFragment.newInstanceFull(
                webArgs,
                new BillingWebViewFragmentManager(),
                BaseFeatureType.BILLING_ACCOUNTS_LIST.getName(context),
                MyChartWebViewFragment.ButtonStyle.CLOSE,
                true);
        return fragment;
    }

    @Override
    public MyChartWebViewFragment getBillingSummaryFragment(@NonNull Context context) {
        // Same as getBillingWebFragment with a null patient, so the patient is chosen as in
        // buildWebArgs.
        return getBillingWebFragment(context, null);
    }

    @Override
    public Fragment getMedicationsBridgingFragment() {
        // The web medications list is used only when Session.hasMoMedications and
        // Session.isWebAppRestricted are both true. Otherwise, or when no user context is found,
        // the native MedicationsTabFragment is returned.
        if (Session.hasMoMedications() && Session.isWebAppRestricted()) {
            UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
            // The patient context comes from the session's patient access at the local user index
            // and is passed on without a null check.
            PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getPatientAccess(Session.getLocalUserIndex()));
            if (userContext != null) {
                Fragment fragment = MyChartWebViewFragment.newInstance(new MyChartWebArgs(userContext, patientContext, "medslist", null), new MedicationsWorkflowManager(), null, MyChartWebViewFragment.ButtonStyle.NONE);
                return fragment;
            }
        }
        return MedicationsTabFragment.newInstance();
    }

    @Override
    public Fragment getHealthSummaryFragment(Context context) {
        // Fragment.instantiate builds HealthIssueListFragment from its class name with no
        // arguments.
        return Fragment.instantiate(context, HealthIssueListFragment.class.getName());
    }

    public void endMyChartRefSession(Context context) {
        // Same as logout except that the third SessionUtil flag is false.
        SessionUtil.logout(context, false, false);
    }

    /** Resetting after a change (a task done, a web page closed) refreshes the alerts; it keeps the session. */
    @Override
    public void resetMyChartRef(Context context) {
        refreshAlerts(context);
    }

    @Override
    public void setMyChartRefNotifications(boolean dismissed) {
        // Stores whether the app review card was dismissed. isMyChartRefActive reads the card's
        // show setting from the same helper.
        ThisDeviceUtil.setAppReviewCardDismissed(dismissed);
    }

    public void clearCookies(@Nullable String key, boolean encrypted) {
        // Always passes true to clearCookies. The encrypted argument is not used.
        WebUtil2.clearCookies(key, true);
    }

    @Override
    public String getMyChartRefVersion(Context context) {
        // Returns the CSN of the appointment currently monitored for arrival, or an empty string
        // when none is monitored.
        MonitoredForArrivalAppointment appointment = AppointmentArrivalMonitoringManager.getCurrentAppointment(context);
        if(appointment != null) {
            return appointment.getCsn();
        }
        return "";
    }

    @Override
    public void onPatientsLoaded(@NonNull List<PatientAccess> patients) {
        // Stores the loaded patient accesses in Session for later session lookups.
        Session.setPatientAccesses(patients);
    }

    @Override
    public void onLoginCompleted(@NonNull Context ctx) {
        // Finishes the login session through AuthenticationService.
        AuthenticationService.finalizeLoginSession(ctx);
    }

    @Override
    public String getBrandingLaunchScheme(Context context) {
        // Reads the Branding_Launch_Scheme string resource. getAppScheme calls this with the
        // application context.
        return context.getResources().getString(R.string.Branding_Launch_Scheme);
    }

    @Override
    public androidx.fragment.app.DialogFragment createOrgSelectionFragment(List<PEOrganizationInfo> data, String sectionDividerHeader) {
        // Org selection is the org popup with search turned on.
        return createOrgPopupFragment(data, sectionDividerHeader, true);
    }

    @Override
    public androidx.fragment.app.DialogFragment createOrgPopupFragment(List<PEOrganizationInfo> data,
                                                          String sectionDividerHeader,
                                                          boolean shouldEnableSearch) {
        // The two fixed flags to H2GDataSourceFragment are false and true. Only the search flag
        // varies between callers.
        return H2GDataSourceFragment.newInstanceWithAllOptions(data, sectionDividerHeader, false, true, shouldEnableSearch);
    }

    @Override
    public Intent createMyChartRefSettingsIntent(Context context) {
        // Settings are offered only when Branding_Enable_App_Preferences is true, the same
        // resource isMyChartRefInstalled reads. Otherwise the result is null.
        if (context.getResources().getBoolean(R.bool.Branding_Enable_App_Preferences)) {
            return new Intent(context, PreferencesFragmentActivity.class);
        }
        return null;
    }

    @Override
    public Intent createMyChartRefActivityIntent(PatientContext patientContext, @NonNull Context context, final String enteredPlanIDs, final String questionID, final String questionText, final String questionUpdateURL) {
        // Uses the same health reminders gate as the orgId/itemId overload, but this one leads to
        // HealthAdvisoryMarkCompleteActivity.
        ComponentAccessResult accessResult = checkHealthRemindersAccess(patientContext);
        if (accessResult != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        Intent intent = HealthAdvisoryMarkCompleteActivity.createIntent(context, enteredPlanIDs, questionID, questionText, questionUpdateURL);
        return intent;
    }

    @Override
    public Intent createTrackMyHealthIntent(@NonNull PatientContext context, @NonNull Context packageContext) {
        // Needs the PTENTDFLSH security point and server support for PATIENT_ENTERED_FLOWSHEETS.
        ComponentAccessResult accessResult = checkPatientFlowsheetAccess(context);
        if (accessResult != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return TrackMyHealthActivity.createIntent(packageContext);
    }

    @Override
    public boolean canLaunchResetPasswordWorkflow(@NonNull Context context, IAuthenticationComponentAPI.IPhonebookEntry serverObj) {
        // Only a WebServer entry carries the URLs checked here. Any other IPhonebookEntry, or
        // null, fails the instanceof test and gives false.
        WebServer server = (serverObj instanceof WebServer) ? (WebServer) serverObj : null;
        if (server == null) {
            return false;
        }
        // A blank or null password recovery URL means the workflow cannot launch.
        return (!StringUtils.isBlank(server.getPasswordRecoveryUrl()));
    }

    @Override
    public void launchResetPasswordWorkflow(@NonNull Context context, IAuthenticationComponentAPI.IPhonebookEntry serverObj) {
        // Does not check the recovery URL before starting the reset page;
        // canLaunchResetPasswordWorkflow performs that check.
        WebServer server = (serverObj instanceof WebServer) ? (WebServer) serverObj : null;
        if (server == null) {
            return;
        }
        // Starts the activity on the given context with no FLAG_ACTIVITY_NEW_TASK, unlike
        // openManageAccount and promptForUpdate.
        context.startActivity(AccountManagementWebViewActivity.createIntent(context, server, AccountManagementWebViewActivity.AcctManagementType.ResetPasswordOnMaxPasswordAttemptsExceeded));
    }

    @Override
    public boolean canLaunchForgotPasswordWorkflow(@NonNull Context context, IAuthenticationComponentAPI.IPhonebookEntry serverObj) {
        WebServer server = (serverObj instanceof WebServer) ? (WebServer) serverObj : null;
        if (server == null) {
            return false;
        }
        return (!StringUtils.isBlank(server.getPasswordRecoveryUrl()));
    }

    @Override
    public void launchForgotPasswordWorkflow(@NonNull Context context, IAuthenticationComponentAPI.IPhonebookEntry serverObj) {
        WebServer server = (serverObj instanceof WebServer) ? (WebServer) serverObj : null;
        if (server == null) {
            return;
        }
        // Checks the URL again, so a call made without canLaunchForgotPasswordWorkflow does
        // nothing when no recovery URL is set.
        if (!StringUtils.isBlank(server.getPasswordRecoveryUrl())) {
            launchPasswordRecovery(context, server);
        }
    }

    @Override
    public boolean canLaunchForgotUsernameWorkflow(@NonNull Context context, IAuthenticationComponentAPI.IPhonebookEntry serverObj) {
        WebServer server = (serverObj instanceof WebServer) ? (WebServer) serverObj : null;
        if (server == null) {
            return false;
        }
        // Uses the username recovery URL, a separate value from the password recovery URL.
        return !StringUtils.isBlank(server.getUsernameRecoveryUrl());
    }

    @Override
    public void launchForgotUsernameWorkflow(@NonNull Context context, IAuthenticationComponentAPI.IPhonebookEntry serverObj) {
        WebServer server = (serverObj instanceof WebServer) ? (WebServer) serverObj : null;
        if (server == null) {
            return;
        }
        // Checks the URL again before launching, so a blank username recovery URL makes this a
        // no-op.
        if (!StringUtils.isBlank(server.getUsernameRecoveryUrl())) {
            launchUsernameRecovery(context, server);
        }
    }

    @Override
    public boolean canLaunchSignUpWorkflow(@NonNull Context context, IAuthenticationComponentAPI.IPhonebookEntry serverObj) {
        WebServer server = (serverObj instanceof WebServer) ? (WebServer) serverObj : null;
        if (server == null) {
            return false;
        }
        // A blank or null sign-up URL makes sign-up unavailable.
        return (!StringUtils.isBlank(server.getSignupUrl()));
    }

    @Override
    public void launchSignUpWorkflow(@NonNull Context context, IAuthenticationComponentAPI.IPhonebookEntry serverObj) {
        WebServer server = (serverObj instanceof WebServer) ? (WebServer) serverObj : null;
        if (server == null) {
            return;
        }
        // Starts the sign-up page without checking the sign-up URL again.
        context.startActivity(AccountManagementWebViewActivity.createIntent(context, server, AccountManagementWebViewActivity.AcctManagementType.SignUp));
    }

    @Override
    public Intent getTermsAndConditionsActivity(@NonNull Context context) {
        return new Intent(context, TermsConditionsActivity.class);
    }

    @Override
    public Intent getPasswordChangeExpireActivity(@NonNull Context context) {
        // Opens the password change screen in PasswordExpiry mode.
        Intent intent = PasswordChangeActivity.createIntent(context, PasswordChangeActivity.PasswordChangeType.PasswordExpiry);
        return intent;
    }


    /**
     * Only the null test. The flowsheet, health reminders, check-in, appointment details and test
     * result checks repeat it before they look at security points.
     */
    public ComponentAccessResult checkBasicAccess(PatientContext patient) {
        if (patient == null || patient.getPatient() == null || patient.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    public ComponentAccessResult checkPatientFlowsheetAccess(PatientContext patient) {
        if (patient == null || patient.getPatient() == null || patient.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        final String PATIENT_FLOWSHEET_SECURITY_KEY = "PTENTDFLSH";
        // The order decides the result. A missing security point gives MISSING_SECURITY even when
        // the server also lacks the feature; MISSING_SERVER_UPDATE is possible only when the point
        // is present.
        if (!patient.getPatient().hasSecurityPoint(PATIENT_FLOWSHEET_SECURITY_KEY)) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        if (!patient.getOrganization().supportsFeature(SupportedFeature.PATIENT_ENTERED_FLOWSHEETS)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    public ComponentAccessResult checkHealthRemindersAccess(PatientContext patient) {
        if (patient == null || patient.getPatient() == null || patient.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        final String HEALTH_REMINDERS_SECURITY_KEY = "HEALTHREMINDERS";
        // Same order as the flowsheet check: the security point is tested before server feature
        // support.
        if (!patient.getPatient().hasSecurityPoint(HEALTH_REMINDERS_SECURITY_KEY)) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        if (!patient.getOrganization().supportsFeature(SupportedFeature.MARK_HMTOPIC_COMPLETE)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    public ComponentAccessResult checkCheckInAccess(PatientContext patient) {
        if (patient == null || patient.getPatient() == null || patient.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        final String APPOINTMENT_DETAILS_SECURITY_KEY = "ECHECKIN";
        // Only the ECHECKIN security point is checked; no server feature is required.
        if (!patient.getPatient().hasSecurityPoint(APPOINTMENT_DETAILS_SECURITY_KEY)) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    public ComponentAccessResult checkAppointmentDetailsAccess(PatientContext patient) {
        if (patient == null || patient.getPatient() == null || patient.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        final String APPOINTMENT_DETAILS_SECURITY_KEY = "APPTDETAILS";
        final String APPOINTMENT_PREADMISSION_SECURITY_KEY = "PREADMISSION";
        // Access passes when the patient has either point. MISSING_SECURITY results only when both
        // are absent.
        if (!patient.getPatient().hasSecurityPoint(APPOINTMENT_DETAILS_SECURITY_KEY)
                && !patient.getPatient().hasSecurityPoint(APPOINTMENT_PREADMISSION_SECURITY_KEY)) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public ComponentAccessResult checkTestResultDetailAccess(PatientContext patient, IOrganizationInfo fromOrganizationInfo) {
        if (patient == null || patient.getPatient() == null || patient.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        // Example: without LABDETAILS and with a Dxr link type, the result is ACCESS_ALLOWED.
        // Without LABDETAILS and with a null organization, the result is MISSING_SECURITY.
        final String TEST_RESULTS_SECURITY_KEY = "LABDETAILS";
        if (!patient.getPatient().hasSecurityPoint(TEST_RESULTS_SECURITY_KEY)) {
            // Results from a DXR-linked organization don't need the lab details security point
            if (fromOrganizationInfo == null
                    || fromOrganizationInfo.getOrganizationLinkType() != PEOrganizationInfo.OrganizationLinkType.Dxr.getValue()) {
                return ComponentAccessResult.MISSING_SECURITY;
            }
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    public ComponentAccessResult checkVideoVisitAccess(PatientContext patient) {
        // The patient argument is not used. Any WPAccessResult other than ACCESS_ALLOWED becomes
        // NOT_AUTHENTICATED.
        if (WPAPIAppointments.accessResultForOnDemandVideoVisit() != WPAccessResult.ACCESS_ALLOWED) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public ComponentAccessResult checkBillingAccess(PatientContext patient) {
        // Billing needs a user context for the session server and user, with both its user and its
        // organization present.
        UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
        if (userContext == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        IPEUser user = userContext.getUser();
        IPEOrganization organization = userContext.getOrganization();
        if (user == null || organization == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        // With the billing component enabled, the user's security points are checked when there is
        // no patient, or when a proxy is logged in to a server without HOME_PAGE. Otherwise the
        // patient's points are checked. Any one of ACCOUNTINQUIRY, HBACCOUNTINQUIRY or
        // SBOACCOUNTINQUIRY is enough.
        if (BillingUtils.isBillingComponentEnabled()) {
            final boolean isBrandedHomepage = Session.getServer().supportsFeature(SupportedFeature.HOME_PAGE);
            IPEPatient patient2 = (patient != null) ? patient.getPatient() : null;
            if (patient2 == null || (!isBrandedHomepage && Session.isProxyLoggedIn())) {
                if (!user.hasSecurityPoint("ACCOUNTINQUIRY") && !user.hasSecurityPoint("HBACCOUNTINQUIRY") && !user.hasSecurityPoint("SBOACCOUNTINQUIRY")) {
                    return ComponentAccessResult.MISSING_SECURITY;
                }
            } else {
                if (!patient2.hasSecurityPoint("ACCOUNTINQUIRY") && !patient2.hasSecurityPoint("HBACCOUNTINQUIRY") && !patient2.hasSecurityPoint("SBOACCOUNTINQUIRY")) {
                    return ComponentAccessResult.MISSING_SECURITY;
                }
            }
        } else { // Not using component view
            // Without the component, a login that is not a proxy login but is the current proxy,
            // or a proxy login lacking the NonPatientBilling feature, gives MISSING_SERVER_UPDATE.
            // That is decided before the user's security points are checked. The
            // AuthenticateResponse here is the library's own class, not the imported login model.
            if (!Session.isProxyLoggedIn() && Session.isCurrentProxy()) {
                return ComponentAccessResult.MISSING_SERVER_UPDATE;
            } else if (Session.isProxyLoggedIn() && !Session.hasFeature2015(epic.mychart.android.library.general.AuthenticateResponse.Available2015Features.NonPatientBilling)) {
                return ComponentAccessResult.MISSING_SERVER_UPDATE;
            } else if (!user.hasSecurityPoint("ACCOUNTINQUIRY") && !user.hasSecurityPoint("HBACCOUNTINQUIRY") && !user.hasSecurityPoint("SBOACCOUNTINQUIRY")) {
                return ComponentAccessResult.MISSING_SECURITY;
            }
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Shared by buildWebViewBundle and getBillingWebFragment, and returns null when there is no
     * user context.
     */
    private MyChartWebArgs buildWebArgs(String url, PatientContext patient, List<Parameter> attrs) {
        UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
        if (userContext == null) {
            return null;
        }

        MyChartWebArgs webArgs;
        // Patient choice: none for a proxy login on a server without HOME_PAGE, otherwise the
        // given patient, otherwise Session's patient context. Example: with a proxy logged in,
        // HOME_PAGE supported and a null patient, the session's patient context is used.
        if (!Session.getServer().supportsFeature(SupportedFeature.HOME_PAGE) && Session.isProxyLoggedIn()) {
            webArgs = new MyChartWebArgs(userContext, null, url, attrs);
        } else if (patient != null) {
            webArgs = new MyChartWebArgs(userContext, patient, url, attrs);
        } else {
            webArgs = new MyChartWebArgs(userContext, Session.getPatientContext(), url, attrs);
        }

        return webArgs;
    }

    /**
     * Both recovery helpers start AccountManagementWebViewActivity in their own mode on the given
     * context, with no extra flags.
     */
    private void launchUsernameRecovery(Context context, WebServer server) {
        Intent launchIntent = AccountManagementWebViewActivity.createIntent(context, server, AccountManagementWebViewActivity.AcctManagementType.UsernameRecovery);
        context.startActivity(launchIntent);
    }

    private void launchPasswordRecovery(Context context, WebServer server) {
        Intent launchIntent = AccountManagementWebViewActivity.createIntent(context, server, AccountManagementWebViewActivity.AcctManagementType.PasswordRecovery);
        context.startActivity(launchIntent);
    }

    // region Members the component interfaces declare that the library had no method for

    @Override
    public String getLanguage() {
        // The language tag the user's requests are made in ("" when no locale was chosen).
        return LocaleUtil.getCurrentLanguage();
    }

    @Override
    public String getAppSerial() {
        // The locale code the organization's branding is loaded for, such as en-US.
        return LocaleUtil.getLocaleCode();
    }

    @Override
    public String getMyChartRefLink(String userId) {
        // The person last selected by the user (stored by storeMyChartRefCredentials).
        return ThisDeviceUtil.getDefaultPerson(userId);
    }

    /**
     * Forwards to the orgId/itemId overload, so the same health reminders gate applies.
     */
    @Override
    public Intent createMyChartRefIntent(PatientContext patientContext, Context context, String orgId, String itemId, boolean showModally) {
        return createMyChartRefActivityIntent(patientContext, context, orgId, itemId, showModally);
    }

    @Override
    public void setMyChartRefPreference(String key, boolean value) {
        // Writes any boolean preference by key. clearTokenKey writes the MyChart_TokenKey one the
        // same way.
        AppPreferences.putBoolean(key, value);
    }

    @Override
    public void openManageAccount(Context context) {
        // The intent is built before the null check, so CommunityUtil is called even with a null
        // context. A null intent also ends the call.
        Intent intent = CommunityUtil.getManageAccountsIntent(context, IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MANAGEMYACCOUNT);
        if (context == null || intent == null) {
            return;
        }
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Unlike isAppExpired, this does not require a branded app and does check the expiry date for
     * null. It compares the raw getExpiryDate value with now, while isAppExpired converts through
     * DateUtil.toDate.
     */
    @Override
    public boolean isInitialized() {
        // The login code reads this as "the test library has expired" (AppConfigUtil's expiry).
        return AppConfigUtil.isExpirySet() && AppConfigUtil.getExpiryDate() != null && new java.util.Date().after(AppConfigUtil.getExpiryDate());
    }

    @Override
    public boolean isDemoMode() {
        // The library has no demo mode; it always talks to the organization's server.
        return false;
    }

    @Override
    public String getAppVersion() {
        return AppVersion.getVersion();
    }

    @Override
    public String getAppScheme() {
        Context context = MyChartManager.applicationContext;
        // Null when MyChartManager has no application context yet. Otherwise returns the branding
        // launch scheme resource.
        return context == null ? null : getBrandingLaunchScheme(context);
    }

    @Override
    public String getHomeUrl() {
        // Returns MyChartManager's web services URL as the home URL.
        return MyChartManager.getUrlForWebServices();
    }

    @Override
    public void promptForUpdate(Context context) {
        // The store page of the app, where the user can update it.
        if (context == null) {
            return;
        }
        // An ACTION_VIEW intent for the store details page of this app's own package name.
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=" + context.getPackageName()));
        // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start the store page.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // If no installed app handles the store URI, ActivityNotFoundException is caught and the
        // prompt does nothing.
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException ignored) {
        }
    }

    // endregion
}
