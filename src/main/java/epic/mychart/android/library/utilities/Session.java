/*
 * Holds per-login state in one static map from string keys to SessionValue wrappers, with typed
 * getters and setters over it. put, get, removeValue and containsKey all uppercase the key with
 * Locale.US, so "Keep_x" and "keep_x" name the same entry. loginUser empties the map and refills
 * it from the server's authentication response. setPatientAccesses then stores the patient list
 * and picks index 0 or -1. setLocalUserIndex switches patients and drops every entry whose key
 * lacks the KEEP_ prefix. Feature checks test bit flags saved at login, and access checks compare
 * tags on a PatientAccess.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountDeviceManager;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.api.shared.IWPPerson;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.idletimer.IdleTimeoutManager;
import epic.mychart.android.library.idletimer.SessionIdleTimer;
import epic.mychart.android.library.general.AuditLogItem;
import epic.mychart.android.library.general.AuditLogItem.CommandActionType;
import epic.mychart.android.library.general.AuditLogItem.LogType;
import epic.mychart.android.library.general.AuditLogBuffer;
import epic.mychart.android.library.general.AuthenticateResponse.Available2014Features;
import epic.mychart.android.library.general.AuthenticateResponse.Available2015Features;
import epic.mychart.android.library.general.AuthenticateResponse.Available2016Features;
import epic.mychart.android.library.general.AuthenticateResponse.Available2017Features;
import epic.mychart.android.library.general.AuthenticateResponse.Available2018Features;
import epic.mychart.android.library.general.AuthenticateResponse.Available2019Features;
import epic.mychart.android.library.general.AuthenticateResponse.Available2020Features;
import epic.mychart.android.library.general.AuthenticateResponse.Available2021Features;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.MyChartBrandingConfiguration;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.ServerColors;
import epic.mychart.android.library.general.TermsConditionsEnum;
import epic.mychart.android.library.medications.Medication;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.CareTeamCache;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.trackmyhealth.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.FlowsheetRowWithReadings;
import epic.mychart.android.library.webapp.WebLoginTokens;
import epic.mychart.android.library.webapp.WebSessionHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A class to contain user-related session data.
 */
public final class Session {
    /*------------------------------------------ Fields ------------------------------------------*/
    private static MyChartBrandingConfiguration brandingConfiguration;
    /**
     * Static, so one map serves the whole process. Keys are stored uppercased. The KEEP_ prefix
     * marks entries that survive a patient switch, while clearSession removes every entry. A key
     * stored with a null value is indistinguishable from an absent key when read through get.
     */
    private static final Map<String, SessionValue> sessionValues = new HashMap<>();
    /*--------------------------------------------------------------------------------------------*/

    /*---------------------------------- Session Data Accessors ----------------------------------*/

    public static AuthenticationService.LoginResult getLoginStatus() {
        // The key has no KEEP_ prefix, so any change of local user index removes it and this
        // returns null afterwards.
        return (AuthenticationService.LoginResult) get("login_status");
    }

    /**
     * Because && binds tighter than ||, this is true in two cases. The first is a token-type login
     * whose device setting for secondary login without password is off. The second is a stored
     * true under keep_secondarylogindisabled.
     */
    public static boolean isSecondaryLoginDisabled() {
        return isLoggedInWithSaml() && !AccountDeviceManager.isSecondaryLoginWithoutPasswordEnabled() || 
                (get("keep_secondarylogindisabled") != null && (boolean) get("keep_secondarylogindisabled"));
    }

    public static String getMaskedEmail() {
        return (String) get("keep_maskedemail");
    }

    public static boolean isUsingBluetoothBeacons() {
        // A missing entry reads as false; otherwise the stored Boolean is unboxed.
        return get("keep_isUsingBluetoothBeacons") != null && (boolean) get("keep_isUsingBluetoothBeacons");
    }

    public static String getMaskedPhone() {
        return (String) get("keep_maskedphone");
    }

    /**
     * Does nothing when the index has no PatientAccess, including -1 and out-of-range values.
     */
    static void setPatientAccessUri(int index, Uri uri) {
        PatientAccess patientAccess = getPatientAccess(index);
        if (patientAccess != null) {
            patientAccess.setPhotoUri(uri);
        }
    }

    public static ArrayList<Medication> getMedications() {
        // The key lacks KEEP_, so a change of local user index drops the list and this returns
        // null.
        return (ArrayList<Medication>) get(".utilities.Session#KEY_MEDICATIONLIST");
    }

    public static boolean removeValue(String key) {
        // Returns true only if an entry existed under the uppercased key, even one holding null.
        return sessionValues.remove(key.toUpperCase(Locale.US)) != null;
    }

    public static String getBrandName() {
        return (String) get("keep_mychartbrandname");
    }

    public static void clearMedications() {
        removeValue(".utilities.Session#KEY_MEDICATIONLIST");
    }

    public static PatientAccess getPatientAccess(int index) {
        // The returned list is the stored one, so a non-null result here reflects the live session
        // list.
        ArrayList<PatientAccess> accessList = getPatientAccessList();
        // Rejects -1 (no patient selected) and any out-of-range index before the list is touched,
        // so the method returns null rather than throwing.
        if (accessList == null || (accessList.size() <= index) || index < 0) {
            return null;
        }

        try {
            // catch index out of bounds
            return accessList.get(index);
        } catch (Exception ignored) {
        }

        return null;
    }

    public static void clearPatientAccessUri(int index) {
        setPatientAccessUri(index, null);
    }

    public static int getPatientAccessCount() {
        // Returns 0 both when nothing is stored and when the stored object is not a List.
        Object listObj = get("keep_sPatientAccess");
        return   listObj instanceof List ? ((List<?>) listObj).size() : 0;
    }

