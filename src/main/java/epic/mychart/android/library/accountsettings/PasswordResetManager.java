package epic.mychart.android.library.accountsettings;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.authentication.AuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.ICreateRestrictedAccessTokenListener;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.RestrictedAccessTokenType;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.utilities.Callback;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DeviceStorage;
import epic.mychart.android.library.utilities.SessionManager;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlParser;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;

/**
 * An API utility class which handles activities related to account password management.
 */
public class PasswordResetManager {

    /**
     * An interface representing a callback that notifies listeners of the result of a request for changing a user's password.
     */
    public interface SetPasswordCallback {

        /**
         * Called by the PasswordResetManager when the request was successful.
         * @param response The data response/results from the server
         */
        void onPasswordSet(@NonNull PasswordResetResponse response);

        /**
         * Called by the PasswordResetManager when the network or server threw an error.
         * @param error The error returned in the response.
         */
        void onError(@NonNull ServerResponse error);
    }

    /**
     * An interface representing a callback that notifies listeners of the result of a request for resetting a user's password.
     */
    public interface ResetPasswordCallback {

        /**
         * Called by the PasswordResetManager when the request was successful.
         * @param response The data response/results from the server
         */
        void onPasswordReset(@NonNull PasswordResetResponse response);

        /**
         * Called by the PasswordResetManager when the network or server threw an error.
         * @param error The error returned in the response.
         */
        void onError(@NonNull ServerResponse error);
    }

    /**
     * Interface representing the result of the Covid restricted access token check.
     */
    interface RestrictedTokenCallback {

        /**
         * Called when the check for the device and token has succeeded.
         */
        void onSuccess();

        /**
         * Called when the device or token could not be added and a valid restricted access token couldn't be retrieved.
         */
        void onFailure();
    }

