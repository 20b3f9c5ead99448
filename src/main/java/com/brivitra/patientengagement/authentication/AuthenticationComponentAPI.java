/*
 * Exposes the authentication component to the rest of the app through IAuthenticationComponentAPI:
 * restricted-access device tokens, the restricted-access session, two-factor screens and the
 * choice of login screen. Tokens are persisted and read through RestrictedAccessTokenHelper, and
 * the logged-in restricted session and its theme live in the AuthSessionState singleton, which the
 * create, login, remove and recreate methods all read or clear. Network work runs through
 * IWebService objects whose results arrive only through their complete or error listeners, so the
 * token and login methods return before their outcome is known. Other components are looked up
 * from ComponentAPIProvider on each call and may be absent.
 */
package com.brivitra.patientengagement.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.activities.TwoFactorAuthenticationActivity;
import com.brivitra.patientengagement.authentication.activities.TwoFactorEnrollmentActivity;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.utilities.AuthSessionState;
import com.brivitra.patientengagement.authentication.utilities.RestrictedAccessTokenHelper;
import com.brivitra.patientengagement.authentication.utilities.TwoFactorHelper;
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity;
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.authentication.login.utilities.AuthenticationService2;
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper;
import com.brivitra.patientengagement.authentication.models.AuthTokenResponse;
import com.brivitra.patientengagement.authentication.models.RestrictedAccessPatientContext;
import com.brivitra.patientengagement.authentication.models.RestrictedAccessTokenImpl;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.authentication.twofactor.TwoFactorOnboardingFragment;
import com.brivitra.patientengagement.authentication.twofactor.TwoFactorVerifyInformationFragment;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;

import java.util.ArrayList;
import java.util.List;

public class AuthenticationComponentAPI implements IAuthenticationComponentAPI {

    /**
     * Set once by the constructor and read only by getClassForLogin.
     */
    private boolean _useNewLoginPage;

    public AuthenticationComponentAPI(boolean useNewLoginPage) {
        _useNewLoginPage = useNewLoginPage;
    }

    @Override
    public boolean hasCurrentRestrictedAccessSession() {
        // A session counts as present whenever a patient context is stored, even if that user's
        // token has expired; loginWithRestrictedAccessToken checks expiry separately.
        return AuthSessionState.getInstance().getPatientContext() != null;
    }

    @Override
    public IPEOrganization getCurrentRestrictedAccessOrganization() {
        return AuthSessionState.getInstance().getOrganization();
    }

    @Override
    public boolean hasRestrictedAccessToken(RestrictedAccessTokenType tokenType, String username) {
        return RestrictedAccessTokenHelper.isUsernameValid(tokenType, username);
    }

    @Override
    public IRestrictedAccessToken getRestrictedAccessToken(RestrictedAccessTokenType tokenType) {
        return RestrictedAccessTokenHelper.loadTokens(tokenType);
    }

    @Override
    public void createRestrictedAccessToken(Context context, UserContext userContext, RestrictedAccessTokenType tokenType, String organizationId, ICreateRestrictedAccessTokenListener listener) {
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

        // Every failure path and outcome goes through the listener, so it must be non-null; here
        // onError receives a null message.
        if(context == null || applicationComponentAPI == null || userContext == null || userContext.getOrganization() == null) {
            listener.onError(null);
            return;
        }

        // Captured before the request so the callback can store the token under the organization
        // identifier as its username.
        String username = userContext.getOrganization().getIdentifier();
        IWebService createRestrictedTokenService = AuthWebServiceProvider.getInstance().getRestrictedAccessToken(userContext, applicationComponentAPI.getDeviceName(), tokenType.getValue(), applicationComponentAPI.getClientIdentifier());
        createRestrictedTokenService.setCompleteListener((OnWebServiceCompleteListener<AuthTokenResponse>) authTokenResponse -> {
            // A response without a token or user id counts as failure, and nothing is saved.
            if (authTokenResponse == null || authTokenResponse.getToken() == null || authTokenResponse.getUserId() == null) {
                listener.onError(null);
                return;
            }

            // The token is saved only when this component is registered; otherwise the fetched
            // token is dropped and an error is reported.
            IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            if(myChartRefComponentAPI == null) {
                listener.onError(null);
                return;
            }

            // onSuccess follows the save, so callers can load the token as soon as they are
            // notified.
            RestrictedAccessTokenHelper.saveTokens(context, tokenType, authTokenResponse.getToken(), organizationId, username);
            listener.onSuccess();
        });

        // Transport or server errors pass the error's message through, unlike the null messages
        // used for local failures.
        createRestrictedTokenService.setErrorListener(epicError -> listener.onError(epicError.getMessage()));
        createRestrictedTokenService.run();
    }

