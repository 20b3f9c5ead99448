package epic.mychart.android.library.general;

import epic.mychart.android.library.R;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.homepage.menu.MenuFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.pushnotifications.NotificationSession;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.MainActivity;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtilities;
import epic.mychart.android.library.webapp.Parameter;

/**
 * Opens the screens that MyChart deep links name. A deep link is an epichttp URL whose host is
 * the mode (the feature's customize string, e.g. epichttp://messages) and whose query holds the
 * parameters. A deep link that arrives before login (from a notification or another app) is kept
 * in the NotificationSession and opened after login.
 */
public final class DeepLinkManager {

    /** The scheme of MyChart deep links. */
    public static final String EPIC_HTTP_SCHEME = "epichttp";
    /** The extra of the home screen intent that carries a deep link no feature screen handles. */
    public static final String EXTRA_DEEP_LINK_URL = "epic.mychart.android.library.general.DeepLinkManager.URL";

    /** The result of opening the pending deep link. */
    public enum DeepLinkLaunchResult {
        LaunchSuccess,
        LaunchFailed,
        NoDeepLink
    }

    /** Modes of deep links that name no springboard feature. */
    public enum DeepLinkType {
        MOBILE_PERSONALIZE("mobilepersonalize"),
        MESSAGE_DETAIL("messagedetail"),
        MEDICAL_ADVICE("medadvice"),
        CUSTOMER_SERVICE("custsvc"),
        PERSONAL_INFORMATION("personalinformation");

        private final String mode;

        DeepLinkType(String mode) {
            this.mode = mode;
        }

        public String getMode() {
            return mode;
        }
    }

    /** Told of every deep link opened; returning true means it handled it itself. */
    public interface DeepLinkListener {
        boolean onDeepLinkInvoked(Map<String, String> deepLinkMap);
    }

    private static DeepLinkListener listener;

    private DeepLinkManager() {
    }

    // region building

    /** epichttp://mode?params (the parameters URL-encoded). */
    @NonNull
    public static String buildEpicHttpUrl(String mode, @Nullable Map<String, String> params) {
        // The mode is the authority, so getHost returns it after parsing. appendQueryParameter
        // encodes each name and value.
        Uri.Builder builder = new Uri.Builder().scheme(EPIC_HTTP_SCHEME).authority(mode);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return builder.build().toString();
    }

    /**
     * This and the two builders below give exactly what buildEpicHttpUrl gives.
     */
    @NonNull
    public static String buildDeepLinkUrl(String mode, @Nullable Map<String, String> params) {
        return buildEpicHttpUrl(mode, params);
    }

    @NonNull
    public static String buildDeepLinkUri(String mode, @Nullable Map<String, String> params) {
        return buildEpicHttpUrl(mode, params);
    }

    @NonNull
    public static String buildEpicMyChartUrl(String mode, @Nullable Map<String, String> params) {
        return buildEpicHttpUrl(mode, params);
    }

    /** The deep link with params added to its query (a bare mode becomes epichttp://mode). */
    @NonNull
    public static String buildUrl(String deepLink, @Nullable Map<String, String> params) {
        Uri uri = Uri.parse(deepLink);
        if (uri.getScheme() == null) {
            return buildEpicHttpUrl(deepLink, params);
        }
        // Params are appended: a name already in the query is added a second time, not replaced.
        Uri.Builder builder = uri.buildUpon();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return builder.build().toString();
    }

    // endregion

    // region parsing

