package epic.mychart.android.library.api.accountsettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import epic.mychart.android.library.accountsettings.AccountDeviceManager;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.customobjects.ServerListResult;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.ThisDeviceUtil;

/**
 * A public API class for handling requests surrounding the Account Settings functionality of WebPatient Android. This functionality includes managing your account settings, such as enabling or muting push notifications.
 * */
public final class WPAPIAccountSettings {
    //region Members
        public static final String COMMUNITY_CONNECTION_UPDATE =
            "epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE";

    //endregion

    //region Enums
        /**
         * Delineates whether or not push notifications are turned on or off for this user.
         */
        public enum WPPushNotificationsStatus{
            ON,
            OFF,
            NOT_SUPPORTED
        }

        /**
         * Delineates the result of setting the push notifications functionality for this device for this user to either on or off.
         */
        public enum WPSetPushNotificationsStatusResult{
            TURNED_ON,
            FAILED_TO_TURN_ON,
            TURNED_OFF,
            FAILED_TO_TURN_OFF,
            NOT_SUPPORTED
        }

    //endregion

    //region Constructors
        private WPAPIAccountSettings(){
        }
    //endregion

    //region Interfaces
        /**
         * An interface containing the callbacks for asynchronous push notification functionality requests.
         */
        public interface WPAPIPushNotificationsListener{

            /**
             * Called when the request to determine the status of push notifications for this device returns.
             * @param status a WPPushNotificationsStatus, indicating whether push notifications are turned on, off, or not supported.
             */
            void onPushNotificationsStatusReturned(WPPushNotificationsStatus status);

            /**
             * Called when the request to set the push notification status for this device has returned.
             * @param result a WPSetPushNotificationsStatusResult, indicating whether the request succeeded or not, and what the outcome was.
             */
            void onSetPushNotificationsStatusResultReturned(WPSetPushNotificationsStatusResult result);
        }
    //endregion

    //region Methods

        /**
         * Determines whether or not the user can access Account Settings
         * @deprecated
         */
        @Deprecated
        public static WPAccessResult accessResultForAccountSettings() {
            // Checks run in a fixed order and the first failure wins: login, then server support,
            // then security.
            if (!SessionUtil.isLoggedIn()) {
                return WPAccessResult.NOT_AUTHENTICATED;
            }

            if (!BaseFeatureType.ACCOUNT_SETTINGS.isServerSupported()) {
                return WPAccessResult.MISSING_SERVER_UPDATE;
            }

            if (!BaseFeatureType.ACCOUNT_SETTINGS.isSecurityEnabled()) {
                return WPAccessResult.MISSING_SECURITY;
            }

            return WPAccessResult.ACCESS_ALLOWED;
        }

        /**
         * Gets the current status of push notifications for the device being used.
         * @param callback The callback where the push notifications status is returned to.
         */
        public static void getPushNotificationsStatus(final WPAPIPushNotificationsListener callback) {
            // When push is unavailable, NOT_SUPPORTED is returned synchronously, before this
            // method returns; otherwise the callback comes later.
            if (!AccountDeviceManager.isPushNotificationsAvailable()) {
                callback.onPushNotificationsStatusReturned(WPPushNotificationsStatus.NOT_SUPPORTED);
                return;
            }

            AccountDeviceManager.getDeviceList(new AccountDeviceManager.DeviceListCallback() {
                @Override
                public void onDeviceLoaded(ServerListResult<Device> deviceList) {
                    if (AccountSettingsActivity.isPushEnabledForThisDevice(deviceList.getList())) {
                        callback.onPushNotificationsStatusReturned(WPPushNotificationsStatus.ON);
                    } else {
                        callback.onPushNotificationsStatusReturned(WPPushNotificationsStatus.OFF);
                    }
                }

                @Override
                public void onDeviceNotLoaded(ServerResponse serverResponse) {
                    // A failed device list load is reported as OFF, not as an error, so callers
                    // cannot tell "off" from "unknown".
                    callback.onPushNotificationsStatusReturned(WPPushNotificationsStatus.OFF);
                }
            });
        }

        /**
         * Creates an {@link Intent} which launches the AccountSettingsActivity for display on the device.
         *
         * @deprecated
         */
        @Deprecated
        public static Intent makeAccountSettingsIntent(Context packageContext) {
            // Returns null instead of an intent whenever access is anything other than
            // ACCESS_ALLOWED, so callers must null-check.
            if (accessResultForAccountSettings() != WPAccessResult.ACCESS_ALLOWED){
                return null;
            }

            return AccountSettingsActivity.createIntent(packageContext);
        }

