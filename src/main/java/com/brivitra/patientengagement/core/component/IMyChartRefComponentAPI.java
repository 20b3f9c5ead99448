package com.brivitra.patientengagement.core.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Component contract for MyChartRef, covering state queries, URL building, intents, credential
 * storage, the web view and secondary login methods.
 */
public interface IMyChartRefComponentAPI extends IComponentAPI {
    /**
     * Prompt the user to save their MyChart credentials for MyChartRef, or update their EMU settings.
     * @param context Context to launch the alert dialog with.
     */
    void showMyChartRefPrompt(Context context);

    /**
     * Gets the version of MyChartRef.
     * @param context Context
     * @return MyChartRef version
     */
    String getMyChartRefVersion(final Context context);

    /**
     * Gets the display name for MyChartRef.
     * @param context Context used for access to language-specific strings
     * @return MyChartRef display name
     */
    String getMyChartRefDisplayName(Context context);

    /**
     * Gets the theme for MyChartRef.
     * @return MyChartRef theme
     */
    IPETheme getMyChartRefTheme();

    /**
     * Gets the preferred locale for MyChartRef.
     * @return MyChartRef locale
     */
    Locale getMyChartRefPreferredLocale();

    /**
     * Checks whether the user has previously set up a passcode to be used for secondary authentication of MyChartRef.
     * @return {@code true} if passcode is set, {@code false} otherwise.
     */
    boolean isMyChartRefPasscodeSet();

    /**
     * Checks whether the MyChartRef web view is currently active.
     * @return {@code true} if MyChartRef web view is active, {@code false} otherwise.
     */
    boolean isMyChartRefActive();

    /**
     * Gets the locale that will be used for the web view and EMU.
     * @return Selected locale
     */
    Locale getMyChartRefLocale();

    /**
     * Gets a URL on the existing web view.
     * @param isFullUrl Whether the full URL should be returned.
     * @return String URL
     */
    String getMyChartRefUrl(boolean isFullUrl);

    /**
     * Gets context for MyChart Reference.
     *
     * @return MyChartRef context
     */
    Context getMyChartRefContext();

    /**
     * Constructs a URL from a given path and whether it uses the full or encrypted URL.
     *
     * @param path       The path
     * @param isFullUrl  Boolean representing whether it is a full (true) or encrypted (false) URL.
     * @return The URL string as described.
     */
    String buildMyChartRefUrl(final String path, final boolean isFullUrl);

    /**
     * Gets the session ID in order to perform secure API calls.
     *
     * @return the MyChartRef Session ID
     */
    String getMyChartRefSessionId();

    /**
     * Gets the locale code the organization's branding is loaded for.
     *
     * @return the locale code, such as en-US
     */
    String getAppSerial();

    /**
     * Checks if is enabled for use.
     *
     * @return true if enabled, false otherwise
     */
    boolean isMyChartRefEnabled();

    /**
     * Checks whether MyChartRef features in the application should be locked or unlocked.
     * @return {@code true} is MyChartRef features are locked and should be shown as locked, {@code false} otherwise.
     */
    boolean isMyChartRefLocked();

    /**
     * Checks whether MyChartRef is ready.
     * @return {@code true} if MyChartRef is ready, {@code false} otherwise.
     */
    boolean isMyChartRefReady();

    /**
     * Enables, disables, or clears MyChartRef notifications.
     * @param enabled {@code true} to enable notifications, {@code false} otherwise.
     */
    void setMyChartRefNotifications(boolean enabled);

    /**
     * Checks whether the phone can open the MyChart Reference app.
     * @param context Context used to launch the activity with.
     * @return {@code true} if MyChart Reference can be opened, {@code false} otherwise.
     */
    boolean canOpenMyChartRef(final Context context);

    /**
     * Checks whether the MyChart Reference app is installed.
     * @param context Context used for the check.
     * @return {@code true} if MyChart Reference is installed, {@code false} otherwise.
     */
    boolean isMyChartRefInstalled(final Context context);

    /**
     * Opens MyChart Reference EMU.
     * @param context Context used to launch the activity with.
     */
    void openMyChartRef(final Context context);

    /**
     * Creates an intent to open MyChart Reference EMU.
     * @param postRedirectActivity      An optional activity that the EMU web view should redirect to if available.
     * @param language An optional locale to use.
     * @param logoutAfterNativeRedirect whether the ref app should be logged out after a redirect is performed
     * @return Intent which can be used to launch MyChart Reference EMU.
     */
    Intent createMyChartRefIntent(PatientContext patientContext, final Context context,
                                  String postRedirectActivity, String language, boolean logoutAfterNativeRedirect);

    /**
     * Creates an intent to launch EMU settings.
     * @param context Context used to launch the activity with.
     * @return Intent which can be used to launch MyChart Reference EMU settings.
     */
    Intent createMyChartRefSettingsIntent(final Context context);