    public static void setCommunityConsentStatus(CommunityUtil.CommunityConsentStatus status) {
        put("keep_communityconsentstatus", status);
    }

    /**
     * Returns null when the index has no PatientAccess; otherwise the photo comes from that
     * access.
     */
    public static Bitmap getPatientPhoto(Context context, int index) {
        PatientAccess patientAccess = getPatientAccess(index);

        if (patientAccess != null) {
            return patientAccess.getPhoto(context, false);
        } else {
            return null;
        }
    }

    public static void clearUser() {
        removeValue("keep_user");
    }

    public static int getLocalUserIndex() {
        // Returns -1 when unset. That is the case after clearSession, including right after
        // loginUser, and before setPatientAccesses stores an index.
        Integer index = (Integer) get("iLocalUserIndex");
        return index != null ? index : -1;
    }

    public static void setMedications(List<Medication> medications) {
        put(".utilities.Session#KEY_MEDICATIONLIST", medications);
    }

    /**
     * Uses List.indexOf, so it relies on equals between the given patient and the stored accesses
     * and returns -1 when none matches.
     */
    public static int indexOfPatient(IWPPatient patient) {
        ArrayList<PatientAccess> patientAccesses = getPatientAccessList();

        return patientAccesses.indexOf(patient);
    }

    public static void setBrandingConfiguration(MyChartBrandingConfiguration brandingConfiguration) {
        // A static field outside the map, so clearSession and loginUser leave it in place for
        // later setServer calls.
        Session.brandingConfiguration = brandingConfiguration;
    }

    public static ArrayList<PatientAccess> getPatientAccessList() {
        ArrayList<PatientAccess> accessList;
        Object listObject = get("keep_sPatientAccess");
        if (listObject != null) {
            // Returns the stored list object itself, so changes callers make to it change the
            // session's list.
            accessList = (ArrayList<PatientAccess>) listObject;
        } else {
            // This fresh list is not stored, so adding to it leaves the session unchanged.
            accessList = new ArrayList<PatientAccess>(); // no stored list, return an empty one
        }

        return accessList;
    }

    public static void setRefreshAllHomeAlerts(boolean refresh) {
        put("keep_Refresh_All_Home_Alerts", refresh);
    }

    public static String getPatientName() {        
        // With index -1 this yields an empty string.
        int index = getLocalUserIndex();
        return getPatientNameAt(index);
    }

    public static void setServer(Context context, WebServer server) {
        // If we have the branding configuration stored, apply it to the web server.
        if (brandingConfiguration != null) {
            server.setBrandingConfiguration(brandingConfiguration);
        }
        // Both keys carry KEEP_, so they survive patient switches, but clearSession, which
        // loginUser calls, removes them.
        put("keep_.utilities.Session#KEY_SERVER", server);
        put("keep_.utilities.Session#KEY_SERVERCOLORS", new ServerColors(context, server));
    }

    private static String getPatientNameAt(int index) {
        // -1 means no patient is selected and gives an empty string.
        if (index == -1) {
            return "";
        }

        List<PatientAccess> accesses = (List<PatientAccess>) get("keep_sPatientAccess");
        // Any index at or past the list size, a missing list, or a null element gives an empty
        // string.
        if(accesses != null && accesses.size() > index && accesses.get(index) != null) {
            return accesses.get(index).getName();
        }

        return "";
    }

