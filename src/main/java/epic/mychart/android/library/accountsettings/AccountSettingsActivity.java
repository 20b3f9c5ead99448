/*
 * Runs the account settings screen, where the user manages signed-in devices, passcode and
 * biometric login, push notifications, the restricted access token for prelogin COVID status,
 * arrival monitoring and contact details. A headless loading fragment fetches the devices, patient
 * preferences and two-factor information. Each of its loaded callbacks calls loadContent, which
 * swaps in a fresh settings fragment once everything is present. Row clicks in that fragment call
 * back into this activity, which starts dialogs, server calls or child activities; their results
 * come back through onActivityResult by request code. Server work is serialized by
 * operationInProgress, and push registration also waits on a local broadcast handled by the
 * receiver built in onSetupActivity.
 */
package epic.mychart.android.library.accountsettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.familyaccess.WebFamilyAccessActivity;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.arrival.ArrivalOnboardingFragment;
import epic.mychart.android.library.location.arrival.ArrivalPermissionsFragment;
import epic.mychart.android.library.passcode.PasscodeSettingActivity;
import epic.mychart.android.library.prelogin.LoginOrganizations;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.ArrivalFeatureUtil;
import epic.mychart.android.library.utilities.CipherUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.ThemeUiUtil;
import epic.mychart.android.library.utilities.ThisDeviceUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity housing account settings information and functionality.
 */
