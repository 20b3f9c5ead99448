/*
 * Static wrapper around two SharedPreferences stores: the app-private store named "_sys", which
 * holds nearly every value read and written here, and the default store, which only
 * getDefaultString reads. init must run before the store accessors; until then both stores are
 * null and those accessors throw NullPointerException, except putBoolean, which then does nothing.
 * Every write goes through commit, so it reaches disk before the method returns. It also builds
 * the caret-separated token prefix and empties a WPTemp folder under the app's files directory.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import epic.mychart.android.library.general.CustomStrings;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public final class AppPreferences {
    /**
     * Becomes true after the first init and stays true for the life of the process.
     */
    private static boolean  initialized;
    private static SharedPreferences sharedPreferences;
    private static SharedPreferences defaultPreferences;

    public static boolean containsKey(String unencryptedAttribute){
        return sharedPreferences.contains(unencryptedAttribute);
    }

    public static boolean getBoolean(String key) {
        return getBooleanWithDefault(key, false);
    }

    public static boolean getBooleanWithDefault(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public static Set<String> getStringSet(String key) {
        // Returned as a new HashSet, so callers can change it without touching the set that
        // SharedPreferences holds.
        Set<String> stringSet = sharedPreferences.getStringSet(key, new HashSet<String>());
        if (stringSet instanceof HashSet) {
            return new HashSet<>(stringSet);
        }
        return new HashSet<>();
    }

    public static int getInt(String key, int defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        return sharedPreferences.getLong(key, defaultValue);
    }

    public static String getString(String key, String defaultValue){
        return sharedPreferences.getString(key, defaultValue);
    }

    public static String buildTokenPrefix() {
        // Example: organization key ORG, account 42 and child id C7 give "ORG^42^C7^". The result
        // always ends with a caret.
        return CustomStrings.getOrganizationKey() + "^" + Session.getAccountId() + "^" + Session.getChildWprId() + "^";
    }

    private static File getTempDirectory(Context context) {
        File filesDir = context.getFilesDir();
        if (filesDir == null) {
            return null;
        }
        // The path is the files directory plus "/WPTemp/".
        File file = new File(filesDir.getAbsolutePath().concat("/WPTemp/"));
        // Creates the folder when it is missing. It returns null if the files directory is
        // unavailable or mkdir fails, so callers must check for null.
        if (!file.exists() ? file.mkdir() : true) {
            return file;
        }
        return null;
    }


    public static String getDefaultString(String key) {
        // Reads the default store, not "_sys"; a missing key gives "".
        return defaultPreferences.getString(key, "");
    }

    public static void init(Context context) {
        // Only the first call binds the stores. Later calls, even with another context, change
        // nothing.
        if (!initialized) {
            defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            sharedPreferences = context.getSharedPreferences("_sys", Context.MODE_PRIVATE);
            initialized = true;
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void clearPhonebookPrefs() {
        removeValue("Preference_Phonebook_Inst");
        removeValue("Preference_Phonebook_URL");
        removeValue("Preference_Phonebook_XML");
    }

    public static void removeValue(String key) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        // commit writes synchronously. Its boolean result is not checked, so a failed write goes
        // unnoticed.
        editor.commit();
    }

    /**
     * Performs the same removal as removeValue.
     */
    public static void removeEntry(String key){
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.remove(key);
        editor.commit();
    }

    public static void putBoolean(String key, boolean value) {
        // The only writer that tolerates a call before init; in that case it stores nothing.
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
    }

    public static void putInt(String key, int value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void putLong(String key, long value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }


    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void putStringSet(String key, Set<String> set) {
        sharedPreferences.edit().putStringSet(key, set).commit();
    }


    public static void clearTempFiles(Context context) {
        File tempDirectory = getTempDirectory(context);
        if (tempDirectory != null) {
            // Deletes only the files directly inside the folder, and the delete results are
            // ignored.
            for (File file : tempDirectory.listFiles()) {
                file.delete();
            }
        }
    }

    public static void remove(String key) {
        removeValue(key);
    }

    public static void saveStringSet(String key, Set<String> set) {
        putStringSet(key, set);
    }
}
