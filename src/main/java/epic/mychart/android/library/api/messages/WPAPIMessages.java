package epic.mychart.android.library.api.messages;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.Gson;

import epic.mychart.android.library.api.general.IWPProvider;
import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.shared.WPAPIActivity;
import epic.mychart.android.library.api.springboard.WPAPIHomepage;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * An API class for determining access and launching Secure Messaging.
 *
 */
@SuppressWarnings("unused, WeakerAccess")
public final class WPAPIMessages {
    private WPAPIMessages() { }

    @SuppressWarnings("deprecation")
    @Deprecated
    public static WPAccessResult accessResultForComposeCustomerServiceMessage() {
        // Authentication is checked first, so a signed-out user gets NOT_AUTHENTICATED whatever
        // the server or security state.
        if (!SessionUtil.isAuthenticated()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        // Check whether server supports Customer Service message
        if (!BaseFeatureType.GET_CUSTOMER_SERVICE.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }

        // Next check whether access scope is granted to use Customer Service
        if (!BaseFeatureType.GET_CUSTOMER_SERVICE.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }

        // Reached only when the session is authenticated and the customer service feature has both
        // server support and security.
        return WPAccessResult.ACCESS_ALLOWED;
    }

    @Deprecated
    public static WPAccessResult accessResultForComposeMessage() {
        // The check order fixes which failure is reported: authentication, then server support,
        // then security.
        if (!SessionUtil.isAuthenticated()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        // Check whether server supports messages
        if (!BaseFeatureType.GET_MEDICAL_ADVICE.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }

        // Next check whether access scope is granted to use messages
        if (!BaseFeatureType.GET_MEDICAL_ADVICE.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    public static WPAccessResult accessResultForMessageDetails() {
        // Allow access to message details if and only if messages list is available
        return accessResultForMessageList();
    }

    /**
     * Message details reuse this result, so changing these checks also changes access to message
     * details.
     */
    @Deprecated
    public static WPAccessResult accessResultForMessageList() {
        if (!SessionUtil.isAuthenticated()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        // Check whether server supports Messages list
        if (!BaseFeatureType.MESSAGES_LIST.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }

        // Next check whether access scope is granted to view Messages list
        if (!BaseFeatureType.MESSAGES_LIST.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Returns an Intent to show messages compose activity for customer service message.
     *
     * @param context - context that used to create intent
     *
     * @return Intent object to show messages compose activity for customer service message, or null
     * when it is not accessible.
     */
    @Deprecated
    public static Intent makeComposeCustomerServiceMessageIntent(Context context) {
        // Any result other than ACCESS_ALLOWED yields null, so callers must null-check the
        // returned Intent.
        if (accessResultForComposeCustomerServiceMessage() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        return DeepLinkManager.getIntentForUrl(context, DeepLinkManager.buildEpicHttpUrl("custsvc", null));
    }

    /**
     * Returns an Intent to show messages compose activity.
     *
     * @param context - context that used to create intent
     *
     * @return Intent object to show messages compose activity, or null when it is not accessible.
     */
    @Deprecated
    public static Intent makeComposeMessageIntent(Context context) {
        if (accessResultForComposeMessage() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        return DeepLinkManager.getIntentForUrl(context, DeepLinkManager.buildEpicHttpUrl("medadvice", null));
    }

    /**
     * Returns an Intent to show messages details activity with given message ID.
     *
     * @param context - Context that is used to create Intent
     * @param messageId - Message ID for to be shown message.
     *
     * @return Intent object to show messages details activity with given message ID, or null when
     * it is not accessible or message ID is null or empty.
     */
    @Deprecated
    public static Intent makeMessageDetailsIntent(Context context, String messageId) {
        // Null or empty IDs are rejected before any access check, so no deep link is built without
        // a message ID.
        if (StringUtils.isNullOrEmpty(messageId)) {
            return null; // Encountered an empty message ID, so we do not allow intent to be made
        }

        // When the homepage is available the details screen is opened through its URI; the older
        // message details check is used only when it is not.
        if (WPAPIHomepage.accessResultForHomepage() == WPAccessResult.ACCESS_ALLOWED) {
            Uri messageDetailsUri = WPAPIActivity.MessageDetails(messageId);
            // This path may still return null if the URI is not allowed.
            return DeepLinkManager.getIntentForUrlIfAllowed(messageDetailsUri, context);
        } else if (accessResultForMessageDetails() == WPAccessResult.ACCESS_ALLOWED) {
            HashMap<String,String> params = new HashMap<>();

            // The key "messageid" must match what the "messageDetail" deep link reads.
            params.put("messageid", messageId);

            return DeepLinkManager.getIntentForUrl(context, DeepLinkManager.buildEpicHttpUrl("messageDetail", params));
        } else {
            return null;
        }
    }

    /**
     * Returns an Intent to show messages list activity.
     *
     * @param context - context that used to create intent
     *
     * @return Intent to show messages list activity if accessible, or null if not accessible.
     */
    @Deprecated
    public static Intent makeMessageListIntent(Context context) {
        if (accessResultForMessageList() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        return DeepLinkManager.getIntentForUrl(context, DeepLinkManager.buildEpicHttpUrl("messages", null));
    }

    /**
     * Returns an Intent to show messages compose activity with given provider.
     *
     * @param context  - context that used to create intent
     * @param provider - Provider to be displayed.
     *
     * @return Intent to show messages compose activity with given provider, or null when it's not accessible.
     */
    @SuppressWarnings("CharsetObjectCanBeUsed")
    @Deprecated
    public static Intent makeComposeMessageIntent(Context context, IWPProvider provider) {
        // check if user has access
        if (accessResultForComposeMessage() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        // encode the provider as a JSON string
        Gson serializer = new Gson();
        // The provider is wrapped in the legacy Provider type so Gson serializes the shape the
        // compose screen expects.
        Provider legacyProvider = new Provider(provider);
        String jsonProvider = serializer.toJson(legacyProvider);

        // store and encoding parameter
        HashMap<String,String> params = new HashMap<>();
        try {
            // The JSON is URL-encoded because braces and quotes cannot sit raw in a query
            // parameter.
            params.put("provider", URLEncoder.encode(jsonProvider, "UTF-8"));
        }
        catch (UnsupportedEncodingException ignore) { }

        // If encoding threw, the map has no "provider" entry and this opens an ordinary compose
        // screen with no provider.
        return DeepLinkManager.getIntentForUrl(context, DeepLinkManager.buildEpicHttpUrl("medadvice", params));
    }
}