        /**
         * Sets push notifications on or off for the current device.
         * <p>By calling this method with status = true:
         *     <li> the user will start receiving push notifications for their chosen org
         * <p>By calling this method with status = false:
         *     <li> the user will stop receiving push notifications for their chosen org
         * @param status a boolean indicating whether push notifications should be on or off.
         * @param callback A callback for whether or not the change in push notification status was successful.
         */
        public static void setPushNotificationsStatus(final Context context, final WPAPIPushNotificationsListener callback, boolean status){
            if (!AccountDeviceManager.isPushNotificationsAvailable()) {
                callback.onSetPushNotificationsStatusResultReturned(WPSetPushNotificationsStatusResult.NOT_SUPPORTED);
                return;
            }

            // The device object is mutated in place, so its previous status is captured first;
            // every failure path below restores it so a failed request leaves the local state as
            // it was.
            final Device device = ThisDeviceUtil.getThisDevice();
            final Device.PnStatus previousPnStatus = device.getPnStatus();
            // Turning on saves the status locally and marks the device unsaved before registering,
            // so the registration flow sees ON and knows a server save is still owed.
            if (status){
                device.setPnStatus(Device.PnStatus.ON);
                Device.savePnStatus(device.getPnStatus());
                Device.setDeviceSaved(false);

                // Play Services being absent is reported here and rolls back the status; in that
                // case no registration-complete broadcast is implied, so the receiver registered
                // below may never fire.
                AccountDeviceManager.registerForPush(context, false, new AccountDeviceManager.PlayServicesListener() {
                    @Override
                    public void onPlayServicesNotFound() {
                        device.setPnStatus(previousPnStatus);
                        callback.onSetPushNotificationsStatusResultReturned(WPSetPushNotificationsStatusResult.FAILED_TO_TURN_ON);
                    }
                });

                final IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("WPRegistrationComplete");
                final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
                // The result of turning on arrives by local broadcast rather than through the
                // registration call. The receiver is registered after registerForPush is started,
                // so it relies on the broadcast being delivered later on the main thread.
                broadcastManager.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // A null intent is ignored and the receiver stays registered, waiting for
                        // a real result.
                        if (intent != null) {
                            // A missing result extra counts as failure, so the status is rolled
                            // back.
                            boolean didStart = intent.getBooleanExtra("WPRegistrationCompleteResult", false);
                            if (didStart) {
                                callback.onSetPushNotificationsStatusResultReturned(WPSetPushNotificationsStatusResult.TURNED_ON);
                            } else {
                                device.setPnStatus(previousPnStatus);
                                callback.onSetPushNotificationsStatusResultReturned(WPSetPushNotificationsStatusResult.FAILED_TO_TURN_ON);
                            }
                            // The receiver unregisters itself after the first real result, so each
                            // call reports TURNED_ON or FAILED_TO_TURN_ON at most once through
                            // this path.
                            broadcastManager.unregisterReceiver(this);
                        }
                    }
                }, intentFilter);
            }
            else{
                // Turning off saves the device straight to the server instead of going through
                // push registration. The device is marked saved only once the server confirms.
                device.setPnStatus(Device.PnStatus.OFF);
                AccountDeviceManager.saveDevice(device, false, new AccountDeviceManager.DeviceSaveCallback() {
                    @Override
                    public void onSave() {
                        Device.setDeviceSaved(true);
                        callback.onSetPushNotificationsStatusResultReturned(WPSetPushNotificationsStatusResult.TURNED_OFF);
                    }

                    @Override
                    public void OnServerError(ServerResponse serverResponse) {
                        // Both a server error response and a plain save failure roll back to the
                        // previous status and report FAILED_TO_TURN_OFF.
                        device.setPnStatus(previousPnStatus);
                        callback.onSetPushNotificationsStatusResultReturned(WPSetPushNotificationsStatusResult.FAILED_TO_TURN_OFF);
                    }

                    @Override
                    public void onFailSave() {
                        device.setPnStatus(previousPnStatus);
                        callback.onSetPushNotificationsStatusResultReturned(WPSetPushNotificationsStatusResult.FAILED_TO_TURN_OFF);
                    }
                });
            }
        }

    //endregion
}