    @Override
    public void loginWithRestrictedAccessToken(final Context context, RestrictedAccessTokenType tokenType, final IPhonebookEntry phonebookEntry, IPETheme theme, final IRestrictedAccessTokenLoginListener listener) {
        RestrictedAccessTokenImpl tokens = RestrictedAccessTokenHelper.loadTokens(tokenType);
        // The stored tokens must exist, be valid, and belong to the same server as the phonebook
        // entry; a token saved for server "A" is refused when logging in to "B". The entry must be
        // non-null because its identifier is read.
        if(tokens == null || !tokens.isValid() || !StringUtils.equalsNullSafe(tokens.getServerId(), phonebookEntry.getIdentifier())) {
            listener.onError(null);
            return;
        }

        // The passed theme is applied at once; loadThemeAsync may later replace it with one
        // fetched from the hosting application.
        AuthSessionState.getInstance().setTheme(theme);
        loadThemeAsync(phonebookEntry);

        final RestrictedAccessPatientContext patientAccess = AuthSessionState.getInstance().getPatientContext();
        // An existing session whose user token has not expired is reused without any network call,
        // even if it was created for a different entry.
        if(patientAccess != null && patientAccess.getUser() != null && !patientAccess.getUser().isTokenExpired()) {
            listener.onLoginSuccess(patientAccess);
        } else {
            // Logs in with the saved username and device token, using the DEVICE_TOKEN
            // authentication type.
            LoginRequest loginRequest = new LoginRequest(phonebookEntry, tokens.getLoginUsername(), tokens.getLoginToken(), LoginRequest.AuthType.DEVICE_TOKEN, false);

            OnWebServiceCompleteListener<AuthenticateResponse> onCompleteListener = (response) -> {
                LoginHelper.LoginResultCode resultCode = LoginHelper.LoginResultCode.getCodeForStatus(response.getStatus());
                switch(resultCode) {
                    case SUCCESS:
                        // Only a successful login rebuilds the shared session from the response,
                        // which later calls then reuse through the check above.
                        RestrictedAccessPatientContext patientContext = AuthSessionState.getInstance().initialize(response, phonebookEntry);
                        listener.onLoginSuccess(patientContext);
                        break;
                     // An expired password keeps the saved tokens, so the same token can be tried
                     // again after the password is changed.
                     case PASSWORD_EXPIRED:
                        listener.onError(context.getString(R.string.wp_rat_covid_login_error_secondary_login_password_expired));
                        break;
                    case SECONDARY_LOGIN_INVALID_AUTH_TOKEN:
                        // The server rejected the token itself, so it is cleared and not offered
                        // again.
                        RestrictedAccessTokenHelper.clearTokens(tokenType);
                        listener.onError(context.getString(R.string.wp_rat_covid_login_error_secondary_login));
                        break;
                    case SECONDARY_LOGIN_PASSWORD_CHANGED:
                        RestrictedAccessTokenHelper.clearTokens(tokenType);
                        listener.onError(context.getString(R.string.wp_rat_covid_login_error_secondary_login_password_changed));
                        break;
                    // All these account states clear the tokens and report the same
                    // account-inactive message to the listener.
                    case USERNAME_PASSWORD_FAILED:
                    case LOGIN_INACTIVE:
                    case LOGIN_DELETED:
                    case LOGIN_EXPIRED:
                    case PROXY_ONLY:
                    case NO_PATIENT_ACCESS:
                    case MAX_ATTEMPTS_EXCEEDED:
                    case MAX_PASSWORD_EXCEEDED_CAN_RESET:
                    case MAX_PASSWORD_EXCEEDED_CAN_NOT_RESET:
                        RestrictedAccessTokenHelper.clearTokens(tokenType);
                        listener.onError(context.getString(R.string.wp_rat_covid_login_error_account_inactive));
                        break;
                    // Any other result code keeps the tokens and reports a general error.
                    default:
                        listener.onError(context.getString(R.string.wp_rat_covid_login_error_general));
                        break;
                }
            };

            // Transport failures keep the tokens and show a generic server error instead of the
            // error's own message.
            OnWebServiceErrorListener onErrorListener = epicError -> listener.onError(context.getString(R.string.wp_generic_failed_servererror));

            IWebService webService = AuthenticationService2.getInstance().createLoginService(loginRequest, onCompleteListener, onErrorListener);
            webService.run();
        }
    }

