package epic.mychart.android.library.api.general;

import android.net.Uri;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.api.user.WPAPIUserManager;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.pushnotifications.NotificationSession;
import epic.mychart.android.library.pushnotifications.PushNotificationHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A wrapper class to make the functionality of the MyChart deep link manager available to
 * outside modules.
 */
public class WPAPIDeepLinkManager {
    public static final String LAUNCH_EPIC_MYCHART_DEEP_LINK_ACTIVITY = "LAUNCH_EPIC_MYCHART_DEEP_LINK_ACTIVITY";

    /**
     * The private constructor that declares this class should not be initialized.
     **/
    private WPAPIDeepLinkManager() { }

    /**
     * Clears any saved deep link data.
     */
    public static void clearEpicMyChartDeepLink() {
        DeepLinkManager.reset();
    }

    /**
     * Gets a copy of all data for the MyChart deep link, if it exists.
     *
     * @return A {@link Map<String,String>} of the deep-link parameters, as name-value pairs.
     */
    public static Map<String,String> getEpicMyChartDeepLinkInfo() {
        return DeepLinkManager.getDeepLinkParameters();
    }

    /**
     * To fetch the push notification details for a push notification id for authenticated user.
     *
     * @param notificationID is the push notification id
     * @param listener has callback methods
     */
    public static void getPushNotificationDetails(String notificationID, final IWPOnGetPushNotificationDetails listener) {
        // Fails at once, without a network call, when the id is null, empty or whitespace, or when
        // the user is anything short of fully authenticated. The listener is assumed non-null on
        // every path.
        if(StringUtils.isBlank(notificationID) || WPAPIUserManager.getAuthenticationStatus() != WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED) {
            listener.onFailToGetPushNotificationDetails();
        }
        else {
            PushNotificationHelper.fetchDetails(notificationID, mainResponse -> {

                // The notification's deep link URL is read as a URI whose host names the feature,
                // so a link with no host is reported as a failure rather than yielding an empty
                // feature.
                Uri afterLoginDeepLinkUri = Uri.parse(mainResponse.getDeepLinkUrl());
                String feature = afterLoginDeepLinkUri.getHost();

                if (StringUtils.isBlank(feature)) {
                    listener.onFailToGetPushNotificationDetails();
                } else {
                    Set<String> queryParams = afterLoginDeepLinkUri.getQueryParameterNames();
                    Map<String, String> details = new HashMap<>();
                    // Parameter names are lowercased so the "orgid" and "wprid" checks below match
                    // whatever case the URL used. If two names differ only by case, the one
                    // iterated last wins.
                    for (String queryParam : queryParams) {
                        details.put(queryParam.toLowerCase(), afterLoginDeepLinkUri.getQueryParameter(queryParam));
                    }
                    // Both the organization id and "wprid" must be present; a link missing either
                    // one is treated as a failure even though it parsed.
                    if(details.containsKey("orgid") && details.containsKey("wprid")){
                        // "feature" and "url" are written after the query loop, so they overwrite
                        // any query parameters that share those names.
                        details.put("feature", feature.toLowerCase());
                        details.put("url", afterLoginDeepLinkUri.toString());
                        listener.onGetPushNotificationDetails(details);
                    } else{
                        listener.onFailToGetPushNotificationDetails();
                    }
                }
            });
        }
    }

    /**
     * Checks to see whether or not a MyChart deep link is currently available.
     *
     * @return Whether or not a deep link exists.
     */
    public static boolean hasEpicMyChartDeepLink() {
        return DeepLinkManager.isDeepLinkAvailable();
    }

    /**
     * Removes the deep link action listener that was previously set.
     */
    public static void removeDeepLinkActionListener() {
        DeepLinkManager.clearListener();
    }

    /**
     * Sets a deep link action listener to get callbacks for the deep link listener passed by Caller. If null is passed then clear the listener.
     *
     * @param listener    The listener for the deep link action.
     */
    public static void setDeepLinkActionListener(final IWPDeepLinkActionListener listener) {
        // Passing null here does the same as removeDeepLinkActionListener. A non-null listener is
        // wrapped so callers never have to implement the internal listener type.
        if (listener != null) {
            DeepLinkManager.setDeepLinkListener(new DeepLinkManager.DeepLinkListener() {
                @Override
                public boolean onDeepLinkInvoked(Map<String, String> deepLinkMap) {
                    return listener.onDeepLinkInvoked(deepLinkMap);
                }
            });
        } else {
            DeepLinkManager.clearListener();
        }
    }

    /**
     * Allows setting information about a deep link.
     *
     * @param urlString    A String value for the URL.
     */
    public static void setEpicMyChartDeepLink(String urlString) {
        // The URL is stored on the notification session rather than in DeepLinkManager, so it may
        // not show up in hasEpicMyChartDeepLink until something else processes it.
        NotificationSession.getInstance().setUrl(urlString);
    }

    /**
     * The contract to be implemented to receive a MyChart deep link action inside of an outside project.
     */
    public interface IWPDeepLinkActionListener {
        /**
         * Method that allows a reference to a IWPDeepLinkActionListener implementation to call outside this library.
         *
         * @param deepLinkMapInfo    A Map object containing the deep link data.
         * @return {@code true} if the listener wants to consume the deep link; otherwise, {@code false} if not.
         */
        boolean onDeepLinkInvoked(Map<String,String> deepLinkMapInfo);
    }

    /**
     * Callbacks for fetching the details of a push notification.
     */
    public interface IWPOnGetPushNotificationDetails {
        /**
         * Method that allows a reference to a IWPOnGetPushNotificationDetails implementation to call outside this library.
         *
         * @param details    A Map object containing the deep link data.
         */
        void onGetPushNotificationDetails(Map<String,String> details);

        /**
         * Method to inform caller of a failure to fetch push notification details.
         */
        void onFailToGetPushNotificationDetails();
    }
}
