package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.general.AuditLogItem;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.springboard.CustomFeature;

/**
 * Session-wide helpers: the logged-in state, per-user preference keys, formatting of amounts and
 * numbers, text views that hide when empty, byte/Base64 conversions and the launching of outside
 * apps and links.
 */
public final class SessionUtil {

    /**
     * Process-wide flags, shared by all screens and reset when the process restarts.
     * samlLogoutComplete starts true: no logout is outstanding at launch.
     */
    private static boolean loggingOut;
    private static boolean externalLogoutPending;
    private static boolean samlLogoutComplete = true;

    private SessionUtil() {
    }

    // region session state

    /** True while a user is signed in (the session holds the authenticated user). */
    public static boolean isLoggedIn() {
        AuthenticateResponse user = Session.getUser();
        // Signed in needs both a user and a server; either one null means signed out.
        return user != null && Session.getServer() != null;
    }

    /**
     * This and the next three return isLoggedIn unchanged.
     */
    public static boolean isAuthenticated() {
        return isLoggedIn();
    }

    public static boolean hasActiveSession() {
        return isLoggedIn();
    }

    public static boolean isSessionActive() {
        return isLoggedIn();
    }

    public static boolean B() {
        return isLoggedIn();
    }

    /**
     * True if the activity is being recreated (state saved) after the process lost its session:
     * the activity should then go back to the login screen.
     */
    public static boolean isSessionLost(@Nullable Bundle savedInstanceState, Activity activity) {
        // The activity is not consulted. A fresh launch, with a null bundle, is never reported as
        // lost.
        return savedInstanceState != null && !isLoggedIn();
    }

    /** Deep links are opened only once the user is signed in and not logging out. */
    public static boolean canLaunchDeepLink() {
        // Links that arrive while logging out are refused, since the session is about to be
        // cleared.
        return isLoggedIn() && !loggingOut;
    }

    public static String getAccountId() {
        return Session.getAccountId();
    }

    public static PatientAccess getCurrentPatientAccess() {
        return Session.getCurrentPatientAccess();
    }

    public static boolean hasAccessForCurrent(String patientTag) {
        return Session.hasAccessForCurrent(patientTag);
    }

    public static boolean hasFeature2017(AuthenticateResponse.Available2017Features feature) {
        return Session.hasFeature2017(feature);
    }

    /** True if the patient is not the signed-in user (a proxy/family access subject). */
    public static boolean isProxyPatient(IWPPatient patient) {
        if (patient == null) {
            return false;
        }
        // Only an index above 0 can be a proxy, whatever isProxyIndex says for 0.
        int index = Session.indexOfPatient(patient);
        return index > 0 && Session.isProxyIndex(index);
    }

    /** The patient's name is shown on alerts and headers once the user can see several patients. */
    public static boolean shouldShowPatientName(IWPPatient patient) {
        // Depends only on how many patients the user can access, not on which patient this is.
        return patient != null && Session.getPatientAccessCount() > 1;
    }

    public static boolean shouldShowNickname(IWPPatient patient) {
        return shouldShowPatientName(patient);
    }

    public static boolean isSamlLogoutComplete() {
        return samlLogoutComplete;
    }

    public static void setSamlLogoutComplete(boolean complete) {
        samlLogoutComplete = complete;
    }

    public static void setLoggingOut(boolean isLoggingOut) {
        loggingOut = isLoggingOut;
    }

    public static boolean isLoggingOut() {
        return loggingOut;
    }

    public static void setExternalLogoutPending(boolean pending) {
        externalLogoutPending = pending;
    }

    public static boolean isExternalLogoutPending() {
        return externalLogoutPending;
    }

    /** Whether screens may put their own colours on the action bar (the org's theme is loaded). */
    public static boolean shouldCustomizeActionBar() {
        return isLoggedIn() && Session.getServerColors() != null;
    }

    // endregion

    // region logout