    @Override
    public void clearCurrentRestrictedAccessSession() {
        AuthSessionState.getInstance().clear();
    }

    @Override
    public void removeRestrictedAccessToken(UserContext userContext, RestrictedAccessTokenType tokenType, boolean sendApiCallIfOnline) {
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

        // Without the application component or a user context nothing is removed, neither locally
        // nor on the server.
        if(applicationComponentAPI == null || userContext == null)
            return;

        RestrictedAccessTokenImpl allTokens = RestrictedAccessTokenHelper.loadTokens(tokenType);
        // With no saved login token there is nothing to delete.
        if(allTokens == null || StringUtils.isBlank(allTokens.getLoginToken()))
            return;

        List<String> tokens = new ArrayList<>();
        tokens.add(allTokens.getLoginToken());

        // The delete request has no listeners, and its result is never awaited; local tokens and
        // the session are cleared right after it starts, whether or not it succeeds.
        if(sendApiCallIfOnline) {
            IWebService deleteTokenService = AuthWebServiceProvider.getInstance().removeRestrictedAccessTokens(userContext, applicationComponentAPI.getDeviceId(), tokens, tokenType.getValue());
            deleteTokenService.run();
        }

        RestrictedAccessTokenHelper.clearTokens(tokenType);
        AuthSessionState.getInstance().clear();
    }

    @Override
    public void recreateRestrictedAccessTokenIfNeeded(Context context, UserContext userContext, RestrictedAccessTokenType tokenType, String organizationId, ICreateRestrictedAccessTokenListener listener) {
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // Missing prerequisites are treated as nothing to recreate and reported as success, not as
        // an error.
        if(applicationComponentAPI == null || userContext == null) {
            listener.onSuccess();
            return;
        }

        RestrictedAccessTokenImpl allTokens = RestrictedAccessTokenHelper.loadTokens(tokenType);
        // Recreation happens only when a token already exists; with none saved, no new token is
        // created.
        if(allTokens == null || StringUtils.isBlank(allTokens.getLoginToken())) {
            listener.onSuccess();
            return;
        }

        List<String> tokens = new ArrayList<>();
        tokens.add(allTokens.getLoginToken());

        // Local tokens and the session are cleared before the server delete, so a failed delete
        // still leaves no local token.
        RestrictedAccessTokenHelper.clearTokens(tokenType);
        AuthSessionState.getInstance().clear();

        IWebService deleteTokenService = AuthWebServiceProvider.getInstance().removeRestrictedAccessTokens(userContext, applicationComponentAPI.getDeviceId(), tokens, tokenType.getValue());
        // A new token is requested only after the server confirms deletion, and the caller's
        // listener is handed on so its final callback comes from createRestrictedAccessToken.
        deleteTokenService.setCompleteListener(silentDeleteResponse -> {
            createRestrictedAccessToken(context, userContext, tokenType, organizationId, listener);
        });
        // On delete failure no new token is created and the old one is already gone locally.
        deleteTokenService.setErrorListener(epicError -> {
            listener.onError(epicError.getMessage());
        });
        deleteTokenService.run();
    }

    @Override
    public Intent getIntentForTwoFactorAuthentication(Context context, UserContext userContext, String[] deliveryMethods, boolean isNewLogin, String phoneNumber, String email) {
        return TwoFactorAuthenticationActivity.createIntent(context, userContext, TwoFactorHelper.parseDeliveryMethods(deliveryMethods), isNewLogin, phoneNumber, email);
    }

