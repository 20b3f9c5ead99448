package epic.mychart.android.library.utilities;

import android.content.Context;

import epic.mychart.android.library.accountsettings.Device;

/**
 * What this device keeps for the organization's users (the saved username, the secondary-login
 * token, passcode and fingerprint login, the push registration), from {@link ThisDeviceUtil}.
 */
public final class DeviceStorage {

    private DeviceStorage() {
    }

    /**
     * The Device record of this device, as ThisDeviceUtil holds it.
     */
    public static Device getDevice() {
        return ThisDeviceUtil.getThisDevice();
    }

    /** The username saved for the current organization. */
    public static String getSavedUsername() {
        return ThisDeviceUtil.getUsernameForCurrentUser();
    }

    /** Whether passcode login is set up for the current organization. */
    public static boolean isCachedLoginActive() {
        return ThisDeviceUtil.hasPasscodeForCurrentUser();
    }

    /** Whether fingerprint login is set up for the current organization. */
    public static boolean isBiometricLoginActive() {
        return ThisDeviceUtil.hasFingerprintEnabled();
    }

    /**
     * Unlike isBiometricLoginActive, this asks about the given organization rather than the
     * current one.
     */
    public static boolean isBiometricLoginEnabled(String organizationId) {
        return ThisDeviceUtil.hasFingerprintEnabledForUser(organizationId);
    }

    /**
     * The counterpart of isCachedLoginActive for a chosen organization instead of the current one.
     */
    public static boolean isCachedCredentialsAllowed(String organizationId) {
        return ThisDeviceUtil.hasPasscodeForUser(organizationId);
    }

    /** The secondary-login token kept for the organization ("" if none). */
    public static String getCachedPassword(String organizationId) {
        return ThisDeviceUtil.getTokenForUser(organizationId);
    }

    /** Keeps the device key the server gave for secondary login. */
    public static void setDeviceKey(String deviceKey) {
        ThisDeviceUtil.setTokenForCurrentUser(deviceKey);
    }

    /** Forgets the passcode login of the current organization. */
    public static void clearCachedCredentials(Context context) {
        ThisDeviceUtil.clearPasscodeCurrentUser(context);
    }

    /** Forgets the device's registration (token, username, fingerprint) for the organization. */
    public static void clearDeviceRegistration(Context context) {
        ThisDeviceUtil.clearCurrentUserDevice(context);
    }

    /** Whether push notifications are turned on for this device. */
    public static boolean isRegisteredForPush(String accountKey) {
        // Push counts as on only once a device record is saved; with none saved the status is
        // never read and this is false.
        return Device.isDeviceSaved() && Device.getSavedPnStatus() == Device.PnStatus.ON;
    }
}