    public static void loginUser(Context context, AuthenticateResponse authResponse,
                                 IAuthenticationComponentAPI.IPhonebookEntry vendorServer,
                                 IAuthenticationComponentAPI.LoginRequest.AuthType authType) {
        // Wraps the component-level response in the library's own AuthenticateResponse; everything
        // stored below is read from this wrapper.
        epic.mychart.android.library.general.AuthenticateResponse response = new epic.mychart.android.library.general.AuthenticateResponse(authResponse);

        MyChartManager.setServerUrl(vendorServer.getUrl());
        WebServer webServer = null;
        // Only a WebServer entry gets organization, locale, language and server-settings handling
        // below; other phonebook entries skip those steps.
        if (vendorServer instanceof WebServer) {
            webServer = (WebServer) vendorServer;
        }

        if (webServer != null) {
            MyChartManager.setOrganization(webServer);
        }

        MyChartManager.setLoginIdLabel(vendorServer.getLabel());
        MyChartManager.setLoginPasswordLabel(vendorServer.getTitle());

        CustomStrings.setOrganizationKey(vendorServer.getIdentifier());

        // Set the new locale
        if (webServer != null) {
            LocaleUtil.applyLocale(webServer, context.getResources());
        }

        // Save redirect URL
        MyChartManager.setRedirectToHomeUrl(response.getHomeUrl());

        // Runs before getTicket is read below, so the stored ticket is whatever encryptTicket
        // leaves in the response.
        response.encryptTicket();

        // Clears every entry, KEEP_ ones included, so nothing put before this call survives. That
        // covers the server, its colors, the patient list and the local user index.
        clearSession();
        // Save web site name
        put("keep_websitename", vendorServer.getAddress());
        put("keep_user", response);
        put("keep_auditLog", new AuditLogBuffer());

        if (!StringUtils.isBlank(response.getAuthUsername())) {
            put("keep_sPatientUsername", response.getAuthUsername());
        }
        put("keep_communityconsentstatus", response.getCommunityConsentStatus());
        // The flag is true only when the login used the TOKEN auth type; isLoggedInWithSaml reads
        // it back.
        put("keep_userloggedinwithsaml", authType == IAuthenticationComponentAPI.LoginRequest.AuthType.TOKEN);


        // login_status has no KEEP_ prefix, so it lasts only until the local user index changes.
        put("login_status", response.getLoginResult());
        // Must follow the keep_user put above; before it, getUser would return null.
        Session.getUser().setInitialized(false);
        put("keep_sTicket", response.getTicket());
        // The server's string is uppercased with Locale.US and matched to an enum constant.
        // Enum.valueOf throws IllegalArgumentException when no constant has that name.
        put("keep_login_termsconditions", TermsConditionsEnum.valueOf(response.getShowTerms().toUpperCase(Locale.US)));
        put("Keep_allowRxRefill", response.isAllowRxRefill());
        // Each year's flags are stored as the response returns them; the hasFeature methods later
        // cast them to Long and test bits.
        put("keep_features2011", response.getAvailable2011Features());

        put("keep_features2012", response.getAvailable2012Features());

        put("keep_features2013", response.getAvailable2013Features());

        put("keep_features2014", response.getAvailable2014Features());

        put("keep_features2015", response.getAvailable2015Features());

        put("keep_features2016", response.getAvailable2016Features());

        put("keep_features2017", response.getAvailable2017Features());

        put("keep_features2018", response.getAvailable2018Features());

        put("keep_features2019", response.getAvailable2019Features());

        put("keep_features2020", response.getAvailable2020Features());

        put("keep_features2021", response.getAvailable2021Features());

        // NonProdcuction Warning
        put("keep_showNonProductionWarning", response.isShowNonProductionWarning());


        put("keep_finlandEnv", response.isFinlandEnv());
        put("keep_isUsingBluetoothBeacons", response.isUsingBluetoothBeacons());

        // Two-factor values are stored only when a status came back. Masked email and phone are
        // stored only when not blank, so their getters can return null.
        if (response.getTwoFactorStatus() != null) {
            put("keep_status", response.getTwoFactorStatus());
            put("keep_allowed", response.getTwoFactorAllowedDestinations());
            put("keep_trusted", response.isAllowTrustedDevices());
            if (!StringUtils.isBlank(response.getMaskedEmail())) {
                put("keep_maskedemail", response.getMaskedEmail());
            }
            if (!StringUtils.isBlank(response.getMaskedPhone())) {
                put("keep_maskedphone", response.getMaskedPhone());
            }
        }

        // Stores the method's numeric value as a String. A missing method falls back to the
        // NO_ENCRYPTION value, so getSelectedMethod is never null after login.
        if (response.getTicketEncryptionMethod() != null) {
            put("keep_selectedMethod", String.valueOf(response.getTicketEncryptionMethod().getValue()));
        } else {
            // Create default NO ENCRYPTION code
            put("keep_selectedMethod", String.valueOf(AuthenticateResponse.TicketEncryptionMethod.NO_ENCRYPTION.getValue()));
        }

        // Set the device timeout period
        IdleTimeoutManager.setTimeout(response.getDeviceTimeout());

        // The ticket timeout goes to the session idle timer, while the device timeout above goes
        // to IdleTimeoutManager.
        SessionIdleTimer.setConfiguredTimeout(response.getTicketTimeout());

        CareTeamCache.clearAll(); // Clear out data from former user
        AlertCache.getInstance().reset(); // Clear out alerts from former user

        // Reads back the response stored under keep_user, so this is the same object as response.
        epic.mychart.android.library.general.AuthenticateResponse user = getUser();
        if (user != null && webServer != null) {
            webServer.setSupportedLanguages(user.getAllowedHosts());
        }

        // These run after every put above, so they can read the new user and settings from the
        // session.
        AuthenticationService.saveServerSettings(context, webServer);
        AuthenticationService.setOrganizationAndUser(webServer, user);
        AuthenticationService.setInterconnectUrl();
        // Relies on keep_features2019, stored earlier in this method.
        if (Session.hasFeature2019(Available2019Features.H2GAffiliateBranding)) {
            AuthenticationService.setAffiliateBranding();
        }
    }

    public static String getPatientNickname() {
        int index = getLocalUserIndex();

        return getPatientNicknameAt(index);
    }

    public static void setPatientAccesses(List<com.brivitra.patientengagement.authentication.login.models.PatientAccess> patientAccesses) {
        List<PatientAccess> myChartPatientAccesses = new ArrayList<>();
        // Each wrapped access is given its position in the incoming list, starting at 0.
        int i =0;
        for (com.brivitra.patientengagement.authentication.login.models.PatientAccess access : patientAccesses) {
            myChartPatientAccesses.add(new PatientAccess(access, i));
            i++;
        }

        // Set the patient access accordingly
        put("iLocalUserIndex",!isProxyLoggedIn() ? 0 : -1);
        put("keep_sPatientAccess", myChartPatientAccesses);
        //set values in the new API as well
        ContextProvider.getInstance().setOrganization(getServer());
        List<IPEUser> pUsers = new ArrayList<>();
        pUsers.add(getUser());
        ContextProvider.getInstance().setUsers(getServer(), pUsers);
        List<com.brivitra.patientengagement.core.session.IPEPatient> wPatients = new ArrayList<>();
        wPatients.addAll(myChartPatientAccesses);
        ContextProvider.getInstance().setPatients(getServer(), getUser(), wPatients);
    }

    /**
     * Like getPatientNameAt, but also rejects any negative index.
     */
    public static String getPatientNicknameAt(int index) {
        List<PatientAccess> accesses = (List<PatientAccess>) get("keep_sPatientAccess");
        // A negative index, including -1 for "no selected patient", returns an empty string.
        if(accesses != null && index >= 0 && accesses.size() > index && accesses.get(index) != null) {
            return accesses.get(index).getNickname();
        }

        return "";
    }

    public static void setUpcomingApptLinks(List<CustomFeature> features) {
        HashMap<String, CustomFeature> upcomingApptLinks = new HashMap<>();
        for (CustomFeature feature : features) {
            // Don't cache invalid FDIDs
            if (feature.getFdiId() != null && !feature.getFdiId().isEmpty()) {
                upcomingApptLinks.put(feature.getFdiId(), feature);
            }
        }
        // Stored under a KEEP_ key, so the links survive a patient switch.
        put("keep_upcomingApptLinks", upcomingApptLinks);
    }