    /** Starts the logout of the signed-in user. */
    public static void logout(Context context, boolean showLoginPage, boolean clearCookies) {
        // Set before the logout starts so canLaunchDeepLink refuses links during it.
        // endSession(Context, ...) and finishLogout clear it.
        setLoggingOut(true);
        new epic.mychart.android.library.general.LogoutManager().start(context, showLoginPage, clearCookies, null);
    }

    /**
     * Tells the server the session ends (the 2018 logout web service); the result is not needed.
     * The request reads the session's ticket as it goes out and the logout clears the session right
     * after this call, so this waits (a few seconds at most) until the request has been sent.
     */
    public static void sendLogoutRequest() {
        // The callback is empty: the answer is not read.
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new Callback<String>() {
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2018_Service);
        task.getWithTimeout("Logout", -1);
        try {
            // This blocks the calling thread for up to 5 seconds. A timeout or any failure is
            // swallowed, so the logout goes on either way.
            task.get(5, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) {
            // not answered in time or failed: the logout goes on locally
        }
    }

    /** Ends the web sessions and clears the local session data, and the components' view of it. */
    public static void endSession() {
        epic.mychart.android.library.webapp.WebSessionHelper.endSession();
        Session.clearSession();
        com.brivitra.patientengagement.core.session.ContextProvider.getInstance().clear();
    }

    public static void endSession(Context context, boolean showLoginPage, boolean clearCookies) {
        endSession();
        if (clearCookies) {
            // Passing null means no completion callback; the removal finishes asynchronously.
            android.webkit.CookieManager.getInstance().removeAllCookies(null);
        }
        // Cleared before the login screen starts, so canLaunchDeepLink and isLoggingOut report the
        // logout as over.
        setLoggingOut(false);
        if (showLoginPage && context != null) {
            Intent intent = new Intent(context, epic.mychart.android.library.prelogin.SplashActivity.class);
            // NEW_TASK with CLEAR_TASK drops the whole back stack, so Back cannot return to
            // screens of the ended session. NEW_TASK is also what lets a non-activity context
            // start it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    public static void clearSession(Context context) {
        endSession();
    }

    /** Closes what the logout left open; the logout itself is over after this. */
    public static void finishLogout(Context context) {
        // Clears only the session data, not web sessions or cookies as endSession does.
        Session.clearSession();
        setLoggingOut(false);
    }

    /** The server no longer supports this version of the app: the user is sent back to log in. */
    public static void handleUnsupportedVersion(Activity activity) {
        // No login page is started and cookies are kept; only the toast tells the user.
        endSession(activity, false, false);
        com.brivitra.patientengagement.core.utilities.ToastUtil.showToast(activity, activity.getString(epic.mychart.android.library.R.string.wp_login_phonebookminversiontitle));
    }

    // endregion

    // region audit and documents

    public static void logAuditItem(AuditLogItem item) {
        epic.mychart.android.library.general.AuditLogBuffer buffer = Session.getAuditLog();
        // With no audit buffer the item is dropped silently, as is a null item.
        if (buffer != null && item != null) {
            buffer.addItem(item);
        }
    }

    public static void logAudit(AuditLogItem item) {
        logAuditItem(item);
    }

    public static void addAuditLogItem(AuditLogItem item) {
        logAuditItem(item);
    }

    /** Records that the document was downloaded (an audit entry for the document's DCS id). */
    public static void registerDownloadedDocument(String dcsId) {
        logAuditItem(new AuditLogItem(AuditLogItem.LogType.ViewDocument, AuditLogItem.CommandActionType.Get, dcsId));
    }

    public static void onDocumentDownloaded(String dcsId) {
        registerDownloadedDocument(dcsId);
    }

    public static void onDocumentOpened(String dcsId) {
        registerDownloadedDocument(dcsId);
    }

    public static void recordDownload(String dcsId) {
        registerDownloadedDocument(dcsId);
    }

    // endregion

    // region preference keys (per user)

    private static String userKey(String baseKey) {
        // The account id suffix gives each user on the device their own value, e.g.
        // "ArrivalMonitoring_1234". With no account id set, Java string joining makes the suffix
        // the text "null".
        return baseKey + "_" + Session.getAccountId();
    }

    public static String storedKey(String baseKey) {
        return userKey(baseKey);
    }

    public static String colorKey(String baseKey) {
        return userKey("Color_" + baseKey);
    }

    public static String checkedKey(String baseKey) {
        return userKey("Checked_" + baseKey);
    }

    public static String getPhotoPrefKey(String accountId) {
        // Unlike the other keys, this one takes the account id as given, so it works for any
        // account, not only the current one.
        return "PatientPhoto_" + accountId;
    }

    public static String getArrivalMonitoringPrefKey() {
        return userKey("ArrivalMonitoring");
    }

    public static String getArrivalMonitoringPrefKeyQ() {
        return userKey("ArrivalMonitoringQ");
    }

    public static String getBackgroundLocationPrefKey() {
        return userKey("BackgroundLocation");
    }

    public static String getBackgroundLocationPrefKeyQ() {
        return userKey("BackgroundLocationQ");
    }

    public static String getBooleanSettingKey() {
        return userKey("ThisDeviceSetting");
    }

    public static String getArrivalOnboardingShownKey() {
        return userKey("ArrivalOnboardingShown");
    }

    public static String getSwitchOrganizationsOnboardingKey() {
        return userKey("SwitchOrganizationsOnboardingShown");
    }

    // endregion

    // region patients and photos

    /** Gives each patient access a distinct colour index, in list order, wrapping at colorCount. */
    public static void assignColorIndexes(List<PatientAccess> accesses, int colorCount) {
        if (accesses == null || colorCount <= 0) {
            return;
        }
        for (int i = 0; i < accesses.size(); i++) {
            // Indexes wrap: with 3 colours, five accesses get 0, 1, 2, 0, 1.
            accesses.get(i).updateColorIndex(i % colorCount);
        }
    }

    public static Bitmap getPatientPhoto(Context context, int index) {
        return Session.getPatientPhoto(context, index);
    }

    public static Bitmap loadAvatarBitmap(Context context, int index) {
        return getPatientPhoto(context, index);
    }

    /** Decodes the image at the uri, or null if it cannot be read. */
    @Nullable
    public static Bitmap loadBitmapFromUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            // decodeStream gives null when the data is not an image, so callers get null for that
            // too.
            return is == null ? null : BitmapFactory.decodeStream(is);
        } catch (IOException | SecurityException e) {
            return null;
        } finally {
            // The stream is closed on every path, including decode failures.
            closeQuietly(is);
        }
    }

