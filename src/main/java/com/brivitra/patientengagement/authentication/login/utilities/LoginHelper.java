/*
 * Runs a login attempt from request to final outcome and announces each stage as a local
 * broadcast. A public login method records the attempt type, builds a LoginRequest and calls
 * performLogin, whose web-service callback hands the server response to handleLoginResponse; that
 * method either broadcasts LOGIN_ERROR with a LoginResultCode or enters completeLogin.
 * completeLogin runs the two-factor, expired-password, patient-access, terms and async-task steps
 * in that order. A step that must wait registers a one-shot receiver or web callback and returns
 * false, and that callback calls completeLogin again, where steps already marked done on the
 * AuthenticateResponse pass straight through. The static loginInProgress flag and the four static
 * receiver fields are shared by all of these calls, while other static helpers decode broadcast
 * intents, remember the last org id, classify tel/sms/mailto/FAQ links and format issue reports.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.MailTo;
import android.net.ParseException;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.AuthComponentLocator;
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.authentication.login.models.GetPatientAccessesResponse;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.authentication.login.models.PatientAccess;
import com.brivitra.patientengagement.authentication.login.models.entries.ImageEntry;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.LoginRequest;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.images.LocalImageDataSource;
import com.brivitra.patientengagement.core.model.ReportableIssue;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class LoginHelper {

    /**
     * Preferences file written by saveLastLoginOrgId and read by getLastLoginOrgId; both open it
     * in private mode under this same name, so the two names here must stay in step with each
     * other.
     */
    private static final String SHARED_PREFS_NAME = "LoginHelper_Prefs";
    private static final String SHARED_PREF_LAST_ORG_ID = "LastLoginOrgId";
    /**
     * Extra keys placed on login broadcasts by broadcastLoginEvent; listeners read them back
     * through getLoginEventCode, getOrgIdFromIntent and getLoginResultCode rather than by key.
     */
    public static final String extraKey_LoginEventCode = "LoginHelper.LoginEventCode";
    public static final String extraKey_OrgId = "LoginHelper.OrgId";
    public static final String extraKey_LoginResultCode = "LoginHelper.LoginResultCode";
    public static final String extraKey_ReportableIssue = "LoginHelper.ReportableIssue";
    /**
     * Action of every login broadcast. It is a non-final static, so a receiver must filter on the
     * value in effect when broadcastLoginEvent builds its intent.
     */
    public static String loginEventAction = "LoginHelper.LoginEventNotify";
    /**
     * Set by performLogin when a login starts; cleared by reportLoginErrorWithIssue on any
     * reported error and at the end of a successful completeLogin. While it is true, performLogin
     * rejects a new attempt.
     */
    private static boolean loginInProgress;

    /**
     * One pending receiver per waiting workflow. Each is unregistered before a new one replaces
     * it, so a repeated step leaves one registration, and each receiver unregisters and clears
     * itself when it fires.
     */
    private static BroadcastReceiver twoFactorReceiver, termsReceiver, passwordChangeReceiver, myChartRefReceiver;

    /**
     * This enum defines the EventCodes that will be returned from a broadcasted login event.
     */
    public enum LoginEventCode {
        /**
         * UNKNOWN's -1 is the default used when an intent lacks the event extra and the result of
         * fromInt for any int that matches no constant.
         */
        UNKNOWN(-1),
        START_LOGIN(1),
        LOGIN_ERROR(2),
        LOGIN_SUCCESS(3);

        /**
         * Integer sent in the broadcast extra; the constants carry distinct values, so fromInt
         * finds at most one match.
         */
        private final int _value;

        LoginEventCode(int value) {
            _value = value;
        }

        /**
         * Gets the enum value from an int, or UNKNOWN if the int is not found.
         */
        public static LoginEventCode fromInt(int value) {
            // Linear scan over all constants. Example: fromInt(3) returns LOGIN_SUCCESS, while
            // fromInt(0) matches nothing and falls through to UNKNOWN.
            for (LoginEventCode code : LoginEventCode.values()) {
                if (code._value == value) {
                    return code;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * This enum defines the Result Codes that can be returned from a login attempt.
     */
    public enum LoginResultCode {
        /**
         * Each result code pairs the integer sent in broadcasts with either a string resource id
         * for its message or an ErrorHandler that builds message and title from the Context and
         * the OrganizationLogin; a resource id of 0 means no message.
         */
        UNKNOWN(-1, 0),
        SUCCESS(1, 0),
        EXPIRED_TEST_LIBRARY(2, 0),
        WEBSERVICE_ERROR(3, R.string.wp_login_failed_general),
        GENERIC_ERROR(4, R.string.wp_login_failed_general),
        MAX_ATTEMPTS_EXCEEDED(5, R.string.wp_login_failed_maximum_attampts_exceeded_error),
        /**
         * Message is formatted with the username and password labels taken from the login, so the
         * text names the fields the user saw.
         */
        MAX_PASSWORD_RESET_TRIES_REACHED(6, new ErrorHandler() {
            @Override
            public String getMessage(Context context, OrganizationLogin login) {
                return context.getResources().getString(R.string.wp_login_failed_wrong_password_cannotresetpassword, login.getUsernameText(context), login.getPasswordText(context));
            }

            @Override
            public String getTitle(Context context, OrganizationLogin login) {
                // Title is taken from LoginResultMessages for this handler instead of a fixed
                // resource.
                return LoginResultMessages.getLoginResultMessage(this, context, login);
            }
        }),
        READ_ONLY_SERVER(7, R.string.wp_login_failed_readonly),
        PASSWORD_EXPIRED(8, R.string.wp_login_failed_password_expired),
        NO_PATIENT_ACCESS(9, R.string.wp_login_failed_no_access),
        TERMS_AND_CONDITION_FAILED(10, R.string.wp_login_failed_termsconditions),
        TWO_FACTOR_FAILED(11, R.string.wp_login_failed_general),
        PASSWORD_EXPIRED_FAILED(12, R.string.wp_login_failed_general),
        USERNAME_PASSWORD_FAILED(13, new ErrorHandler() {
            @Override
            public String getMessage(Context context, OrganizationLogin login) {
                return context.getResources().getString(R.string.wp_login_failed_username_password, login.getUsernameText(context), login.getPasswordText(context));
            }

            @Override
            public String getTitle(Context context, OrganizationLogin login) {
                return LoginResultMessages.getLoginResultMessage(this, context, login);
            }
        }),
        LOGIN_INACTIVE(14, R.string.wp_login_failed_login_inactive),
        LOGIN_DELETED(15, R.string.wp_login_failed_login_deleted_error),
        LOGIN_EXPIRED(16, R.string.wp_login_failed_login_expired_error),
        LOGIN_SERVER_ERROR(17, R.string.wp_generic_failed_servererror),
        PROXY_ONLY(18, R.string.wp_login_failed_proxy_account_only_error),
        /**
         * Message names the organization from the login's phonebook entry; title is a fixed
         * resource.
         */
        APP_VERSION_TOO_LOW(19, new ErrorHandler() {
            @Override
            public String getMessage(Context context, OrganizationLogin login) {
                return context.getResources().getString(R.string.wp_login_failed_customer_min_version_error, login.getPhonebookEntry().getName());
            }

            @Override
            public String getTitle(Context context, OrganizationLogin login) {
                return context.getResources().getString(R.string.wp_login_failed_phonebook_min_version_title);
            }
        }),
        /**
         * Message depends on how the last attempt was made: biometric and passcode attempts get
         * their own text, and any other attempt type gets the general failure text.
         */
        SECONDARY_LOGIN_INVALID_AUTH_TOKEN(20, new ErrorHandler() {
            @Override
            public String getMessage(Context context, OrganizationLogin login) {
                switch (login.getLastAttemptType()) {
                    case Biometric:
                        return context.getResources().getString(R.string.wp_login_failed_biometric_error);
                    case Passcode:
                        return context.getResources().getString(R.string.wp_login_failed_passcode_login_error);
                    default:
                        return context.getResources().getString(R.string.wp_login_failed_general);
                }
            }

            @Override
            public String getTitle(Context context, OrganizationLogin login) {
                return LoginResultMessages.getLoginResultMessage(this, context, login);
            }
        }),
        /**
         * Same attempt-type split as above, with the biometric and passcode messages formatted
         * with the username and password labels.
         */
        SECONDARY_LOGIN_PASSWORD_CHANGED(21, new ErrorHandler() {
            @Override
            public String getMessage(Context context, OrganizationLogin login) {
                switch (login.getLastAttemptType()) {
                    case Biometric:
                        return context.getResources().getString(R.string.wp_login_failed_password_changed_biometric, login.getUsernameText(context), login.getPasswordText(context));
                    case Passcode:
                        return context.getResources().getString(R.string.wp_login_failed_password_changed_passcode, login.getUsernameText(context), login.getPasswordText(context));
                    default:
                        return context.getResources().getString(R.string.wp_login_failed_general);
                }
            }

            @Override
            public String getTitle(Context context, OrganizationLogin login) {
                return LoginResultMessages.getLoginResultMessage(this, context, login);
            }
        }),
        MAX_PASSWORD_EXCEEDED_CAN_RESET(22, new ErrorHandler() {
            @Override
            public String getMessage(Context context, OrganizationLogin login) {
                return context.getResources().getString(R.string.wp_login_max_attempts_exceeded_can_reset_password, login.getPasswordText(context));
            }

            @Override
            public String getTitle(Context context, OrganizationLogin login) {
                return LoginResultMessages.getLoginResultMessage(this, context, login);
            }
        }),
        MAX_PASSWORD_EXCEEDED_CAN_NOT_RESET(23, new ErrorHandler() {
            @Override
            public String getMessage(Context context, OrganizationLogin login) {
                return context.getResources().getString(R.string.wp_login_max_attempts_exceeded_cannot_reset_password, login.getPasswordText(context));
            }

            @Override
            public String getTitle(Context context, OrganizationLogin login) {
                return LoginResultMessages.getLoginResultMessage(this, context, login);
            }
        }),
        /**
         * Both message and title come from fixed no-network resources, so this case needs no data
         * from the login.
         */
        NETWORK_NOT_AVAILABLE(24, new ErrorHandler() {
            @Override
            public String getMessage(Context context, OrganizationLogin login) {
                return context.getResources().getString(R.string.wp_login_no_network);
            }

            @Override
            public String getTitle(Context context, OrganizationLogin login) {
                return context.getResources().getString(R.string.wp_login_no_network_title);
            }
        }),
        /**
         * No handler and resource ids of 0, so getErrorMessage returns null and getErrorTitle
         * returns an empty string for a cancellation.
         */
        USER_CANCELED(25, null),
        /**
         * Its value stands apart from the 1 to 25 sequence, but fromInt compares values directly,
         * so fromInt(7007) still returns this constant.
         */
        MUST_USE_PASSWORD(7007, new ErrorHandler() {
            @Override
            public String getMessage(Context context, OrganizationLogin login) {
                return context.getResources().getString(R.string.wp_login_failed_secondary_login_password_expired, login.getUsernameText(context), login.getPasswordText(context));
            }

            @Override
            public String getTitle(Context context, OrganizationLogin login) {
                return LoginResultMessages.getLoginResultMessage(this, context, login);
            }
        });

        private final int _value;
        /**
         * Resource ids used only when _errorHandle is null; 0 stands for none.
         */
        private final int _errorMessage;
        private final int _errorTitle;
        private final ErrorHandler _errorHandle;

        /**
         * Supplies computed message and title text for result codes whose text needs runtime data
         * from the login.
         */
        interface ErrorHandler {
            String getMessage(Context context, OrganizationLogin organizationLogin);

            String getTitle(Context context, OrganizationLogin organizationLogin);
        }

        /**
         * Leaves both resource ids at 0, so getErrorMessage and getErrorTitle always go to the
         * handler (or return null and "" when the handler is null, as with USER_CANCELED).
         */
        LoginResultCode(int value, ErrorHandler errorHandler) {
            _value = value;
            _errorHandle = errorHandler;
            _errorMessage = 0;
            _errorTitle = 0;
        }

        /**
         * Title id is set to 0, so every constant built with this constructor reports an empty
         * title.
         */
        LoginResultCode(int value, int errorMessage) {
            _value = value;
            _errorHandle = null;
            _errorMessage = errorMessage;
            _errorTitle = 0;
        }

        LoginResultCode(int value, int errorMessage, int errorTitle) {
            _value = value;
            _errorHandle = null;
            _errorMessage = errorMessage;
            _errorTitle = errorTitle;
        }

        /**
         * Precedence is handler, then message resource, then null. Example: WEBSERVICE_ERROR
         * returns the general failure string, while SUCCESS (no handler, id 0) returns null.
         */
        public String getErrorMessage(Context context, OrganizationLogin login) {
            if (_errorHandle != null) {
                return _errorHandle.getMessage(context, login);
            } else if (_errorMessage != 0) {
                return context.getResources().getString(_errorMessage);
            }

            return null;
        }

        /**
         * Same precedence as getErrorMessage, but the fallback is an empty string rather than
         * null, so callers should test the title for blank rather than null.
         */
        public String getErrorTitle(Context context, OrganizationLogin login) {
            if (_errorHandle != null) {
                return _errorHandle.getTitle(context, login);
            } else if (_errorTitle != 0) {
                return context.getResources().getString(_errorTitle);
            }

            return "";

        }

        /**
         * Gets the enum value from an int, or UNKNOWN if the int is not found.
         */
        public static LoginResultCode fromInt(int value) {
            // Same scan as LoginEventCode.fromInt; an unmatched int such as 0 yields UNKNOWN.
            for (LoginResultCode code : LoginResultCode.values()) {
                if (code._value == value) {
                    return code;
                }
            }
            return UNKNOWN;
        }

        /**
         * Gets the LoginResultCode that corresponds to the given LoginStatus
         *
         * @param status The LoginStatus of the failed login attempt.
         * @return The LoginResultCode to report.
         */
        public static LoginResultCode getCodeForStatus(AuthenticateResponse.LoginStatus status) {
            // Maps a server LoginStatus to the code to broadcast. Several statuses collapse into
            // one code, and any status not listed becomes GENERIC_ERROR. A null status makes the
            // switch throw.
            LoginResultCode code;
            switch (status) {
                case Success:
                    code = SUCCESS;
                    break;
                case Failed:
                    code = USERNAME_PASSWORD_FAILED;
                    break;
                case PasswordExpired:
                    code = PASSWORD_EXPIRED;
                    break;
                case LoginExpired:
                    code = LOGIN_EXPIRED;
                    break;
                case LoginInactive:
                    code = LOGIN_INACTIVE;
                    break;
                case LoginDeleted:
                    code = LOGIN_DELETED;
                    break;
                case AppVersionTooLow:
                    code = APP_VERSION_TOO_LOW;
                    break;
                case MaxAttemptsExceeded:
                    code = MAX_ATTEMPTS_EXCEEDED;
                    break;
                case ProxyOnly:
                    code = PROXY_ONLY;
                    break;
                // All four secondary-login failures share one code, whose message is then chosen
                // by the last attempt type.
                case SecondaryLoginInvalidAuthToken:
                case SecondaryLoginDeviceInActive:
                case SecondaryLoginUnknownError:
                case SecondaryLoginDeviceNotFound:
                    code = SECONDARY_LOGIN_INVALID_AUTH_TOKEN;
                    break;
                case SecondaryLoginPasswordChanged:
                    code = SECONDARY_LOGIN_PASSWORD_CHANGED;
                    break;
                // These ten redirect, remote and server statuses are all reported to the user as a
                // server error.
                case RedirectToHome:
                case UnauthorizedWebsite:
                case LoginServerError:
                case RemoteAuthorizationFailed:
                case ReHomeOrMergeInProgress:
                case PointerMisMatch:
                case NonHomeAccess:
                case RemotelyAuthorized:
                case RemoteProxyLogin:
                case RemoteProxySelfLogin:
                    code = LOGIN_SERVER_ERROR;
                    break;
                default:
                    code = GENERIC_ERROR;
                    break;
            }
            return code;
        }
    }

    public static LoginResultCode getLoginResultCode(Intent intent) {
        // A missing extra and an unmatched int both give UNKNOWN; the explicit check skips the int
        // lookup when the key is absent.
        if (!intent.hasExtra(extraKey_LoginResultCode)) {
            return LoginResultCode.UNKNOWN;
        }
        int resultInt = intent.getIntExtra(
                extraKey_LoginResultCode,
                LoginResultCode.UNKNOWN._value);
        return LoginResultCode.fromInt(resultInt);
    }

    public static LoginEventCode getLoginEventCode(Intent intent) {
        // No presence check is needed: an absent extra defaults to -1, which fromInt maps to
        // UNKNOWN.
        int eventInt = intent.getIntExtra(extraKey_LoginEventCode, LoginEventCode.UNKNOWN._value);
        return LoginEventCode.fromInt(eventInt);
    }

    /**
     * Reads the last login orgId from the shared preferences for the device.
     */
    public static String getLastLoginOrgId(Context context) {
        // A null context yields null without opening preferences; null is also returned when no
        // org id has been saved yet.
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(SHARED_PREF_LAST_ORG_ID, null);
    }

    /**
     * Returns true when the login may continue past two-factor. Disabled and NotRequired pass; any
     * other known status passes only once isTwoFactorSuccessful is set, which the two-factor
     * receiver does before calling completeLogin again.
     */
    private static boolean runTwoFactorCheck(final AuthenticateResponse authResponse, final LoginRequest loginRequest) {
        boolean success;
        switch (authResponse.getTwoFactorStatus()) {
            case Disabled:
            case NotRequired:
                success = true;
                break;
            case Unknown:
                // An Unknown status combined with offered destinations is treated as an
                // inconsistent response: GENERIC_ERROR is reported and the chain stops.
                if (authResponse.getTwoFactorAllowedDestinations() != null) {
                    reportLoginError(LoginResultCode.GENERIC_ERROR, loginRequest);
                    success = false;
                    break;
                }

                success = true;
                break;
            default:
                if (authResponse.isTwoFactorSuccessful()) {
                    success = true;
                } else {
                    // EnrollmentRequired sends the user to enrollment; every other pending status
                    // goes straight to authentication with the allowed destinations.
                    boolean requiresEnrollment = authResponse.getTwoFactorStatus() == AuthenticateResponse.TwoFactorAuthenticationStatus.EnrollmentRequired;

                    // The reset flag is false on this path; returning false stops completeLogin
                    // until the workflow broadcasts its result.
                    startTwoFactorAuthentication(authResponse, requiresEnrollment, false, loginRequest);
                    success = false;
                }
                break;
        }
        return success;
    }

    /**
     * Last step before success. Returns true once the async login tasks are marked done; otherwise
     * it asks the hosting application to run them and waits for a local broadcast.
     */
    private static boolean runMyChartRefAsyncTasks(final AuthenticateResponse authResponse, final LoginRequest loginRequest) {
        // The receiver sets this flag before it calls completeLogin again, so the re-entry passes
        // through here.
        if (authResponse.isMyChartRefAsyncLoginDone()) {
            return true;
        }

        // The hosting application's tasks must answer with a local broadcast using this action and
        // a boolean "mychartRefTasksComplete" extra.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("mychartRefTasksFinished");
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivityContext());
        // Drops a receiver left from an earlier wait so one completion broadcast cannot run
        // completeLogin twice.
        if (myChartRefReceiver != null) {
            broadcastManager.unregisterReceiver(myChartRefReceiver);
        }

        myChartRefReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistering first makes the receiver one-shot even if the action is broadcast
                // again.
                broadcastManager.unregisterReceiver(this);

                // Clears the static field only if it still points to this receiver, so a newer
                // receiver registered meanwhile is kept.
                if (myChartRefReceiver == this) {
                    myChartRefReceiver = null;
                }

                // A missing extra counts as false and is reported as GENERIC_ERROR.
                if (intent.getBooleanExtra("mychartRefTasksComplete", false)) {
                    authResponse.setMyChartRefAsyncLoginDone(true);
                    completeLogin(authResponse, loginRequest);
                } else {
                    reportLoginError(LoginResultCode.GENERIC_ERROR, loginRequest);
                }
            }
        };

        // Registration happens before performAsyncLoginTasks is called, so a completion broadcast
        // sent while the tasks start is not missed.
        broadcastManager.registerReceiver(myChartRefReceiver, intentFilter);

        AuthComponentLocator.getHostingApplication().performAsyncLoginTasks(getActivityContext());
        return false;
    }

    /**
     * Terms step. DoNotShow passes at once; any other status passes only after the terms receiver
     * has set isTermsAndConditionsSuccessful; otherwise the hosting application's terms activity
     * is started and false is returned.
     */
    private static boolean runTermsAndConditionsWorkflow(final AuthenticateResponse authResponse, final LoginRequest loginRequest) {
        AuthenticateResponse.TermsStatus status = authResponse.getShowTerms();
        if (status != AuthenticateResponse.TermsStatus.DoNotShow) {
            if (authResponse.isTermsAndConditionsSuccessful()) {
                return true;
            }

            Intent intent = AuthComponentLocator.getHostingApplication().getTermsAndConditionsActivity(getActivityContext());
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("termsConditionsFinished");
            final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivityContext());
            if (termsReceiver != null) {
                broadcastManager.unregisterReceiver(termsReceiver);
            }
            termsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // One-shot, like the other workflow receivers: unregister first, then clear
                    // the static field only if it still refers to this instance.
                    broadcastManager.unregisterReceiver(this);

                    if (termsReceiver == this) {
                        termsReceiver = null;
                    }

                    // Success marks the terms done and re-enters completeLogin; a missing or false
                    // extra ends the login with TERMS_AND_CONDITION_FAILED.
                    if (intent.getBooleanExtra("termsConditionsWorkflowComplete", false)) {
                        authResponse.setTermsAndConditionsSuccessful(true);
                        completeLogin(authResponse, loginRequest);
                    } else {
                        reportLoginError(LoginResultCode.TERMS_AND_CONDITION_FAILED, loginRequest);
                    }
                }
            };

            broadcastManager.registerReceiver(termsReceiver, intentFilter);
            // NEW_TASK is required by Android when starting an activity from a non-Activity
            // context; setFlags replaces any flags the hosting application put on the intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivityContext().startActivity(intent);
        } else {
            return true;
        }

        return false;
    }

    /**
     * Only a PasswordExpired response where password change is available opens the change screen;
     * every other response passes. handleLoginResponse has already stopped PasswordExpired
     * responses without change support, so those do not reach this step.
     */
    private static boolean runPasswordExpiredWorkflow(final AuthenticateResponse authResponse, final LoginRequest loginRequest) {
        if (authResponse.getStatus() == AuthenticateResponse.LoginStatus.PasswordExpired && isPasswordChangeAvailable(authResponse)) {
            if (authResponse.isPasswordExpiredSuccessful()) {
                return true;
            }

            // One context is taken and used for the intent, the broadcast manager and
            // startActivity, so all three refer to the same component.
            final Context context = getActivityContext();
            Intent intent = AuthComponentLocator.getHostingApplication().getPasswordChangeExpireActivity(context);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("passwordChangeFinished");
            final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
            if (passwordChangeReceiver != null) {
                broadcastManager.unregisterReceiver(passwordChangeReceiver);
            }
            passwordChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receivedContext, Intent intent) {
                    broadcastManager.unregisterReceiver(this);

                    if (passwordChangeReceiver == this) {
                        passwordChangeReceiver = null;
                    }

                    // A completed change marks the response and re-enters completeLogin, which
                    // then moves on to patient access; failure or cancel ends the login with
                    // PASSWORD_EXPIRED_FAILED.
                    if (intent.getBooleanExtra("passwordChangeWorkflowComplete", false)) {
                        authResponse.setPasswordExpiredSuccessful(true);
                        completeLogin(authResponse, loginRequest);
                    } else {
                        reportLoginError(LoginResultCode.PASSWORD_EXPIRED_FAILED, loginRequest);
                    }
                }
            };

            broadcastManager.registerReceiver(passwordChangeReceiver, intentFilter);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            return true;
        }

        return false;
    }

    /**
     * Builds the list of patients this login may act for. A non-null list on the response means
     * this step already ran, so re-entry returns true. Example: a patient without the PROXYACCESS
     * feature gets a one-entry list and returns true at once; a non-patient without it ends with
     * NO_PATIENT_ACCESS.
     */
    private static boolean runPatientAccessWorkflow(final AuthenticateResponse authResponse, final LoginRequest loginRequest) {
        if (authResponse.getPatientAccesses() != null) {
            return true;
        }

        final List<PatientAccess> patientAccesses = new ArrayList<>();

        // The user's own record is added first, so it stays ahead of any proxy entries appended
        // later.
        if (authResponse.isPatient()) {
            PatientAccess patientAccess = new PatientAccess(authResponse);

            patientAccesses.add(patientAccess);
        }

        // With proxy access enabled the server is asked for further accesses, and this step
        // finishes asynchronously.
        if (authResponse.getFeatureInformation().getEnabledFeatures().contains("PROXYACCESS")) {
            OrganizationContext orgContext = ContextProvider.getInstance().getOrganizationContext();
            IPEOrganization org = orgContext.getOrganization();
            // The first user of the organization context is the one whose accesses are fetched.
            IPEUser user = orgContext.getUsers().get(0);

            UserContext userContext = ContextProvider.getInstance().getUserContext(org, user);

            PatientAccessesApiProvider.getPatientAccessesApi().getPatientAccesses(userContext)
                    .setCompleteListener(new OnWebServiceCompleteListener<GetPatientAccessesResponse>() {
                        @Override
                        public void onWebServiceComplete(GetPatientAccessesResponse response) {
                            // Server results are appended after the self entry, so the list is
                            // complete before the emptiness check.
                            patientAccesses.addAll(response);

                            // A patient with no proxy accesses still passes, because the self
                            // entry keeps the list non-empty.
                            if (patientAccesses.size() == 0) {
                                reportLoginError(LoginResultCode.NO_PATIENT_ACCESS, loginRequest);
                            } else {
                                // Storing a non-null list is what makes the re-entered
                                // completeLogin pass this step.
                                authResponse.setPatientAccesses(patientAccesses);

                                IAuthenticationComponentHostingApplication hostingApplication =
                                        AuthComponentLocator.getHostingApplication();
                                if(hostingApplication != null) {
                                    hostingApplication.onPatientsLoaded(patientAccesses);
                                }

                                // Re-entry repeats the two-factor and password steps, which pass
                                // because their success flags are already set.
                                completeLogin(authResponse, loginRequest);
                            }
                        }
                    }).setErrorListener(new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException error) {
                            reportLoginError(LoginResultCode.WEBSERVICE_ERROR, loginRequest);
                        }
                    }).run();
            // False here means waiting, not failure; the web callbacks finish the step.
            return false;
        } else if (patientAccesses.size() == 0) {
            reportLoginError(LoginResultCode.NO_PATIENT_ACCESS, loginRequest);
            return false;
        }

        // Synchronous path: the list is stored and the hosting application notified before
        // returning true, the same as the asynchronous path.
        authResponse.setPatientAccesses(patientAccesses);

        IAuthenticationComponentHostingApplication hostingApplication =
                AuthComponentLocator.getHostingApplication();
        if(hostingApplication != null) {
            hostingApplication.onPatientsLoaded(patientAccesses);
        }

        return true;
    }

    /**
     * Runs the post-authentication steps in a fixed order; each step either passes or takes over
     * and later calls this method again, so every step must recognize its own completed state from
     * the AuthenticateResponse.
     */
    private static void completeLogin(final AuthenticateResponse authResponse, final LoginRequest loginRequest) {
        if (!runTwoFactorCheck(authResponse, loginRequest)) {
            // This will go through the logic again to find us, so just return for now.
            return;
        }

        if (!runPasswordExpiredWorkflow(authResponse, loginRequest)) {
            // This will go through the logic again to find us, so just return for now.
            return;
        }

        if (!runPatientAccessWorkflow(authResponse, loginRequest)) {
            // This will go through the logic again to find us, so just return for now.
            return;
        }

        if (!runTermsAndConditionsWorkflow(authResponse, loginRequest)) {
            // This will go through the logic again to find us, so just return for now.
            return;
        }

        if (!runMyChartRefAsyncTasks(authResponse, loginRequest)) {
            // This will go through the logic again to find us, so just return for now
            return;
        }

        IAuthenticationComponentHostingApplication hostingApplication =
                AuthComponentLocator.getHostingApplication();

        // Hosting application hooks are optional here; a null host skips only the notification.
        if(hostingApplication != null) {
            hostingApplication.onLoginCompleted(getActivityContext());
        }

        // The org id is saved before the success broadcast, so a listener reading
        // getLastLoginOrgId on LOGIN_SUCCESS sees this organization.
        saveLastLoginOrgId(getActivityContext());
        broadcastLoginEvent(LoginEventCode.LOGIN_SUCCESS, null, loginRequest, null);
        loginInProgress = false;
    }

    private static boolean isPasswordChangeAvailable(AuthenticateResponse authResponse) {
        // Password change support is read from a feature flag in the response's available
        // features, tested through the response's own helper.
        return authResponse.hasAvailableFeaturesHelper(authResponse.getAvailable2017Features(), 64L);
    }

    private static boolean isPasswordExpiredUnsuccessful(final AuthenticateResponse authResponse) {
        // True for an expired password that cannot be changed in the app; used to withhold the
        // trusted-device option.
        return authResponse.getStatus() == AuthenticateResponse.LoginStatus.PasswordExpired && !isPasswordChangeAvailable(authResponse);
    }

    /**
     * Registers the two-factor receiver, then starts the given activity. The receiver checks
     * success before cancellation, so a broadcast carrying both flags counts as success.
     */
    private static void startTwoFactorWorkflow(final AuthenticateResponse authResponse, Intent intent, final LoginRequest loginRequest) {
        final Context context = getActivityContext();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("twoFactorFinished");
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        // Removes a receiver left from an earlier two-factor prompt so only the newest workflow
        // can resume the login.
        if (twoFactorReceiver != null) {
            broadcastManager.unregisterReceiver(twoFactorReceiver);
        }

        twoFactorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receivedContext, Intent intent) {
                broadcastManager.unregisterReceiver(this);

                if (twoFactorReceiver == this) {
                    twoFactorReceiver = null;
                }

                // Missing extras default to false, so a bare broadcast on this action ends the
                // login with TWO_FACTOR_FAILED.
                boolean success = intent.getBooleanExtra("twoFactorWorkflowComplete", false);
                boolean isUserCancelled = intent.getBooleanExtra("twoFactorUserCanceled", false);

                if (success) {
                    authResponse.setTwoFactorSuccessful(true);
                    completeLogin(authResponse, loginRequest);
                } else if(isUserCancelled) {
                    // A cancellation is reported as a login error.
                    reportLoginError(LoginResultCode.USER_CANCELED, loginRequest);
                }
                else {
                    reportLoginError(LoginResultCode.TWO_FACTOR_FAILED, loginRequest);
                }
            }
        };

        broadcastManager.registerReceiver(twoFactorReceiver, intentFilter);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void startTwoFactorAuthentication(final AuthenticateResponse authResponse,
                                                     final boolean isEnrollment,
                                                     final boolean isReset,
                                                     LoginRequest loginRequest) {
        // Both branches build the two-factor screen through the Authentication component API,
        // using a user context for the first user of the organization context.
        final IAuthenticationComponentAPI twoFactorWebService =
                ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);

        ContextProvider contextProvider = ContextProvider.getInstance();
        IPEOrganization org = ContextProvider.getInstance().getOrganizationContext().getOrganization();
        IPEUser preUser = ContextProvider.getInstance().getOrganizationContext().getUsers().get(0);

        final UserContext twoFactorContext = contextProvider.getUserContext(org, preUser);

        final Context context = getActivityContext();

        // Enrollment first loads the user's two-factor information asynchronously; the activity is
        // started only from the success callback, and a load failure ends the login with
        // WEBSERVICE_ERROR.
        if (isEnrollment) {
            twoFactorWebService.loadTwoFactorInformation(twoFactorContext,
                    new OnWebServiceCompleteListener<IAuthenticationComponentAPI.ITwoFactorInformation>() {
                        @Override
                        public void onWebServiceComplete(IAuthenticationComponentAPI.ITwoFactorInformation tfInfo) {
                            Intent intent =
                                    twoFactorWebService.getIntentForTwoFactorEnrollment(context, twoFactorContext, tfInfo);

                            startTwoFactorWorkflow(authResponse, intent, loginRequest);
                        }
                    }, new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException error) {
                            reportLoginError(LoginResultCode.WEBSERVICE_ERROR, loginRequest);
                        }
                    });
        } else {
            // The server sends destinations as one comma-separated string. Example: "sms,email"
            // becomes ["sms", "email"]; Pattern.quote makes the comma match literally.
            String[] allowedDestinations = authResponse.getTwoFactorAllowedDestinations().split(Pattern.quote(","));
            // Trusted devices are offered only when the server allows them and the password is not
            // expired without change support.
            boolean allowTrustedDevice = authResponse.isAllowTrustedDevices() && !isPasswordExpiredUnsuccessful(authResponse);
            String maskedEmail = authResponse.getMaskedEmail();
            String maskedPhone = authResponse.getMaskedPhone();
            Intent intent = twoFactorWebService.getIntentForTwoFactorAuthentication(context, twoFactorContext, allowedDestinations, allowTrustedDevice, maskedEmail, maskedPhone);

            startTwoFactorWorkflow(authResponse, intent, loginRequest);
        }
    }

    /**
     * Sends one login event. With no context nothing is sent and listeners get no event. The org
     * id always comes from the request's phonebook entry, and each map entry becomes its own int
     * extra under its key.
     */
    private static void broadcastLoginEvent(LoginEventCode eventCode, Map<String, Integer> resultCodes, LoginRequest request, ReportableIssue reportableIssue) {
        Context context = getActivityContext();
        if (context == null) {
            return;
        }

        Intent eventIntent = new Intent(loginEventAction);
        eventIntent.putExtra(extraKey_LoginEventCode, eventCode._value);
        eventIntent.putExtra(extraKey_OrgId, request.getPhonebookEntry().getIdentifier());

        if (resultCodes != null) {
            for (String key : resultCodes.keySet()) {
                eventIntent.putExtra(key, resultCodes.get(key));
            }
        }

        // The issue is attached only for web-service errors that produced one; other events carry
        // no such extra.
        if (reportableIssue != null) {
            eventIntent.putExtra(extraKey_ReportableIssue, reportableIssue);
        }

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.sendBroadcast(eventIntent);
    }

    /**
     * Saves the current organization's id. Nothing is written when the context, the organization
     * context or its organization is null, so the previous value is kept.
     */
    private static void saveLastLoginOrgId(Context context) {
        if (context == null) {
            return;
        }

        OrganizationContext orgContext = ContextProvider.getInstance().getOrganizationContext();
        String orgId;
        if (orgContext == null || orgContext.getOrganization() == null) {
            return;
        }

        orgId = orgContext.getOrganization().getIdentifier();

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SHARED_PREF_LAST_ORG_ID, orgId);
        // commit writes synchronously, so the value can be read back as soon as this returns.
        editor.commit();
    }

    /**
     * Short date with long time in the device's default locale; used for the time line of issue
     * reports.
     */
    public static String getCurrentDateTimeString() {
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * The whole query string must match, ignoring case. Example:
     * "?mode=stdfile&option=faq&mobile=1" is a FAQ link, but the same parameters in another order
     * or with one extra parameter are not. No query gives FALSE.
     */
    public static Boolean isFaqUrl(String url) {
        android.net.Uri uri = android.net.Uri.parse(url);
        if (uri != null && uri.getQuery() != null) {
            String queryString = uri.getQuery();
            return queryString.equalsIgnoreCase("mode=stdfile&option=faq&mobile=1");
        }

        return Boolean.FALSE;
    }

    public static Boolean isEmailUrl(String url) {
        // A blank or empty address means not an email link; getEmailAddress returns "" for
        // anything that is not a mailto URI.
        return !StringUtils.isBlank(getEmailAddress(url));
    }

    public static Boolean isPhoneUrl(String url) {
        return !StringUtils.isBlank(getPhoneNumber(url));
    }

    /**
     * Schemes are compared ignoring case; any scheme other than tel or sms returns an empty
     * string, which isPhoneUrl treats as not a phone link.
     */
    public static String getPhoneNumber(String url) {
        String phoneNumber = "";
        android.net.Uri uri = android.net.Uri.parse(url);
        if (uri != null && uri.getScheme() != null && (uri.getScheme().equalsIgnoreCase("tel")
                || uri.getScheme().equalsIgnoreCase("sms"))) {
            // For "tel:5551234" the scheme-specific part is read. For a URI with an authority, such
            // as "tel://5551234", the host part is read.
            phoneNumber = uri.isOpaque() ? uri.getSchemeSpecificPart() : uri.getHost();
        }

        return phoneNumber;
    }

    /**
     * MailTo.parse throws ParseException for a URI that does not start with "mailto:", which
     * yields "". The recipient from MailTo is preferred; when it is null, the text between the
     * first colon and the first '?' is used instead.
     */
    public static String getEmailAddress(String uri) {
        String emailAddress;
        try {
            MailTo mailTo = MailTo.parse(uri);
            String mt = uri.substring(uri.indexOf(":")+1);
            if(mt.indexOf("?") > -1){
                mt = mt.substring(0, mt.indexOf("?"));
            }
            emailAddress = mailTo.getTo();
            if(emailAddress == null){
                emailAddress = mt;
            }
        } catch (ParseException e) {
            return "";
        }
        return emailAddress;
    }

    /**
     * Takes everything after the first '=' and decodes five uppercase percent escapes. Example:
     * "x?link=tel%3A5551234" gives "tel:5551234". With no '=' the index is -1, so the whole string
     * is kept; lowercase escapes such as "%3a" stay encoded.
     */
    public static String extractUrlValue(String url) {
        int locationOfEqualChar = url.indexOf("=");
        String orginalText = url.substring(locationOfEqualChar + 1);

        return orginalText.replace("%3A", ":").replace("%2F", "/").replace("%3F", "?").replace("%26", "&").replace("%3D", "=");
    }

    /**
     * Builds one "label: value" line per non-blank field. The LinkedHashMap keeps the insertion
     * order, so lines appear in the order listed. Example: an HTTP status of 404 adds "<label>:
     * 404\n", while -1 becomes blank and the line is omitted.
     */
    public static String buildReportableIssueText(Context context, ReportableIssue reportableIssue) {
        String reportText = "";
        LinkedHashMap<String, String> errorReportLabelValueList = new LinkedHashMap<>();

        errorReportLabelValueList.put(context.getString(R.string.wp_reportable_issue_time), getCurrentDateTimeString());
        errorReportLabelValueList.put(context.getString(R.string.wp_reportable_issue_orgID), reportableIssue.getOrgId());
        errorReportLabelValueList.put(context.getString(R.string.wp_reportable_issue_orgName), reportableIssue.getOrgName());
        errorReportLabelValueList.put(context.getString(R.string.wp_reportable_issue_httpCode), reportableIssue.getHttpStatusCode() > -1 ? String.valueOf(reportableIssue.getHttpStatusCode()) : "");
        errorReportLabelValueList.put(context.getString(R.string.wp_reportable_issue_deviceModel), reportableIssue.getDeviceModel());
        errorReportLabelValueList.put(context.getString(R.string.wp_reportable_issue_osVersion), reportableIssue.getOsVersion());
        errorReportLabelValueList.put(context.getString(R.string.wp_reportable_issue_appVersion), reportableIssue.getAppVersion());
        // A connection type of "NULL" in any case is blanked, so its line is dropped like a
        // missing value.
        errorReportLabelValueList.put(context.getString(R.string.wp_reportable_issue_connectionType), StringUtils.equalsIgnoreCaseNullSafe(reportableIssue.getConnectionType(), "NULL") ? "" : reportableIssue.getConnectionType());
        errorReportLabelValueList.put(context.getString(R.string.wp_reportable_issue_url), reportableIssue.getUrl());

        for (Map.Entry<String, String> errorReportItemLabelValue : errorReportLabelValueList.entrySet()) {
            String errorReportItemValue = errorReportItemLabelValue.getValue();
            // Blank values are skipped entirely, so the report lists only fields that have data.
            if (!StringUtils.isBlank(errorReportItemValue)) {

                errorReportItemValue = errorReportItemLabelValue.getKey() + ": " + errorReportItemValue + "\n";

                reportText += errorReportItemValue;
            }
        }

        return reportText;
    }

    /**
     * Checks if the current library is expired or not.
     *
     * @return The expiration result.
     */
    private static LoginResultCode checkLibraryExpiration() {
        // Returns EXPIRED_TEST_LIBRARY when the Application component API is present and reports
        // itself initialized, otherwise SUCCESS; performLogin reports any result other than
        // SUCCESS as the login error.
        IApplicationComponentAPI applicationWebService = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

        if (applicationWebService != null && applicationWebService.isInitialized()) {
            return LoginResultCode.EXPIRED_TEST_LIBRARY;
        }

        return LoginResultCode.SUCCESS;
    }

    /**
     * Creates a login task and runs it. When the login response arrives, handleLoginResponse is called.
     */
    private static void performLogin(final LoginRequest request) {
        // A login already in progress is reported as GENERIC_ERROR, and the new attempt does not
        // start. The flag stays set for the running login.
        if (loginInProgress) {
            // Something else is performing a login.
            reportLoginError(LoginResultCode.GENERIC_ERROR, request);
            loginInProgress = true;
            return;
        }

        // check if the product is expired
        LoginResultCode expirationResult = checkLibraryExpiration();
        // A result other than SUCCESS is broadcast as LOGIN_ERROR before any network call is made.
        if (expirationResult != LoginResultCode.SUCCESS) {
            reportLoginError(expirationResult, request);
            return;
        }

        // Order matters: the flag is set, START_LOGIN is broadcast, and only then is the request
        // run, so listeners see the start before any result.
        loginInProgress = true;

        broadcastLoginEvent(LoginEventCode.START_LOGIN, null, request, null);

        AuthenticationService2 service = AuthenticationService2.getInstance();
        service.createLoginService(request,
                new OnWebServiceCompleteListener<AuthenticateResponse>() {
                    @Override
                    public void onWebServiceComplete(AuthenticateResponse response) {
                        // A forced reauthentication updates the phonebook entry with the entered username.
                        if (request.isForceReauth()) {
                            // The entered username is saved on the phonebook entry before the
                            // response is handled, so it is stored even if the login then fails.
                            request.getPhonebookEntry().setRememberUsername(true);
                            request.getPhonebookEntry().setSavedUsername(request.getUserName());
                        }

                        handleLoginResponse(response, request);
                    }
                },
                new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException exception) {
                        // Missing network maps to NETWORK_NOT_AVAILABLE with no report. Any other
                        // error with a connection produces a ReportableIssue that is submitted and
                        // attached to the error broadcast; without a connection only the code is
                        // sent.
                        switch (exception.getErrorType()) {
                            case NoNetworkConnectionError:
                                reportLoginError(LoginResultCode.NETWORK_NOT_AVAILABLE, request);
                                break;
                            default:
                                if (exception.getConnection() != null) {
                                    ReportableIssue reportableIssue = new ReportableIssue(request.getPhonebookEntry(), exception.getConnection(), getActivityContext());
                                    reportableIssue.submitReport();
                                    reportLoginErrorWithIssue(LoginResultCode.WEBSERVICE_ERROR, request, reportableIssue);
                                } else {
                                    reportLoginError(LoginResultCode.WEBSERVICE_ERROR, request);
                                }
                        }

                    }
                }).run();
    }

    /**
     * Turns the server's answer into an error broadcast or the start of completeLogin. Only
     * Success and PasswordExpired get past the first check; a Failed status is refined further
     * before it is reported.
     */
    private static void handleLoginResponse(AuthenticateResponse response, LoginRequest request) {
        if (response.getStatus() != AuthenticateResponse.LoginStatus.Success
                && response.getStatus() != AuthenticateResponse.LoginStatus.PasswordExpired) {
            if (response.getStatus() == AuthenticateResponse.LoginStatus.Failed) {
                LoginResultCode code;
                // When a password reset redirect is possible, the hosting application decides
                // between the can-reset and cannot-reset messages. Without a hosting application
                // this returns before anything is broadcast.
                if (response.canRedirectToPasswordReset()) {
                    code = LoginResultCode.MAX_ATTEMPTS_EXCEEDED;
                    IAuthenticationComponentHostingApplication hostingApplication =
                            AuthComponentLocator.getHostingApplication();

                    if (hostingApplication == null) {
                        return;
                    }
                    if (hostingApplication.canLaunchResetPasswordWorkflow(getActivityContext(), request.getPhonebookEntry())) {
                        code = LoginResultCode.MAX_PASSWORD_EXCEEDED_CAN_RESET;
                    } else {
                        code = LoginResultCode.MAX_PASSWORD_EXCEEDED_CAN_NOT_RESET;
                    }

                    reportLoginError(code, request);
                    return;
                } else if (response.isMaxPasswordResetTriesReached()) {
                    code = LoginResultCode.MAX_PASSWORD_RESET_TRIES_REACHED;
                } else {
                    code = LoginResultCode.getCodeForStatus(response.getStatus());
                }

                reportLoginError(code, request);
            } else {
                reportLoginError(LoginResultCode.getCodeForStatus(response.getStatus()), request);
            }
            return;
        }

        // Reached only by Success or PasswordExpired responses; a read-only server ends the login
        // even on success.
        if (response.isReadOnlyServer()) {
            reportLoginError(LoginResultCode.READ_ONLY_SERVER, request);
            return;
        }

        if (response.getStatus() == AuthenticateResponse.LoginStatus.PasswordExpired) {
            // A device token login is rejected here. Otherwise the password change screen is shown later,
            // when password change is available.
            boolean passwordChangeAvailable = isPasswordChangeAvailable(response);
            // A device token login cannot go through the password change screen. When change is
            // available the user is told to use the password; otherwise the saved credentials are
            // cleared and SECONDARY_LOGIN_PASSWORD_CHANGED is reported.
            if (request.getAuthType() == LoginRequest.AuthType.DEVICE_TOKEN) {
                if (passwordChangeAvailable) {
                    reportLoginError(LoginResultCode.MUST_USE_PASSWORD, request);
                } else {
                    request.getPhonebookEntry().clearSavedCredentials(getActivityContext());
                    reportLoginError(LoginResultCode.SECONDARY_LOGIN_PASSWORD_CHANGED, request);
                }

                return;
            } else if (!passwordChangeAvailable) {
                reportLoginError(LoginResultCode.GENERIC_ERROR, request);
                return;
            }
        }

        if (response.getStatus() != AuthenticateResponse.LoginStatus.Success
                && response.getStatus() != AuthenticateResponse.LoginStatus.PasswordExpired) {
            reportLoginError(LoginResultCode.getCodeForStatus(response.getStatus()), request);
            return;
        }

        if (StringUtils.isBlank(response.getAuthUsername()) && !StringUtils.isBlank(request.getUserName())) {
            // Fall back to the entered username when the response has none.
            response.setAuthUsername(request.getUserName());
        }

        IAuthenticationComponentHostingApplication hostingApplication =
                AuthComponentLocator.getHostingApplication();

        // The hosting application receives the raw response before any follow-up step runs,
        // including the patient-access and terms steps.
        if(hostingApplication != null) {
            hostingApplication.onInitialLoginCompleted(getActivityContext(), response, request.getPhonebookEntry(), request.getAuthType());
        }

        completeLogin(response, request);
    }

    /**
     * Reports an error with no attached issue.
     */
    private static void reportLoginError(LoginResultCode code, LoginRequest request) {
        reportLoginErrorWithIssue(code, request, null);
    }

    /**
     * Every error path ends here: the result code goes into the LOGIN_ERROR broadcast under
     * extraKey_LoginResultCode, and the in-progress flag is cleared.
     */
    private static void reportLoginErrorWithIssue(LoginResultCode code, LoginRequest request, ReportableIssue issue) {
        Map<String, Integer> codeMap = new HashMap<>();
        codeMap.put(extraKey_LoginResultCode, code._value);
        broadcastLoginEvent(LoginEventCode.LOGIN_ERROR, codeMap, request, issue);
        // The flag is cleared even when broadcastLoginEvent sent nothing because no context was
        // available.
        loginInProgress = false;
    }

    /**
     * Fills in a missing name and icon for a contact or help link. An entry with no URI, or with a
     * name plus an icon URL or image, is returned unchanged. Example: a URI ending
     * "=sms%3A5551234" gives the SMS icon and the name "5551234".
     */
    public static ImageEntry fillDeliveryMethod(Context context, ImageEntry imageEntry) {

        if (StringUtils.isNullOrEmpty(imageEntry.getUri())) {
            return imageEntry;
        } else if (!StringUtils.isNullOrEmpty(imageEntry.getName()) &&
                (!StringUtils.isBlank(imageEntry.getIconUrl()) || imageEntry.getImage() != null)) {
            return imageEntry;
        } else {
            // The link is taken from the query value after '=' and decoded before being
            // classified.
            String url = LoginHelper.extractUrlValue(imageEntry.getUri());
            if (isPhoneUrl(url)) {
                if (StringUtils.isNullOrEmpty(imageEntry.getIconUrl()) && imageEntry.getImage() == null) {
                    // The SMS test looks for "sms" anywhere in the raw URI, not only in the scheme
                    // of the decoded link.
                    if (imageEntry.getUri().contains("sms")) {
                        imageEntry.setImage(new LocalImageDataSource(context, R.drawable.wp_sms_delivery_method_icon));
                    } else {
                        imageEntry.setImage(new LocalImageDataSource(context, R.drawable.wp_icon_call));
                    }
                }

                if (StringUtils.isNullOrEmpty(imageEntry.getName())) {
                    imageEntry.setName(getPhoneNumber(url));
                }
            } else if (isEmailUrl(url)) {
                if (StringUtils.isNullOrEmpty(imageEntry.getIconUrl()) && imageEntry.getImage() == null) {
                    imageEntry.setImage(new LocalImageDataSource(context, R.drawable.wp_email_delivery_method_icon));
                }

                if (StringUtils.isNullOrEmpty(imageEntry.getName())) {
                    imageEntry.setName(getEmailAddress(url));
                }
            } else if (isFaqUrl(url)) {
                if (StringUtils.isNullOrEmpty(imageEntry.getName())) {
                    imageEntry.setName(context.getResources().getString(R.string.wp_login_faqs));
                }
            }

            // Catches every case still without an image, including FAQ links, which set only a
            // name, and links of no known kind.
            if (StringUtils.isNullOrEmpty(imageEntry.getIconUrl()) && imageEntry.getImage() == null) {
                imageEntry.setImage(new LocalImageDataSource(context, R.drawable.wp_circle_with_question_mark));
            }
        }

        return imageEntry;
    }

    /**
     * Performs a login with a token for the given organization.
     *
     * @param username The username to attempt the login with.
     */
    public static void loginWithToken(OrganizationLogin organization, String username, String token, boolean isSecondaryLogin) {
        // The attempt type is recorded before the request is built, because result-code handlers
        // read it later to choose their message.
        organization.setLastAttemptType(OrganizationLogin.LoginAttemptType.Token);
        LoginRequest request = new LoginRequest(organization.getPhonebookEntry(), username, token, LoginRequest.AuthType.TOKEN, isSecondaryLogin);
        performLogin(request);
    }

    /**
     * Performs a login with a device token for the given organization.
     *
     * @param username The username to attempt the login with.
     * @param password The password to attempt the login with.
     * @param isBiometric A boolean indicating whether this is a biometric login or not.
     */
    public static void loginWithDeviceToken(OrganizationLogin organization, String username, String password, boolean isBiometric) {
        // Biometric and passcode logins share the DEVICE_TOKEN auth type; only the recorded
        // attempt type tells them apart, for error messages.
        organization.setLastAttemptType(isBiometric ? OrganizationLogin.LoginAttemptType.Biometric : OrganizationLogin.LoginAttemptType.Passcode);
        LoginRequest request = new LoginRequest(organization.getPhonebookEntry(), username, password, LoginRequest.AuthType.DEVICE_TOKEN, false);
        performLogin(request);
    }

    /**
     * Performs a login with the given organization and credentials, and handles the response as necessary.
     *
     * @param username The username to attempt the login with.
     * @param password The password to attempt the login with.
     */
    public static void loginWithPassword(OrganizationLogin organization, String username, String password, boolean isSecondaryLogin) {
        organization.setLastAttemptType(OrganizationLogin.LoginAttemptType.UsernamePassword);
        LoginRequest request = new LoginRequest(organization.getPhonebookEntry(), username, password, LoginRequest.AuthType.PASSWORD, false, isSecondaryLogin);
        performLogin(request);
    }

    /**
     * Context supplied by the MyChartRef component API, or null when that component is not
     * registered. broadcastLoginEvent and saveLastLoginOrgId tolerate null; the workflow steps use
     * the context directly.
     */
    private static Context getActivityContext() {
        IMyChartRefComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (api != null) {
            return api.getMyChartRefContext();
        }

        return null;
    }

    public static String getOrgIdFromIntent(Intent intent){
        // Null when the broadcast carries no org id extra.
        if(!intent.hasExtra(LoginHelper.extraKey_OrgId)){
            return null;
        }

        return intent.getStringExtra(LoginHelper.extraKey_OrgId);
    }
}
