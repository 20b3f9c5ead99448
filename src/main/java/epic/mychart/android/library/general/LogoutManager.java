package epic.mychart.android.library.general;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.brivitra.patientengagement.authentication.login.utilities.SamlSessionManager;
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import epic.mychart.android.library.api.authentication.WPAPIAuthentication;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Controls the flow of logging out.  This class tries to gracefully log out of all web controls,
 * but enforce a strict time limit on the amount of time the logout will take.
 */
public class LogoutManager {

    private Context context;
    private Handler handler;

    private WebSessionManager.IWebSessionEventListener webSessionListener;
    private SamlSessionManager.LogoutListener samlLogoutListener;
    private WPAPIAuthentication.IWPOnLogoutListener logoutListener;

    private boolean showLoginPage = false;
    private boolean clearCookies = false;

    /**
     * Upper bound on the whole logout; after this, onTimeout forces the local logout.
     */
    private long timeoutMillis = 10000; //10s
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the handler created in start, which is the thread that called start.
            onTimeout();
        }
    };

    //Set to true if the timeout takes place. This way, if the logout is still hanging around somewhere, it doesn't actually kick of the next step when IT finally finishes.
    private boolean loggingOut = false;

    private void cancelTimeout() {
        if (handler != null && timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    private SamlSessionManager.LogoutListener getSamlListener() {
        if (samlLogoutListener == null) {
            samlLogoutListener = new SamlSessionManager.LogoutListener() {
                @Override
                public void onLogoutComplete() {
                    // Skipped after a timeout, because onTimeout has already run logout.
                    if (!loggingOut) {
                        logout();
                    }
                }
            };
        }
        return samlLogoutListener;
    }

    private WebSessionManager.IWebSessionEventListener getWebSessionListener() {
        if (webSessionListener == null) {
            webSessionListener = new WebSessionManager.IWebSessionEventListener() {
                @Override
                public void onComplete(boolean successful) {
                    handleSessionEvent();
                }
            };
        }
        return webSessionListener;
    }

    private void logout() {
        performLogout(true);
    }

    /**
     * Cleans up the Session, the activity, and signals the {@link WPAPIAuthentication.IWPOnLogoutListener} if appropriate.
     * @param shouldLogOutOfOrgWP Whether or not we should end the session.
     */
    private void performLogout(boolean shouldLogOutOfOrgWP) {
        LocaleUtil.updateResourcesLocale(context.getResources());
        LocaleUtil.updateContextLocale(context);

        // A custom UI decides itself when to dismiss; otherwise a local broadcast tells the
        // activity to finish.
        if (logoutListener != null && logoutListener.shouldUseCustomUI()) { //Defer to the logout listener for whether or not we should finish the activity.
            logoutListener.canDismissUI();
        } else { //If there is no IWPOnLogout listener, or we're using the default UI, then call LOGOUT_FINISH_ACTIVITY to finish the MyChartActivity.
            if (context != null)
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("epic.mychart.android.library.general.LOGOUT_FINISH_ACTIVITY"));
        }
        //End the session after the activity has been told to finish.
        if (shouldLogOutOfOrgWP) {
            SessionUtil.endSession(context, showLoginPage, clearCookies);
        }
        // Clears the pending timeout so it does not run a second logout after this one.
        cancelTimeout();
    }

    private void onTimeout() {
        // Set first so late SAML or web-session callbacks do nothing.
        loggingOut = true;
        SessionUtil.finishLogout(context);
        logout();
    }

    private void handleSessionEvent() {
        // Does nothing after a timeout or when no user is left, so a second event cannot repeat
        // logout.
        if (loggingOut || Session.getUser() == null)
            return;

        boolean isUsernameEncrypted = Session.isLoggedInWithSaml();
        String externalLogoutUrl = SamlSessionManager.getExternalLogoutUrl();
        boolean hasExternalLogoutUrl = !StringUtils.isBlank(externalLogoutUrl);
        // The URL is read before it is cleared, so it is used only once.
        SamlSessionManager.clearExternalLogoutUrl();

        if (Session.hasFeature2018(AuthenticateResponse.Available2018Features.LOGOUT) && Session.getUser().isInitialized()) {
            SessionUtil.sendLogoutRequest();
        }

        // With an external URL, the browser handles the remote logout; locally only the UI is
        // closed and the session is not ended here.
        if (hasExternalLogoutUrl) {
            SessionUtil.setExternalLogoutPending(true);
            WebUtil.openInBrowser((Activity) context, externalLogoutUrl);
            performLogout(false);
        } else if (isUsernameEncrypted && SamlSessionManager.hasSessionToClear()) {
            SamlSessionManager.logoutOfSamlSession(context, getSamlListener() , true);
        } else {
            logout();
        }

        // Runs on every path that gets past the early return, even while SAML logout is still
        // pending.
        SessionUtil.finishLogout(context);
    }

    /**
     * Starts the logout process by beginning the [timer] and clearing the Session.
     */
    public void start(Context context, boolean showLoginPage, boolean clearCookies, WPAPIAuthentication.IWPOnLogoutListener listener) {
        this.context = context;
        this.showLoginPage = showLoginPage;
        this.clearCookies = clearCookies;
        this.logoutListener = listener;
        // If there is no user present, log out right away.
        if (Session.getUser() == null) {
            logout();
        }

        // Start the timeout.
        handler = new Handler();
        handler.postDelayed(timeoutRunnable, timeoutMillis);

        // If a web session is active, its cleanup must finish before handleSessionEvent runs;
        // otherwise it runs at once.
        if (WebSessionManager.isSessionActive()) {
            WebSessionManager.queueSessionCleanup(context);
            WebSessionManager.awaitSession(getWebSessionListener());
        } else {
            handleSessionEvent();
        }
    }
}