    public static WebServer getServer() {
        return (WebServer)get("keep_.utilities.Session#KEY_SERVER");
    }

    public static boolean canShowMedications() {
        // Needs the MO_MEDICATIONS flag and no web-app restriction; canShowProxyMedications is its
        // counterpart for the restricted case.
        return !isWebAppRestricted() && hasMoMedications();
    }

    public static ServerColors getServerColors() {
        return (ServerColors) get("keep_.utilities.Session#KEY_SERVERCOLORS");
    }

    public static boolean isRefreshAllHomeAlerts() {
        Object refreshAll = get("keep_Refresh_All_Home_Alerts");
        return refreshAll != null && (boolean)refreshAll;
    }

    public static int getThemeResId() {
        ServerColors colors = getServerColors();

        // With no colors stored, for example before setServer or after clearSession, the light
        // theme resource is used.
        if(colors == null) {
            return R.style.MyChartTheme_Light;
        }
        else {
            return colors.getTheme().getThemeResource();
        }
    }

    /**
     * Whether the server told us to show the non-production warning.
     * @return true if stored value is TRUE
     */
    public static boolean shouldShowNonProductionWarning() {
        return get("keep_showNonProductionWarning") != null && (boolean) get("keep_showNonProductionWarning");
    }

    public static TermsConditionsEnum getTermsConditions() {
        return (TermsConditionsEnum) get("keep_login_termsconditions");
    }

    private static void removeNonKeepEntries() {
        // Uses the iterator's remove so entries can be dropped while the map is walked.
        for(Iterator<Map.Entry<String, SessionValue>> it = sessionValues.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, SessionValue> curPair = it.next();
            String curKey = curPair.getKey();
            // Keys are already uppercase in the map, so the prefix test matches every spelling of
            // keep_. For example, ".utilities.Session#KEY_MEDICATIONLIST" and "iLocalUserIndex"
            // are removed, while "keep_user" stays.
            if(!curKey.toUpperCase(Locale.US).startsWith("KEEP_")) {
                it.remove();
            }
        }
    }

    public static String getAllowed() {
        return (String) get("keep_allowed");
    }

    public static epic.mychart.android.library.general.AuthenticateResponse.TwoFactorAuthenticationStatus getTwoFactorStatus() {
        return (epic.mychart.android.library.general.AuthenticateResponse.TwoFactorAuthenticationStatus) get("keep_status");
    }

    public static HashMap<String, CustomFeature> getUpcomingApptLinks() {
        return (HashMap<String, CustomFeature>) get("keep_upcomingApptLinks");
    }

    public static epic.mychart.android.library.general.AuthenticateResponse getUser() {
        return (epic.mychart.android.library.general.AuthenticateResponse)get("keep_user");
    }

    public static IWPPatient getUserAsPatient() {
        // Builds a new PatientAccess around the stored user on every call.
        return new PatientAccess(getUser());
    }

    public static String getAccountId() {

        epic.mychart.android.library.general.AuthenticateResponse user = (epic.mychart.android.library.general.AuthenticateResponse)get("keep_user");
        // Returns an empty string rather than null when no one is logged in.
        return user != null ? user.getAccountId() : "";
    }

    public static String getPatientUsername() {
        return (String) get("keep_sPatientUsername");
    }

    public static boolean put(String key, Object value) {
        // Every value is wrapped, null included, so containsKey stays true for a key put with
        // null.
        SessionValue sessionValue = new SessionValue(value);
        // Returns true when an entry already existed under the uppercased key and was replaced.
        return sessionValues.put(key.toUpperCase(Locale.US), sessionValue) != null;
    }

    public static String getWebsiteName() {
        String name = (String) get("keep_websitename");
        return name == null ? "" : name;
    }

    public static void setFlowsheetReadings(String accountId, List<FlowsheetReading> readings) {
        Object readingsMapObject = get(".utilities.Session#KEY_FLOWSHEET_READINGS");
        // The outer per-account map is created lazily on first use and then read back through get,
        // so the same stored object is changed.
        if (readingsMapObject == null) {
            put(".utilities.Session#KEY_FLOWSHEET_READINGS", new HashMap<String, List<FlowsheetReading>>());
            readingsMapObject = get(".utilities.Session#KEY_FLOWSHEET_READINGS");
        }

        Map<String, List<FlowsheetReading>> readingsMap = (Map<String, List<FlowsheetReading>>) readingsMapObject;
        // Remove the readings if we already have some
        readingsMap.remove(accountId);
        // Set our read-only value to the new list
        readingsMap.put(accountId, readings);
    }

    public static String getChildWprId() {
        // Returns the account id of the selected patient, or an empty string when none is
        // selected.
        int index = getLocalUserIndex();
        return getAccountIdAt(index);
    }

    public static void addAdjustedRow(String accountId, FlowsheetRowWithReadings row) {
        Object adjustedListObject = get(".utilities.Session#KEY_FLOWSHEET_ADJUSTED_ROWS");
        if (adjustedListObject == null) {
            put(".utilities.Session#KEY_FLOWSHEET_ADJUSTED_ROWS", new HashMap<String, List<FlowsheetRowWithReadings>>());
            adjustedListObject = get(".utilities.Session#KEY_FLOWSHEET_ADJUSTED_ROWS");
        }

        Map<String, List<FlowsheetRowWithReadings>> adjustedMap = (Map<String, List<FlowsheetRowWithReadings>>) adjustedListObject;
        List<FlowsheetRowWithReadings> adjustedList = adjustedMap.get(accountId);
        // Creates and stores an empty list for a new account so the row can be appended in place.
        if (adjustedList == null) {
            adjustedMap.put(accountId, new ArrayList<FlowsheetRowWithReadings>());
            adjustedList = adjustedMap.get(accountId);
        }
        adjustedList.add(row);
    }

