package epic.mychart.android.library.accountsettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.pushnotifications.RegistrationIntentService;
import epic.mychart.android.library.utilities.BrandingUtil;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DeviceStorage;
import epic.mychart.android.library.utilities.SessionManager;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlParser;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;

/**
 * An API utility class which handles activities related to account device and preferences management.
 */
public final class AccountDeviceManager {

    /**
     * An interface representing a callback that notifies listeners of the result of password-based secondary account device
     * request.
     */
    public interface DeviceAddCallback {

        /**
         * Called by the AccountDeviceManager when the add device request returned a response.
         *
         * @param response The data response/results from the server
         */
        void onDeviceAdded(@NonNull String response);

        /**
         * Called by the AccountDeviceManager when the network or server threw an error.
         *
         * @param error The error returned in the response.
         */
        void onError(@NonNull ServerResponse error);
    }

    /**
     * An interface representing a callback that notifies listeners of the result of a request for a list of secondary accounts
     * devices.
     */
    public interface DeviceListCallback {

        /**
         * Called by the AccountDeviceManager when the get all device operation was successful.
         *
         * @param response The server list result from the server
         */
        void onDeviceLoaded(@NonNull ServerListResult<Device> response);

        /**
         * Called by the AccountDeviceManager when the network or server threw an error.
         *
         * @param error The error returned in the response.
         */
        void onDeviceNotLoaded(@NonNull ServerResponse error);
    }

    /**
     * An interface representing a callback that notifies listeners of the result of a request for retrieving a user's preferences.
     */
    public interface PreferencesCallback {
        void onPreferencesLoaded(@Nullable GetPatientPreferencesResponse response);
        void onError(@NonNull ServerResponse error);
    }


    /**
     * An interface representing a callback that notifies listeners of the result of a request to save a device.
     */
    public interface DeviceSaveCallback {
        /**
         * Called by the AccountDeviceManager when the device was successfully saved.
         */
        void onSave();

        void onFailSave();
        /**
         * Called by the AccountDeviceManager when the network or server threw an error.
         *
         * @param error The error returned in the response.
         */
        void OnServerError(@NonNull ServerResponse error);
    }

    /**
     * An interface representing a callback that notifies listeners of the result of a request to submit a preferences review alert.
     */
    public interface ReviewAlertCallback {
        void onReviewSaved(boolean hasMismatchEmail, boolean hasMismatchedPhone, boolean phoneVerificationDisabled);
        void onReviewRejected(boolean phoneValid);
        void onError(@NonNull ServerResponse error);
    }

    /**
     * An interface representing an object that listens for the UI event : Google Play services not found
     */
    public interface PlayServicesListener {
        /**
         * Called by registerForPush when Google Play services are not available on the device.
         */
        void onPlayServicesNotFound();
    }

    /**
     * Adds a password based device to secondary accounts.
     *
     * @param username User's username to perform the operation with
     * @param password User's password to perform the operation with
     * @param device Device object containing properties that configure this devices setings
     * @param callback The callback used to notify listeners of the result of this request.
     */
    public static void addDevice(@NonNull final String username, @NonNull final String password, @NonNull final Device device,
            @Nullable final DeviceAddCallback callback) {
        // The SSO username is read once on the calling thread, before the request is sent, so a
        // session change mid-request cannot alter it; a null or empty value is sent as an empty
        // element rather than omitted.
        String userId = SessionManager.getCurrentUser().getSsoUsername();
        if (StringUtil.isNullOrEmpty(userId)) {
            userId = "";
        }
        final String ssoUsernameForCache = userId;

        final Callback<String> callbackInternal = new Callback<String>() {
            @Override
            public void onError(ServerResponse error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }

            @Override
            public void onSuccess(String response) {
                if (callback != null) {
                    callback.onDeviceAdded(response);
                }
            }
        };

        CustomAsyncTask myTask = new CustomAsyncTask(callbackInternal);
        myTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2015_Service);