public class AccountSettingsActivity extends TitledMyChartActivity
        implements LoadingFragment.AccountSettingsDataListener,
        AccountSettingsFragment.AccountSettingsListener{

    /**
     * The displayed settings fragment. loadContent replaces it with a new instance on every load,
     * and onSetupActivity drops any instance restored by the fragment manager, so it is null or
     * stale until the first load finishes.
     */
    private AccountSettingsFragment settingsFragment;
    /**
     * Holds the loaded data: devices, the selected device, preferences and two-factor information.
     * It is found again by tag after recreation, and the getters below fall back to null or an
     * empty list while it is missing.
     */
    private LoadingFragment loadingFragment;
    /**
     * contentFrame and loadingContainer are switched by showLoading, showContent and stopLoading;
     * only showContent makes the content frame visible again.
     */
    private View contentFrame;
    private View loadingContainer;

    /**
     * Guard for server operations that must not overlap: removing all logins, removing one device
     * and toggling push. Callers take it with getAndSet(true) and show a talk-to-server toast if
     * it was already set; the completion callbacks set it back to false.
     */
    private final AtomicBoolean operationInProgress = new AtomicBoolean();
    /**
     * True while a push registration request waits for its result broadcast. The receiver clears
     * it with compareAndSet, so a result broadcast counts only when this activity asked for it.
     */
    private final AtomicBoolean registrationInProgress = new AtomicBoolean();
    /**
     * Read from the launch intent only on a fresh create, then cleared by loadContent the first
     * time it opens the passcode flow, so the flow starts once per launch.
     */
    private boolean passcodeImmediately;
    /**
     * Set after the personal information deep link opens, so that onResume reloads the data when
     * the user comes back.
     */
    private boolean refreshOnResume;
    /**
     * Patient username captured in onSetupActivity. It is compared, ignoring case, with the stored
     * secondary-login username and the restricted access token id, and is sent when adding a
     * biometric device or creating the token.
     */
    private String username;

    private BroadcastReceiver receiver;

    // Show alert description that there is only one secondary login.
    private void showSecondaryLoginInUseAlert(final boolean isPasscode, boolean isRATinUse) {
        // Four messages are possible, chosen by whether biometrics are available and whether
        // another user's token is in use. For example, with biometrics available and a token held
        // by someone else, the message includes the biometrics label and the server name.
        final String errorMessage;
        if (BiometricUtils.isBiometricAvailable(this)) {
            if (isRATinUse) {
                errorMessage = getString(R.string.wp_secondarylogin_inuse_message_and_covid_rat, getString(R.string.wp_core_biometrics_label), Session.getServer().getName());
            } else {
                errorMessage = getString(R.string.wp_secondarylogin_inuse_message, Session.getServer().getName());
            }
        } else {
            if (isRATinUse) {
                errorMessage = getString(R.string.wp_passcode_login_inuse_message_and_covid_rat, Session.getServer().getName());
            } else {
                errorMessage = getString(R.string.wp_passcode_login_inuse_message, Session.getServer().getName());
            }
        }
        final String alertOkActionNeutralText;
        final DialogInterface.OnClickListener onClickActionNeutral;
        // The replace action first wipes the other user's passcode and biometric state and, if
        // needed, removes the token with isFromDisplayingAlert false. It then starts password
        // verification with request code 4 (new passcode) or 3 (biometric), which the switch in
        // onActivityResult maps to the next step.
        if (isPasscode) {
            alertOkActionNeutralText = getString(R.string.wp_secondarylogin_inuse_setnew_passcode);
            onClickActionNeutral = (dialogInterface, i) -> {
                clearDeviceLoginState();
                if (isRATinUse) {
                    removeCovidAccessToken(false);
                }
                startPasswordVerification(4, getString(R.string.wp_passcode_new_title));
            };
        } else {
            alertOkActionNeutralText = getString(R.string.wp_secondarylogin_inuse_setnew_biometric);
            onClickActionNeutral = (dialogInterface, i) -> {
                // Clear secondary login and start password verification.
                clearDeviceLoginState();
                if (isRATinUse) {
                    removeCovidAccessToken(false);
                }
                startPasswordVerification(3, getString(R.string.wp_biometric_new_title));
            };
        }
        final AlertUtil.AlertDialogFragment alertFragment = AlertUtil.createAlert(this, ContextProvider.getTheme(), getString(R.string.wp_secondarylogin_inuse_title),
                errorMessage, true);
        // The negative button has no listener, so cancelling leaves the other user's login and
        // token untouched.
        alertFragment.setPositiveButton(alertOkActionNeutralText, onClickActionNeutral);
        alertFragment.setNegativeButton(getString(R.string.wp_secondarylogin_inuse_cancel), null);
        alertFragment.show(getSupportFragmentManager(), null);
    }

    // Begin verifying password, unless the device manager allows skipping it.
    private void startPasswordVerification(int requestCode, String message) {
        // We can skip password verification
        if (AccountDeviceManager.isSecondaryLoginWithoutPasswordEnabled()) {
            // Feeds a result straight into onActivityResult with RESULT_OK. The empty intent
            // carries no password extra, so the password becomes the empty string and the request
            // code alone picks the next step.
            onActivityResult(requestCode, RESULT_OK, new Intent());
        } else {
            // The verification screen's result arrives in onActivityResult under the same request
            // code, where the password is read from the PASSWORD extra.
            startActivityForResult(VerifyPasswordActivity.createIntent(this, message), requestCode);
        }
    }

    // Refresh or register for push.
    private void refreshPushRegistration() {
        stopLoading();
        String senderId = ThisDeviceUtil.getThisDevice().getSenderId();
        String token = ThisDeviceUtil.getThisDevice().getPnToken();
        // Without a sender id or push token, we have to register for push.
        if (StringUtilities.isEmpty(senderId) || StringUtilities.isEmpty(token)) {
            // getAndSet lets only one registration be outstanding. Its outcome comes back as the
            // WPRegistrationComplete broadcast, which the receiver turns into saveThisDevice or an
            // error toast.
            if (!registrationInProgress.getAndSet(true)) {
                AccountDeviceManager.registerForPush(this, true,
                        new AccountDeviceManager.PlayServicesListener() {
                            @Override
                            public void onPlayServicesNotFound() {
                                // Without Play Services no result broadcast will come, so both
                                // guards are released here so the user can try again.
                                stopLoading();
                                registrationInProgress.set(false);
                                operationInProgress.set(false);
                            }
                        });
                if (ThisDeviceUtil.getThisDevice().getPnStatus() == Device.PnStatus.ON) {
                    LoginOrganizations.saveCurrentOrganization();
                }
            } else {
                // A registration is already pending: both guards are released and no second
                // request is made.
                stopLoading();
                registrationInProgress.set(false);
                operationInProgress.set(false);
            }
        } else {
            // With both a sender id and a token stored, registration is skipped and the device
            // record is saved directly; saveThisDevice's callbacks release operationInProgress.
            saveThisDevice();
            if (ThisDeviceUtil.getThisDevice().getPnStatus() == Device.PnStatus.ON) {
                LoginOrganizations.saveCurrentOrganization();
            }
        }
    }

    /**
     * Creates the PreloginCovidStatus restricted access token for this user after the infection
     * control onboarding finishes (request code 103). The caller has already shown the spinner,
     * and every exit path calls showContent, including the early return when the component is
     * missing. On success the toggle is checked and the device row refreshed, because the token
     * can affect secondary-login state.
     */
    private void enableCovidRestrictedAccess() {
        IAuthenticationComponentAPI authComponent = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if (authComponent == null) {
            showContent();
            return;
        }

        IAuthenticationComponentAPI.ICreateRestrictedAccessTokenListener listener = new IAuthenticationComponentAPI.ICreateRestrictedAccessTokenListener() {
            @Override
            public void onError(String errorMessage) {
                showContent();
                ToastUtil.makeToast(AccountSettingsActivity.this, getString(R.string.wp_infection_control_prelogincovid_toggle_error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess() {
                showContent();
                ToastUtil.makeToast(AccountSettingsActivity.this, getString(R.string.wp_infection_control_prelogin_covid_enabled), Toast.LENGTH_SHORT).show();
                settingsFragment.setCovidChecked(true);
                loadingFragment.selectCurrentDevice();
                settingsFragment.refreshDeviceState();
            }
        };
        // The token is keyed to username, which is the id that hasCovidAccessForOtherUser and
        // onCovidToggle later compare against.
        authComponent.createRestrictedAccessToken(this, ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser()),
                IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, username, listener);
    }

    // Adds a biometric login with account defined by username and password, if success biometric login is stored on device.
    private void saveBiometricLogin(String password) {
        // Registers this device with the server using the username and the verified password. The
        // password may be empty when verification was skipped by the device manager.
        showLoading();

        AccountDeviceManager.addDevice(username, password, ThisDeviceUtil.getThisDevice(), new AccountDeviceManager.DeviceAddCallback() {
            @Override
            public void onError(ServerResponse error) {
                showContent();
                handleErrorResult(error, true);
            }

            @Override
            public void onDeviceAdded(String xml) {
                // An empty response stores nothing, and the content is still shown below.
                if (!StringUtilities.isEmpty(xml)) {
                    AddDeviceResponse resp = XmlUtils.parse(xml, "AddDeviceResponse", AddDeviceResponse.class);
                    if (resp.getStatus() == AddDeviceResponse.Status.ADD_DEVICE_SUCCEEDED) {
                        try {
                            // If key setup throws, the method returns before any username or token
                            // is stored, so the local biometric state stays as it was.
                            CipherUtil.generateKey("MyChart_TokenKey", false, AccountSettingsActivity.this);
                            CipherUtil.setupKey(CipherUtil.getKeyAlias(Session.getServer().getUrl()), true);
                        } catch (Throwable throwable) {
                            showFormattedDialog(R.string.wp_generic_badbiometricsecurityerror_report, R.string.wp_generic_badsecurityerrortitle, false);
                            showContent();
                            return;
                        }
                        // The stored username is what isSecondaryLoginInUseByOther checks, so it
                        // marks this user as the owner of the device's secondary login.
                        ThisDeviceUtil.setUsernameForCurrentUser(username);
                        ThisDeviceUtil.setTokenForCurrentUser(resp.getAuthenticationToken());
                        ThisDeviceUtil.enableFingerprintForCurrentUser(AccountSettingsActivity.this);
                        loadingFragment.selectCurrentDevice();
                        settingsFragment.refreshDeviceState();
                    } else {
                        // The server answered but did not report success, so no local state is
                        // written.
                        showMessage(R.string.wp_add_biometric_failed);
                    }
                }
                showContent();
            }
        });
    }

    /**
     * Evaluates the given device against this one to determine if it has push enabled.
     *
     * @param devices list of devices to check
     * @return true if the given list contains this device and push is enabled, else false
     */
    public static boolean isPushEnabledForThisDevice(List<Device> devices) {
        Device thisDevice = ThisDeviceUtil.getThisDevice();
        // Stops at the first device equal to this one, judged by Device.equals, and that device's
        // push status decides. An empty list, or a list without this device, gives false.
        for (Device device : devices) {
            if (device.equals(thisDevice)) {
                return device.getPnStatus() == Device.PnStatus.ON;
            }
        }

        return false;
    }

    /**
     * Stops the loading fragment
     */
    private void stopLoading() {
        // Only the spinner is hidden; the content frame's visibility is left alone, so content
        // hidden by showLoading stays hidden until showContent runs.
        loadingContainer.setVisibility(View.GONE);
    }

    /**
     * Show the content and hide the loading container
     */
    private void showContent() {
        loadingContainer.setVisibility(View.GONE);
        contentFrame.setVisibility(View.VISIBLE);
    }

    // Method to push infection enable flow
    private void startInfectionControlScreen() {
        // Opens the infection control onboarding with request code 103. If the component or its
        // fragment is missing, nothing happens and the toggle keeps its state.
        IInfectionControlComponentAPI infectionControlComponent = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
        if (infectionControlComponent != null) {
            Fragment fragment = infectionControlComponent.getInfectionControlFragment(Session.getPatientContext());
            if(fragment != null) {
                startActivityForResult(ComponentActivity.createIntentWithOptions(this, fragment, true, false, false), 103);
            }
        }
    }

    /**
     * Gets an intent that will open the account settings activity
     *
     * @param context context through which the intent will be retrieved
     * @return intent to open the account settings activity
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, AccountSettingsActivity.class);
    }
    /**
     * Gets an intent that will open the account settings activity.
     * Then, will immediately bring up the passcode settings flow.
     *
     * @param activity context through which the intent will be retrieved
     * @return intent to open the account settings activity
     */
    public static Intent createPasscodeImmediateIntent(Context activity) {
        Intent intent = new Intent(activity, AccountSettingsActivity.class);
        // This key must match the one read in onCreate exactly, or the passcode flow will not open
        // on launch.
        intent.putExtra(".device.AccountSettingsActivity#PASSCODE_IMMEDAITELY", true);
        return intent;
    }

    /**
     * Gets a result intent that carries the password.
     *
     * @param password the user's existing password to persist on intent
     * @return intent holding the password
     */
    public static Intent createPasswordResultIntent(String password) {
        Intent intent = new Intent();
        // onActivityResult reads this same key; a missing or empty value there is treated as the
        // empty string.
        intent.putExtra(".device.AccountSettingsActivity#PASSWORD", password);
        return intent;
    }

    // Checks to see if the current restricted access token belongs to another user.
    private boolean hasCovidAccessForOtherUser() {
        IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        WebServer server = Session.getServer();
        // Only a token stored for the current server's URL counts. Its id is compared with
        // username ignoring case: for example, id "JSmith" and username "jsmith" give false,
        // meaning the token belongs to this user.
        if (authenticationComponentAPI != null && server != null && authenticationComponentAPI.hasRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, server.getUrl())) {
            IAuthenticationComponentAPI.IRestrictedAccessToken restrictedAccessToken = authenticationComponentAPI.getRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus);
            return !StringUtilities.equalsIgnoreCaseNullSafe(username, restrictedAccessToken.getTokenId());
        }
        return false;
    }

    // Checks to see if passcode or biometrics currently in use by another user.
    private boolean isSecondaryLoginInUseByOther() {
        // True only when some username is stored for secondary login and it differs from this
        // user, ignoring case. For example, stored "alice" and username "bob" give true; an empty
        // stored name gives false.
        return !StringUtilities.isEmpty(ThisDeviceUtil.getUsernameForCurrentUser()) && !StringUtilities.equalsIgnoreCaseNullSafe(username, ThisDeviceUtil.getUsernameForCurrentUser());
    }

    // Remove all logins and show output of corresponding logins
    private void removeAllLogins() {
        // The caller has already set operationInProgress. The failure and success callbacks shown
        // here release it.
        AccountDeviceManager.removeAllDevices(new AccountDeviceManager.DeviceRemoveCallback() {
            @Override
            public void onError(ServerResponse error) {
                handleErrorResult(error, true);
            }

            @Override
            public void onRemoveFailed() {
                showMessage(R.string.wp_device_allloginsfailedremoving);
                operationInProgress.set(false);
            }

            @Override
            public void onRemoved() {
                // After the server removes every device, push status is stored as OFF locally, the
                // cached devices are cleared and the settings fragment reloads its rows.
                Device.savePnStatus(Device.PnStatus.OFF);
                loadingFragment.clearAllDevices();
                settingsFragment.reload();
                operationInProgress.set(false);
            }
        });
    }

    /**
     * The caller holds operationInProgress. On success the device leaves both the cached list and
     * the displayed rows, matched by its id.
     */
    private void removeDevice(final Device device) {
        AccountDeviceManager.removeDevice(device.getId(), device.getAppId(), new AccountDeviceManager.DeviceRemoveCallback() {
            @Override
            public void onError(ServerResponse error) {
                handleErrorResult(error, true);
            }

            @Override
            public void onRemoveFailed() {
                showMessage(R.string.wp_device_removedevicefailed);
                operationInProgress.set(false);
            }

            @Override
            public void onRemoved() {
                loadingFragment.removeDevice(device);
                settingsFragment.removeDeviceRow(device.getId());
                operationInProgress.set(false);
            }
        });
    }

    // Removes covid restricted access token.
    private void removeCovidAccessToken(boolean isFromDisplayingAlert) {
        // Without the authentication component, nothing is removed and the toggle is not
        // unchecked. isFromDisplayingAlert is passed through unchanged to the component.
        IAuthenticationComponentAPI authComponent = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if (authComponent == null) {
            return;
        }
        authComponent.removeRestrictedAccessToken(ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser()), IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, isFromDisplayingAlert);
        settingsFragment.setCovidChecked(false);
    }

    // Clears passcode, fingerprint, and token from current user.
    private void clearDeviceLoginState() {
        // Clears both passcode and biometric device data for the current user, then reselects the
        // current device and redraws the rows so the toggles match the cleared state.
        ThisDeviceUtil.clearPasscodeCurrentUser(this);
        ThisDeviceUtil.clearCurrentUserDevice(this);
        loadingFragment.selectCurrentDevice();
        settingsFragment.refreshDeviceState();
    }

    // Calls to push notification service to save current device.
    private void saveThisDevice() {
        // Saves the device currently selected in the loading fragment. Both failure paths show a
        // server error toast, hide the spinner and release the guard; success marks the device
        // saved and refreshes its row.
        AccountDeviceManager.saveDevice(loadingFragment.getSelectedDevice(), false, new AccountDeviceManager.DeviceSaveCallback() {
            @Override
            public void OnServerError(ServerResponse error) {
                ThemeUiUtil.showServerErrorToast(AccountSettingsActivity.this);
                stopLoading();
                operationInProgress.set(false);
            }

            @Override
            public void onFailSave() {
                ThemeUiUtil.showServerErrorToast(AccountSettingsActivity.this);
                stopLoading();
                operationInProgress.set(false);
            }

            @Override
            public void onSave() {
                Device.setDeviceSaved(true);
                loadingFragment.selectCurrentDevice();
                settingsFragment.refreshDeviceState();
                operationInProgress.set(false);
            }
        });
    }

    // Hides content and shows loading indicator
    private void showLoading() {
        contentFrame.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.VISIBLE);
    }

    // Passcode change click handler
    @Override
    public void onPasscodeChange() {
        // Changing a passcode makes sense only when one exists, so the click is ignored otherwise.
        if (!ThisDeviceUtil.hasPasscodeForCurrentUser()) {
            return;
        }
        // Conflicts are checked before verification. Request code 5 later opens the passcode
        // screen in UPDATE mode.
        boolean isRATinUse = hasCovidAccessForOtherUser();
        if(isSecondaryLoginInUseByOther() || isRATinUse) {
            showSecondaryLoginInUseAlert(true, isRATinUse);
            return;
        }
        startPasswordVerification(5, getString(R.string.wp_passcode_update_title));
    }

    /**
     * Starts {@link PasswordChangeActivity} to reset the password
     */
    @Override
    public void onPasswordChange() {
        Intent intent = PasswordChangeActivity.createIntent(this, PasswordChangeActivity.PasswordChangeType.PasswordReset);
        startActivity(intent);
    }

    // Personalize click handler
    @Override
    public void onPersonalize() {
        DeepLinkManager.handleDeepLink(this, DeepLinkManager.buildEpicHttpUrl(
                DeepLinkManager.DeepLinkType.MOBILE_PERSONALIZE.getMode(), null), null);
    }

    // Remove all logins
    @Override
    public void onRemoveAllLogins() {
        // The guard is taken when the user confirms, not when the dialog opens, so a second
        // confirm while removal runs only shows a toast.
        DialogHelper.createConfirmDialog(this, R.string.wp_device_removealltitle,
                R.string.wp_device_removeallbody, R.string.wp_device_removeallyes, R.string.wp_generic_goback,
                new DialogHelper.YesNoListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        if (!operationInProgress.getAndSet(true)) {
                            removeAllLogins();
                        } else {
                            ThemeUiUtil.showTalkToServerToast(AccountSettingsActivity.this);
                        }
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {}

                    @Override
                    public void onDismiss(DialogInterface dialog) {}
                });
    }

    // Update contact information
    @Override
    public void onUpdateContactInfo() {
        // On servers with the personal information feature, the web page is opened and
        // refreshOnResume makes onResume reload the data on return. Otherwise the native
        // preferences screen opens with request code 100, and nothing opens while preferences are
        // still null.
        if (Session.getServer().supportsFeature(SupportedFeature.MO_PERSONAL_INFORMATION)) {
            HashMap<String, String> queryDictionary = new HashMap<>();
            queryDictionary.put("showUserInfoInTitleBar", "1");
            String personalInfoDeepLink = DeepLinkManager.buildEpicHttpUrl("personalinformation", queryDictionary);
            DeepLinkManager.handleDeepLink(this, personalInfoDeepLink, null);
            refreshOnResume = true;
        } else {
            GetPatientPreferencesResponse gppResponse = getPatientPreferences();
            if (gppResponse != null) {
                startActivityForResult(NotificationPreferencesActivity.createIntent(this, gppResponse.getEmailAddress(), gppResponse.getPhoneNumber()),
                        100);
            }
        }
    }

    // Devices could not be loaded: report the server's error.
    @Override
    public void onDeviceLoadFailed(ServerResponse response, boolean devicesLoadFailed) {
        handleErrorResult(response, devicesLoadFailed);
    }

    // Patient preferences loaded, so load the content
    @Override
    public void onPreferencesLoaded(GetPatientPreferencesResponse response) {
        // loadContent does nothing until the loading fragment reports all data loaded, so the
        // three loaded callbacks can arrive in any order.
        loadContent();
    }

    // Get the IPEPerson of the current default person.
    @Override
    public IPEPerson getDefaultPerson() {
        // Looks up the stored reference link for the signed-in user and returns the person whose
        // identifier equals it. It returns null if the component, user context, user, person list
        // or match is missing.
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefComponentAPI == null) {
            return null;
        }
        UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
        if (userContext != null && userContext.getUser() != null) {
            String weblinkReference = myChartRefComponentAPI.getMyChartRefLink(userContext.getUser().getIdentifier());
            if (userContext.getPersons() != null) {
                for (IPEPerson person : userContext.getPersons()) {
                    if (person.getIdentifier().equals(weblinkReference)) {
                        return person;
                    }
                }
            }
        }
        return null;
    }

    @Override

    /**
     * Adds the loading fragment if it has not been added yet
     */
    protected void showSignIn() {
        // Adds the loading fragment with no container, under the tag that onSetupActivity looks up
        // after recreation; the isAdded check keeps it from being added twice.
        if (loadingFragment != null && !loadingFragment.isAdded()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(loadingFragment, ".device.AccountSettingsActivity#_loadingFragment");
            ft.commit();
        }
    }

    // Begin activity for two factor authentication onboarding.
    @Override
    public void onTwoFactorDescription() {
        // Nothing opens when the authentication component is missing.
        IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if(authenticationComponentAPI == null) {
            return;
        }
        startActivity(ComponentActivity.createIntentWithOptions(this, authenticationComponentAPI.getFragmentForTwoFactorOnboarding(ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser())), true, false, false));
    }

    @Override
    protected boolean hasSession() {
        // Here a "session" means the settings fragment is attached; loadContent uses this to
        // remove the old fragment before adding a new one.
        return settingsFragment != null && settingsFragment.isAdded();
    }

    @Override
    protected boolean isSessionRequired() {
        // True only when the loading fragment has every piece of data, and this gates loadContent.
        return loadingFragment != null && loadingFragment.isAllLoaded();
    }

    // Get current patient preferences
    @Override
    public GetPatientPreferencesResponse getPatientPreferences() {
        return loadingFragment != null ? loadingFragment.getPreferences() : null;
    }

    // Friends and Family Click Check flow.
    @Override
    public void onFamilyAccess() {
        Intent launchIntent = null;
        // launchIntent stays null when family access is disabled, so the click does nothing.
        if (BaseFeatureType.FAMILY_ACCESS.isFeatureEnabled()) {
            launchIntent = WebFamilyAccessActivity.newIntent(this);
        }
        if (launchIntent != null) {
            startActivity(launchIntent);
        }
    }

    // Two factor information loaded, so load the content
    @Override
    public void onTwoFactorInfoLoaded(IAuthenticationComponentAPI.ITwoFactorInformation twoFactorInformation) {
        loadContent();
    }

    // Get current two factor information from loading fragment
    @Override
    public IAuthenticationComponentAPI.ITwoFactorInformation getTwoFactorInfo() {
        return loadingFragment != null ? loadingFragment.getTwoFactorInfo() : null;
    }

    // Get all devices
    @Override
    public List<Device> getDevices() {
        // Returns an empty list rather than null so callers can iterate before loading.
        return loadingFragment != null ? loadingFragment.getDevices() : new ArrayList<Device>();
    }

    // Get the current device from loading fragment
    @Override
    public Device getThisDevice() {
        return loadingFragment != null ? loadingFragment.getSelectedDevice() : null;
    }

    /**
     * This is invoked when biometrics flow is clicked. Appropriate dialog is displayed if the biometrics are already in use.
     * If Biometrics are already saved, flow starts biometrics removal. If the biometrics are currently not enabled, starts
     * password verification and saves the biometrics.
     */
    @Override
    public void onBiometricToggle() {
        boolean isRATinUse = hasCovidAccessForOtherUser();
        if(isSecondaryLoginInUseByOther() || isRATinUse) {
            showSecondaryLoginInUseAlert(false, isRATinUse);
        }
        else{
            // Removal is local only: the current user's device data is cleared, with no server
            // call, then the row is redrawn.
            if(ThisDeviceUtil.hasFingerprintEnabled()) {
                final String alertTitle = getString(R.string.wp_biometric_remove_title);
                final String errorMessage = getString(R.string.wp_biometric_remove_message);
                final AlertUtil.AlertDialogFragment alertFragment = AlertUtil.createAlert(this, ContextProvider.getTheme(), alertTitle,
                        errorMessage, true);
                final DialogInterface.OnClickListener alertOkAction = (dialog, which) -> {
                    ThisDeviceUtil.clearCurrentUserDevice(AccountSettingsActivity.this);
                    loadingFragment.selectCurrentDevice();
                    settingsFragment.refreshDeviceState();
                };
                alertFragment.setPositiveButton(getString(R.string.wp_biometric_remove_messageposbutton), alertOkAction);
                alertFragment.setNegativeButton(getString(R.string.wp_biometric_remove_messagenegbutton), null);
                alertFragment.show(getSupportFragmentManager(), null);
            }
            else {
                final String alertTitle = getString(R.string.wp_biometric_add_title);
                final String errorMessage = getString(R.string.wp_biometric_add_message);
                final AlertUtil.AlertDialogFragment alertFragment = AlertUtil.createAlert(this, ContextProvider.getTheme(), alertTitle,
                        errorMessage, true);
                // Adding biometrics goes through verification with request code 3, which leads to
                // saveBiometricLogin.
                final DialogInterface.OnClickListener alertOkAction = (dialog, which) -> {
                    startPasswordVerification(3, getString(R.string.wp_biometric_new_title));
                };
                alertFragment.setPositiveButton(getString(R.string.wp_biometric_new_title), alertOkAction);
                alertFragment.setNegativeButton(getString(R.string.wp_biometric_add_messagenegbutton), null);
                alertFragment.show(getSupportFragmentManager(), null);
            }
        }
    }

    // Toggle push notifications registration flow.
    @Override
    public void onPushToggle() {
        if (!operationInProgress.getAndSet(true)) {
            // When notifications are blocked at system level, the guard is released right away,
            // because no server call follows, and the user is offered the system settings.
            if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                refreshPushRegistration();
            } else {
                operationInProgress.set(false);
                // Notifications are not allowed, so prompt the user
                showPushPermissionDialog(this);
            }
        } else {
            ThemeUiUtil.showTalkToServerToast(this);
        }
    }

    /**
     * Creates and shows a dialog to the user asking them if they would like to go to the settings to enable push
     *
     * @param context context to use to create the dialog
     */
    public void showPushPermissionDialog(Context context) {
        DialogHelper.createConfirmDialogText(context, "",
                getString(R.string.wp_pn_not_allowed_message, getString(R.string.app_name)),
                getString(R.string.wp_pn_go_to_settings_button), getString(R.string.wp_pn_nevermind_button),
                new DialogHelper.YesNoListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        // Opens this app's system details page, where notifications can be
                        // allowed; NEW_TASK lets the intent start from any context passed in.
                        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.setData(Uri.parse("package:" + getPackageName()));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {}

                    @Override
                    public void onDismiss(DialogInterface dialog) {}
                });
    }

    // Toggle covid restricted access flow
    @Override
    public void onCovidToggle() {
        IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        WebServer server = Session.getServer();
        if (authenticationComponentAPI == null || server == null) {
            return;
        }
        String baseURL = server.getUrl();
        boolean isTokenExist = false;
        IAuthenticationComponentAPI.IRestrictedAccessToken restrictedAccessToken = authenticationComponentAPI.getRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus);

        // A stored token that is not valid is treated as no token.
        if (restrictedAccessToken != null && restrictedAccessToken.isValid()) {
            isTokenExist = true;
        }
        boolean isSecondaryLoginInUse = isSecondaryLoginInUseByOther();
        // If there is no covid token and secondary logins are also not in use, start infection control flow
        if (!isTokenExist && !isSecondaryLoginInUse) {
            // With no token and no other user's secondary login, the toggle goes straight to
            // onboarding; any token is created later, after result 103.
            startInfectionControlScreen();
        } else {
            boolean isRemoveCovidTokenPrompt = false;

            // Validate token to check if this token belongs to current session
            if (isTokenExist && StringUtils.equalsNullSafe(restrictedAccessToken.getToken(), baseURL) && StringUtils.equalsNullSafe(restrictedAccessToken.getTokenId(), Session.getPatientUsername())) {
                isRemoveCovidTokenPrompt = true;
            }

            final String alertTitle;
            final String errorMessage;
            final String alertButtonPositiveText;
            final String alertButtonNegativeText;
            final DialogInterface.OnClickListener alertOkAction;

            // The remove prompt is used only for a token that matches this server and user; every
            // other case offers to replace the token or the other user's login.
            if (isRemoveCovidTokenPrompt) {
                // Prompt for removing covid status access from locally
                alertTitle = getString(R.string.wp_infection_control_prelogincovid_toggle_off_alert_title);
                errorMessage = getString(R.string.wp_infection_control_prelogincovid_toggle_off_alert_message);
                alertButtonPositiveText = getString(R.string.wp_generic_yes);
                alertButtonNegativeText = getString(R.string.wp_generic_no);
                alertOkAction = (dialog, which) -> {
                    removeCovidAccessToken(true);
                    settingsFragment.setCovidChecked(false);
                };
            } else {
                // Covid status access flow need to be paused and removed and started for current session

                alertTitle = getString(R.string.wp_infection_control_prelogincovid_overwrite_alert_title);
                if (isSecondaryLoginInUse) {
                    if (BiometricUtils.isBiometricAvailable(this)) {
                        errorMessage = getString(R.string.wp_infection_control_prelogincovid_inuse_message_and_secondarylogin, getString(R.string.wp_core_biometrics_label), Session.getServer().getName());
                    } else {
                        errorMessage = getString(R.string.wp_infection_control_prelogincovid_inuse_message_and_passcode, Session.getServer().getName());
                    }
                } else {
                    errorMessage = getString(R.string.wp_infection_control_prelogincovid_overwrite_alert_message);
                }
                alertButtonPositiveText = getString(R.string.wp_infection_control_prelogincovid_overwrite_alert_replace_button);
                alertButtonNegativeText = getString(R.string.wp_generic_button_title_cancel);
                // Replacing removes the existing token, clears the other user's passcode and
                // biometric state when it is in use, and then starts onboarding, which may create
                // this user's token.
                alertOkAction = (dialog, which) -> {
                    removeCovidAccessToken(false);
                    if (isSecondaryLoginInUse) {
                        clearDeviceLoginState();
                    }
                    startInfectionControlScreen();
                };
            }
            // Unlike the other alerts here, this one is built from the server rather than the
            // shared theme.
            final AlertUtil.AlertDialogFragment alertFragment = AlertUtil.createAlert(this, server, alertTitle, errorMessage, true);
            alertFragment.setPositiveButton(alertButtonPositiveText, alertOkAction);
            alertFragment.setNegativeButton(alertButtonNegativeText, null);
            alertFragment.show(getSupportFragmentManager(), null);
        }
    }

    // Start two factor authentication activity
    @Override
    public void onTwoFactorToggle() {
        IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if(authenticationComponentAPI == null) {
            return;
        }
        // Request code 101 is handled together with 100 in onActivityResult, so a successful
        // opt-in can lead to contact verification or a reload.
        startActivityForResult(ComponentActivity.createIntentWithOptions(this, authenticationComponentAPI.getFragmentForTwoFactorOptIn(ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser()),
                getTwoFactorInfo()), true, false, false), 101);
    }

    @Override
    public void onDevicesLoaded(Device device, List<Device> devices) {
        loadContent();
    }

    @Override
    public void onRemoveDevice(final Device device) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.wp_device_removetitle);
        // The device name is put into the confirmation message. The guard is checked when the user
        // confirms.
        builder.setMessage(String.format(getString(R.string.wp_device_removemessage), device.getName()));
        builder.setPositiveButton(R.string.wp_generic_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!operationInProgress.getAndSet(true)) {
                    removeDevice(device);
                } else {
                    ThemeUiUtil.showTalkToServerToast(AccountSettingsActivity.this);
                }
            }
        });
        builder.setNegativeButton(R.string.wp_generic_no, null);
        builder.create().show();
    }

    @Override
    public void onCommunityAccounts() {
        startActivity(WebCommunityManageMyAccountsActivity.newIntent(this));
    }

    /**
     * This is invoked when passcode flow is clicked. Appropriate dialog is displayed if the passcode are already in use.
     * If passcode is already saved, flow starts passcode removal. If the passcode is currently not enabled, starts
     * password verification and saves the passcode.
     */
    @Override
    public void onPasscodeContainer() {
        boolean isRATinUse = hasCovidAccessForOtherUser();
        if(isSecondaryLoginInUseByOther() || isRATinUse) {
            showSecondaryLoginInUseAlert(true, isRATinUse);
        }
        else{
            // Removal clears only the current user's passcode locally, then redraws the rows.
            if(ThisDeviceUtil.hasPasscodeForCurrentUser()) {
                final String alertTitle = getString(R.string.wp_passcode_remove_title);
                final String errorMessage = getString(R.string.wp_passcode_remove_message);
                final AlertUtil.AlertDialogFragment alertFragment = AlertUtil.createAlert(this, ContextProvider.getTheme(), alertTitle,
                        errorMessage, true);
                final DialogInterface.OnClickListener alertOkAction = (dialog, which) -> {
                    ThisDeviceUtil.clearPasscodeCurrentUser(AccountSettingsActivity.this);
                    loadingFragment.selectCurrentDevice();
                    settingsFragment.refreshDeviceState();
                };
                alertFragment.setPositiveButton(getString(R.string.wp_passcode_remove_messageposbutton), alertOkAction);
                alertFragment.setNegativeButton(getString(R.string.wp_passcode_remove_messagenegbutton), null);
                alertFragment.show(getSupportFragmentManager(), null);
            }
            else {
                // No passcode yet: verification with request code 4 leads to the passcode screen
                // in NEW mode.
                startPasswordVerification(4, getString(R.string.wp_passcode_new_title));
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_act_devices;
    }

    // Set the title and background, prepare the content frame and loading container, and show loading.
    @Override
    protected void prepareContent() {
        setTitle(BaseFeatureType.ACCOUNT_SETTINGS.getName(this));
        View mainView = findViewById(R.id.wp_devices_root);
        IPETheme theme = ContextProvider.getTheme();
        if (mainView != null && theme != null) {
            mainView.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
        contentFrame = findViewById(R.id.wp_devices_frame);
        loadingContainer = findViewById(R.id.Loading_Container);
        // The spinner stays up until the loading fragment's data arrives and loadContent shows the
        // content.
        showLoading();
    }

    @Override
    protected boolean shouldDecorateTitle() {
        return false;
    }

    @Override
    protected boolean usesSingleAccount() {
        return true;
    }

    @Override
    protected void saveState(Bundle outState) {}

    @Override
    protected Object getActivityData() {
        return null;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected boolean handleRestoredData(Object data) {
        return true;
    }

    /**
     * Loads the content onto the Activity
     */
    @Override
    protected void loadContent() {
        // Returns until all data is loaded, so early loaded callbacks are no-ops.
        if (!isSessionRequired()) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The old fragment is removed in the same transaction that adds the new one, so only one
        // settings fragment is ever displayed.
        if (hasSession()) {
            ft.remove(settingsFragment);
        }
        showContent();
        settingsFragment = AccountSettingsFragment.newInstance();
        ft.add(R.id.wp_devices_frame, settingsFragment, ".device.AccountSettingsActivity#_displayFragment");
        // Allowing state loss avoids a failure when a load finishes from a callback or broadcast
        // after the activity's state has been saved.
        ft.commitAllowingStateLoss();
        // Cleared before the call so later reloads do not start the passcode flow again.
        if (passcodeImmediately) {
            passcodeImmediately = false;
            onPasscodeContainer();
        }
    }

    @Override
    public void setDefaultPerson(String weblinkReference) {
        // Stores the given reference as the signed-in user's default person; getDefaultPerson
        // reads it back. Nothing is stored without the component or a user.
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefComponentAPI == null) {
            return;
        }
        UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
        if (userContext != null && userContext.getUser() != null) {
            myChartRefComponentAPI.storeMyChartRefCredentials(userContext.getUser().getIdentifier(), weblinkReference);
        }
    }

    // Arrival feature opt-in/opt-out flow
    @Override
    public void onArrivalSetting() {
        // Turning off is immediate: the toggle is unchecked, the setting persisted, all monitoring
        // stopped and a local broadcast sent so other screens can react.
        if(ArrivalFeatureUtil.isArrivalMonitoringEnabled()) {
            settingsFragment.setArrivalChecked(false);
            ArrivalFeatureUtil.setArrivalMonitoringEnabled(false);
            AppointmentArrivalMonitoringManager.stopAllMonitoring(this);
            Intent localIntent = new Intent("APPOINTMENT_ARRIVAL_SETTING_CHANGED");
            LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        } else {
            UserContext userContext = ContextProvider.getInstance().getUserContext(Session.getServer(), Session.getUser());
            Fragment arrivalFragment;
            // Users who finished onboarding go straight to the permissions screen. Either fragment
            // runs with request code 102, and onActivityResult checks the toggle only on
            // RESULT_OK.
            if (ArrivalFeatureUtil.hasCompletedOnboarding()) {
                arrivalFragment = ArrivalPermissionsFragment.newInstance(userContext);
            } else {
                arrivalFragment = ArrivalOnboardingFragment.newInstance(userContext);
            }
            startActivityForResult(ComponentActivity.createIntentWithOptions(this, arrivalFragment, true, false, false), 102);
        }
    }

    /**
     * Receives activity results and handles them as needed
     *
     * @param requestCode The code identifying the action that is completed
     * @param resultCode The result of the action that is completed
     * @param intent The Intent that identifies the completed action
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A result code of 10001 logs out.
        if (resultCode == 10001) {
            // Result code 10001 differs from RESULT_OK, so after logout the check below returns.
            logout();
        }

        if (resultCode != RESULT_OK) {
            return;
        }

        // After updating email/phone, check if one is verified
        if (requestCode == 100
                || requestCode == 101) {
            if(intent != null && intent.getBooleanExtra("launch_contact_verification", false)) {
                PatientContext context = WebSessionManager.getPatientContext();
                startActivity(BaseFeatureType.CONTACT_VERIFICATION.getComponentIntent(this, context));
            } else if (intent != null && intent.getBooleanExtra("launch_email_verification", false)) {
                PatientContext context = WebSessionManager.getPatientContext();
                startActivity(BaseFeatureType.EMAIL_VERIFICATION.getComponentIntent(this, context));
            } else if (intent != null && intent.getBooleanExtra("launch_mobile_verification", false)) {
                PatientContext context = WebSessionManager.getPatientContext();
                startActivity(BaseFeatureType.MOBILE_VERIFICATION.getComponentIntent(this, context));
            } else if(loadingFragment != null) {
                showLoading();
                loadingFragment.reset();
            }
        }

        // Reached only with RESULT_OK, so finishing the arrival flow checks the toggle and starts
        // the location workflow.
        if(requestCode == 102) {
            if(settingsFragment != null) {
                settingsFragment.setArrivalChecked(true);
            }
            if(resultCode == RESULT_OK) {
                AppointmentLocationManager.startWorkflow(this);
            }
        }

        // 103 is the infection control onboarding. The token is created only when the onboarding
        // reports its action complete.
        if (requestCode == 103 && resultCode == RESULT_OK && intent.getBooleanExtra("ONBOARDING_ACTION_COMPLETE", false)) {
            showLoading();
            enableCovidRestrictedAccess();
        }

        // Code 1 is the result of the passcode screen in NEW mode, started by
        // startPasscodeActivity, so the rows are refreshed to show the new passcode.
        if (requestCode == 1) {
            if(loadingFragment != null) {
                loadingFragment.selectCurrentDevice();
            }
            if(settingsFragment != null) {
                settingsFragment.refreshDeviceState();
            }
        }

        // Only the verification results (3, 4, 5) need the intent below. A result with no intent
        // stops here, so startPasswordVerification always passes a non-null intent.
        if (intent == null) {
            return;
        }

        String password = intent.getStringExtra(".device.AccountSettingsActivity#PASSWORD");

        // A missing extra gives null, and it is turned into "" so later steps never receive null.
        if (StringUtilities.isEmpty(password)) {
            password = "";
        }

        // 3: biometric login, 4: new passcode, 5: passcode update
        switch (requestCode) {
            case 3:
                // For example, request code 4 opens the passcode screen with code 1 (NEW), and its
                // result returns to the code 1 branch above; code 5 uses code 2 (UPDATE).
                saveBiometricLogin(password);
                break;
            case 4:
                startPasscodeActivity(password, 1);
                break;
            case 5:
                startPasscodeActivity(password, 2);
                break;
        }

    }
    /**
     * Start the Activity to update and set the passcode.
     *
     * @param password The password we are going to update with,
     * @param requestCode The code identifying the action that is being completed
     */
    public void startPasscodeActivity(String password, int requestCode) {
        // The request code also picks the mode: 2 means UPDATE, and any other value means NEW.
        startActivityForResult(PasscodeSettingActivity.createIntent(this, (requestCode == 2)
                ? PasscodeSettingActivity.PasscodeSettingType.UPDATE
                : PasscodeSettingActivity.PasscodeSettingType.NEW , password), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the flag stays false, so the passcode flow is not started again after a
        // configuration change.
        if (savedInstanceState != null) {
            return;
        }

        passcodeImmediately = this.getIntent().getBooleanExtra(".device.AccountSettingsActivity#PASSCODE_IMMEDAITELY", false);
    }

    @Override
    protected void onResume() {
        //if they clicked on contact info, we need to refresh data here due to activity lifecycle
        if(refreshOnResume && loadingFragment != null){
            // The reload starts before super.onResume and shows the spinner until the loading
            // fragment's callbacks call loadContent.
            showLoading();
            loadingFragment.reset();
            refreshOnResume = false;
        }
        super.onResume();
    }

    @Override
    protected void onSetupActivity(Bundle instanceState) {
        super.onSetupActivity(instanceState);
        // Add a receiver so updates can be made to loading fragment
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    // If we receive a registration complete and we are waiting on success/fail
                    // let the loading fragment know and reload the page, if needed.
                    if (registrationInProgress.compareAndSet(true, false)) {
                        // On success the device is saved, and saveThisDevice's callbacks release
                        // operationInProgress. On failure both guards are released here and the
                        // content is rebuilt.
                        if (intent.getBooleanExtra("WPRegistrationCompleteResult", false)) {
                            saveThisDevice();
                            if (ThisDeviceUtil.getThisDevice().getPnStatus() == Device.PnStatus.ON) {
                                LoginOrganizations.saveCurrentOrganization();
                            }
                        } else {
                            ThemeUiUtil.showServerErrorToast(AccountSettingsActivity.this);
                            stopLoading();
                            operationInProgress.set(false);
                            loadContent();
                        }
                    }
                    //IF this account changed contact info, refresh that data!
                    if(intent.getAction() != null && intent.getAction().equals("epic.mychart.android.library.accountsettings.AccountSettingsActivity#contactPreferencesUpdated") && loadingFragment != null){
                            showLoading();
                            loadingFragment.reset();
                    }
                }
            }
        };
        // Fetch or instantiate the fragments needed.
        FragmentManager manager = getSupportFragmentManager();
        // Reuses the loading fragment added by showSignIn so data survives recreation. A new
        // instance is not added here; showSignIn adds it.
        loadingFragment = (LoadingFragment) manager.findFragmentByTag(".device.AccountSettingsActivity#_loadingFragment");
        if (loadingFragment == null) {
            loadingFragment = LoadingFragment.newInstance();
        }
        settingsFragment = (AccountSettingsFragment) manager.findFragmentByTag(".device.AccountSettingsActivity#_displayFragment");
        // A restored settings fragment is removed at once with commitNow, so hasSession is false
        // until loadContent adds a new one built from the current data.
        if (settingsFragment != null) {
            FragmentTransaction ft = manager.beginTransaction();
            ft.remove(settingsFragment);
            ft.commitNow();
        }
        username = Session.getPatientUsername();
    }

    @Override
    protected void onStart() {
        // The receiver is registered in onStart and unregistered in onStop, so broadcasts sent
        // while the activity is stopped are missed. The registration result action is listened for
        // only when push is available.
        IntentFilter filter = new IntentFilter();
        filter.addAction("epic.mychart.android.library.accountsettings.AccountSettingsActivity#contactPreferencesUpdated");
        if (AccountDeviceManager.isPushNotificationsAvailable()) {
            filter.addAction("WPRegistrationComplete");
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        super.onStart();
    }

    // Unregister the broadcast receiver.
    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onStop();
    }
}