    public static String getAccountIdAt(int index) {
        PatientAccess access = getPatientAccess(index);
        return access == null ? "" : access.getAccountId();
    }

    public static boolean isAllowRxRefill() {
        // Its key "Keep_allowRxRefill" still carries the keep prefix, because keys are uppercased.
        return get("Keep_allowRxRefill") != null && (boolean) get("Keep_allowRxRefill");
    }

    public static boolean hasProviderPhotos() {
        return hasFeature2016(Available2016Features.PROVIDER_PHOTOS);
    }

    public static boolean hasAccessToAny(Set<String> patientTags){
        PatientAccess curPatient = getCurrentPatientAccess();

        return matchesAny(patientTags, curPatient);
    }

    public static boolean isCurrentProxy() {
        return isProxyIndex(getLocalUserIndex());
    }

    public static boolean hasAccessToAnyAt(Set<String> patientTags, int patientIndex){
        PatientAccess curPatient = getPatientAccess(patientIndex);

        return matchesAny(patientTags, curPatient);
    }

    /**
     * Index -1 also counts as proxy here, so callers that mean a real patient check index > -1
     * first.
     */
    public static boolean isProxyIndex(int index) {
        // Any index other than 0 is a proxy context. Index 0 is a proxy context
        // when the login itself is a proxy login.
        return (index != 0 || isProxyLoggedIn());
    }

