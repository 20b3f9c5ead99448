package com.brivitra.patientengagement.core.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Collection;

/**
 * Defines the public API for the Authentication component.
 */
public interface IAuthenticationComponentAPI extends IComponentAPI {

    /**
     * Builds the two-factor onboarding UI for the given user.
     */
    Fragment getFragmentForTwoFactorOnboarding(UserContext user);

    /**
     * Activity class used for login.
     */
    Class<? extends Activity> getClassForLogin();

    /**
     * Fragment for hosting the two factor opt in interface.
     */
    Fragment getFragmentForTwoFactorOptIn(UserContext user, ITwoFactorInformation twoFactorInfo);

    /**
     * Checks whether a two factor opt in or other procedure can be enabled at this current time.
     */
    boolean supportsTwoFactorOptIn(UserContext user);

    /**
     * Gets two factor info to be passed in onto other methods.
     * @param onCompleteListener A callback for when the request to the authentication service is completed
     * @param onErrorListener A callback for when the request to the authentication service fails
     */
    void loadTwoFactorInformation(UserContext user, OnWebServiceCompleteListener<ITwoFactorInformation> onCompleteListener, OnWebServiceErrorListener onErrorListener);

    /**
     * Gets an intent to begin a two-factor enrollment and verify process.
     */
    Intent getIntentForTwoFactorEnrollment(Context context, UserContext userContext, ITwoFactorInformation twoFactorInformation);

    /**
     * Gets an intent that, when started, references an Android Activity that will authenticate the
     * provided UserContext.
     *
     * @param context         The context of the currently displayed page
     * @param user            The user being authenticated.
     * @param contactPoints   Identifiers of contact points.
     * @param hasPasscode     indicates whether the user uses a passcode
     * @param passcodeTitle   the title used for authentication
     * @param passcodeMessage the message body used for authentication
     * @return Returns the intent upon which to launch the activity
     */
    Intent getIntentForTwoFactorAuthentication(Context context, UserContext user, String[] contactPoints, boolean hasPasscode, @Nullable String passcodeTitle, @Nullable String passcodeMessage);

    /**
     * Creates and saves a restricted access token for pre-login purposes.
     *
     * If the token needs to be recreated then use recreateRestrictedAccessTokenIfNeeded
     *
     * @param applicationContext The application context of the currently displayed page
     * @param tokenType           The type of token you wish to create, refer here {@link RestrictedAccessTokenType}
     * @param customizationParam A param used to customize the token.
     * @param createListener a callback for when the token would be created.
     */
    void createRestrictedAccessToken(Context applicationContext, UserContext userContext,
                                     RestrictedAccessTokenType tokenType,
                                     String customizationParam,
                                     ICreateRestrictedAccessTokenListener createListener);

    /**
     * Recreates restricted access token used for pre-login if required.
     *
     * @param applicationContext The application context of the currently displayed page.
     * @param userContext The user context.
     * @param tokenType The type of token. Each type corresponds to a different token.
     * @param customizationParam This is used to customize the token.
     * @param createListener A callback for when the token would be created.
     */
    void recreateRestrictedAccessTokenIfNeeded(Context applicationContext, UserContext userContext,
                                               RestrictedAccessTokenType tokenType,
                                               String customizationParam,
                                               ICreateRestrictedAccessTokenListener createListener);

    /**
     * Check if a restricted access token exists and is valid based on your specific criteria
     * @param tokenType The type of token.
     * @param customizationParam A param used to customize the token.
     * @return true if there is a restricted access token for your criteria.
     */
    boolean hasRestrictedAccessToken(RestrictedAccessTokenType tokenType, String customizationParam);

    /**
     * Get an existing token
     * @param tokenType What kind of token you're looking for
     */
    IRestrictedAccessToken getRestrictedAccessToken(RestrictedAccessTokenType tokenType);

    /**
     * Removes restricted access tokens
     * @param user The UserContext associated with the tokens.
     * @param tokenType The type of token.
     * @param forceDelete If true, set the tokens to invalid, otherwise remove them from local storage
     */
    void removeRestrictedAccessToken(UserContext user, RestrictedAccessTokenType tokenType, boolean forceDelete);

    /**
     * Logs in using a stored restricted access token.
     * @param context The current context.
     * @param tokenType The type of token.
     * @param contactPoint The contact point.
     * @param theme The theme
     * @param listener The listener
     */
    void loginWithRestrictedAccessToken(Context context, RestrictedAccessTokenType tokenType, @Nullable IPhonebookEntry contactPoint, IPETheme theme, IRestrictedAccessTokenLoginListener listener);

    /**
     * Clear the current restricted access session
     */
    void clearCurrentRestrictedAccessSession();

    /**
     * Check if the current logged in session is in a restricted state
     * @return true if the current session is restricted
     */
    boolean hasCurrentRestrictedAccessSession();

    /**
     * Get the current restricted access Organization, if it exists
     * @return The current IPEOrganization, or null
     */
    IPEOrganization getCurrentRestrictedAccessOrganization();

    /**
     * A token may still exist but be invalid, for example after removal with forceDelete set to
     * true.
     */
    interface IRestrictedAccessToken {
        String getToken();
        String getTokenId();

        boolean isValid();

        /** The identifier of the organization the token was created for. */
        String getOrganizationIdentifier();

        /** The identifier of the user the token was created for. */
        String getUserIdentifier();
    }

    /**
     * Success delivers the patient context for the restricted session. Failure delivers only a
     * message string.
     */
    interface IRestrictedAccessTokenLoginListener {
        void onLoginSuccess(PatientContext patientContext);

        void onError(String errorMessage);
    }

