package epic.mychart.android.library.customactivities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.appbar.AppBarLayout;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.utilities.StringUtilities;

/**
 * A titled activity showing a web page of the organization's MyChart in a WebView
 * (R.id.WebView_WebView of the content layout). The page of baseUrl is loaded (posted with
 * postData if set) once the content is prepared; links to hosts outside allowedHosts open in the
 * browser. The page events reach the on* hooks.
 */
public class TitledWebViewActivity extends TitledMyChartActivity implements AppBarLayout.OnOffsetChangedListener {

    /**
     * The extra keys carry the class name so they cannot clash with other extras on the same
     * intent.
     */
    private static final String EXTRA_URL = "epic.mychart.android.library.customactivities.TitledWebViewActivity.URL";
    private static final String EXTRA_ALLOWED_HOSTS = "epic.mychart.android.library.customactivities.TitledWebViewActivity.ALLOWED_HOSTS";

    protected WebView webView;
    /** The page the activity opens. */
    protected String baseUrl;
    /** Form data (URL-encoded) to post to baseUrl instead of a plain load; null for a load. */
    protected String postData;
    /** The hosts (lower case) the WebView may show; other links open outside. */
    protected ArrayList<String> allowedHosts;
    /** The kind of closing button the page has (2: a workflow that can be continued later). */
    protected int buttonType;
    /** Whether a page finished loading at least once. */
    protected boolean didLoadOnce;
    /** Whether the page asked for the device location (given back as the activity result). */
    protected boolean locationRequested;
    /** The title of the page (from the intent). */
    protected String pageTitle;

