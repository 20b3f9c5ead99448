package com.brivitra.patientengagement.authentication;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.authentication.login.models.PatientAccess;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;

import java.util.List;

/***
 * Interface that provides methods so the AuthenticationComponent can get additional information from the Core app.
 */

public interface IAuthenticationComponentHostingApplication {

    /**
     * Gets the branding's launch scheme for the app.
     *
     * @return The branding's launch scheme for the hosting app.
     */
    String getBrandingLaunchScheme(Context context);

    /***
     * Fetches the phonebook entries for the current installation of the hosting application.
     * @param onResponse Callback to be called after the phonebook entries have been fetched.
     */
    void loadPhonebookEntries(Context context, OnWebServiceCompleteListener<List<IAuthenticationComponentAPI.IPhonebookEntry>> onResponse);

    /***
     * Retrieves the theme for the specified hosting application.
     * @param phonebookEntry The phonebook entry of the connection to retrieve the theme for.
     * @param getResourceUrlOnly If true, only the Branding Resource URL from the PhoneBook entry is needed. No theme data.
     * @param appSerial The app serial.
     * @param themeListener Listener to respond to the theme being loaded
     */
    void loadThemeForServer(final IAuthenticationComponentAPI.IPhonebookEntry phonebookEntry, boolean getResourceUrlOnly, String appSerial, IThemeListener themeListener);

    /***
     * Fetch the Device Token for supplied username.
     * @param username Username whose token should be returned.
     */
    String getDeviceLoginToken(String username);

    /***
     * Fetch the Device Token login ID for the supplied server.
     */
    String getDeviceTokenLoginUsername(String serverId);

    /***
     * Checks whether the legal acceptance notice has been accepted.
     * @param appContext Context.
     */
    boolean isEULAAccepted(Context appContext);

    /***
     * Get intent to show legal acceptance notice.
     * @param appContext Context.
     * @return intent to display legal acceptance notice.
     */
    Intent getEULAIntent(Context appContext);

    /***
     * Get intent to show Terms and Conditions dialog.
     * @param appContext App context.
     * @return Intent to show Terms and Conditions dialog.
     */
    Intent getTermsAndConditionsActivity(Context appContext);

    /***
     * Get intent to show Login Password Expired Dialog.
     * @param appContext App context.
     * @return Intent to show Login password expired dialog
     */
    Intent getPasswordChangeExpireActivity(Context appContext);

    /***
     * Checks to see if the hosting host supports forgot password workflow.
     * @param activityContext Activity Context.
     * @return true if server supports the workflow.
     */
    boolean canLaunchForgotPasswordWorkflow(final Context activityContext, final IAuthenticationComponentAPI.IPhonebookEntry selectedServer);

    /***
     * Checks to see if the hosting host supports forgot username workflow.
     * @param activityContext Activity Context.
     * @return true if server supports the workflow.
     */
    boolean canLaunchForgotUsernameWorkflow(final Context activityContext, final IAuthenticationComponentAPI.IPhonebookEntry selectedServer);

    /***
     * will try to launch resetPassword Workflow
     * @param context Activity Context.
     * @param connection Selected Server.
     */
    void launchResetPasswordWorkflow(final Context context, final IAuthenticationComponentAPI.IPhonebookEntry connection);

    /**
     * Checks whether the host can start the reset-password workflow for the given connection.
     */
    boolean canLaunchResetPasswordWorkflow(final Context context, final IAuthenticationComponentAPI.IPhonebookEntry connection);

    /***
     * Checks to see if the hosting host supports sign up workflow.
     * @param activityContext Activity Context.
     * @return true if server supports the workflow.
     */
    boolean canLaunchSignUpWorkflow(final Context activityContext, final IAuthenticationComponentAPI.IPhonebookEntry selectedServer);

    /***
     * Attempt to open forgot password workflow
     */
    void launchForgotPasswordWorkflow(final Context context, final IAuthenticationComponentAPI.IPhonebookEntry selectedServer);

    /***
     * Attempt to open forgot username workflow
     */
    void launchForgotUsernameWorkflow(final Context context, final IAuthenticationComponentAPI.IPhonebookEntry selectedServer);

    /***
     * Attempt to open sign up workflow.
     * @param context Activity Context.
     */
    void launchSignUpWorkflow(final Context context, final IAuthenticationComponentAPI.IPhonebookEntry selectedServer);

    /***
     * Launch Organization Selection Activity
     * @param appContext App Context.
     * @return Activity Intent
     */
    Intent getOrgSelectionIntent(Context appContext);

    /***
     * whether to hide the option to change organization during the login process
     */
    boolean shouldHideOrgSelection(Context context);

    /***
     * will try to login via passcode
     * @param context ctx
     * @param passcode keypad pin
     * @param serverId id of server
     * @return result code of the login attempt
     */
    int tryPasscodeLogin(Context context,String passcode, String serverId);

    /***
     * Checks to see if web session tool is enabled
     * @return true if we are signing in to get web session token, otherwise false.
     */
    boolean isWebSessionToolOn();

    /***
     * Called when the login has completed.
     */
    void onLoginCompleted(Context context);

    /**
     * Lets the host run login follow-up work that is started asynchronously.
     */
    void performAsyncLoginTasks(Context context);

    /***
     * To save Patient List
     */
    void onPatientsLoaded(List<PatientAccess> patients);

    /***
     * Called when the maximum number of biometric attempts has been reached.
     */
    void onMaxAttemptsReachedForBiometrics(Context context,String serverId);

    /**
     * Called when the initial login has completed.
     */
    void onInitialLoginCompleted(Context context, AuthenticateResponse updateDataWithLoginResponse, IAuthenticationComponentAPI.IPhonebookEntry entry, IAuthenticationComponentAPI.LoginRequest.AuthType authType);


    /**
     * Callback for loadThemeForServer. Exactly one method is expected per request, onThemeLoaded
     * with the theme or onThemeFailed.
     */
    interface IThemeListener {
        /**
         * Called when the theme is loaded
         * @param theme The loaded theme
         */
        void onThemeLoaded(IPETheme theme);

        /**
         * Called when the theme failed to load.
         */
        void onThemeFailed();
    }
}