    private static boolean matchesAny(Set<String> patientTags, IWPPatient curPatient){
        // A null tag set means no restriction and grants access. An empty set grants nothing,
        // because the loop never returns true.
        if(patientTags == null){
            return true;
        }

        for (String PATIENT_TAG : patientTags) {
            if (Session.hasPatientTag(PATIENT_TAG, curPatient)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isTrusted() {
        return get("keep_trusted") != null && (boolean) get("keep_trusted");
    }

    public static boolean hasH2GActions() {
        return hasFeature2019(Available2019Features.H2GActions);
    }

    public static boolean hasFeature2014(Available2014Features feature) {
        Long flags = (Long) get("keep_features2014");
        // Every bit of the feature's value must be set. For example, flags 11 (binary 1011) with
        // value 2 gives 11 & 2 = 2, so the feature is present. With value 4 it gives 0, so it is
        // absent. No stored flags means false.
        return flags != null && (flags & feature.getValue()) == feature.getValue();
    }

    public static void setLocalUserIndex(Context context, int localUserIndex) {
        // An unset index counts as -1 for the comparison below.
        int curLocalUserIndex = get("iLocalUserIndex") == null ? -1 : (int) get("iLocalUserIndex");

        // Re-selecting the current index skips logging, cache clearing and the refresh, but the
        // web session below is still resumed.
        if(curLocalUserIndex != localUserIndex) {
            // If there was a previous user and that user was a proxy
            if(curLocalUserIndex > -1 && Session.isProxyIndex(curLocalUserIndex)) {
                AuditLogItem item = new AuditLogItem(LogType.ProxyExit, CommandActionType.Get, "Leaving proxy context");
                SessionUtil.logAuditItem(item);
            }

            // Runs before the new index is stored. Per-patient caches such as medications and
            // flowsheets go away, and the old iLocalUserIndex entry is removed and re-put.
            removeNonKeepEntries();
            put("iLocalUserIndex", localUserIndex);

            if(localUserIndex > -1) {
                // getChildWprId reads the index just stored, so the log names the new patient's
                // account id.
                AuditLogItem item = new AuditLogItem(LogType.SwitchContext, CommandActionType.Get, String.format("Child WPR ID: %s", getChildWprId()), true);
                SessionUtil.logAuditItem(item);

                // If they are now logged in as a proxy
                if(Session.isProxyIndex(localUserIndex)) {
                    item = new AuditLogItem(LogType.ProxyEnter, CommandActionType.Get, "Entering proxy context");
                    SessionUtil.logAuditItem(item);
                }
            }
            // Nothing is refreshed when no component is registered under that key.
            IMyChartNowComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (componentAPI != null) {
                componentAPI.refreshMyChartNow();
            }
        }

        // Resume the web session for the current local user index
        WebSessionHelper.resumeSession(context, Session.getLocalUserIndex());

    }

    public static boolean hasFeature2015(Available2015Features feature) {
        Long flags = (Long) get("keep_features2015");
        return flags != null && (flags & feature.getValue()) == feature.getValue();
    }

    public static void clearSession() {
        // Removes KEEP_ entries too; the static branding configuration is not part of the map and
        // remains.
        sessionValues.clear();
    }

    /**
     * Checks to see if the server supports the Available 2016 Feature passed in.
     * @param feature Available2016Feature to check.
     * @return true if the server supports the feature requested.
     */
    public static boolean hasFeature2016(Available2016Features feature) {
        Long flags = (Long) get("keep_features2016");
        return flags != null && (flags & feature.getValue()) == feature.getValue();
    }

    /**
     * The four flowsheet caches are also dropped on any patient switch, since none of their keys
     * has the KEEP_ prefix.
     */
    public static void clearFlowsheetData() {
        removeValue(".utilities.Session#KEY_FLOWSHEET_READINGS");
        removeValue(".utilities.Session#KEY_FLOWSHEET_READINGS_FULL_MAP");
        removeValue(".utilities.Session#KEY_FLOWSHEET_LAST_READINGS");
        removeValue(".utilities.Session#KEY_FLOWSHEET_ADJUSTED_ROWS");
    }

    public static boolean hasFeature2017(Available2017Features feature) {
        Long flags = (Long) get("keep_features2017");
        return flags != null && (flags & feature.getValue()) == feature.getValue();
    }

    public static boolean containsKey(String key){
        return sessionValues.containsKey(key.toUpperCase(Locale.US));
    }

    public static boolean hasFeature2018(Available2018Features feature) {
        Long flags = (Long) get("keep_features2018");
        return flags != null && (flags & feature.getValue()) == feature.getValue();
    }

    private static Object get(String key){
        // A missing key and a key stored with null both yield null.
        if(!containsKey(key)){
            return null;
        }else{
            SessionValue sessionValue = sessionValues.get(key.toUpperCase(Locale.US));

            return sessionValue != null ? sessionValue.getValue() : null;
        }
    }

    public static boolean hasFeature2019(Available2019Features feature) {
        Long flags = (Long) get("keep_features2019");
        return flags != null && (flags & feature.getValue()) == feature.getValue();
    }

    public static List<FlowsheetRowWithReadings> getAdjustedRows(String accountId) {
        Object adjustedListObject = get(".utilities.Session#KEY_FLOWSHEET_ADJUSTED_ROWS");
        // Reading creates and stores empty containers, so the result is never null and later
        // appends go into the session.
        if (adjustedListObject == null) {
            put(".utilities.Session#KEY_FLOWSHEET_ADJUSTED_ROWS", new HashMap<String, List<FlowsheetRowWithReadings>>());
            adjustedListObject = get(".utilities.Session#KEY_FLOWSHEET_ADJUSTED_ROWS");
        }

        Map<String, List<FlowsheetRowWithReadings>> adjustedMap = (Map<String, List<FlowsheetRowWithReadings>>) adjustedListObject;
        List<FlowsheetRowWithReadings> adjustedList = adjustedMap.get(accountId);
        if (adjustedList == null) {
            adjustedMap.put(accountId, new ArrayList<FlowsheetRowWithReadings>());
            adjustedList = adjustedMap.get(accountId);
        }
        return adjustedList;
    }

    public static boolean hasFeature2020(Available2020Features feature) {
        Long flags = (Long) get("keep_features2020");
        return flags != null && (flags & feature.getValue()) == feature.getValue();
    }

    static AuditLogBuffer getAuditLog() {
        return (AuditLogBuffer) get("keep_auditLog");
    }

    public static boolean hasFeature2021(Available2021Features feature) {
        Long flags = (Long) get("keep_features2021");
        return flags != null && (flags & feature.getValue()) == feature.getValue();
    }

    static String getTicket() {
        return (String) get("keep_sTicket");
    }

    public static boolean hasAccessForCurrent(String patientTag) {
        return hasPatientTag(patientTag, getCurrentPatientAccess());
    }

    public static CommunityUtil.CommunityConsentStatus getCommunityConsentStatus(){
        Object consentStatus = get("keep_communityconsentstatus");

        // An absent status reads as NoStatus rather than null.
        return consentStatus != null ? (CommunityUtil.CommunityConsentStatus)consentStatus : CommunityUtil.CommunityConsentStatus.NoStatus;
    }

    public static boolean hasAccessAt(String patientTag, int index) {
        return hasPatientTag(patientTag, getPatientAccess(index));
    }

    public static PatientAccess getCurrentPatientAccess() {
        // Attempt to acquire our current patient from the local user index
        return getPatientAccess(getLocalUserIndex());
    }

    public static boolean hasPatientTag(String patientTag, IWPPatient patient){
        // A null patient or any IWPPatient other than PatientAccess has no tags here and gets
        // false.
        if(!(patient instanceof PatientAccess)){
            return false;
        }

        PatientAccess access = (PatientAccess)patient;

        if(access.getEnabledFeatures() == null) {
            return false;
        }

        for(String tag : access.getEnabledFeatures()){
            // Tags match ignoring case, unlike hasPersonTag and hasFeature, which use exact
            // contains.
            if(tag.equalsIgnoreCase(patientTag)){
                return true;
            }
        }

        return false;
    }

    public static PatientContext getPatientContext() {
        return ContextProvider.getInstance().getPatientContext(getServer(), getUser(), getCurrentPatientAccess());
    }

    public static boolean hasPersonTag(String tag, IWPPerson person){
        if(person == null){
            return false;
        }
        // Only PatientAccess and the library AuthenticateResponse carry feature lists here; any
        // other person gets false.
        if(person instanceof PatientAccess){
            return ((PatientAccess)person).getEnabledFeatures().contains(tag);
        }else if(person instanceof epic.mychart.android.library.general.AuthenticateResponse){
            return ((epic.mychart.android.library.general.AuthenticateResponse)person).getEnabledFeatures().contains(tag);
        }else{
            return false;
        }
    }

    public static IWPPerson getCurrentPerson(){
        // Falls back to the logged-in user when no patient is selected, for example at index -1
        // after a proxy login.
        return getCurrentPatientAccess() == null ? getUser() : getCurrentPatientAccess();
    }

    public static boolean isFinlandEnv() { return get("keep_finlandEnv") != null && (boolean) get("keep_finlandEnv"); }
    /*--------------------------------------------------------------------------------------------*/

    public static UserContext getUserContext() {
        return ContextProvider.getInstance().getUserContext(getServer(), getUser());
    }

    /**
     * Checks for whether the web app is restricted in the current state of the app
     * @return true if web app is restricted
     */
    public static boolean isWebAppRestricted() {
        // The result is whatever WebLoginTokens reports for the current login's proxy state.
        return WebLoginTokens.isMobileOptimizedJumpAvailable(isProxyLoggedIn());
    }

    static int getDefaultColor() {
        // Returns 0 when no default color was stored.
        return get("keep_defaultcolor") == null ? 0 : (int) get("keep_defaultcolor");
    }

    public static boolean canShowProxyMedications() {
        // The reverse of canShowMedications on the web-app restriction; both still need
        // MO_MEDICATIONS.
        return isWebAppRestricted() && hasMoMedications();
    }

    public static String getSelectedMethod() {
        return (String) get("keep_selectedMethod");
    }

    public static boolean hasMoMedications() {
        return hasFeature2019(Available2019Features.MO_MEDICATIONS);
    }

    public static Map<String, Date> getLastReadings(String accountId) {
        Object lastReadingsListObject = get(".utilities.Session#KEY_FLOWSHEET_LAST_READINGS");
        // On first use the outer map is created and an empty map for this account is placed in it.
        // The lookup below then finds that map instead of creating another.
        if (lastReadingsListObject == null) {
            put(".utilities.Session#KEY_FLOWSHEET_LAST_READINGS", new HashMap<String, Map<String, Date>>());
            lastReadingsListObject = get(".utilities.Session#KEY_FLOWSHEET_LAST_READINGS");

            // Create a new map and then set it into our stored map
            Map<String, Date> newMap = new HashMap<>();
            ((Map<String, Map<String, Date>>)lastReadingsListObject).put(accountId, newMap);
        }

        Map<String, Map<String, Date>> lastReadingsMap = (Map<String, Map<String, Date>>) lastReadingsListObject;
        Map<String, Date> lastReadings = lastReadingsMap.get(accountId);
        if (lastReadings == null) {
            lastReadingsMap.put(accountId, new HashMap<String, Date>());
            lastReadings = lastReadingsMap.get(accountId);
        }

        return lastReadings;
    }

    /**
     * @return Whether the current login is for a proxy or not.
     */
    public static boolean isProxyLoggedIn() {
        epic.mychart.android.library.general.AuthenticateResponse response = Session.getUser();
        // A login counts as proxy only when a user is stored and isPatient is false; with no user
        // this is false.
        return response != null && !response.isPatient();
    }

    public static List<FlowsheetReading> getFlowsheetReadings(String accountId) {
        Object readingsMapObject = get(".utilities.Session#KEY_FLOWSHEET_READINGS");
        // Unlike the other flowsheet getters this creates nothing and returns null when nothing
        // was set.
        if (readingsMapObject == null) {
            return null;
        }

        Map<String, List<FlowsheetReading>> readingsMap = (Map<String, List<FlowsheetReading>>) readingsMapObject;
        return readingsMap.get(accountId);
    }

    public static boolean isValidIndex(int index) {
        // Accepts -1 through size minus 1. For example, with 3 patients, -1, 0, 1 and 2 are valid
        // and 3 is not.
        return index >= -1 && index < getPatientAccessList().size();
    }

    public static Map<String, FlowsheetRowWithReadings> getFullReadingsMap(String accountId) {
        Object fullReadingsListObject = get(".utilities.Session#KEY_FLOWSHEET_READINGS_FULL_MAP");
        // Same lazy two-level creation as getLastReadings, so the per-account map returned is
        // always stored and never null.
        if (fullReadingsListObject == null) {
            put(".utilities.Session#KEY_FLOWSHEET_READINGS_FULL_MAP", new HashMap<String, Map<String, FlowsheetRowWithReadings>>());
            fullReadingsListObject = get(".utilities.Session#KEY_FLOWSHEET_READINGS_FULL_MAP");

            // Create a new map and then set it into our stored map
            Map<String, FlowsheetRowWithReadings> newMap = new HashMap<>();
            ((Map<String, Map<String, FlowsheetRowWithReadings>>)fullReadingsListObject).put(accountId, newMap);
        }

        Map<String, Map<String, FlowsheetRowWithReadings>> fullRowsMap = (Map<String, Map<String, FlowsheetRowWithReadings>>) fullReadingsListObject;
        Map<String, FlowsheetRowWithReadings> fullRowsMapForAccount = fullRowsMap.get(accountId);
        if (fullRowsMapForAccount == null) {
            fullRowsMap.put(accountId, new HashMap<String, FlowsheetRowWithReadings>());
            fullRowsMapForAccount = fullRowsMap.get(accountId);
        }

        return fullRowsMapForAccount;
    }

    public static boolean isLoggedInWithSaml() {
        return get("keep_userloggedinwithsaml") != null && (boolean)
                get("keep_userloggedinwithsaml");
    }

    /*----------------------- The same values under the names other callers use -----------------------*/

    public static epic.mychart.android.library.prelogin.WebServer getCurrentOrganization() {
        return getServer();
    }

    public static epic.mychart.android.library.prelogin.WebServer getOrganization() {
        return getServer();
    }

    public static String getOrganizationDisplayName() {
        epic.mychart.android.library.prelogin.WebServer server = getServer();
        // Returns an empty string when no server is stored.
        return server == null ? "" : server.getDisplayName();
    }

    public static PatientAccess getCurrentPatient() {
        return getCurrentPatientAccess();
    }

    public static PatientAccess getPatient(Integer index) {
        // A null index gives null here instead of the NullPointerException that unboxing would
        // throw.
        return index == null ? null : getPatientAccess(index);
    }

    public static ArrayList<PatientAccess> getPatients() {
        return getPatientAccessList();
    }

    public static int getCurrentPatientIndex() {
        return getLocalUserIndex();
    }

    public static epic.mychart.android.library.general.AuthenticateResponse getCurrentUser() {
        return getUser();
    }

    public static String getUserId() {
        return getAccountId();
    }

    /** The WPR id of the current patient. */
    public static String getWprId() {
        PatientAccess patient = getCurrentPatientAccess();
        // Returns null when no patient is selected, whereas the name getters below return an empty
        // string.
        return patient == null ? null : patient.getWPRID();
    }

    public static String getPatientDisplayName() {
        PatientAccess patient = getCurrentPatientAccess();
        return patient == null ? "" : patient.getNickname();
    }

    public static String getPatientFullName() {
        PatientAccess patient = getCurrentPatientAccess();
        return patient == null ? "" : patient.getFullname();
    }

    public static String getDefaultBrandName() {
        return getBrandName();
    }

    public static TermsConditionsEnum getTermsConditionsStatus() {
        return getTermsConditions();
    }

    public static com.brivitra.patientengagement.core.session.IPETheme getTheme() {
        return epic.mychart.android.library.general.MyChartTheme.getInstance();
    }

    /** The timeout (ms) of web requests; -1 for the default. */
    public static int getTimeout() {
        return -1;
    }

    /** Whether a user is signed in. */
    public static boolean isActive() {
        return getUser() != null;
    }

    public static boolean isNonProductionEnvironment() {
        return shouldShowNonProductionWarning();
    }

    public static boolean isMyChartWebAvailable() {
        return WebLoginTokens.isMobileOptimizedWebAvailable();
    }

    public static boolean hasAccess(String patientTag) {
        return hasAccessForCurrent(patientTag);
    }

    public static boolean hasAccess(String patientTag, int index) {
        return hasAccessAt(patientTag, index);
    }

    public static boolean hasAccessForAny(Set<String> patientTags, int index) {
        return hasAccessToAnyAt(patientTags, index);
    }

    public static boolean hasSecurityPoint(String securityPoint, IWPPatient patient) {
        return hasPatientTag(securityPoint, patient);
    }

    public static boolean hasSecurityPoints(Set<String> securityPoints) {
        return hasAccessToAny(securityPoints);
    }

    public static boolean hasSecurityPoints(Set<String> securityPoints, int index) {
        return hasAccessToAnyAt(securityPoints, index);
    }

    public static boolean hasSecurityPointsForPatient(Set<String> securityPoints, Integer index) {
        // A null index yields false before anything is unboxed.
        return index != null && hasAccessToAnyAt(securityPoints, index);
    }

    /** Whether the patient's security points are checked (a user is signed in). */
    public static boolean enforcesSecurityPoints() {
        return getUser() != null;
    }

    /** Whether the signed-in user has the feature (a server feature tag). */
    public static boolean hasFeature(String featureTag) {
        epic.mychart.android.library.general.AuthenticateResponse user = getUser();
        // No user yields false; the tag must match exactly, since List.contains is case-sensitive.
        return user != null && user.getEnabledFeatures().contains(featureTag);
    }

    public static boolean isServerFeatureEnabled(String featureTag) {
        return hasFeature(featureTag);
    }

    public static boolean isFeatureAvailable(epic.mychart.android.library.general.AuthenticateResponse.Available2017Features feature) {
        return hasFeature2017(feature);
    }

    public static boolean isFeatureAvailable(epic.mychart.android.library.general.AuthenticateResponse.Available2018Features feature) {
        return hasFeature2018(feature);
    }

    public static void setValue(String key, Object value) {
        put(key, value);
    }

    public static void setCustomFeatures(List<CustomFeature> features) {
        setUpcomingApptLinks(features);
    }

    /** The indexes of the patients whose personalization (name, photo, colour) changed. */
    @SuppressWarnings("unchecked")
    public static java.util.HashSet<Integer> getChangedPatientIndexes() {
        Object indexes = get("keep_changedPatientIndexes");
        // Created lazily and stored under a KEEP_ key, so it survives patient switches. Callers
        // change the returned set directly.
        if (indexes == null) {
            indexes = new java.util.HashSet<Integer>();
            put("keep_changedPatientIndexes", indexes);
        }
        return (java.util.HashSet<Integer>) indexes;
    }

    public static Map<String, FlowsheetRowWithReadings> getRowsWithReadings(String accountId) {
        return getFullReadingsMap(accountId);
    }

    /** The access to the signed-in user's MyChart: its colours for the patients. */
    public static MyChartAccess getMyChartAccess() {
        return MyChartAccess.INSTANCE;
    }

    /** The signed-in user's MyChart as the patients' colours see it. */
    public static final class MyChartAccess {
        static final MyChartAccess INSTANCE = new MyChartAccess();

        private MyChartAccess() {
        }

        public ColorProvider getColorProvider() {
            return ColorProvider.INSTANCE;
        }
    }

    /** The colours of the patients (the proxy colours of the theme), by colour index. */
    public static final class ColorProvider {
        static final ColorProvider INSTANCE = new ColorProvider();

        private ColorProvider() {
        }

        /** The colour of the index, or 0 if the index has none. */
        public int getColorForIndex(android.content.Context context, int index) {
            // The TypedArray is recycled in the finally block, so it is released even when
            // getColor throws.
            android.content.res.TypedArray colors = ThemeUiUtil.getProxyColors(context);
            try {
                // An index outside the array gives 0. For example, with 4 colors, index 4 or -1
                // gives 0.
                return index >= 0 && index < colors.length() ? colors.getColor(index, 0) : 0;
            } finally {
                colors.recycle();
            }
        }

        public int getDefaultColor(android.content.Context context, Object person) {
            // Ignores the person and always uses the color at index 0.
            return getColorForIndex(context, 0);
        }

        /** The text colour readable on the index's colour, or 0 if the index has none. */
        public int getTextColorForIndex(android.content.Context context, int index) {
            int color = getColorForIndex(context, index);
            // A result of 0 is passed through without computing a contrasting text color.
            return color == 0 ? 0 : ThemeUiUtil.contrastingTextColor(color);
        }

        public int getDefaultTextColor(android.content.Context context, Object person) {
            // Unlike getTextColorForIndex, this computes a contrasting color even when the default
            // color is 0.
            return ThemeUiUtil.contrastingTextColor(getDefaultColor(context, person));
        }
    }

    /*--------------------------------------------------------------------------------------------*/

    public static String getPatientNickname(int index) {
        return getPatientNicknameAt(index);
    }
}