    /**
     * Success carries no data. Read the token back through getRestrictedAccessToken.
     */
    interface ICreateRestrictedAccessTokenListener {
        void onSuccess();
        void onError(String errorMessage);
    }

    /**
     * A contact point entry used at login.
     */
    interface IPhonebookEntry {
        /**
         * A phonebook entry carries display, contact and network data. The setters mean entries
         * are changed in place.
         */
        String getCategory();
        boolean isAvailable(Context context);
        boolean isEnabled();
        void setRememberUsername(boolean rememberUsername);
        void clearSavedCredentials(Context applicationContext);
        /**
         * The wildcard return type lets implementations supply any collection of strings.
         */
        Collection<? extends String> getAllowedHosts();
        String getType();
        String getName();
        String getTitle();
        String getSubtitle();
        String getAddress();
        String getIconUrl();
        int getIconResId(Context applicationContext);
        String getIdentifier();
        int getLabelResId(Context applicationContext);
        String getLabel();
        String getDisplayName();
        /**
         * Keeps the username for this organization; only kept while remembering the username is on.
         */
        void setSavedUsername(String username);
        String getSavedUsername();
        /**
         * Boxed, so this can be null when no default is set.
         */
        Boolean getDefaultFlag();
        String getDescription();
        int getTypeLabelResId(Context applicationContext);
        boolean isPrimary();
        String getPhoneNumber();
        int getColorResId(Context applicationContext);
        boolean isVerified();
        String getEmailAddress();
        /**
         * Forgets the username kept for this organization.
         */
        void clearSavedUsername();
        String getUrl();

        boolean shouldRememberUsername();

        String getWebsiteName();

        /**
         * The organization's website branding url, or null when it has none.
         */
        String getBrandingInfo();
    }

    /**
     * Serializable so it can be passed through intents and fragment arguments.
     */
    interface ITwoFactorInformation extends Serializable{
        boolean isEmailEnabled();
        boolean isTwoFactorRequired();
    }

    /**
     * Represents the authentication information required to log a user in.
     */
    class LoginRequest {
        /**
         * Holds a plain-text password for the life of the request object.
         */
        private IPhonebookEntry phonebookEntry;
        private String userName;
        private String password;
        private AuthType authType;
        /**
         * Whether to remember the login on the device.
         */
        private boolean rememberMe;
        /**
         * Defaults to false when the five-argument constructor is used.
         */
        private boolean forceReauth;

        /**
         * Constructor
         * @param phonebookEntry The phonebook entry data.
         * @param userName The name of the user.
         * @param password The password for the user
         * @param authType The authentication type.
         * @param rememberMe Whether or not to remember the login.
         * @param forceReauth Whether to force a login.
         */
        public LoginRequest(@Nullable IPhonebookEntry phonebookEntry, String userName, String password,
                            AuthType authType, boolean rememberMe, boolean forceReauth) {
            this.phonebookEntry = phonebookEntry;
            this.userName = userName;
            this.password = password;
            this.authType = authType;
            this.rememberMe = rememberMe;
            this.forceReauth = forceReauth;
        }

        /**
         * Constructor
         * @param phonebookEntry The phonebook entry data.
         * @param userName The name of the user.
         * @param password The password for the user
         * @param authType The authentication type.
         * @param rememberMe Whether or not to remember the login.
         */
        public LoginRequest(IPhonebookEntry phonebookEntry, String userName, String password, AuthType authType, boolean rememberMe) {
            // Unlike the other constructor, the entry here is not marked nullable, though it is
            // stored without a check.
            this.phonebookEntry = phonebookEntry;
            this.userName = userName;
            this.password = password;
            this.authType = authType;
            this.rememberMe = rememberMe;
            this.forceReauth = false;
        }

        /**
         * Selects how the user name and password fields are interpreted.
         */
        public enum AuthType {
            PASSWORD,
            DEVICE_TOKEN,
            TOKEN
        }

        /**
         * Gets the authentication type.
         * @return The authentication type.
         */
        public AuthType getAuthType() {
            return authType;
        }

        /**
         * Gets the password.
         * @return The password.
         */
        public String getPassword() {
            return password;
        }

        /**
         * Gets the phonebook entry data
         * @return The phonebook entry data
         */
        public @Nullable IPhonebookEntry getPhonebookEntry() {
            return phonebookEntry;
        }

        /**
         * Gets the organization logged in to: the phonebook entry.
         * @return The phonebook entry data
         */
        public @Nullable IPhonebookEntry getOrganization() {
            return phonebookEntry;
        }

        /**
         * Gets the username.
         * @return The username.
         */
        public String getUserName() {
            return userName;
        }

        /**
         * Determines whether or not the user should be remembered on the device.
         * @return True if "remember me" was selected, false otherwise.
         */
        public boolean isRememberMe() {
            return rememberMe;
        }

        /**
         * Determines whether or not login should be forced.
         * @return True if force reauth was selected, false otherwise.
         */
        public boolean isForceReauth() {
            return forceReauth;
        }
    }

    enum RestrictedAccessTokenType {
        /**
         * The serialized name matches the numeric value, so JSON carries "2", while fromValue
         * takes the int.
         */
        @SerializedName("2") PreloginCovidStatus(2);
        private int _value;

        RestrictedAccessTokenType(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Linear scan over a single constant. Unknown values return null, so callers must check.
         */
        public static RestrictedAccessTokenType fromValue(int value){
            for (RestrictedAccessTokenType keyType : RestrictedAccessTokenType.values()) {
                if (keyType.getValue() == value){
                    return keyType;
                }
            }
            return null;
        }
    }
}