    @Override
    public void loadTwoFactorInformation(UserContext userContext, OnWebServiceCompleteListener<ITwoFactorInformation> listener, OnWebServiceErrorListener errorListener) {
        IWebService loadTwoFactorInfoWebService = AuthWebServiceProvider.getInstance().getTwoFactorInfo(userContext, false);
        loadTwoFactorInfoWebService.setCompleteListener(listener);
        loadTwoFactorInfoWebService.setErrorListener(errorListener);
        loadTwoFactorInfoWebService.run();
    }

    @Override
    public boolean supportsTwoFactorOptIn(UserContext userContext) {
        // Requires a non-null user context with an organization.
        return userContext.getOrganization().supportsFeature(SupportedFeature.TWO_FACTOR_OPT_IN);
    }

    @Override
    public Fragment getFragmentForTwoFactorOptIn(UserContext userContext, ITwoFactorInformation twoFactorInformation) {
        // Only the concrete TwoFactorInformation type can be shown; any other implementation
        // yields null.
        if (!(twoFactorInformation instanceof TwoFactorInformation)) {
            return null;
        }
        TwoFactorWorkflow workflow;
        // When two-factor is already required the screen offers opting out, otherwise opting in.
        if (twoFactorInformation.isTwoFactorRequired()) {
            workflow = TwoFactorWorkflow.OptOut;
        } else {
            workflow = TwoFactorWorkflow.OptIn;
        }
        return TwoFactorVerifyInformationFragment.newInstance(userContext, (TwoFactorInformation) twoFactorInformation, workflow);
    }

    @Override
    public Fragment getFragmentForTwoFactorOnboarding(UserContext userContext) {
        return TwoFactorOnboardingFragment.newInstance(userContext, TwoFactorWorkflow.OptIn);
    }

    @Override
    public Intent getIntentForTwoFactorEnrollment(Context context, UserContext userContext, ITwoFactorInformation twoFactorInformation) {
        // As above, other implementations of the interface yield null instead of an intent.
        if (!(twoFactorInformation instanceof TwoFactorInformation)) {
            return null;
        }
        return TwoFactorEnrollmentActivity.createIntent(context, userContext, (TwoFactorInformation) twoFactorInformation);
    }

    /**
     * Fetches the server's theme in the background; if either the component or the hosting
     * application is unavailable, the theme set before this call stays in place.
     */
    private void loadThemeAsync(final IPhonebookEntry phonebookEntry) {
        IMyChartRefComponentAPI componentApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        IAuthenticationComponentHostingApplication componentHostingApplication = AuthComponentLocator.getHostingApplication();
        if(componentApi == null || componentHostingApplication == null) {
            return;
        }

        IAuthenticationComponentHostingApplication.IThemeListener themeListener = new IAuthenticationComponentHostingApplication.IThemeListener() {
            @Override
            public void onThemeLoaded(IPETheme theme) {
                // The theme may arrive after the login listener has already been called, replacing
                // the session theme at that point.
                AuthSessionState.getInstance().setTheme(theme);
            }

            @Override
            public void onThemeFailed() {
                //no-op
            }
        };
        // When the entry carries branding info, the hosting application is asked only for the
        // branding resource URL rather than full theme data.
        componentHostingApplication.loadThemeForServer(phonebookEntry, phonebookEntry.getBrandingInfo() != null, componentApi.getAppSerial(), themeListener);
    }

    private boolean useNewLoginPage() {
        return _useNewLoginPage;
    }

    @Override
    public Class<? extends Activity> getClassForLogin() {
        // With the new login page enabled, LoginActivity is always used; otherwise the registered
        // component's activity is used, falling back to LoginActivity when that component is
        // absent.
        if(useNewLoginPage()) {
            return LoginActivity.class;
        } else {
            IMyChartRefComponentAPI componentApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            if(componentApi != null) {
                return componentApi.getMyChartRefActivityClass();
            }
            return LoginActivity.class;
        }
    }
}
