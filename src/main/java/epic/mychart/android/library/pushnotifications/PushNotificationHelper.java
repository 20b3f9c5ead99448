/*
 * Static checks and a fetch for push notification deep links, built on NotificationSession's
 * pending source and the current Session server. matchesServer decides whether a notification's
 * org id belongs to the logged-in server, and isDeepLinkActive combines that with
 * DeepLinkManager's pending flag. fetchDetails requests the deep link url for a pending
 * notification id through the service from PushNotificationServiceFactory. It answers through the
 * callback on every path except a null callback.
 */
package epic.mychart.android.library.pushnotifications;

import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;

/**
 * Class holding static methods for aiding in push notification processing.
 */
public final class PushNotificationHelper {

    public static boolean isDeepLinkActive() {
        if (!DeepLinkManager.isDeepLinkPending()) {
            return false;
        }
        return matchesServer(NotificationSession.getInstance().getPendingSource());
    }

    public static boolean isCurrentAccount() {
        if (!DeepLinkManager.isDeepLinkPending() || Session.getCurrentPatientAccess() == null) {
            return false;
        }

        return NotificationSession.getInstance().getWprid().equals(Session.getCurrentPatientAccess().getAccountId());
    }

    /**
     * Returns silently on a null callback. Otherwise exactly one callback call happens per path:
     * immediately with null when the feature is unsupported or the id is empty, or from one of the
     * web service listeners.
     */
    public static void fetchDetails(String pendingId, final DetailsCallback callback) {
        if (callback == null) {
            return;
        }

        if (!isDeepLinkSupported() || StringUtilities.isEmpty(pendingId)) {
            callback.onDetailsReceived(null);
        }

        else {
            PushNotificationServiceFactory.getService().requestDetails(Session.getUserContext(), pendingId)
                    .setCompleteListener(new OnWebServiceCompleteListener<PushNotificationResponse>() {
                        @Override
                        public void onWebServiceComplete(PushNotificationResponse result) {
                            callback.onDetailsReceived(result.getPushNotification());
                        }
                    })
                    .setErrorListener(new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException exception) {
                            // A failed request is reported as null details, the same as the
                            // unsupported case, so callers cannot tell the two apart.
                            callback.onDetailsReceived(null);
                        }
                    })
                    .run();
        }
    }

    /**
     * Determines if the server we just logged into can support push notification DeepLinks or not
     */
    public static boolean isDeepLinkSupported() {
        return Session.hasFeature2019(AuthenticateResponse.Available2019Features.PushNotificationDeepLink);
    }

    /**
     * Matches on an exact org id or on the source followed by a dash as a prefix. Example: server
     * org id "123-4" matches src "123" and "123-4" but not "12". No server means no match.
     */
    public static boolean matchesServer(String src) {
        WebServer server = Session.getServer();
        String orgId;
        if (server == null)
        {
            return false;
        } else
        {
            orgId = Session.getServer().getOrgId();
        }
        return orgId.equals(src) || orgId.startsWith(src + "-");
    }


    public interface DetailsCallback {
        void onDetailsReceived(PushNotificationDetails details);
    }

}
