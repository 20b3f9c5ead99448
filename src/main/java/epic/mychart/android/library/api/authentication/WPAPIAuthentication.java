package epic.mychart.android.library.api.authentication;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountDeviceManager;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.LoginActivity;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.ThisDeviceUtil;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Public entry point for login, logout and secondary-login checks. It holds only static state, so
 * one logout listener is shared by the whole process.
 */
public final class WPAPIAuthentication {

    private WPAPIAuthentication() {
        //no instance
    }

    /**
     * This is a public, non-final static field, so any caller can reassign it, and code reading it
     * sees the latest value.
     */
    public static int WP_RESULT_CONTINUE_LOGIN = 10000;

    /**
     * Host for a login started through this API.
     */
    public interface IWPOnLoginListener {
        /**
         * Activity context used for dialogs and such
         */
        @Deprecated Context getContext();

        /**
         * Method to start an activity for result
         *
         * @param intent the Intent to start
         * @param requestCode the request code
         */
        void startActivityForResult(Intent intent, int requestCode);

        /**
         * Called on Activity:onActivityResult(requestCode, resultCode, data)
         *
         * @param requestCode the requestCode passed into {@link IWPOnLoginListener#startActivityForResult(Intent, int)}
         * @param resultCode the resultCode from the start activity
         * @param data the result Intent from the started activity
         */
        void onActivityResult(int requestCode, int resultCode, Intent data);

        /**
         * Fragment used to start an activity for result
         */
        Fragment getFragment();

        /**
         * Activity context used for dialogs and such
         */
        FragmentActivity getFragmentActivity();
    }

    /**
     * Listener for the logout process
     */
    public interface IWPOnLogoutListener {
        /**
         * Called when logout starts.
         *
         * @param activity the application activity
         */
        void onLogoutStarted(Activity activity);

        /**
         * This is called after logout is complete.
         *
         * @param activity the application activity
         */
        void onLogoutFinished(Activity activity);

        /**
         * @return true if you are using a custom UI
         */
        boolean shouldUseCustomUI();

        /**
         * Called when the logout UI can be dismissed.
         *
         * @see WPAPIAuthentication#logout(Activity)
         */
        void canDismissUI();
    }