    @Nullable
    public static Bitmap decodeImage(Context context, Uri uri) {
        return loadBitmapFromUri(context, uri);
    }

    public static String getDisplayName(Context context, PatientAccess access) {
        return access == null ? "" : access.getNickname(context, false);
    }

    /** The name of the group the patient belongs to, for refusal messages. */
    public static String getPatientLabel(Context context, PatientAccess access) {
        return getDisplayName(context, access);
    }

    public static String getRefusalText(Context context, PatientAccess access) {
        return getPatientLabel(context, access);
    }

    // endregion

    // region formatting

    public static String formatCurrency(BigDecimal amount) {
        if (amount == null) {
            return "";
        }
        // Currency uses LocaleUtil's locale, while the decimal formats below use the device
        // default.
        return NumberFormat.getCurrencyInstance(LocaleUtil.getCurrentLocale()).format(amount);
    }

    public static String formatCurrency(double amount) {
        // BigDecimal.valueOf uses the double's shortest text, so 0.1 formats as 0.1 rather than
        // its binary expansion.
        return formatCurrency(BigDecimal.valueOf(amount));
    }

    public static String formatAmount(BigDecimal amount) {
        return formatCurrency(amount);
    }

    public static String formatAmount(double amount) {
        return formatCurrency(amount);
    }

