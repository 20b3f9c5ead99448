package com.brivitra.patientengagement.core.mychartweb;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.GooglePayUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

class MyChartJavascriptInterface {

    private final Activity activity;
    private final WebView webView;
    private final Listener listener;

    /**
     * Listener for callbacks fired from the web interface.
     */
    interface Listener {
        void onWebViewActive();
        void disableCloseButton();
        void enableCloseButton();
        void setWebViewTitle(String title);
        void onCloseRequested();
    }

    MyChartJavascriptInterface(Activity context, WebView webView, Listener listener) {
        this.activity = context;
        this.webView = webView;
        this.listener = listener;
    }

    /**
     * Uses {@link WebView#evaluateJavascript(String, ValueCallback)} on the UI thread to run a Javascript function,
     * with or without a callback.
     * @param javascriptFunction The JavaScript function to run on the {@link #webView}
     * @param callback If wanted, a callback that should run after the javascriptFunction was run.  Can be null.
     */
    private void runJs(final String javascriptFunction, final ValueCallback<String> callback) {
        // JavaScript interface methods run on a WebView background thread, and evaluateJavascript
        // must be called on the UI thread, so every script is posted through the activity.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Wrapping the body in an immediately invoked function lets each script use a
                // top-level "return"; its value becomes the string handed to the callback.
                String wrappedScript = "(function(){" + javascriptFunction + "})();";
                webView.evaluateJavascript(wrappedScript, callback);
            }
        });
    }

    /**
     * Check the response of a Javascript function call to see if it resulted in true.
     * False values for Javascript results are the strings "false", "0", "null", or "".
     * Everything else is considered true.
     * @param response the result string of the Javascript call
     * @return a boolean representing true or false
     */
    private boolean isTruthy(String response) {
        // Values arrive as JSON-encoded strings, so a count of 0 shows up as "0" and a missing
        // result as "null". Any other value, such as "3", "true" or a quoted string, counts as
        // true.
        return response != null && !response.equals("false") && !response.equals("0") && !response.equals("null") && !response.equals("");
    }

    /**
     * Converts the string result of a Javascript call into a boolean for the wrapped callback.
     */
    private class ValueCallbackToBoolean implements ValueCallback<String> {
        private final ValueCallback<Boolean> callback;

        ValueCallbackToBoolean(ValueCallback<Boolean> callback) {
            this.callback = callback;
        }

        @Override
        public void onReceiveValue(String value) {
            // The wrapped callback must not be null, since this line always calls it.
            callback.onReceiveValue(isTruthy(value));
        }
    }

    /**
     * Tells the page that Google Pay is supported by pushing it to the mobile supported digital wallets list.
     * @see #checkDigitalWalletSupport()
     * @see #pushDigitalWalletUnsupported()
     */
    void pushDigitalWalletSupported() {
        // Existence checks guard against pages that have not defined the wallet list; in that case
        // nothing is pushed and the script returns nothing.
        String script =
            "try {" +
                "if ($$WP && $$WP.Payments && $$WP.Payments.MobileSupportedDigitalWallets != null) {" +
                    "$$WP.Payments.MobileSupportedDigitalWallets.push({digitalWallet: 2, isSupported: true});" +
                "}" +
            "} catch(err) { return String(err); }";
        runJs(script, null);
    }

    /**
     * Tells the page that Google Pay is not supported by pushing it to the mobile supported digital wallets list.
     * @see #checkDigitalWalletSupport()
     * @see #pushDigitalWalletSupported()
     */
    void pushDigitalWalletUnsupported() {
        String script =
            "try {" +
                "if ($$WP && $$WP.Payments && $$WP.Payments.MobileSupportedDigitalWallets != null) {" +
                    "$$WP.Payments.MobileSupportedDigitalWallets.push({digitalWallet: 2, isSupported: false});" +
                "}" +
            "} catch(err) { return String(err); }";
        runJs(script, null);
    }

    /**
     * Check if Google Pay as a payment option is ready and tell the page the result.
     * @see #pushDigitalWalletSupported()
     * @see #pushDigitalWalletUnsupported()
     */
    @JavascriptInterface
    public void checkDigitalWalletSupport() {
        // This method is invoked from page script, so it returns at once. The page learns the
        // result only through a later push to its wallet list.
        GooglePayUtil.checkReadyToPay(activity, new GooglePayUtil.GooglePayAvailabilityCallback() {
            @Override
            public void onAvailabilityCheckComplete(boolean googlePayIsReady) {
                if (googlePayIsReady) {
                    pushDigitalWalletSupported();
                } else {
                    pushDigitalWalletUnsupported();
                }
            }
        });
    }

    /**
     * Check if the page shows a popup.
     * @param callback True if the page has a popup element
     */
    void hasPopup(ValueCallback<Boolean> callback) {
        // The count of Popup elements is returned, so any count of 1 or more reads as true in
        // isTruthy.
        runJs(
            "return document.getElementsByClassName('Popup').length;",
            new ValueCallbackToBoolean(callback));
    }

    /**
     * Determine whether a visible previous step button is on the page.
     * @param callback Returns to the calling function whether a previous step button is visible
     */
    void hasVisiblePreviousStep(ValueCallback<Boolean> callback) {
        // The explicit display check runs on top of the :visible filter; n is 1 if any matching
        // button passes both. Any script error is reported as 0, meaning no button.
        String checkPreviousStepIsVisible =
                "try {" +
                    "var n=0;" +
                    "$('.button.previousstep').filter(':visible').each( function() {" +
                      "if($(this).css('display')!=='none') {" +
                        "n=1;" +
                        "return;" +
                      "}" +
                    "});" +
                    "return n;" +
                "} catch(err) {" +
                    "return 0;" +
                "}";
        runJs(checkPreviousStepIsVisible, new ValueCallbackToBoolean(callback));
    }

    /**
     * Click the visible previous step button within a MyChart workflow.
     */
    void clickPreviousStep() {
        String clickPreviousStep =
            "try {" +
                "$('.button.previousstep').filter(':visible').each( function() {" +
                    "if($(this).css('display')==='none') {" +
                        "return;" +
                    "}" +
                    "$(this).click();" +
                    "return false;" +
                "});" +
            "} catch(err) {" +
                "return false;" +
            "}" +
            "return true;";
        runJs(clickPreviousStep, null);
    }

    /**
     * Close all visible Lightbox elements on a webpage.
     */
    void closeLightboxes() {
        String jsCloseLightboxes = "try {$('.lightbox_overlay:visible').each(function(index) {$(this).click();});} catch(err) { return false;}return true;";
        runJs(jsCloseLightboxes, null);
    }

    /**
     * Check if the page has a continue later button
     * @param callback True if the page has a continue later button
     */
    void hasContinueLaterButton(ValueCallback<Boolean> callback) {
        runJs(
            "return document.getElementsByClassName('button continuelater').length;",
            new ValueCallbackToBoolean(callback));
    }

    /**
     * Click the continue later button
     */
    void clickContinueLater() {
        // If no continue-later button exists, indexing [0] yields undefined and the click throws.
        // The catch then returns false, and since no callback is given the result is discarded.
        String jsContinue = "try {document.getElementsByClassName('button continuelater')[0].click();} catch(err) {return false;}return true;";
        runJs(jsContinue, null);
    }

    /**
     * Check whether a visible cancel workflow button is on the page
     * @param callback True if a cancel workflow button is visible
     */
    void hasVisibleCancelWorkflow(ValueCallback<Boolean> callback) {
        String jsCancelAdvanceStep =
            "try {" +
                "var n=0;" +
                "$('.button.cancelworkflow').filter(':visible').each( function() {" +
                    "if($(this).css('display')!=='none') {" +
                        "n=1;" +
                        "return;" +
                    "}" +
                "});" +
                "return n;" +
            "} catch(err) {" +
                "return 0;" +
            "}";
        runJs(jsCancelAdvanceStep, new ValueCallbackToBoolean(callback));
    }

    /**
     * Click the cancel workflow button
     */
    void clickCancelWorkflow() {
        String clickCancelAdvanceStep =
                "try {" +
                        "document.getElementsByClassName('button cancelworkflow')[0].click();" +
                    "} catch(err) {" +
                        "return false;" +
                    "}" +
                "return true;";
        runJs(clickCancelAdvanceStep, null);
    }

    /**
     * Find whether the web view uses mobile_back event
     * @param callback True if the web view implements mobile_back event
     */
    @Deprecated
    void hasMobileBackEvent(ValueCallback<Boolean> callback) {
        runJs(
            "if($._data(window, \"events\") && $._data(window, \"events\")['mobile_back']) {return true;}return false;",
            new ValueCallbackToBoolean(callback));
    }

    /**
     * Trigger the mobile back event within the web view
     */
    @Deprecated
    void triggerMobileBack() {
        runJs("$afe.jq(window).trigger(\"mobile_back\");", null);
    }

    /**
     * Find whether the web view has an onMobileBack handler in EpicPx.MobileIntegration
     * @param callback True if the web view uses the MobileIntegration
     */
    void hasMobileBackHandler(ValueCallback<Boolean> callback) {
        runJs(
            "if(window.EpicPx && window.EpicPx.MobileIntegration && window.EpicPx.MobileIntegration.onMobileBack) { return true } return false",
            new ValueCallbackToBoolean(callback));
    }

    /**
     * Invokes a handler for the web view's onMobileBack event
     */
    void invokeMobileBack() {
        // There is no guard here; callers should first confirm the handler with
        // hasMobileBackHandler, or the script throws inside the page.
        runJs("window.EpicPx.MobileIntegration.onMobileBack()", null);
    }

    /**
     * Get the value of the logout link
     * @param urlCallback Value of the logout link
     */
    void getLogoutLink(ValueCallback<String> urlCallback) {
        // An error during link building yields an empty JavaScript string, which reaches the
        // callback in JSON-encoded form rather than as a raw empty string.
        runJs("try { return makeLink('Home/Logout'); } catch(err) { return ''; }", urlCallback);
    }

    /**
     * Tells the web interface that downloads are enabled
     */
    @JavascriptInterface
    public boolean webViewDownloadEnabled() { return true; }

    /**
     * Method called by JavaScript code in the web interface to update the WebView title.
     */
    @JavascriptInterface
    public void setWebViewTitle(String title) {
        this.listener.setWebViewTitle(title);
    }

    /**
     * Method called by JavaScript code in the web interface when the web view is active.
     */
    @JavascriptInterface
    public void webViewIsActive() {
        this.listener.onWebViewActive();
    }

    /**
     * Called by JavaScript code in the web interface to display an android toast.
     * @param message the message to display in a toast.
     */
    @JavascriptInterface
    public void displayToast(String message) {
        if (!StringUtils.isBlank(message)) {
            // Blank or null messages are ignored, so page script can call this without checking
            // its input.
            Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Method called by JavaScript code in the web interface to close the window,
     * showing the message in a toast first if one is given.
     *
     * @param message the message to be displayed in a toast
     */
    @JavascriptInterface
    public void closeWindow(String message) {
        if (!StringUtils.isBlank(message)) {
            Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
        }
        // The window is closed even when no toast is shown.
        this.listener.onCloseRequested();
    }

    /**
     * Method called by JavaScript code in the web interface to close the window
     * without a message.
     */
    @JavascriptInterface
    public void closeWindow() {
        closeWindow(null);
    }

    /**
     * Disables the close button until {@link #reenableCloseButton()} is called.
     */
    @JavascriptInterface
    public void disableCloseButton(){
        this.listener.disableCloseButton();
    }

    /**
     * Re-enables the close button.
     */
    @JavascriptInterface
    public void reenableCloseButton(){
        this.listener.enableCloseButton();
    }

}
