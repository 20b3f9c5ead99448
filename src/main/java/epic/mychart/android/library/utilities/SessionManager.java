package epic.mychart.android.library.utilities;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.api.shared.IWPPerson;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * The session's state as the account and device managers read it (the signed-in user, the
 * server's features and the person's properties), from {@link Session}.
 */
public final class SessionManager {

    /** Where the app links of the organization (e.g. password reset) point. */
    public static final class UniversalLinkInfo {
        private final String domain;

        UniversalLinkInfo(String domain) {
            this.domain = domain;
        }

        public String getDomain() {
            return domain;
        }
    }

    private SessionManager() {
    }

    /** The host of the organization's server, or null before an organization is chosen. */
    @Nullable
    public static UniversalLinkInfo getUniversalLinkInfo() {
        WebServer server = Session.getServer();
        // A blank url returns null rather than parsing an empty string.
        if (server == null || StringUtilities.isEmpty(server.getUrl())) {
            return null;
        }
        // Only the host is kept, without scheme, port or path; a url in which Uri finds no host
        // gives null.
        String host = Uri.parse(server.getUrl()).getHost();
        return host == null ? null : new UniversalLinkInfo(host);
    }

    public static UserContext getUserContext() {
        return Session.getUserContext();
    }

    public static AuthenticateResponse getCurrentUser() {
        return Session.getUser();
    }

    public static String getCurrentAccountKey() {
        return Session.getAccountId();
    }

    public static IWPPerson getCurrentPerson() {
        return Session.getCurrentPerson();
    }

    public static boolean isLoggedIn() {
        return SessionUtil.isLoggedIn();
    }

    public static boolean isFeatureAvailable2016(AuthenticateResponse.Available2016Features feature) {
        return Session.hasFeature2016(feature);
    }

    public static boolean isFeatureAvailable2017(AuthenticateResponse.Available2017Features feature) {
        return Session.hasFeature2017(feature);
    }

    public static boolean isFeatureAvailable2018(AuthenticateResponse.Available2018Features feature) {
        return Session.hasFeature2018(feature);
    }

    /** Whether the person has the property (security tag). */
    public static boolean isPropertyEnabled(String property, IWPPerson person) {
        return Session.hasPersonTag(property, person);
    }

    /** Whether the signed-in user may change the password (the PASSWORDCHANGE security). */
    public static boolean isPasswordChangeAllowed() {
        // isLoggedIn is checked first, so the person's tags are never read without a signed-in
        // user.
        return isLoggedIn() && isPropertyEnabled("PASSWORDCHANGE", getCurrentPerson());
    }
}
