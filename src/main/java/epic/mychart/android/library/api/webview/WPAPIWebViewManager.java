package epic.mychart.android.library.api.webview;

import android.content.Context;

import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.webapp.WebLoginTokens;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * WPAPIWebViewManager
 * Class that contains methods for creating and using web views with MyChart and non-MyChart webpages.
 */
public final class WPAPIWebViewManager {

    /** {@hide} This is a collection of static use classes only. The constructor should never be called */
    private WPAPIWebViewManager() { }

    /**
     * Changes the shared cookie allow list kept by WebLoginTokens, which affects every web view
     * using it.
     */
    public static void addCookieToAllowList(String newCookieToAllow){
        WebLoginTokens.addCookieAllowed(newCookieToAllow);
    }

    public static void clearAllCookiesFromAllowList(){
        WebLoginTokens.clearCookieAllowList();
    }

    /**
     * Creates a custom MyChart Url for the given mode and parameters and passes that url or an
     * error to the given {@link IWPCreateMyChartUrlCallback}.
     *
     * @param context The context used to create the url, if necessary.
     * @param mode The custom mode to open with.
     * @param parameters Parameters for the mode.
     * @param callback The callback that will receive results after the url has been created, containing the url
     * to open, whether to make a POST call or a GET call, and allowed hosts. Will receive an error in the case
     * the url could not be created, the user wasn't logged in, or mobile optimized web features are not available.
     */

    public static void createCustomMyChartUrlForMode(final Context context, final String mode, final Map<String, String> parameters, final IWPCreateMyChartUrlCallback callback) {
        // Validation failures report through the callback and return early, so exactly one
        // callback method runs on these paths.
        if (StringUtils.isBlank(mode)) {
            callback.onUrlCreationFailed(new WPError("Must include a mode.", WPError.WPErrorType.GENERIC_FAILURE));
            return;
        }

        // We can't open URLs if the user hasn't yet logged in
        if (!SessionUtil.isLoggedIn()) {
            callback.onUrlCreationFailed(new WPError("User must be logged in.", WPError.WPErrorType.NOT_AUTHENTICATED));
            return;
        }

        // We can't open a custom mode if mobile optimized web features are not available
        if (!WebLoginTokens.isMobileOptimizedWebAvailable()) {
            callback.onUrlCreationFailed(new WPError("Mobile optimized feature is not available.", WPError.WPErrorType.MISSING_SERVER_UPDATE));
            return;
        }

        // Build the url for the mode
        WebLoginTokens.startCustomWebSession(context, mode, parameters, new WebLoginTokens.UrlCreationCallback() {
            @Override
            public void onUrlCreated(final WebLoginTokens.LoginTokenResult result) {
                callback.onUrlCreated(new IWPMyChartUrlResponse() {
                    @Override
                    public List<String> getAllowedHosts() {
                        return result.getAllowedHosts();
                    }

                    @Override
                    public String getMyChartUrl() {
                        return result.getMyChartUrl();
                    }

                    @Override
                    public String getUriEncodedSsoPostData() {
                        return result.getUriEncodedSsoPostData();
                    }

                    @Override
                    public boolean isSsoPost() {
                        return result.isSsoPost();
                    }
                });
            }

            @Override
            public void onUrlCreationFailed(ServerResponse error) {
                // Server error details are dropped; callers always get a GENERIC_FAILURE with a
                // fixed message.
                callback.onUrlCreationFailed(new WPError("An error occurred when making the request", WPError.WPErrorType.GENERIC_FAILURE));
            }
        });
    }

    /**
     * Reactivates the web session that startJumpTokenLaunchLock ended, so the two calls are meant
     * to be paired.
     */
    public static void endJumpTokenLaunchLock() {
        WebSessionManager.reactivateSession();
    }

    public static Set<String> getAllCookiesFromAllowList(){
        return WebLoginTokens.getAllowedCookies();
    }

    public static Map<String,String> getAllHttpHeaderFields(){
        return WebLoginTokens.getHttpHeaders();
    }

    public static boolean isHttpHeaderFieldAllowed(String fieldName){
        return WebLoginTokens.hasHttpHeader(fieldName);
    }

    public static void removeAllHttpHeaderFields(){
        WebLoginTokens.clearHttpHeaders();
    }

    public static void removeCookieFromAllowList(String cookieToRemove){
        WebLoginTokens.removeCookieAllowed(cookieToRemove);
    }

    public static void removeHttpHeaderField(String fieldName){
        WebLoginTokens.removeHttpHeader(fieldName);
    }

    /**
     * Returns the underlying store's result for whether the header was set.
     */
    public static boolean setHttpHeaderField(String fieldName, String value){
        return WebLoginTokens.putHttpHeader(fieldName, value);
    }

    /**
     * Starting the lock ends the current web session; endJumpTokenLaunchLock is the call that
     * brings it back.
     */
    public static void startJumpTokenLaunchLock() {
        WebSessionManager.endSession();
    }

    public interface IWPMyChartUrlResponse {
        List<String> getAllowedHosts();
        String getMyChartUrl();
        String getUriEncodedSsoPostData();
        boolean isSsoPost();
    }

    public interface IWPCreateMyChartUrlCallback {
        void onUrlCreated(IWPMyChartUrlResponse urlResponse);
        void onUrlCreationFailed(WPError wpError);
    }
}