        try {
            myTask.postWithTimeout("auth/device/add", buildAddDeviceRequest(username, password, device, ssoUsernameForCache), -1);
        } catch (IOException ex) {
            if (callback != null) {
                callback.onError(new ServerResponse(ex));
            }
        }
    }

    /**
     * Retrieves the object containing the preferences of our user.
     *
     * @param callback The callback used to notify listeners of the result of this request.
     */
    public static AsyncTask getPatientPreferences(final @NonNull PreferencesCallback callback) {
        final Callback <String> callbackInternal = new Callback<String>() {
            @Override
            public void onError(ServerResponse error) throws Throwable {
                callback.onError(error);
            }

            @Override
            public void onSuccess(String response) throws Throwable {
                if (callback != null) {
                    // The parsed response may be null, which is why onPreferencesLoaded accepts a
                    // nullable value.
                    GetPatientPreferencesResponse patientPreferencesResponse = XmlParser.parse(
                            response,
                            "GetPrefsResponse",
                            GetPatientPreferencesResponse.class);
                    callback.onPreferencesLoaded(patientPreferencesResponse);
                }
            }
        };

        CustomAsyncTask myTask = new CustomAsyncTask(callbackInternal);
        myTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);

        // The returned task lets the caller keep a handle on the in-flight request.
        myTask.getWithTimeout("preferences/getPatientPreferences", -1);
        return myTask;
    }

    /**
     * Saves the given device.
     *
     * @param device The device properties to save.
     * @param suppressDeviceCreation Value sent to the server as SuppressDeviceCreation
     * @param callback The callback used to notify listeners of the result of this request.
     */
    public static void saveDevice(@NonNull final Device device, final boolean suppressDeviceCreation, @Nullable final DeviceSaveCallback callback) {
        final Callback <String> callbackInternal = new Callback<String>() {
            @Override
            public void onError(ServerResponse error) {
                if (callback != null) {
                    callback.OnServerError(error);
                }
            }

            @Override
            public void onSuccess(String response) {
                if (callback != null) {
                    // Success is judged by a raw substring match on the response text, not by
                    // parsing it; any body lacking ">true</success>", including a null or empty
                    // one, is treated as a failed save.
                    if (StringUtil.nullToEmpty(response).contains(">true</success>")) {
                        callback.onSave();
                    } else {
                        callback.onFailSave();
                    }
                }
            }
        };

        CustomAsyncTask myTask = new CustomAsyncTask(callbackInternal);
        myTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);

        try {
            myTask.postWithTimeout("auth/device/save", buildSaveDeviceRequest(device, suppressDeviceCreation), -1);
        } catch (IOException ex) {
            if (callback != null) {
                callback.OnServerError(new ServerResponse(ex));
            }
        }
    }

    /**
     * Invokes a request to submit a preferences review alert,
     * which allows us to know when User has submitted new contact information
     *
     * @param email The email address to submit
     * @param phone The phone number to submit
     * @param callback The callback used to notify listeners of the result of this request.
     */
    public static AsyncTask savePreferencesReview(String email, String phone, final @NonNull ReviewAlertCallback callback) {
        final Callback<String> callbackInternal = new Callback<String>() {
            @Override
            public void onError(ServerResponse error) throws Throwable {
                callback.onError(error);
            }

            @Override
            public void onSuccess(String response) throws Throwable {
                if (callback != null) {
                    SaveNotificationPreferencesResponse returnedValue = XmlParser.parse(
                            response,
                            "PreferencesReviewAlertResponse",
                            SaveNotificationPreferencesResponse.class);
                    // A false success flag routes to onReviewRejected, which reports only whether
                    // the phone was valid; the mismatch flags are not passed on.
                    if (returnedValue.getSuccess()) {
                        // success case
                        callback.onReviewSaved(returnedValue.getHasMismatchedEmail(),returnedValue.getHasMismatchedPhone(),returnedValue.getContactVerificationDisabled());
                    } else {
                        callback.onReviewRejected(returnedValue.getPhoneValid());
                    }
                }
            }
        };

        CustomAsyncTask myTask = new CustomAsyncTask(callbackInternal);
        myTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);

        // If building the body throws, the callback gets onError and the method returns null
        // instead of a task, so callers must handle a null return.
        try {
            myTask.postWithTimeout("preferences/savePreferencesReview", buildPreferencesReviewRequest(email, phone), -1);
            return myTask;
        } catch (IOException ex) {
            if (callback != null) {
                callback.onError(new ServerResponse(ex));
            }
        }
        return null;
    }

    /**
     * Returns true if secondary login without password feature is enabled.
     *
     * @return True if secondary login without password feature is enabled.
     */
    public static boolean isSecondaryLoginWithoutPasswordEnabled() {
        return SessionManager.isFeatureAvailable2018(AuthenticateResponse.Available2018Features.ENABLE_SECONDARY_LOGIN_WITHOUT_PASSWORD);
    }

    /**
     * Checks if the device has Google Play services installed.
     *
     * @param context The Context to use.
     * @param showDialog Flag to show an error dialog to the user.
     * @return True if Play services is available, false if not and false if there is a Play services error.
     */
    public static boolean checkPlayServices(Context context, boolean showDialog) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            // The dialog is shown only when the error can be resolved by the user, the caller
            // asked for it, and the context is an Activity, since the dialog needs one to attach
            // to.
            if (googleApiAvailability.isUserResolvableError(resultCode)
                    && showDialog
                    && context instanceof Activity) {
                // 9000 is the request code passed to the dialog for any result it returns to the
                // Activity.
                googleApiAvailability.getErrorDialog((Activity) context, resultCode, 9000)
                        .show();
            }
            return false;
        }
        return true;
    }

    /**
     * Defers the FCM push notification registration to a background service if push notifications are enabled.
     *
     * @param context     The Context to use.
     * @param showDialog  Whether to show an error dialog to user if Google Play services are unavailable.
     * @param listener    The listener to use if the device doesn't have GMS installed.
     */
    public static void registerForPush(@NonNull Context context,
                                       boolean showDialog,
                                       @Nullable PlayServicesListener listener) {
        // Registration is skipped entirely unless the server reports the push feature, so no
        // sender ID is stored in that case.
        if (!isPushNotificationsAvailable()) {
            // Push Notifications are NOT supported, do not attempt to register for push.
            return;
        }
        String fcmSenderId;
        if(BrandingUtil.isBrandedApp(context)){
            fcmSenderId = context.getString(R.string.Branding_FCM_Project_ID);
        }else{
            // Non-branded builds use this literal as the sender ID; it is not empty, so the check
            // below does not stop them.
            fcmSenderId = "YOUR_FCM_SENDER_ID";
        }
        // An empty branded resource value stops registration before anything is stored on the
        // device.
        if (StringUtil.isNullOrEmpty(fcmSenderId)) {
            // No FCM Sender ID is provided, don't attempt to register.
            return;
        }
        // Remember the sender ID on the device.
        DeviceStorage.getDevice().setSenderId(fcmSenderId);
        // The sender ID is already saved even when Play services turn out to be missing; only the
        // background registration work is skipped.
        if (checkPlayServices(context, showDialog)) {
            Intent intent = new Intent(context, RegistrationIntentService.class);
            RegistrationIntentService.enqueueWork(context, intent);
        } else {
            if (listener != null) {
                listener.onPlayServicesNotFound();
            }
        }
    }

    /**
     * Returns true if any of the global settings features are available
     */
    public static boolean isDeviceSettingsAvailable() {
        // Settings are offered even to logged-out users, since the last term is true whenever no
        // session exists.
        return SessionManager.isPasswordChangeAllowed() || isPushNotificationsAvailable() || isLoggedOut();
    }

    /**
     * Checks if a user can use their biometric credentials to gain access to their cached password or restricted access token.
     */
    public static boolean canUseBiometricLogin(Context context, WebServer webServer) {
        // All four conditions must hold; checking server support first avoids reading device
        // storage for servers that do not allow cached passwords.
        return !webServer.isCachedPasswordUnsupported() // the server supports a cached password
                && BiometricUtils.isBiometricAvailable(context) // biometric authentication is available for the device
                && DeviceStorage.isBiometricLoginEnabled(webServer.getIdentifier()) // the user originally used biometrics
                && !StringUtil.isNullOrEmpty(DeviceStorage.getCachedPassword(webServer.getIdentifier())); // the user has a cached password
    }

    /**
     * Checks if a user can use a cached password or restricted access token to login to their Health System instead of
     * using their password.
     *
     * @param webServer The user's health system.
     * @return true if cached credentials can be used for the health system.
     */
    public static boolean canUseCachedCredentials(WebServer webServer) {
        // Unlike biometric login this needs no biometric hardware, only the user's opt-in and a
        // non-empty cached password.
        return !webServer.isCachedPasswordUnsupported() // the server supports a cached password
                && DeviceStorage.isCachedCredentialsAllowed(webServer.getIdentifier()) // the user has allowed cached credentials
                && !StringUtil.isNullOrEmpty(DeviceStorage.getCachedPassword(webServer.getIdentifier())); // the user has a cached password
    }

    /**
     * Checks if the user has the ability to change their account password
     *
     * @return true if the PASSWORDCHANGE feature is available
     */
    public static boolean isPasswordChangeAvailable() {
        // Both the server feature and the per-person PASSWORDCHANGE property must be enabled.
        return SessionManager.isFeatureAvailable2017(AuthenticateResponse.Available2017Features.PASSWORD_SERVICES) &&
                SessionManager.isPropertyEnabled("PASSWORDCHANGE", SessionManager.getCurrentPerson());
    }

    public static boolean isPushNotificationsAvailable() {
        return SessionManager.isFeatureAvailable2016(AuthenticateResponse.Available2016Features.PUSH_NOTIFICATIONS);
    }

    /**
     * Returns whether or not the user is logged out of mychart
     */
    public static boolean isLoggedOut() {
        return !SessionManager.isLoggedIn();
    }

    /**
     * Checks if the user has the ability to change patient preferences
     *
     * @return true if the PATIENTPREFERENCES feature is available
     */
    public static boolean isPatientPreferencesAvailable() {
        // Both the server feature and the per-person PATIENTPREFERENCES property must be enabled.
        boolean isFeatureEnabled = SessionManager.isFeatureAvailable2016(AuthenticateResponse.Available2016Features.GET_PREFERENCES);
        boolean isPropertyEnabled = SessionManager.isPropertyEnabled("PATIENTPREFERENCES", SessionManager.getCurrentPerson());
        return (isFeatureEnabled && isPropertyEnabled);
    }

    public static void getDeviceList(final DeviceListCallback callback){
        final Callback<ServerListResult<Device>> callbackInternal = new Callback<ServerListResult<Device>>() {
            @Override
            public void onError(ServerResponse error) {
                if (callback != null) {
                    callback.onDeviceNotLoaded(error);
                }
            }

            @Override
            public void onSuccess(ServerListResult<Device> response) {
                if (callback != null) {
                    callback.onDeviceLoaded(response);
                }
            }
        };
        CustomAsyncTask myTask = new CustomAsyncTask(callbackInternal);
        myTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2015_Service);

        // The list request sends no body and parses each "Device" element into a Device object.
        myTask.getListWithTimeout("auth/device/list", null, Device.class, "Device", -1);
    }

    public static void removeAllDevices(final DeviceRemoveCallback callback) {
        final Callback<String> callbackInternal = new Callback<String>() {
            @Override
            public void onError(ServerResponse error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }

            @Override
            public void onSuccess(String response) {
                if (callback != null) {
                    // Same substring rule as saveDevice: only a body containing ">true</success>"
                    // counts as removed, and a null response is folded to empty and reported as a
                    // failure.
                    if (StringUtil.nullToEmpty(response).contains(">true</success>")) {
                        callback.onRemoved();
                    } else {
                        callback.onRemoveFailed();
                    }
                }
            }
        };

        CustomAsyncTask myTask = new CustomAsyncTask(callbackInternal);
        myTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2015_Service);

        myTask.getWithTimeout("auth/device/removeall", -1);
    }

    static void removeDevice(String deviceID, final String deviceAppID, final DeviceRemoveCallback callback) {
        final Callback<String> callbackInternal = new Callback<String>() {
            @Override
            public void onError(ServerResponse error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }

            @Override
            public void onSuccess(String response) {
                if (callback != null) {
                    // A null or empty body, or any body without ">true</success>", reports
                    // onRemoveFailed rather than onError, because the transport itself succeeded.
                    if (StringUtil.nullToEmpty(response).contains(">true</success>")) {
                        callback.onRemoved();
                    } else {
                        callback.onRemoveFailed();
                    }
                }
            }
        };

        CustomAsyncTask myTask = new CustomAsyncTask(callbackInternal);
        myTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2015_Service);

        try {
            myTask.postWithTimeout("auth/device/remove", buildRemoveDeviceRequest(deviceID, deviceAppID), -1);
        } catch (IOException ex) {
            if (callback != null) {
                callback.onError(new ServerResponse(ex));
            }
        }
    }

    private static String buildAddDeviceRequest(String username, String password, Device device, String ssoUsernameForCache) throws IOException {
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2015_Service);

        writer.startDocument();
        writer.startDefaultTag("AddDeviceRequest");
        {
            writer.writeElement("Username", username);
            writer.writeElement("Password", password);
            writer.startDefaultTag("Device");
            {
                writer.writeElement("Name", device.getName());
                writer.writeElement("ID", device.getId());
                writer.writeElement("Model", device.getDisplayModel());
                writer.writeElement("AppID", device.getAppId());
            }
            writer.endDefaultTag("Device");
            // Sent after the Device element; the element order here follows the structure the
            // request builder writes.
            writer.writeElement("SsoUsernameForCache", ssoUsernameForCache);
        }
        writer.endDefaultTag("AddDeviceRequest");
        writer.endDocument();

        return writer.toString();
    }

    private static String buildRemoveDeviceRequest(String deviceID, String deviceAppID) throws IOException {
        // The IDs inside DeviceIDs are written in this serialization-arrays namespace, while the
        // rest of the body uses the service namespace.
        final String nsArrays = "http://schemas.microsoft.com/2003/10/Serialization/Arrays";
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2015_Service);

        writer.startDocument();
        writer.startDefaultTag("RemoveDevicesRequest");
        {
            writer.startDefaultTag("DeviceIDs");
            // The same ID is sent twice, once in DeviceIDs and once in DeviceToDelete alongside
            // its app ID.
            writer.writeElementWithNamespace("string", deviceID, nsArrays, false);
            writer.endDefaultTag("DeviceIDs");

            writer.startDefaultTag("Devices");
            {
                writer.startDefaultTag("DeviceToDelete");
                writer.writeElement("ID", deviceID);
                writer.writeElement("AppID", deviceAppID);
                writer.endDefaultTag("DeviceToDelete");
            }
            writer.endDefaultTag("Devices");
        }
        writer.endDefaultTag("RemoveDevicesRequest");
        writer.endDocument();

        return writer.toString();
    }

    private static String buildSaveDeviceRequest(Device device,boolean suppressDeviceCreation) throws IOException {
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2016_Service);

        writer.startDocument();
        writer.startDefaultTag("SaveDeviceRequest");
        {
            writer.writeElement("ID", device.getId());
            writer.writeElement("AppID", device.getAppId());
            writer.writeElement("PNToken", device.getPnToken());
            writer.writeElement("DeviceName", device.getName());
            // The push status is sent as its integer code, for example a status of 1 becomes the
            // text "1".
            writer.writeElement("PNStatus", Integer.toString(device.getPnStatus().getPnStatus()));
            // Always written as false; no caller can mark a device as a development build.
            writer.writeElement("IsDevBuild", "false");
            writer.writeElement("OSVersion", device.getOsVersion());
            writer.writeElement("SenderID",device.getSenderId());
            // Written as the text "true" or "false".
            writer.writeElement("SuppressDeviceCreation",Boolean.toString(suppressDeviceCreation));
        }
        writer.endDefaultTag("SaveDeviceRequest");
        writer.endDocument();

        return writer.toString();
    }

    private static String buildPreferencesReviewRequest(String email, String phone) throws IOException {
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2016_Service);

        writer.startDocument();
        writer.startDefaultTag("PreferencesReviewAlertRequest");
        {
            writer.writeElement("Email", email);
            writer.writeElement("Phone", phone);
            // Both notification flags are always sent as false, whatever the user chose elsewhere.
            writer.writeElement("AllSMTPNotifications", Boolean.toString(false));
            writer.writeElement("AllSMSNotifications", Boolean.toString(false));
        }
        writer.endDefaultTag("PreferencesReviewAlertRequest");
        writer.endDocument();

        return writer.toString();
    }

    /**
     * Checks whether the device should register for push notifications.
     *
     * @return True if registration should be attempted. False if it should not.
     */
    public static boolean shouldRegisterForPush() {
        // Registration here is only attempted while logged out; a logged-in session returns false.
        if (!isLoggedOut()) {
            // User is logged in. No need to register.
            return false;
        }

        if (DeviceStorage.isRegisteredForPush(SessionManager.getCurrentAccountKey())) {
            // Have already registered for push (FCM) notifications. No need to re-register.
            return false;
        }

        // When cached or biometric login is active, registration is skipped, so this method
        // returns true only for a logged-out device that has not registered and has neither
        // quick-login mode on.
        if (DeviceStorage.isCachedLoginActive()  || DeviceStorage.isBiometricLoginActive()) {
            return false;
        }

        return true;
    }

    /**
     * An interface representing a callback that notifies listeners of the result of a request to remove the devices.
     */
    interface DeviceRemoveCallback {

        /**
         * Called by the AccountDeviceManager when the remove device operation was successful.
         */
        void onRemoved();

        /**
         * Called by the AccountDeviceManager when the network or server threw an error.
         *
         * @param error The error returned in the response.
         */
        void onError(@NonNull ServerResponse error);

        /**
         * Called by the AccountDeviceManager when the network was successful but the server could not remove the device.
         */
        void onRemoveFailed();
    }
}
