/*
 * Keeps per-user sign-in data for this device in AppPreferences: the saved username, token,
 * passcode, AT-and-expire value and fingerprint flag, each stored under the user id followed by a
 * fixed suffix. The username, token, passcode and AT-and-expire values are encrypted through
 * CipherUtil under the MyChart_TokenKey alias and turned into text by SessionUtil. The
 * ForCurrentUser variants take the user id from Session.getServer().getIdentifier(); without a
 * server or id they do nothing or return "", false or null. The username and token survive
 * clearing one unlock method while the other one (passcode or fingerprint) remains.
 * AppPreferences.init must run before this class is first used, because its static field reads the
 * device id from preferences.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.os.Build;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.alerts.AlertCache;

import java.util.UUID;

public final class ThisDeviceUtil {
    /**
     * Built once at class load. getOrCreateDeviceId creates and stores the id on first run, and
     * the name and the model are the same string from getDeviceModel.
     */
    private static final Device thisDevice = new Device(getOrCreateDeviceId(), getDeviceName(), getDeviceModel());

    public static String getTokenForCurrentUser() {
        // No server or no identifier gives "" without reading preferences.
        return (Session.getServer() == null || Session.getServer().getIdentifier() == null) ? "" : getTokenForUser(Session.getServer().getIdentifier());
    }

    public static String getStoredToken(String userId) {
        return getTokenForUser(userId);
    }

    public static String getTokenForUser(String userId) {
        // The token key suffix differs from the username suffix, so the two entries never collide
        // for one user id. A missing entry gives "", and a failed decryption also gives "".
        String preferenceValue = AppPreferences.getString(userId + "epic.mychart.utilities.ThisDevice#token", "");
        return preferenceValue.length() == 0 ? "" : decryptToken(preferenceValue);
    }

    public static String getUsernameForCurrentUser() {
        return (Session.getServer() == null || Session.getServer().getIdentifier() == null) ? "" : getUsernameForUser(Session.getServer().getIdentifier());
    }

    public static String getUsernameForUser(String userId) {
        String preferenceValue = AppPreferences.getString(userId + "epic.mychart.android.library.utilities.ThisDevice#username", "");
        return preferenceValue.length() == 0 ? "" : decryptToken(preferenceValue);
    }

    public static void clearFingerprint(Context context, String userId) {
        AppPreferences.removeValue(userId + "epic.mychart.utilities.ThisDevice#fingerprint");
        // AlertCache is refreshed after each passcode or fingerprint change.
        AlertCache.getInstance().refreshAll(context);
    }

    public static void clearCurrentUserDevice(Context context) {
        if (Session.getServer() != null && Session.getServer().getIdentifier() != null) {
            clearDeviceForUser(context, Session.getServer().getIdentifier());
        }
    }

    public static void clearDeviceForUser(Context context, String userId) {
        // The username and token are removed only when no passcode is saved. The fingerprint flag
        // and the user's CipherUtil key and IV entries are removed in every case.
        if (!hasPasscodeForUser(userId)) {
            clearUsername(userId);
            clearToken(userId);
        }
        clearFingerprint(context, userId);
        CipherUtil.deleteKey(CipherUtil.getKeyAlias(userId));
        CipherUtil.deleteKey(CipherUtil.getIvAlias(userId));
    }

    public static void clearPreferenceKey(String key) {
        AppPreferences.removeEntry(key);
    }

    public static void clearAtAndExpire(String userId) {
        AppPreferences.removeValue(userId + "ATAndExpire");
    }

    public static void clearPasscode(Context context, String userId) {
        AppPreferences.removeValue(userId + "epic.mychart.utilities.ThisDevice#passcode");
        AlertCache.getInstance().refreshAll(context);
    }

    public static void clearPasscodeAttempts(String userId) {
        AppPreferences.removeValue(userId + "epic.mychart.utilities.ThisDevice#passcode_attempts");
    }

    public static void clearPasscodeCurrentUser(Context context) {
        if (Session.getServer() != null && Session.getServer().getIdentifier() != null) {
            // Calls resetDeviceForUser, so the username and token are also removed unless
            // fingerprint is enabled.
            resetDeviceForUser(context, Session.getServer().getIdentifier());
        }
    }

    public static void resetDeviceForUser(Context context, String userId) {
        // Mirrors clearDeviceForUser: the username and token are kept while fingerprint stays
        // enabled, and the passcode and its attempt count are always cleared.
        if (!hasFingerprintEnabledForUser(userId)) {
            clearUsername(userId);
            clearToken(userId);
        }
        clearPasscode(context, userId);
        clearPasscodeAttempts(userId);
    }

    public static void clearToken(String userId) {
        AppPreferences.removeValue(userId + "epic.mychart.utilities.ThisDevice#token");
    }

    public static void clearUsername(String userId) {
        AppPreferences.removeValue(userId + "epic.mychart.android.library.utilities.ThisDevice#username");
    }

    public static void setAppReviewCardDismissed(boolean dismissed) {
        AppPreferences.putBoolean("epic.mychart.utilities.ThisDevice#app_review_card_dismissed", dismissed);
    }

    public static void setDefaultPerson(String accountId, String defaultPerson) {
        if (Session.getServer() != null && Session.getServer().getIdentifier() != null) {
            setDefaultPersonWithUser(accountId, defaultPerson, Session.getServer().getIdentifier());
        }
    }

    public static void setDefaultPersonWithUser(String accountId, String defaultPerson, String userId) {
        if (StringUtils.isBlank(defaultPerson)) {
            // A blank person removes the key built from the user id followed by the account id.
            AppPreferences.removeEntry(userId + accountId + "epic.mychart.utilities.ThisDevice#default_person");
            return;
        }
        AppPreferences.putString(userId + accountId + "epic.mychart.utilities.ThisDevice#default_person", defaultPerson);
    }

    public static void putEncryptedValue(String value, String key, boolean encrypt) {
        // A blank value is ignored and leaves any existing entry in place. encrypt says whether it is
        // encrypted before it is stored.
        if (!StringUtils.isBlank(value)) {
            if (encrypt) {
                value = encryptToken(value);
            }
            AppPreferences.putString(key, value);
        }
    }

    public static void setBooleanSetting(Boolean value) {
        AppPreferences.putBoolean(SessionUtil.getBooleanSettingKey(), value.booleanValue());
    }

    public static void setNoAlert(String accountId) {
        if (Session.getServer() != null && Session.getServer().getIdentifier() != null) {
            setNoAlertForUser(accountId, Session.getServer().getIdentifier());
        }
    }

    public static void setNoAlertForUser(String accountId, String userId) {
        AppPreferences.putBoolean(userId + accountId + "epic.mychart.utilities.ThisDevice#noalert", true);
    }

    public static void setPasscodeAttempts(int attempts, String userId) {
        AppPreferences.putInt(userId + "epic.mychart.utilities.ThisDevice#passcode_attempts", attempts);
    }

    public static boolean shouldShowAppReviewCard() {
        // The card shows only after three recorded logins, and only if it was not dismissed and
        // the server has not turned it off; no server means no card.
        if (AppPreferences.getBooleanWithDefault("epic.mychart.utilities.ThisDevice#app_review_card_dismissed", false)) {
            return false;
        }
        if (Session.getServer() == null || Session.getServer().isTurnOffArCard()) {
            return false;
        }
        if (AppPreferences.getInt("epic.mychart.utilities.ThisDevice#number_of_logins", 0) >= 3) {
            return true;
        }
        return false;
    }

    public static int checkPasscode(Context context, String passcode, String userId) {
        // passcode must be non-null. A match returns -1 and resets the attempt count to 0.
        if (passcode.equals(getPasscodeForUser(userId))) {
            setPasscodeAttempts(0, userId);
            return -1;
        }
        // Each miss adds one. On the fifth miss the device is reset and 0 is returned; otherwise
        // the remaining tries are returned. After two earlier misses, this miss is the third and
        // returns 2. The reset clears the count, so counting starts again at 0.
        int passcodeAttempts = getPasscodeAttempts(userId) + 1;
        setPasscodeAttempts(passcodeAttempts, userId);
        if (passcodeAttempts == 5) {
            resetDeviceForUser(context, userId);
            return 0;
        }
        return 5 - passcodeAttempts;
    }

    public static void enableFingerprintForCurrentUser(Context context) {
        if (Session.getServer() != null && Session.getServer().getIdentifier() != null) {
            enableFingerprint(context, Session.getServer().getIdentifier());
        }
    }

    private static String decryptToken(String encryptedToken) {
        return decryptWithKey("MyChart_TokenKey", encryptedToken);
    }

    public static void enableFingerprint(Context context, String userId) {
        AppPreferences.putBoolean(userId + "epic.mychart.utilities.ThisDevice#fingerprint", true);
        AlertCache.getInstance().refreshAll(context);
    }

    private static String decryptWithKey(String keyAlias, String encryptedString) {
        try {
            // getKeyBytes turns the stored text back into bytes for CipherUtil.decrypt. Any
            // failure is printed and gives "", which callers treat the same as no stored value.
            return new String(CipherUtil.decrypt(keyAlias, SessionUtil.getKeyBytes(encryptedString)), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void setAtAndExpire(String userId, String atAndExpire) {
        if (!StringUtils.isBlank(atAndExpire)) {
            AppPreferences.putString(userId + "ATAndExpire", encryptToken(atAndExpire));
        }
    }

    private static String encryptToken(String token) {
        return encryptWithKey("MyChart_TokenKey", token);
    }

    public static void markNewFeatureAlertShown(String feature) {
        if (!(Session.getServer() == null || Session.getServer().getIdentifier() == null)) {
            if (!StringUtilities.isEmpty(feature)) {
                // The key is the prefix, then the feature, then the server identifier, so each
                // flag is per feature and per server identifier.
                AppPreferences.putBoolean("epic.mychart.utilities.ThisDevice#new_feature_alerts" + feature + Session.getServer().getIdentifier(), true);
            }
        }
    }

    private static String encryptWithKey(String keyAlias, String data) {
        try {
            byte[] encrypted = CipherUtil.encrypt(keyAlias, data.getBytes("UTF-8"));
            // An encryption failure returns "". The setters then store that "", which reads back
            // as absent because the getters test for length 0.
            return SessionUtil.bytesToString(encrypted, encrypted.length);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void setPasscodeForCurrentUser(Context context, String passcode) {
        if (Session.getServer() != null && Session.getServer().getIdentifier() != null) {
            setPasscode(context, passcode, Session.getServer().getIdentifier());
        }
    }

    public static String getDefaultPerson(String accountId) {
        if (Session.getServer() == null || Session.getServer().getIdentifier() == null) {
            return null;
        }
        return getDefaultPersonForUser(accountId, Session.getServer().getIdentifier());
    }

    public static void setPasscode(Context context, String passcode, String userId) {
        // An empty passcode is ignored, and any saved passcode is kept.
        if (!StringUtilities.isEmpty(passcode)) {
            AppPreferences.putString(userId + "epic.mychart.utilities.ThisDevice#passcode", encryptToken(passcode));
            AlertCache.getInstance().refreshAll(context);
        }
    }

    public static String getDefaultPersonForUser(String accountId, String userId) {
        String preferenceValue = AppPreferences.getString(userId + accountId + "epic.mychart.utilities.ThisDevice#default_person", null);
        // A blank stored value reads as no default person.
        if (StringUtils.isBlank(preferenceValue)) {
            return null;
        }
        return preferenceValue;
    }

    public static void setTokenForCurrentUser(String token) {
        if (Session.getServer() != null && Session.getServer().getIdentifier() != null) {
            setTokenForUser(token, Session.getServer().getIdentifier());
        }
    }

    public static void setTokenForUser(String token, String userId) {
        // A blank token is ignored, so the existing token stays instead of being erased.
        if (!StringUtils.isBlank(token)) {
            AppPreferences.putString(userId + "epic.mychart.utilities.ThisDevice#token", encryptToken(token));
        }
    }

    public static String getPreferenceValue(String key, boolean decrypt) {
        String preferenceValue = AppPreferences.getString(key, "");
        if (preferenceValue.length() == 0) {
            return "";
        }
        // decrypt chooses whether the stored text goes through decryptToken; a missing key gives
        // "" either way.
        if (decrypt) {
            return decryptToken(preferenceValue);
        }
        return preferenceValue;
    }

    public static void setUsernameForCurrentUser(String username) {
        if (Session.getServer() != null && Session.getServer().getIdentifier() != null) {
            setUsername(username, Session.getServer().getIdentifier());
        }
    }

    public static String getStoredUsername(String userId) {
        return getUsernameForUser(userId);
    }

    public static void setUsername(String username, String userId) {
        if (!StringUtilities.isEmpty(username)) {
            AppPreferences.putString(userId + "epic.mychart.android.library.utilities.ThisDevice#username", encryptToken(username));
        }
    }

    public static boolean isBooleanSettingSet() {
        return AppPreferences.getBooleanWithDefault(SessionUtil.getBooleanSettingKey(), false);
    }

    public static Device getThisDevice() {
        return thisDevice;
    }

    public static boolean hasNoAlert(String accountId) {
        if (Session.getServer() == null || Session.getServer().getIdentifier() == null) {
            return false;
        }
        return hasNoAlertForUser(accountId, Session.getServer().getIdentifier());
    }

    public static boolean hasNoAlertForUser(String accountId, String userId) {
        return AppPreferences.getBooleanWithDefault(userId + accountId + "epic.mychart.utilities.ThisDevice#noalert", false);
    }

    public static int getPasscodeAttempts(String userId) {
        return AppPreferences.getInt(userId + "epic.mychart.utilities.ThisDevice#passcode_attempts", 0);
    }

    public static synchronized String getOrCreateDeviceId() {
        // synchronized stops two first calls in this process from each creating and saving a
        // different UUID.
        String deviceId = AppPreferences.getString("epic.mychart.android.library.utilities.ThisDevice#id", "");
        if (deviceId.length() == 0) {
            deviceId = UUID.randomUUID().toString();
            AppPreferences.putString("epic.mychart.android.library.utilities.ThisDevice#id", deviceId);
        }
        return deviceId;
    }

    public static void incrementNumberOfLogins() {
        int numberOfLogins = AppPreferences.getInt("epic.mychart.utilities.ThisDevice#number_of_logins", 0);
        // The counter stops at 3, the threshold that shouldShowAppReviewCard checks.
        if (numberOfLogins >= 3) {
            return;
        }
        AppPreferences.putInt("epic.mychart.utilities.ThisDevice#number_of_logins", numberOfLogins + 1);
    }

    public static boolean hasNewFeatureAlert(String feature) {
        if (Session.getServer() != null && Session.getServer().getIdentifier() != null) {
            return AppPreferences.getBooleanWithDefault("epic.mychart.utilities.ThisDevice#new_feature_alerts" + feature + Session.getServer().getIdentifier(), false);
        }
        return false;
    }

    public static boolean hasPasscodeForCurrentUser() {
        if (Session.getServer() == null || Session.getServer().getIdentifier() == null) {
            return false;
        }
        return hasPasscodeForUser(Session.getServer().getIdentifier());
    }

    public static boolean hasPasscodeForUser(String userId) {
        // A passcode counts as set when it decrypts to a non-empty string, so an entry that cannot
        // be decrypted reads as no passcode.
        return !StringUtilities.isEmpty(getPasscodeForUser(userId));
    }

    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-sensitive. With manufacturer "acme", model "acme X1" is returned
        // as is, while model "X1" gives "Acme X1".
        if (model.startsWith(manufacturer)) {
            return model;
        }
        return StringUtilities.capitalize(manufacturer) + " " + model;
    }

    public static String getDeviceName() {
        return getDeviceModel();
    }

    public static boolean hasFingerprintEnabled() {
        if (Session.getServer() == null || Session.getServer().getIdentifier() == null) {
            return false;
        }
        return hasFingerprintEnabledForUser(Session.getServer().getIdentifier());
    }

    public static boolean hasFingerprintEnabledForUser(String userId) {
        return AppPreferences.getBooleanWithDefault(userId + "epic.mychart.utilities.ThisDevice#fingerprint", false);
    }

    public static String getAtAndExpire(String userId) {
        String preferenceValue = AppPreferences.getString(userId + "ATAndExpire", "");
        // Stored under the user id plus "ATAndExpire", without the fixed prefix the other keys
        // carry.
        return preferenceValue.isEmpty() ? "" : decryptToken(preferenceValue);
    }

    public static String getPasscodeForCurrentUser() {
        return (Session.getServer() == null || Session.getServer().getIdentifier() == null) ? "" : getPasscodeForUser(Session.getServer().getIdentifier());
    }

    public static String getPasscodeForUser(String userId) {
        String preferenceValue = AppPreferences.getString(userId + "epic.mychart.utilities.ThisDevice#passcode", "");
        return preferenceValue.length() == 0 ? "" : decryptToken(preferenceValue);
    }

    // region the same values under the names other callers use

    /**
     * The username kept (encrypted) for secondary login, decrypted ("" if none): the one kept for
     * the organization of this id (as the login screens ask), else the given kept value decrypted.
     */
    public static String getDecryptedUsername(String userIdOrEncryptedUsername) {
        String username = getUsernameForUser(userIdOrEncryptedUsername);
        // A failed decryption of the argument also gives "".
        return !username.isEmpty() || StringUtilities.isEmpty(userIdOrEncryptedUsername) ? username : decryptToken(userIdOrEncryptedUsername);
    }

    public static String getStoredTokenUsername(String userKey) {
        return getUsernameForUser(userKey);
    }

    /** A stored (encrypted) preference, decrypted. */
    public static String getStoredValue(String key) {
        return getPreferenceValue(key, true);
    }

    /** Whether the new-feature alert was shown (and so dismissed) for the current organization. */
    public static boolean hasFeatureAlertBeenDismissed(String feature) {
        return hasNewFeatureAlert(feature);
    }

    public static String getDeviceId() {
        return getOrCreateDeviceId();
    }

    public static Device getInstance() {
        return getThisDevice();
    }

    /** Remembers the account last signed in on this device, and its default person if given. */
    public static void updateAccountInfo(String accountId, String defaultPerson) {
        // Stored without a user prefix, so it holds one account for the whole device. The default
        // person is saved only when a server with an identifier is set, through setDefaultPerson.
        AppPreferences.putString("epic.mychart.utilities.ThisDevice#last_account", accountId);
        if (defaultPerson != null) {
            setDefaultPerson(accountId, defaultPerson);
        }
    }

    // endregion
}