    /**
     * Creates an intent that requests the user to login to MyChartRef
     * @param context Context used to launch the activity with.
     * @return Intent which can be used to launch the login intent
     */
    Intent createMyChartRefLoginIntent(Context context);

    /**
     * Gets the MyChart Reference EMU URL string.
     * @return String URL for MyChart Reference EMU.
     */
    String getMyChartRefLink(String language);

    /**
     * Gets a MyChartRef activity class.
     * @return A MyChartRef activity class object.
     */
    Class<? extends Activity>  getMyChartRefActivityClass();

    /**
     * Saves username and user ID.
     *
     * @param username     Username.
     * @param userId       User ID.
     * @param isRelinkAuth is this a relink authentication event
     */
    void saveMyChartRefSettings(String username, String userId, boolean isRelinkAuth);

    /**
     * Store the username and password for MyChart Reference.
     *
     * @param username Username
     * @param password User password
     */
    void storeMyChartRefCredentials(String username, String password);

    /**
     * Stores a MyChartRef setting.
     *
     * @param key   The setting key
     * @param value The setting value
     */
    void setMyChartRefPreference(String key, boolean value);

    /**
     * A function that parses MyChartRef's custom date format.
     *
     * @param date Date string to parse.
     * @return Date representation of date string.
     */
    Date parseMyChartRefDate(String date);

    /**
     * Create the view that will be used to generate a MyChartRef web view
     * @param viewContext Context for creating the view
     * @param tokenCacheKey Key used to access a token stored in the TokenCache
     * @param applicationUrl The URL for the server
     * @param siteName The site name
     * @param locale The preferred locale
     * @param deviceId The unique id of this device
     * @param isCreateAccountModelFlow Whether this is the model flow of creating an account
     * @param isSfaAllowed Indicates whether secondary passcode authentication is allowed.
     * @param isBiometricsAllowed Indicates whether biometrics authentication is allowed.
     * @param isLoginFlowForChangePassword Whether the login flow is for changing the password
     * @param fingerprintParam The fingerprint parameter
     * @param isDeviceRegistered Whether the device is registered
     * @param enterpriseLinkSessionId The enterprise link session ID
     * @param authCode The authorization code
     * @return A view containing a MyChart Reference web view
     */
    View createMyChartRefView(Context viewContext, String tokenCacheKey, String applicationUrl, String siteName, String locale, String deviceId, boolean isCreateAccountModelFlow, boolean isSfaAllowed, boolean isBiometricsAllowed, boolean isLoginFlowForChangePassword, String fingerprintParam, boolean isDeviceRegistered, String enterpriseLinkSessionId, String authCode);

    /**
     * Clears web cache of MyChartRef.
     */
    void clearMyChartRefState();

    /**
     * Log out of EMU web.
     */
    void logOutMyChartRef();

    /**
     * Resets MyChartRef.
     */
    void resetMyChartRef(Context context);

    /**
     * Sets updated MyChartRef token.
     *
     * @param oAuthToken MyChartRef token.
     */
    void setMyChartRefToken(String oAuthToken);

    /**
     * Checks if MyChartRef session is active.
     *
     * @return true if MyChartRef is currently signed in, and false otherwise
     */
    boolean isMyChartRefSignedIn();

    /**
     * Generates an Intent targeting an activity on the MyChartRef app using the provided parameters
     *
     * @return an Intent for the MyChartRef activity
     */
    Intent createMyChartRefActivityIntent(PatientContext patientContext, Context context, String target, String path, String title, String language);

    /**
     * Generates an Intent that schedules the given item of the given organization in MyChartRef.
     *
     * @return an Intent for the MyChartRef scheduling activity
     */
    Intent createMyChartRefActivityIntent(PatientContext patientContext, Context context, String orgId, String itemId, boolean showModally);


    /**
     * Generates an Intent to launch a MyChartRef deep link.
     *
     * @param context         Context used to launch the Intent.
     * @param deepLinkRequest Request representing which deep link to launch.
     * @return Intent to launch the deep link
     */
    Intent createMyChartRefDeepLinkIntent(PatientContext patientContext, Context context, String deepLinkRequest);

    /**
     * Secondary login options returned by getSecondaryLoginMethods; BIOMETRIC, TOUCHID and FACEID
     * are listed as separate values.
     */
    enum SecondaryLoginMethod {
        PASSCODE,
        BIOMETRIC,
        TOUCHID,
        FACEID
    }

    /**
     * Gets the list of secondary authentication methods available as options
     * @param context - Context of the fragment performing the check
     * @return the list of set secondary authentication methods available as options
     */
    List<SecondaryLoginMethod> getSecondaryLoginMethods(Context context);
}