    /** The feature a deep link opens (by its mode), or null. */
    @Nullable
    public static BaseFeatureType getFeatureType(String url) {
        if (StringUtilities.isEmpty(url)) {
            return null;
        }
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return null;
        }
        // the personalize screen's own mode (account settings' personalize row) names the personalize feature
        if (DeepLinkType.MOBILE_PERSONALIZE.getMode().equalsIgnoreCase(host)) {
            return BaseFeatureType.PERSONALIZE;
        }
        // medical advice (compose, e.g. to a provider) has no customize string: its mode names it
        if (DeepLinkType.MEDICAL_ADVICE.getMode().equalsIgnoreCase(host)) {
            return BaseFeatureType.GET_MEDICAL_ADVICE;
        }
        // personalize's shortcuts (epichttp://menu/changeshortcuts) have no customize string: the menu mode's path names them
        if ("menu".equalsIgnoreCase(host) && "/changeshortcuts".equalsIgnoreCase(Uri.parse(url).getPath())) {
            return BaseFeatureType.SHORTCUT_PERSONALIZATION;
        }
        // an attachment link (a document's id and type, from the document center, say) opens the attachment viewer
        if ("attachment".equalsIgnoreCase(host)) {
            return BaseFeatureType.OPEN_ATTACHMENT;
        }
        // Lower-cased with Locale.US so the lookup does not depend on the device language (e.g.
        // the Turkish dotless i). No match gives null.
        return BaseFeatureType.getAllCustomFeatureMap().get(host.toLowerCase(Locale.US));
    }

    /** The mode ("feature"), the query parameters (names lower-cased) and the "url" of a link. */
    @NonNull
    private static Map<String, String> parse(String url) {
        Map<String, String> map = new HashMap<>();
        if (StringUtilities.isEmpty(url)) {
            return map;
        }
        Uri uri = Uri.parse(url);
        // getQueryParameterNames throws on an opaque URI such as mailto:x, so only hierarchical
        // ones are read.
        if (uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                // Names are lower-cased. For a repeated name only its first value is kept, and of
                // two names differing only in case, the later one wins.
                map.put(name.toLowerCase(Locale.US), uri.getQueryParameter(name));
            }
        }
        // Written after the query, so "feature" and "url" replace query parameters of the same
        // names.
        if (uri.getHost() != null) {
            map.put("feature", uri.getHost().toLowerCase(Locale.US));
        }
        map.put("url", url);
        return map;
    }

    // endregion

    // region intents

    /**
     * The intent of the feature's screen for the deep link url (its parameters as extras), or
     * null if there is no feature or it is not available.
     */
    @Nullable
    public static Intent createIntentForFeature(Context context, @Nullable BaseFeatureType featureType, String url,
                                                @Nullable IWPPatient patient) {
        if (context == null || featureType == null) {
            return null;
        }
        Intent intent;
        if (featureType.isComponentFeature()) {
            // With no patient given, the current patient access is used.
            IWPPatient subject = patient != null ? patient : Session.getCurrentPatientAccess();
            PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), subject);
            // Without a patient context the component screen cannot be built, so there is no
            // intent.
            if (patientContext == null) {
                return null;
            }
            intent = featureType.getComponentIntent(context, patientContext, url);
            if (intent == null) {
                // as the springboard opens them (SpringboardFeatureItem.buildIntent): most features take no argument
                intent = featureType.getComponentIntent(context, patientContext);
            }
        } else {
            Class<?> activityClass = featureType.getActivityClass();
            intent = activityClass == null ? null : new Intent(context, activityClass);
        }
        if (intent == null) {
            return null;
        }
        // the features read the link's query as "queryparameters" (a list of Parameter) in modifyIntent and their screens
        ArrayList<Parameter> parameters = new ArrayList<>();
        // The same guard as in parse, but here names keep their case.
        Uri uri = Uri.parse(url);
        if (uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                parameters.add(new Parameter(name, uri.getQueryParameter(name)));
            }
        }
        // Put before modifyIntent so the feature can read it there.
        intent.putExtra("queryparameters", parameters);
        featureType.modifyIntent(intent, context);
        // Added after modifyIntent, so these extras replace any of the same name it set.
        for (Map.Entry<String, String> entry : parse(url).entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        return intent;
    }

    /**
     * The intent that opens the deep link: the feature's screen, or else the home screen, which
     * hands the link to the web page of the organization.
     */
    @Nullable
    public static Intent getIntentForUrl(Context context, String url) {
        if (context == null || StringUtilities.isEmpty(url)) {
            return null;
        }
        // the home page's "Menu" (epichttp://menu, no path): its menu page, for the current patient
        Uri uri = Uri.parse(url);
        if ("menu".equalsIgnoreCase(uri.getHost()) && StringUtilities.isEmpty(uri.getPath())) {
            return ComponentActivity.createIntent(context, MenuFragment.newInstance(Session.getUserContext(), Session.getCurrentPatientAccess()));
        }
        Intent intent = createIntentForFeature(context, getFeatureType(url), url, null);
        // For an unknown or unavailable feature, the home screen receives the link as an extra.
        if (intent == null) {
            intent = new Intent(context, MainActivity.class);
            intent.putExtra(EXTRA_DEEP_LINK_URL, url);
        }
        return intent;
    }

    @Nullable
    public static Intent getIntentForUrlIfAllowed(Uri url, Context context) {
        return url == null ? null : getIntentForUrlIfAllowed(url.toString(), context);
    }

    /** Like getIntentForUrl, but only for a signed-in user (null otherwise). */
    @Nullable
    public static Intent getIntentForUrlIfAllowed(String url, Context context) {
        // Checked first, so this path never opens a screen before login.
        if (!SessionUtil.isLoggedIn()) {
            return null;
        }
        return getIntentForUrl(context, url);
    }

    @Nullable
    public static Intent getIntentForDeepLink(String deepLink, Context context) {
        return getIntentForUrlIfAllowed(deepLink, context);
    }

    // endregion

    // region launching

    /**
     * Opens the deep link: the listener may take it; else its screen is started. Returns
     * whether it was opened.
     */
    public static boolean handleDeepLink(Context context, String url, @Nullable String sourceId) {
        if (context == null || StringUtilities.isEmpty(url)) {
            return false;
        }
        // The listener sees every link before the login check, and may take it even when no one is
        // signed in.
        if (listener != null && listener.onDeepLinkInvoked(parse(url))) {
            return true;
        }
        Intent intent = getIntentForUrlIfAllowed(url, context);
        if (intent == null) {
            return false;
        }
        // Starting an activity from a non-activity context requires NEW_TASK, or startActivity
        // throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // A missing activity counts as a failed launch rather than a crash.
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Opens a link from a page: deep links in the app, other links in the browser. */
    public static void launchUrl(Context context, String url) {
        if (context == null || StringUtilities.isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        // Only epichttp links stay in the app. Others go to a viewing app, and the link is dropped
        // quietly if there is none.
        if (EPIC_HTTP_SCHEME.equalsIgnoreCase(uri.getScheme())) {
            handleDeepLink(context, url, null);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /** Opens the deep link for the person (switching to that patient first). */
    public static void launchDeepLink(Context context, @Nullable IPEPerson person, @Nullable String deepLink, @Nullable String sourceId) {
        if (person != null) {
            // The patient is switched first, so the link's screen opens for that patient.
            handlePersonSelected(context, person);
        }
        handleDeepLink(context, deepLink, sourceId);
    }

    /** Opens the deep link; the result says whether it was opened. */
    public static DeepLinkLaunchResult launchDeepLink(Context context, String deepLink, @Nullable String sourceId) {
        // An empty link is NoDeepLink, not LaunchFailed, so getLaunchErrorMessage gives no message
        // for it.
        if (StringUtilities.isEmpty(deepLink)) {
            return DeepLinkLaunchResult.NoDeepLink;
        }
        return handleDeepLink(context, deepLink, sourceId) ? DeepLinkLaunchResult.LaunchSuccess : DeepLinkLaunchResult.LaunchFailed;
    }

    /** Whether the url is a MyChart deep link (epichttp scheme). */
    public static boolean isDeepLink(@Nullable String url) {
        if (StringUtilities.isEmpty(url)) {
            return false;
        }
        return EPIC_HTTP_SCHEME.equalsIgnoreCase(Uri.parse(url).getScheme());
    }

    /** The message to show for a failed launch; null when the result needs none. */
    @Nullable
    public static String getLaunchErrorMessage(Context context, DeepLinkLaunchResult result) {
        // Only LaunchFailed has a message; LaunchSuccess and NoDeepLink get null.
        if (context == null || result != DeepLinkLaunchResult.LaunchFailed) {
            return null;
        }
        return context.getString(R.string.wp_deeplink_notsupported);
    }

    /** Opens the pending deep link (see launchPendingDeepLink). */
    public static void launchDeepLink(Activity activity, boolean fromHome) {
        launchPendingDeepLink(activity, fromHome);
    }

    /** Makes the person (a patient the user can see) the current patient. */
    public static void handlePersonSelected(Context context, @Nullable IPEPerson person) {
        if (!(person instanceof IWPPatient)) {
            return;
        }
        int index = Session.indexOfPatient((IWPPatient) person);
        // Switches only to a known patient who is not already current; a negative index means not
        // found.
        if (index >= 0 && index != Session.getLocalUserIndex()) {
            Session.setLocalUserIndex(context, index);
        }
    }

    // endregion

    // region pending deep link

    public static boolean isDeepLinkAvailable() {
        // A link is pending exactly while the NotificationSession holds a non-empty url; the next
        // two checks give the same answer.
        return !StringUtilities.isEmpty(NotificationSession.getInstance().getUrl());
    }

    public static boolean isDeepLinkPending() {
        return isDeepLinkAvailable();
    }

    public static boolean hasPendingDeepLink() {
        return isDeepLinkAvailable();
    }

    /** The parts of the pending deep link (feature, url and parameters); empty if none. */
    @NonNull
    public static Map<String, String> getDeepLinkParameters() {
        // Parsed as in parse: lower-cased names, plus "feature" and "url". The map is empty when
        // no link is pending.
        return parse(NotificationSession.getInstance().getUrl());
    }

    /** Forgets the pending deep link. */
    public static void reset() {
        NotificationSession.getInstance().removeUrl();
        NotificationSession.getInstance().clearParams();
    }

    /**
     * Opens the pending deep link once the user is signed in; it is forgotten once opened. With
     * fromHome the home screen is already showing (it stays below the link's screen).
     */
    public static DeepLinkLaunchResult launchPendingDeepLink(Activity activity, boolean fromHome) {
        // Checked first, so having no link is never reported as a failure.
        if (!isDeepLinkAvailable()) {
            return DeepLinkLaunchResult.NoDeepLink;
        }
        // The link is left pending here, so a later call can still open it.
        if (!SessionUtil.canLaunchDeepLink()) {
            return DeepLinkLaunchResult.LaunchFailed;
        }
        String url = NotificationSession.getInstance().getUrl();
        // Forgotten before launching, so a failed launch is not retried, and a launch that comes
        // back here cannot open it twice.
        reset();
        return handleDeepLink(activity, url, null) ? DeepLinkLaunchResult.LaunchSuccess : DeepLinkLaunchResult.LaunchFailed;
    }

    public static void setDeepLinkListener(DeepLinkListener deepLinkListener) {
        listener = deepLinkListener;
    }

    public static void clearListener() {
        listener = null;
    }

    // endregion
}
