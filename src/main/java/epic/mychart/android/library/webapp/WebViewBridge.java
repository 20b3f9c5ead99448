/*
 * Connects page JavaScript to the hosting screen. Methods marked @JavascriptInterface can be
 * called from the page and either answer it, as with the download flag, or act natively: changing
 * orientation, checking Google Pay readiness, resetting the idle timer, and showing a toast and
 * closing. Other results go to listeners the host registers first, for titles, found elements or
 * conditions, and page URLs. Several calls cast the stored context to Activity, so the bridge must
 * be built with an Activity.
 */
package epic.mychart.android.library.webapp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.brivitra.patientengagement.core.mychartweb.IGooglePayListener;
import com.brivitra.patientengagement.core.utilities.GooglePayUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.idletimer.IdleTimeoutManager;
import epic.mychart.android.library.utilities.DeviceUtil;

public class WebViewBridge {
    //region JavaScript interface functions
    public interface TitleListener {
        public void onTitleChanged(String title);
    }

    private TitleListener titleListener;
    private ConditionListener conditionListener = null;
    private UrlListener urlListener = null;
    private IGooglePayListener googlePayListener;
    /**
     * Off by default; the page reads it through webViewDownloadEnabled.
     */
    private boolean downloadEnabled = false;
    private final Context context;

    public WebViewBridge(Context context) {
        this.context = context;
    }

    public void setTitleListener(TitleListener titleListener) {
        this.titleListener = titleListener;
    }

    /**
     * Each newer default forwards to an older-named method, so an implementer may override either
     * pair. Overriding onTrue or onFalse bypasses onElementFound or onElementNotFound.
     */
    public interface ConditionListener {
        /** The condition holds (some callers name it onElementFound). */
        default void onTrue() {
            onElementFound();
        }

        default void onFalse() {
            onElementNotFound();
        }

        default void onElementFound() {
        }

        default void onElementNotFound() {
        }
    }

    /** A condition listener whose condition is that an element was found on the page. */
    public interface FindElementListener extends ConditionListener {
    }

    public void setDownloadEnabled(boolean enabled) {
        this.downloadEnabled = enabled;
    }

    /**
     * Element searches share the single condition slot, so this replaces any condition listener
     * set before.
     */
    public void setFindElementListener(FindElementListener listener) {
        setConditionListener(listener);
    }

    public void setConditionListener(ConditionListener listener) {
        this.conditionListener = listener;
    }

    @JavascriptInterface
    public void checkDigitalWalletSupport() {
        GooglePayUtil.checkReadyToPay((Activity)context, this.googlePayListener);
    }

    @JavascriptInterface
    public void closeWindow() {
        // Same as closeWindow with a null message: no toast is shown and the activity finishes.
        closeWindow(null);
    }

    public void setGooglePayListener(IGooglePayListener googlePayListener) {
        this.googlePayListener = googlePayListener;
    }

    /**
     * As with ConditionListener, onEmptyUrl falls through to onCloseWindow, and onUrl falls
     * through to onUriPath, unless they are overridden.
     */
    public interface UrlListener {
        /** The page has no URL (its window is closing; some callers name it onCloseWindow). */
        default void onEmptyUrl() {
            onCloseWindow();
        }

        default void onUrl(String currentPageUrl) {
            onUriPath(currentPageUrl);
        }

        default void onCloseWindow() {
        }

        default void onUriPath(String path) {
        }
    }

    public void setUrlListener(UrlListener urlListener){
        this.urlListener = urlListener;
    }

    @JavascriptInterface
    public void findElement(String isFound) {
        // Only these four exact, case-sensitive strings count as false. Anything else, such as
        // "true", "1" or "False", counts as true, and with no listener set the result is dropped.
        if (isFound.equals("false") || isFound.equals("0") || isFound.equals("null") || isFound.equals("")) {
            if (conditionListener != null) {
                conditionListener.onFalse();
            }
        } else {
            if (conditionListener != null) {
                conditionListener.onTrue();
            }
        }
    }

    @JavascriptInterface
    public void getUriPath(String currentPageUrl) {
        // A blank URL is treated as the window closing and goes to onEmptyUrl; any other URL is
        // passed on unchanged.
        if (StringUtils.isBlank(currentPageUrl)) {
            if(urlListener != null){
                urlListener.onEmptyUrl();
            }
        } else {
            if(urlListener != null){
                urlListener.onUrl(currentPageUrl);
            }
        }
    }

    @JavascriptInterface
    public void setMoWebViewTitle(String title) {
        this.titleListener.onTitleChanged(title);
    }

    @JavascriptInterface
    public void setOrientation(String orientation) {
        // On tablets the request is ignored and the current orientation stays.
        if (DeviceUtil.isTablet(this.context)) {
            return;
        }

        int requestedOrientation;
        // Matching is case-sensitive: only "landscape" and "portrait" lock the screen, and
        // anything else clears the lock.
        switch (orientation) {
            case "landscape":
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                break;

            case "portrait":
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                break;
            default:
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }


        // The sensor value is mapped to its USER variant, which lets the screen turn within the
        // chosen orientation while honoring the user's rotation setting; for example, "portrait"
        // becomes SCREEN_ORIENTATION_USER_PORTRAIT.
        switch (requestedOrientation){
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                ((Activity)this.context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                ((Activity)this.context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                break;
            default:
                ((Activity)this.context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }

    @JavascriptInterface
    public boolean webViewDownloadEnabled() {
        return downloadEnabled;
    }

    @JavascriptInterface
    public void webViewIsActive() {
        // Page activity counts as user activity, so this pushes back the app's idle timeout.
        IdleTimeoutManager.resetTimer();
    }

    @JavascriptInterface
    public void closeWindow(String closeWindowMessage) {
        if (!StringUtils.isBlank(closeWindowMessage)) { //if closeWindowMessage is empty, don't display it
            Toast.makeText(this.context, closeWindowMessage, Toast.LENGTH_SHORT).show();
        }
        ((Activity) this.context).finish();
    }
    //endregion JavaScript interface functions
}