    /**
     * The result from the login activity
     */
    public enum WPLoginResult {
        /**
         * Each constant supplies its own error message. Most delegate to the matching
         * AuthenticationService.LoginResult; the secondary-login ones build their text from local
         * resources instead.
         */
        SUCCESS() {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.Success.getErrorMessage(context);
            }
        },
        FAILED() {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.Failed.getErrorMessage(context);
            }
        },
        USER_CANCELED() {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.UserCanceled.getErrorMessage(context);
            }
        },
        PASSWORD_EXPIRED() {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.PasswordExpired.getErrorMessage(context);
            }
        },
        ACCOUNT_INACTIVE() {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.LoginInactive.getErrorMessage(context);
            }
        },
        ACCOUNT_DELETED() {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.LoginDeleted.getErrorMessage(context);
            }
        },
        ACCOUNT_EXPIRED() {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.LoginExpired.getErrorMessage(context);
            }
        },
        MAX_ATTEMPTS_EXCEEDED() {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.MaxAttemptsExceeded.getErrorMessage(context);
            }
        },
        APP_VERSION_TOO_LOW() {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.AppVersionTooLow.getErrorMessage(context);
            }
        },
        PROXY_ONLY() {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.ProxyOnly.getErrorMessage(context);
            }
        },
        SERVER_ERROR() {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.LoginServerError.getErrorMessage(context);
            }
        },
        READ_ONLY_SERVER() {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.ReadOnlyServer.getErrorMessage(context);
            }
        },
        NO_PATIENT_ACCESS() {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.NoPatientAccess.getErrorMessage(context);
            }
        },
        SECURITY_EXCEPTION() {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.SecurityException.getErrorMessage(context);
            }
        },
        PATIENTS_LOAD_FAILED() {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.PatientsLoadFailed.getErrorMessage(context);
            }
        },
        TERMS_CONDITIONS_DECLINED() {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.TermsConditionsDeclined.getErrorMessage(context);
            }
        },
        TERMS_CONDITIONS_LOAD_FAILED() {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.TermsConditionsLoadFailed.getErrorMessage(context);
            }
        },
        SECONDARY_LOGIN_INVALID_AUTH_TOKEN() {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.SecondaryLoginInvalidAuthToken.getErrorMessage(context);
            }
        },
        SECONDARY_LOGIN_PASSWORD_CHANGE() {
            @Override
            public String getErrorMessage(Context context) {
                return AuthenticationService.LoginResult.SecondaryLoginPasswordChanged.getErrorMessage(context);
            }
        },
        SECONDARY_LOGIN_WRONG_PASSCODE() {
            @Override
            public String getErrorMessage(Context context) {
                // five passcode attempts are allowed
                int attemptsRemaining = 5 - ThisDeviceUtil.getPasscodeAttempts(CustomStrings.getOrganizationKey());
                // Exactly one remaining attempt gets a dedicated message rather than the counted
                // one.
                if (attemptsRemaining == 1) {
                    return context.getString(R.string.wp_login_alert_passcode_wrong_can_try);
                } else {
                    return context.getString(R.string.wp_login_wrongpasscode_attempts_remaining, String.valueOf(attemptsRemaining));
                }
            }
        },
        SECONDARY_LOGIN_PASSCODE_NOT_SET() {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alert_passcode_wrong_no_try);
            }
        },
        SECONDARY_LOGIN_BIOMETRIC_FAILED() {
            @Override
            public String getErrorMessage(Context context) {
                // A failed biometric attempt produces no error text, so callers that show this
                // message should expect an empty string.
                return "";
            }
        },
        SECONDARY_LOGIN_BIOMETRIC_NOT_AVAILABLE() {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alert_disabled_error);
            }
        },
        SECONDARY_LOGIN_PASSWORD_EXPIRED() {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alertpasswordexpired_secondarylogin,
                        MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
            }
        },
        MAX_ATTEMPTS_EXCEEDED_CAN_RESET_PASSWORD() {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_max_attempts_exceeded_canresetpassword);
            }
        },
        MAX_ATTEMPTS_EXCEEDED_CANNOT_RESET_PASSWORD() {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_max_attempts_exceeded_cannotresetpassword, MyChartManager.getLoginPasswordLabel());
            }
        },
        INCORRECT_PASSWORD_CANNOT_RESET_PASSWORD() {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_wrong_password_cannotresetpassword, MyChartManager.getLoginIdLabel(), MyChartManager.getLoginPasswordLabel());
            }
        },
        SERVER_OVERLOAD() {
            @Override
            public String getErrorMessage(Context context) {
                return context.getString(R.string.wp_login_alert_server_overload);
            }
        };

        /**
         * Maps service results onto the public enum. Several service values share one public
         * value: LibraryExpired reports as USER_CANCELED, and the three device or token failures
         * report as SECONDARY_LOGIN_INVALID_AUTH_TOKEN.
         */
        static WPLoginResult getLoginResult(AuthenticationService.LoginResult loginResult) {
            switch (loginResult) {
                case Success:
                    return SUCCESS;
                case Failed:
                    return FAILED;
                case PasswordExpired:
                    return PASSWORD_EXPIRED;
                case LoginInactive:
                    return ACCOUNT_INACTIVE;
                case LoginDeleted:
                    return ACCOUNT_DELETED;
                case LoginExpired:
                    return ACCOUNT_EXPIRED;
                case MaxAttemptsExceeded:
                    return MAX_ATTEMPTS_EXCEEDED;
                case ProxyOnly:
                    return PROXY_ONLY;
                case AppVersionTooLow:
                    return APP_VERSION_TOO_LOW;
                case ReadOnlyServer:
                    return READ_ONLY_SERVER;
                case NoPatientAccess:
                    return NO_PATIENT_ACCESS;
                case SecurityException:
                    return SECURITY_EXCEPTION;
                // LibraryExpired deliberately falls through, so callers see it as a user cancel.
                case LibraryExpired:
                case UserCanceled:
                    return USER_CANCELED;
                case PatientsLoadFailed:
                    return PATIENTS_LOAD_FAILED;
                case TermsConditionsDeclined:
                    return TERMS_CONDITIONS_DECLINED;
                case TermsConditionsLoadFailed:
                    return TERMS_CONDITIONS_LOAD_FAILED;
                case SecondaryLoginPasswordChanged:
                    return SECONDARY_LOGIN_PASSWORD_CHANGE;
                case SecondaryLoginDeviceInActive:
                case SecondaryLoginDeviceNotFound:
                case SecondaryLoginInvalidAuthToken:
                    return SECONDARY_LOGIN_INVALID_AUTH_TOKEN;
                case SecondaryLoginPasswordExpired:
                    return SECONDARY_LOGIN_PASSWORD_EXPIRED;
                case SecondaryLoginIncorrectPasscode:
                    return SECONDARY_LOGIN_WRONG_PASSCODE;
                case SecondaryLoginIncorrectPasscodeDisabled:
                    return SECONDARY_LOGIN_PASSCODE_NOT_SET;
                case SecondaryLoginIncorrectBiometric:
                    return SECONDARY_LOGIN_BIOMETRIC_FAILED;
                case SecondaryLoginIncorrectBiometricDisabled:
                    return SECONDARY_LOGIN_BIOMETRIC_NOT_AVAILABLE;
                case MaxAttemptsExceededCanResetPassword:
                    return MAX_ATTEMPTS_EXCEEDED_CAN_RESET_PASSWORD;
                case MaxAttemptsExceededCannotResetPassword:
                    return MAX_ATTEMPTS_EXCEEDED_CANNOT_RESET_PASSWORD;
                case IncorrectPasswordCannotResetPassword:
                    return INCORRECT_PASSWORD_CANNOT_RESET_PASSWORD;
                case ServerOverload:
                    return SERVER_OVERLOAD;
                // Any service result not listed here, including values added later, is reported as
                // SERVER_ERROR. A new service value therefore needs its own case to be
                // distinguishable.
                default:
                    return SERVER_ERROR;
            }
        }

        /**
         * Get the error message for the login result.
         *
         * @param context Context to get error message from resources.
         * @return The error message.
         */
        public abstract String getErrorMessage(Context context);
    }


    /**
     * Only one listener is held at a time. Setting a new one replaces the previous listener.
     */
    private static IWPOnLogoutListener logoutListener;

    /**
     * Adapts the public listener to the service's LoginHost by forwarding each call unchanged. The
     * listener is captured, so it must stay valid for as long as the login runs.
     */
    private static AuthenticationService.LoginHost toServiceCallback(final IWPOnLoginListener listener) {
        return new AuthenticationService.LoginHost() {
            @Override
            public Context getContext() {
                return listener.getContext();
            }

            @Override
            public Fragment getFragment() {
                return listener.getFragment();
            }

            @Override
            public FragmentActivity getFragmentActivity() {
                return listener.getFragmentActivity();
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                listener.onActivityResult(requestCode, resultCode, data);
            }

            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
                listener.startActivityForResult(intent, requestCode);
            }
        };
    }

    /**
     * Create an intent to start the login Activity.
     *
     * @return An intent used to start login Activity.
     */
    public static Intent makeLoginIntent(Context context) {
        // If an Authentication component API is registered, its login class takes precedence.
        // LoginActivity is used only when none is registered.
        IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if (authenticationComponentAPI != null) {
            return new Intent(context, authenticationComponentAPI.getClassForLogin());
        } else {
            return new Intent(context, LoginActivity.class);
        }
    }

    /**
     * Get the result from a login attempt.
     *
     * @param data The result data intent.
     * @return The login result.
     */
    public static WPLoginResult getLoginResult(Intent data) {
        // Converts the raw service result carried in the returned Intent into the public enum.
        return WPLoginResult.getLoginResult(AuthenticationService.getLoginResultFromIntent(data));
    }

    /**
     * The most recently set {@link IWPOnLogoutListener}
     *
     * @return Returns the most recently set <code>IWPOnLogoutListener</code>, otherwise <code>null</code>
     */
    public static IWPOnLogoutListener getOnLogoutListener() {
        return logoutListener;
    }

    /**
     * Starts the logout.
     *
     * @param activity context used to end sessions
     */
    public static void logout(Activity activity) {
        // Both flags are passed as false for every logout started through this API.
        SessionUtil.logout(activity, false, false);
    }

    /**
     * @return true if logout is complete
     */
    public static boolean isSAMLLogoutComplete() {
        return SessionUtil.isSamlLogoutComplete();
    }

    /**
     * Set the application listener for the logout process.
     *
     * @param listener the IWPOnLogoutListener implementation.
     */
    public static void setOnLogoutListener(IWPOnLogoutListener listener) {
        // Overwrites any earlier listener without notifying it.
        logoutListener = listener;
    }

    /**
     * Remove the listener if it's not needed.
     */
    public static void removeOnLogoutListener() {
        logoutListener = null;
    }

    /**
     * Get the username for secondary login. Secondary logins include biometric and passcode. This will
     * decrypt the username and return it. This will return an empty string if neither passcode nor
     * biometric are enabled.
     * Note, that these checks use the WebServer.getBrandedInstance.
     *
     * @param context Context used querying the webserver for passcode and biometric enabled.
     * @return The username if secondary login is enabled with either passcode or biometric, or an empty string.
     */
    public static String getUsernameForSecondaryLogin(Context context) {
        // The branded server is fetched once here, but the two enablement checks below each fetch
        // it again.
        WebServer webServer = WebServer.getBrandedInstance(context);
        String usernameForSecondaryLogin = "";
        // Decryption is attempted only when passcode or biometric login is enabled; otherwise the
        // empty string is returned.
        if (isPasscodeEnabled(context) || isBiometricEnabled(context)) {
            usernameForSecondaryLogin = ThisDeviceUtil.getDecryptedUsername(webServer.getEncryptedUsername());
        }
        return usernameForSecondaryLogin;
    }

    /**
     * Check to see if secondary login with biometric is enabled.
     * Note, that these checks use the WebServer.getBrandedInstance.
     *
     * @param context Context used for checking if the device supports biometric.
     * @return true if secondary login with biometric is enabled.
     */
    public static boolean isBiometricEnabled(Context context) {
        // Biometric use depends on both the device context and the branded server's settings.
        return AccountDeviceManager.canUseBiometricLogin(context, WebServer.getBrandedInstance(context));
    }

    /**
     * Check to see if secondary login with passcode is enabled. This check uses the
     * WebServer.getBrandedInstance.
     *
     * @return true if secondary login with passcode is enabled.
     */
    public static boolean isPasscodeEnabled(Context context) {
        // Passcode login counts as enabled when cached credentials can be used for the branded
        // server.
        return AccountDeviceManager.canUseCachedCredentials(WebServer.getBrandedInstance(context));
    }

    /**
     * Start a login with credentials.
     *
     * @param callback     Callback to call.
     * @param credentials1 First credential used to login.
     * @param credentials2 Second credential used to login.
     * @param requestCode  Standard Android start activity for result request code
     */
    public static AsyncTask login(IWPOnLoginListener callback, String credentials1, String credentials2, int requestCode) {
        // Passing true marks this as a credential login. loginWithToken calls the same method with
        // false.
        return AuthenticationService.loginWithCredentials(toServiceCallback(callback), credentials1, credentials2, true, requestCode);
    }

    /**
     * Start a secondary login with passcode.
     *
     * @param listener Callback to call.
     * @param passcode Passcode to be used to login.
     */
    public static AsyncTask loginWithPasscode(IWPOnLoginListener listener, String passcode, int requestCode) {
        // Returns the service's task so the caller can track or cancel it.
        return AuthenticationService.loginWithPasscode(toServiceCallback(listener), passcode, requestCode);
    }

    /**
     * Start a secondary login with biometric.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void loginWithBiometric(IWPOnLoginListener callback, int requestCode) {
        AuthenticationService.loginWithBiometric(toServiceCallback(callback), requestCode);
    }

    /**
     * Start a secondary login with passed in token.
     *
     * @param credentials2 This is your token
     * @param requestCode  Standard Android start activity for result request code
     */
    public static AsyncTask loginWithToken(IWPOnLoginListener callback, String credentials1, String credentials2, int requestCode) {
        // Uses the same service call as login, but the flag is false, which selects token
        // handling.
        return AuthenticationService.loginWithCredentials(toServiceCallback(callback), credentials1, credentials2, false, requestCode);
    }
}