    public static String formatAmountText(String amount) {
        if (TextUtils.isEmpty(amount)) {
            return "";
        }
        try {
            // Text that is not a number yields "" instead of an exception.
            return formatCurrency(new BigDecimal(amount));
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /** The value with exactly decimals decimal places, in the device's locale, without grouping. */
    public static String formatDecimal(double value, int decimals) {
        return decimalFormat(decimals, false, Locale.getDefault()).format(value);
    }

    /** Like formatDecimal, with grouping separators, for display. */
    public static String formatDecimalForDisplay(double value, int decimals) {
        return decimalFormat(decimals, true, Locale.getDefault()).format(value);
    }

    /** Like formatDecimal, with '.' as the decimal separator whatever the locale, for the server. */
    public static String formatDecimalInvariant(double value, int decimals) {
        // US symbols give '.' as the separator, and grouping is off, so the server always gets
        // plain digits.
        return decimalFormat(decimals, false, Locale.US).format(value);
    }

    public static String formatNumber(double value, int decimals) {
        return formatDecimal(value, decimals);
    }

    /** Up to decimals decimal places, dropping trailing zeros. */
    public static String formatNumberShort(double value, int decimals) {
        DecimalFormat format = decimalFormat(decimals, false, Locale.getDefault());
        // A minimum of 0 lets trailing zeros drop: 1.50 with 2 places gives "1.5", and 2.0 gives
        // "2".
        format.setMinimumFractionDigits(0);
        return format.format(value);
    }

    public static String formatValue(double value, int decimals) {
        return formatDecimal(value, decimals);
    }

    private static DecimalFormat decimalFormat(int decimals, boolean grouping, Locale locale) {
        // The pattern "0" always keeps one integer digit, so 0.5 prints as "0.5". Negative
        // decimals count as 0, and DecimalFormat rounds half-even: 0.125 with 2 places gives
        // "0.12".
        DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(locale));
        int places = Math.max(0, decimals);
        format.setMinimumFractionDigits(places);
        format.setMaximumFractionDigits(places);
        format.setGroupingUsed(grouping);
        if (grouping) {
            // Groups of three, e.g. 1234567.5 with 1 place gives "1,234,567.5" in a US locale.
            format.setGroupingSize(3);
        }
        return format;
    }

    public static String getUserAgent() {
        return "MyChart/" + AppVersion.getVersion() + " (Android " + Build.VERSION.RELEASE + ")";
    }

    // endregion

    // region text views

    /** Shows text in the view, or hides the view when the text is empty. */
    public static void setTextOrHide(TextView view, CharSequence text) {
        if (view == null) {
            return;
        }
        if (TextUtils.isEmpty(text)) {
            // GONE, not INVISIBLE, so the view gives up its space. Hidden views keep their old
            // text.
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void setLabelText(TextView view, CharSequence text) {
        setTextOrHide(view, text);
    }

    public static void setTextAndVisibility(TextView view, CharSequence text) {
        setTextOrHide(view, text);
    }

    public static void setTextValue(TextView view, CharSequence text) {
        setTextOrHide(view, text);
    }

    public static void setText(TextView view, CharSequence text) {
        setTextOrHide(view, text);
    }

    public static void setOptionalText(TextView view, CharSequence text) {
        setTextOrHide(view, text);
    }

    /** Like setTextOrHide, hiding (or showing) the container that holds the view. */
    public static void setTextOrHideContainer(View container, TextView view, CharSequence text) {
        setTextOrHide(view, text);
        if (container != null) {
            // The container follows the same emptiness test as the view.
            container.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    /** Shows formattedText if value is not empty, else hides the view. */
    public static void setTextWithFormatOrHide(TextView view, CharSequence value, CharSequence formattedText) {
        // Visibility follows value, not formattedText. An empty formattedText also hides the view.
        setTextOrHide(view, TextUtils.isEmpty(value) ? null : formattedText);
    }

    // endregion

    // region bytes

    public static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /** Base64 text of the first length bytes of buffer (a chunk of a stream written as XML text). */
    public static String copyBytes(byte[] buffer, int length) {
        return bytesToString(buffer, length);
    }

    /** Base64 text of the length bytes of source starting at offset (fewer at the end of source). */
    public static String subBytes(byte[] source, int length, int offset) {
        // The count is clamped so reading past the end gives fewer bytes, or an empty string. For
        // example, a 10-byte source at offset 8 with length 5 encodes 2 bytes.
        int count = Math.max(0, Math.min(length, source.length - offset));
        // NO_WRAP keeps the output on one line, with no newlines inside the text.
        return Base64.encodeToString(source, offset, count, Base64.NO_WRAP);
    }

    /** Base64 text of the first length bytes. */
    public static String bytesToString(byte[] bytes, int length) {
        return Base64.encodeToString(bytes, 0, length, Base64.NO_WRAP);
    }

    /** The bytes of Base64 text (the inverse of bytesToString); empty for blank text. */
    @NonNull
    public static byte[] getKeyBytes(String text) {
        if (TextUtils.isEmpty(text)) {
            return new byte[0];
        }
        // DEFAULT decoding accepts text with or without line breaks. Text that is not Base64
        // throws IllegalArgumentException.
        return Base64.decode(text, Base64.DEFAULT);
    }

    public static byte[] decodeBytes(String base64) {
        return getKeyBytes(base64);
    }

    public static byte[] toByteArray(String base64) {
        return getKeyBytes(base64);
    }

    public static byte[] toBytes(String base64) {
        return getKeyBytes(base64);
    }

    /** A data: uri holding the bytes. */
    @Nullable
    public static Uri toUri(byte[] data) {
        if (data == null) {
            return null;
        }
        // The media type is left empty; only the base64 marker is given.
        return Uri.parse("data:;base64," + Base64.encodeToString(data, Base64.NO_WRAP));
    }

    // endregion

    // region launching

    public static void applyScreenshotSetting(Activity activity, boolean enable) {
        if (activity == null) {
            return;
        }
        if (enable) {
            // FLAG_SECURE blocks screenshots and screen recording of the window and blanks its
            // preview in recent apps.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /** The launch intent of the installed app with that package, or null if it is not installed. */
    @Nullable
    public static Intent getAppLaunchIntent(Context context, String packageName, @Nullable String extraData) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return null;
        }
        // Null when the package is not installed or has no launcher activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null && !TextUtils.isEmpty(extraData)) {
            intent.setData(Uri.parse(extraData));
        }
        return intent;
    }

    public static Intent createPackageIntent(Context context, String packageName, String className) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // Nothing checks that the component exists; that only shows when the intent is started.
        intent.setComponent(new ComponentName(packageName, className));
        return intent;
    }

    /** The store page of the package. */
    public static Intent getGooglePlayIntent(Context context, String packageName, @Nullable String referrer) {
        String url = "market://details?id=" + packageName;
        if (!TextUtils.isEmpty(referrer)) {
            // The referrer is encoded so '&' or '=' inside it cannot split the query.
            url += "&referrer=" + Uri.encode(referrer);
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * Starts the intent of a feature (or app) from activity: for a result (requestCode) when
     * forResult, else plainly. Returns false if nothing can handle it.
     */
    public static boolean launchExternalIntent(Activity activity, Intent intent, String launchedBy, boolean newTask,
                                               int requestCode, CustomFeature.WPFeatureType featureType) {
        return launchIntent(activity, intent, launchedBy, newTask, requestCode, featureType, false);
    }

    public static boolean launchIntent(Activity activity, Intent intent, String launchedBy, boolean newTask,
                                       int requestCode, CustomFeature.WPFeatureType featureType) {
        return launchIntent(activity, intent, launchedBy, newTask, requestCode, featureType, false);
    }

    public static boolean launchIntent(Activity activity, Intent intent, String launchedBy, boolean newTask,
                                       int requestCode, CustomFeature.WPFeatureType featureType, boolean forResult) {
        if (activity == null || intent == null) {
            return false;
        }
        if (newTask) {
            // The flag is added to the caller's intent, which changes it for later use too.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            if (forResult) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    public static boolean launchApp(Activity activity, Intent intent, String launchedBy, boolean newTask,
                                    int requestCode, CustomFeature.WPFeatureType featureType, boolean forResult) {
        return launchIntent(activity, intent, launchedBy, newTask, requestCode, featureType, forResult);
    }

    /**
     * Launches the app; if it is not installed (no intent), shows incompatibleMessage when there
     * is one.
     */
    public static boolean launchAppOrStore(Activity activity, Intent intent, String launchedBy, boolean newTask,
                                           int requestCode, CustomFeature.WPFeatureType featureType, boolean forResult,
                                           @Nullable String incompatibleMessage) {
        // Fails both for a null intent and for one nothing can handle; the message shows in both
        // cases.
        if (launchIntent(activity, intent, launchedBy, newTask, requestCode, featureType, forResult)) {
            return true;
        }
        if (activity != null && !TextUtils.isEmpty(incompatibleMessage)) {
            com.brivitra.patientengagement.core.utilities.ToastUtil.showToast(activity, incompatibleMessage);
        }
        return false;
    }

    /** Launches the feature's intent, or opens appStoreUrl if nothing on the device can. */
    public static boolean launchFeatureIntent(Activity activity, Intent intent, String launchedBy, boolean newTask,
                                              int requestCode, CustomFeature.WPFeatureType featureType, boolean forResult,
                                              @Nullable String appStoreUrl) {
        if (launchIntent(activity, intent, launchedBy, newTask, requestCode, featureType, forResult)) {
            return true;
        }
        if (activity != null && !TextUtils.isEmpty(appStoreUrl)) {
            // The fallback is always started plainly, never for a result.
            return launchIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreUrl)), launchedBy, newTask,
                    requestCode, featureType, false);
        }
        return false;
    }

    public static boolean openLink(Activity activity, Uri uri, String launchedBy, boolean newTask, int requestCode,
                                   CustomFeature.WPFeatureType featureType) {
        if (uri == null) {
            return false;
        }
        return launchIntent(activity, new Intent(Intent.ACTION_VIEW, uri), launchedBy, newTask, requestCode, featureType);
    }

    /**
     * Launches an action target chosen from an item: MyChart deep links (epichttp) open in the
     * app, anything else opens through a view intent. displayName and identifier name the item
     * the action came from (for logging only).
     */
    public static boolean launchAction(Activity activity, String target, String launchedBy, @Nullable Object source,
                                       @Nullable String displayName, @Nullable String identifier) {
        if (activity == null || TextUtils.isEmpty(target)) {
            return false;
        }
        // Deep links are handled inside the app before any view intent is tried.
        if (epic.mychart.android.library.general.DeepLinkManager.isDeepLink(target)) {
            return epic.mychart.android.library.general.DeepLinkManager.handleDeepLink(activity, target, identifier);
        }
        return openLink(activity, Uri.parse(target), launchedBy, false, 0, CustomFeature.WPFeatureType.UNKNOWN);
    }

    public static boolean openUrl(Activity activity, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return openLink(activity, Uri.parse(url), "UNKNOWN", false, 0, CustomFeature.WPFeatureType.UNKNOWN);
    }

    /** Opens the dialer with the number filled in. */
    public static boolean dialPhoneNumber(Activity activity, String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return false;
        }
        // Uri.encode escapes characters such as '#' and spaces, which would otherwise break the
        // tel: uri. A view intent on tel: fills in the dialer without placing the call.
        return openLink(activity, Uri.parse("tel:" + Uri.encode(phoneNumber)), "for phone call", false, 0,
                CustomFeature.WPFeatureType.UNKNOWN);
    }

    public static boolean callPhone(Activity activity, String phoneNumber) {
        return dialPhoneNumber(activity, phoneNumber);
    }

    public static boolean makePhoneCall(Activity activity, String phoneNumber) {
        return dialPhoneNumber(activity, phoneNumber);
    }

    /** Opens a maps app with directions to the address. */
    public static boolean openDirections(Activity activity, String address, String launchedBy, @Nullable Object source) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        // geo:0,0 with q asks the maps app to search for the address instead of pinning
        // coordinates.
        Uri uri = Uri.parse("geo:0,0?q=" + Uri.encode(address));
        return openLink(activity, uri, launchedBy, false, 0, CustomFeature.WPFeatureType.UNKNOWN);
    }

    // endregion
}
