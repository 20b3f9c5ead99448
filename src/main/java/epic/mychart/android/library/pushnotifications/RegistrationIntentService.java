/*
 * Runs as a JobIntentService that registers this device for push notifications. It makes sure a
 * push status is set and takes a Firebase token either from the work intent, as sent by
 * CustomFcmListenerService.onNewToken, or from FirebaseMessaging. It then saves the device with
 * that token through AccountDeviceManager. Each outcome past the device-name check ends in
 * handleRegistrationResult, which records success in AppPreferences, swaps the registration alert,
 * and broadcasts the result locally.
 */
package epic.mychart.android.library.pushnotifications;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import epic.mychart.android.library.accountsettings.AccountDeviceManager;
import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.alerts.AlertUtils;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.prelogin.LoginOrganizations;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.FirebaseUtils;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.utilities.ThisDeviceUtil;

public class RegistrationIntentService extends JobIntentService {
    /**
     * The fixed id JobIntentService uses for this service's work; every enqueued registration
     * shares it.
     */
    public static final int JOB_ID = 1293831120;

    /**
     * JobIntentService runs the queued intents one at a time on a background thread.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, RegistrationIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Without a device name nothing is registered and no result is broadcast.
        if (StringUtilities.isEmpty(ThisDeviceUtil.getThisDevice().getDeviceName())) {
            return;
        }
        // The saved status is loaded first. A device with no saved status is switched ON, the
        // status is stored, and the current organization is saved too.
        ThisDeviceUtil.getThisDevice().setPnStatus(Device.getSavedPnStatus());

        if (ThisDeviceUtil.getThisDevice().getPnStatus() == Device.PnStatus.UNKNOWN) {
            ThisDeviceUtil.getThisDevice().setPnStatus(Device.PnStatus.ON);
            Device.savePnStatus(Device.PnStatus.ON);
            LoginOrganizations.saveCurrentOrganization();
        }
        // Calls clearAtAndExpire with "" before any token is known; sendTokenToServer calls it
        // again with the real token before saving.
        ThisDeviceUtil.getThisDevice().clearAtAndExpire("");
        if (intent.hasExtra(CustomFcmListenerService.RECEIVED_FIREBASE_TOKEN)) {
            String token = intent.getStringExtra(CustomFcmListenerService.RECEIVED_FIREBASE_TOKEN);
            // An empty token in the extra falls through to requestToken instead of being sent.
            if (!StringUtilities.isEmpty(token)) {
                sendTokenToServer(token);
                return;
            }
        }
        requestToken();

    }

    /**
     * A missing app, messaging instance or token is each reported as a failed registration, so
     * listeners still get a result.
     */
    private void requestToken(){
        FirebaseApp firebaseApp = FirebaseUtils.getFirebaseApp(this);
        if(firebaseApp == null){
            handleRegistrationResult(false);
            return;
        }
        FirebaseMessaging firebaseMessaging = firebaseApp.get(FirebaseMessaging.class);
        if(firebaseMessaging == null){
            handleRegistrationResult(false);
            return;
        }
        Task<String> tokenTask = firebaseMessaging.getToken();
        // The token arrives asynchronously in this listener; an unsuccessful task or an empty
        // token counts as a failed registration.
        tokenTask.addOnCompleteListener(task -> {
            if(!task.isSuccessful() || StringUtilities.isEmpty(task.getResult())){
                handleRegistrationResult(false);
                return;
            }
            sendTokenToServer(task.getResult());
        });
    }

    private void sendTokenToServer(String token){
        ThisDeviceUtil.getThisDevice().clearAtAndExpire(token);
        // Read before saving, so the flag passed to saveDevice reflects the state before this
        // attempt, and it is set true only after a first successful save.
        final boolean deviceSaved = Device.isDeviceSaved();
        AccountDeviceManager.saveDevice(ThisDeviceUtil.getThisDevice(), deviceSaved, new AccountDeviceManager.DeviceSaveCallback() {
            @Override
            public void onSave() {
                // Save whether or not the device was already saved
                if (!deviceSaved) {
                    Device.setDeviceSaved(true);
                }
                handleRegistrationResult(true);
            }

            @Override
            public void onFailSave() {
                handleRegistrationResult(false);
            }

            @Override
            public void OnServerError(ServerResponse error) {
                handleRegistrationResult(false);
            }
        });
    }

    /**
     * The preference is read before it is overwritten, so the alert swap happens only when the
     * previous stored result was not a success. Because a failure stores false, the next success
     * swaps the alerts again.
     */
    private void handleRegistrationResult(boolean success) {
        if (success) {
            // On the first successful registration, replace the push notification registration
            // alert with an empty alert.
            if(!AppPreferences.getBoolean("WPSentTokenToServer")) {
                // The registration alerts are removed for the patient access at index 0.
                AlertCache.getInstance().removeAlertsOfType(getApplicationContext(), Session.getPatientAccess(0), AlertType.PUSH_NOTIFICATION_REGISTRATION);
                AlertCache.getInstance().addAlert(getApplicationContext(), AlertUtils.createEmptyAlert());
            }
        }
        AppPreferences.putBoolean("WPSentTokenToServer", success);
        broadcastRegistrationResult(success);
    }

    private void broadcastRegistrationResult(boolean success){
        // Listeners filter on the "WPRegistrationComplete" action and read the boolean stored
        // under "WPRegistrationCompleteResult".
        Intent registrationComplete = new Intent("WPRegistrationComplete");
        registrationComplete.putExtra("WPRegistrationCompleteResult", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