    /**
     * Sends the old and new password together to the 2017 service; a body-building failure is
     * reported through onError.
     */
    static void resetPassword(String oldPassword, String newPassword, final ResetPasswordCallback callback) {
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
                    PasswordResetResponse passwordResetResponse = XmlParser.parse(
                            response,
                            "SetPasswordResponse",
                            PasswordResetResponse.class);
                    callback.onPasswordReset(passwordResetResponse);
                }
            }
        };

        CustomAsyncTask myTask = new CustomAsyncTask(callbackInternal);
        myTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);

        try {
            myTask.postDefault("auth/ResetPassword", buildResetPasswordRequest(oldPassword, newPassword));
        } catch (IOException ex) {
            if (callback != null) {
                callback.onError(new ServerResponse(ex));
            }
        }
    }

    /**
     * Sets a password without the old one; failures of either kind arrive through onError.
     */
    static void setNewPassword(String newPassword, final SetPasswordCallback callback) {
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
                    PasswordResetResponse resetResponse = XmlParser.parse(
                            response,
                            "SetPasswordResponse",
                            PasswordResetResponse.class);
                    callback.onPasswordSet(resetResponse);
                }
            }
        };

        CustomAsyncTask task = new CustomAsyncTask(callbackInternal);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);

        try {
            task.postDefault("auth/SetNewPassword", buildSetNewPasswordRequest(newPassword));
        } catch (IOException ex) {
            if (callback != null) {
                callback.onError(new ServerResponse(ex));
            }
        }
    }

    /**
     * Before making the request to create the covid status restricted access token ensure that the device is
     * registered and the saved restricted access token is recreated if needed.
     * @param context The context.
     * @param user The user.
     * @param password The password.
     * @param callback Callback for when the restricted access token is ready to be created.
     */
    static void checkCovidStatus(final Context context, final String user, final String password, final RestrictedTokenCallback callback) {
        // checkCovidStatus needs the universal link domain for every token lookup; without it the
        // check fails immediately.
        if (SessionManager.getUniversalLinkInfo() == null) {
            // There is no universal link domain to perform the checks on.
            callback.onFailure();
            return;
        }

        IAuthenticationComponentAPI authApi = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Authentication, AuthenticationComponentAPI.class);
        String applinkDomain = SessionManager.getUniversalLinkInfo().getDomain();
        final boolean recreate;
        boolean canUseCachedTokenForUser;
        // A device is re-added only when the signing-in user matches the saved username,
        // case-insensitively, and cached or biometric login is active; otherwise no device
        // registration is attempted.
        final boolean addDevice = user.equalsIgnoreCase(DeviceStorage.getSavedUsername()) && (DeviceStorage.isCachedLoginActive() || DeviceStorage.isBiometricLoginActive());

        if(authApi != null && authApi.hasRestrictedAccessToken(RestrictedAccessTokenType.PreloginCovidStatus, applinkDomain)){
            IAuthenticationComponentAPI.IRestrictedAccessToken token = authApi.getRestrictedAccessToken(RestrictedAccessTokenType.PreloginCovidStatus);
            // The cached token can be reused only if it is still valid and belongs to this same
            // user, again compared ignoring case.
            canUseCachedTokenForUser = token.isValid() && token.getUserIdentifier().equalsIgnoreCase(user);

        }else{
            canUseCachedTokenForUser = false;
        }
        // Captured as a final copy so the anonymous add-device callback below can read it after
        // this method returns.
        recreate = canUseCachedTokenForUser;

        // Neither step is needed, so the caller proceeds at once without any network call.
        if (!addDevice && !canUseCachedTokenForUser) {
            // No need to add the device or recreate the restricted access token.
            callback.onSuccess();
            return;
        }

        if (addDevice) {
            AccountDeviceManager.addDevice(user, password, DeviceStorage.getDevice(), new AccountDeviceManager.DeviceAddCallback() {
                @Override
                public void onDeviceAdded(@NonNull String response) {
                    // An empty response is reported to the caller as a failure.
                    if (!StringUtil.isNullOrEmpty(response)) {
                        AddDeviceResponse deviceResponse = XmlParser.parse(response, "AddDeviceResponse", AddDeviceResponse.class);
                        if(deviceResponse.getStatus() == AddDeviceResponse.Status.ADD_DEVICE_SUCCEEDED) {
                            DeviceStorage.setDeviceKey(deviceResponse.getDeviceKey());
                            // The token is recreated only after the device key is stored, since
                            // the new token is requested on behalf of the newly registered device.
                            if(recreate){
                                recreateCovidToken(context, user, callback);
                            }else {
                                callback.onSuccess();
                            }
                        } else {
                            // Any status other than success clears both cached credentials and the
                            // device registration, so the device falls back to a full password
                            // login.
                            DeviceStorage.clearCachedCredentials(context);
                            DeviceStorage.clearDeviceRegistration(context);
                            callback.onFailure();
                        }
                    } else {
                        callback.onFailure();
                    }
                }

                @Override
                public void onError(@NonNull ServerResponse error) {
                    // Transport or server errors are handled like a rejected add: stored
                    // credentials and registration are cleared before reporting failure.
                    DeviceStorage.clearCachedCredentials(context);
                    DeviceStorage.clearDeviceRegistration(context);
                    callback.onFailure();
                }
            });
        } else {
            recreateCovidToken(context, user, callback);
        }
    }

    /**
     * Any recreation result reaches the caller through the given callback exactly once on each
     * path.
     */
    static void recreateCovidToken(final Context context, final String user, final RestrictedTokenCallback callback){
        IAuthenticationComponentAPI authApi = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if (context != null &&
                user != null &&
                authApi != null) {
            // With no token for this domain there is nothing to recreate, which counts as success
            // rather than failure.
            if (!authApi.hasRestrictedAccessToken(RestrictedAccessTokenType.PreloginCovidStatus, SessionManager.getUniversalLinkInfo().getDomain())) {
                callback.onSuccess();
                return;
            }
            final UserContext userContext = SessionManager.getUserContext();
            final ICreateRestrictedAccessTokenListener listener = new ICreateRestrictedAccessTokenListener() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }

                @Override
                public void onError(String errorCode) {
                    // On failure the stale token is removed so later checks do not treat it as
                    // reusable.
                    authApi.removeRestrictedAccessToken(
                            userContext,
                            RestrictedAccessTokenType.PreloginCovidStatus,
                            false);
                    callback.onFailure();
                }
            };
            authApi.recreateRestrictedAccessTokenIfNeeded(
                    context,
                    userContext,
                    RestrictedAccessTokenType.PreloginCovidStatus,
                    user,
                    listener);
        } else {
            // A missing context, user or authentication component is reported as failure without
            // contacting the server.
            callback.onFailure();
        }
    }

    private static String buildSetNewPasswordRequest(String newPassword) throws IOException {
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2017_Service);

        writer.startDocument();
        writer.startDefaultTag("SetNewPasswordRequest");
        {
            writer.writeElement("NewPassword", newPassword);
        }
        writer.endDefaultTag("SetNewPasswordRequest");
        writer.endDocument();

        return writer.toString();
    }

    private static String buildResetPasswordRequest(String oldPassword, String newPassword) throws IOException {
        XmlWriter writer = new XmlWriter(CustomAsyncTask.Namespace.MyChart_2017_Service);

        writer.startDocument();
        writer.startDefaultTag("ResetPasswordRequest");
        {
            writer.writeElement("OldPassword", oldPassword);
            writer.writeElement("NewPassword", newPassword);
        }
        writer.endDefaultTag("ResetPasswordRequest");
        writer.endDocument();

        return writer.toString();
    }
}