    /** Shows the page of url; links to other hosts than allowedHosts open outside. */
    public static android.content.Intent createIntent(android.content.Context context, String url, ArrayList<String> allowedHosts) {
        android.content.Intent intent = new android.content.Intent(context, TitledWebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putStringArrayListExtra(EXTRA_ALLOWED_HOSTS, allowedHosts);
        return intent;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_web_view;
    }

    @Override
    protected void onSetupActivity(@androidx.annotation.Nullable android.os.Bundle savedInstanceState) {
        super.onSetupActivity(savedInstanceState);
        // Extras are read after the content is set up, so initFromIntent may already use views.
        readIntentExtras(getIntent());
    }

    /** Reads what the page to show is from the intent (after the content is set up). */
    protected void readIntentExtras(android.content.Intent intent) {
        // Chain readIntentExtras, then handleStartingIntent, handleIntent and initFromIntent. An
        // override that does not call super cuts off the later hooks.
        handleStartingIntent(intent);
    }

    /** The same hook under the names some screens use: handleStartingIntent, handleIntent, initFromIntent. */
    protected void handleStartingIntent(android.content.Intent startingIntent) {
        handleIntent(startingIntent);
    }

    protected void handleIntent(android.content.Intent intent) {
        initFromIntent(intent);
    }

    protected void initFromIntent(android.content.Intent intent) {
    }

    @Override
    protected boolean isSessionRequired() {
        return true;
    }

    @Override
    protected boolean hasSession() {
        return true;
    }

    @Override
    protected void prepareContent() {
        android.content.Intent intent = getIntent();
        // A baseUrl set earlier by a subclass wins over the extra. Missing hosts leave
        // allowedHosts unchanged, possibly null.
        if (baseUrl == null && intent != null && intent.hasExtra(EXTRA_URL)) {
            baseUrl = intent.getStringExtra(EXTRA_URL);
            ArrayList<String> hosts = intent.getStringArrayListExtra(EXTRA_ALLOWED_HOSTS);
            if (hosts != null) {
                // The list is copied, so later changes to the intent's list do not reach this
                // activity.
                allowedHosts = new ArrayList<>(hosts);
            }
        }
        super.prepareContent();
        View view = findViewById(R.id.WebView_WebView);
        if (view instanceof WebView) {
            webView = (WebView) view;
        }
        // With no WebView in the layout nothing is loaded and no error is shown.
        if (webView == null) {
            return;
        }
        setUpWebView(webView);
        loadBaseUrl();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView(WebView view) {
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        view.setWebViewClient(createWebViewClient());
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView v, int newProgress) {
                onProgressUpdated(v, newProgress);
            }

            @Override
            public void onCloseWindow(WebView window) {
                onCloseRequested();
            }
        });
    }

    /** The WebViewClient of the page: it passes the page's events to the on... hooks below. */
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // Only the String form is overridden. On newer platforms the request form's
                // default implementation calls it.
                return handleUrlOverride(v, url);
            }

            @Override
            public void onPageStarted(WebView v, String url, Bitmap favicon) {
                onPageLoadStarted(v, url, favicon);
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                onPageLoaded(v, url);
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView v, int errorCode, String description, String failingUrl) {
                // Older platforms report here only failures of the page itself.
                onLoadError(v, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest request, WebResourceError error) {
                // Failed images, scripts and frames are ignored. Only the page itself leads to the
                // error dialog and closing.
                if (request.isForMainFrame()) {
                    onLoadError(v, error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
                }
            }

            @Override
            public void onReceivedHttpError(WebView v, WebResourceRequest request, WebResourceResponse errorResponse) {
                onHttpError(v, request, errorResponse);
            }

            @Override
            public void onReceivedSslError(WebView v, android.webkit.SslErrorHandler handler, android.net.http.SslError error) {
                onSslError(v, handler, error);
            }
        };
    }

    /** A certificate error on the page: the page is not loaded and the server error is shown. */
    protected void onSslError(WebView view, android.webkit.SslErrorHandler handler, android.net.http.SslError error) {
        // The certificate is refused and proceed is never called, so a page with a certificate
        // error never loads here.
        handler.cancel();
        showServerError();
    }

    /** Loads (or posts to) baseUrl; a missing baseUrl is a server error. */
    protected void loadBaseUrl() {
        if (webView == null) {
            return;
        }
        if (StringUtilities.isEmpty(baseUrl)) {
            showServerError();
            return;
        }
        if (postData != null) {
            // The post body is the UTF-8 bytes of postData, which must already be URL-encoded.
            webView.postUrl(baseUrl, postData.getBytes(StandardCharsets.UTF_8));
        } else {
            webView.loadUrl(baseUrl);
        }
    }

    // region page hooks

    /**
     * Decides what happens to a link the page opens: openPdfFragment may take it (a document, a
     * screen of the app), links outside the allowed hosts open in another app. Returns true if the
     * WebView must not load it.
     */
    protected boolean handleUrlOverride(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // openPdfFragment is asked first, so a subclass can take links even on allowed hosts.
        if (openPdfFragment(uri)) {
            return true;
        }
        if (shouldOpenExternally(url)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                // With no app for the link, the WebView tries to load it itself.
                return false;
            }
            return true;
        }
        return false;
    }

    /** True if the url is not on one of the allowed hosts (or is not a web link). */
    protected boolean shouldOpenExternally(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Any non-web scheme, such as mailto: or tel:, and a url with no scheme go outside the
        // WebView.
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            return true;
        }
        String host = uri.getHost();
        // Without a host or without an allowedHosts list the link stays in the WebView, so a null
        // list means no host limit.
        if (host == null || allowedHosts == null) {
            return false;
        }
        for (String allowed : allowedHosts) {
            if (host.equalsIgnoreCase(allowed)) {
                return false;
            }
        }
        return true;
    }

    /** Shows the PDF of the link; returns false if it was not handled (the WebView goes on). */
    protected boolean openPdfFragment(Uri pdfUri) {
        return false;
    }

    protected void onPageLoadStarted(WebView view, String url, Bitmap favicon) {
    }

    protected void onPageLoaded(WebView view, String url) {
        didLoadOnce = true;
    }

    protected void onProgressUpdated(WebView view, int newProgress) {
    }

    protected void onLoadError(WebView view, int errorCode, String description, String failingUrl) {
        // Failed host lookups and connects count as network errors; all other failures are server
        // errors. Either way the activity closes after the message.
        showNetworkOrServerError(errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT,
                new ServerResponse(), true);
    }

    protected void onHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
    }

    // endregion

    // region closing and errors

    /** The page's "finish later" button. */
    protected void onFinishLater() {
        finish();
    }

    /** The page asked to close. */
    protected void onCloseRequested() {
        finish();
    }

    /** The page could not be shown: tells the user and closes. */
    protected void showServerError() {
        showNetworkOrServerError(false, new ServerResponse(), true);
    }

    /**
     * Tells the user the page could not be loaded: a network problem (isNetworkError) or the
     * server's error; the activity closes when the message is dismissed if finishOnDismiss.
     */
    protected void showNetworkOrServerError(boolean isNetworkError, ServerResponse response, final boolean finishOnDismiss) {
        // Nothing is shown once finishing, so a second error while closing is dropped.
        if (isFinishing()) {
            return;
        }
        // A non-empty server message wins over the generic text.
        String message = response != null && !StringUtilities.isEmpty(response.getServerMessage())
                ? response.getServerMessage()
                : getString(isNetworkError ? R.string.wp_generic_networkerror : R.string.wp_generic_servererror);
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> {
                    // The listener runs on every dismissal (OK, Back or a tap outside), so each
                    // one closes the activity when finishOnDismiss is true.
                    if (finishOnDismiss) {
                        finish();
                    }
                })
                .show();
    }

    /** Whether the options menu (logout) is offered. */
    protected boolean shouldShowMenu() {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Returning false hides the whole menu, logout included.
        return shouldShowMenu();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        super.onOffsetChanged(appBarLayout, verticalOffset);
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first. The activity closes only from the first page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    // endregion
}
