/*
 * Steers a WebView's navigation by sorting each requested uri into a Destination and handing the
 * matching action to a Client. handleUrl, reached from both shouldOverrideUrlLoading overloads,
 * first rewrites own-host "destination" links into geo: uris and then classifies them against the
 * host from setHost and the list from setAllowedWebsites. Each page start arms a 20-second timer
 * that reports a timeout unless onPageFinished or cancelTimeoutTimer cancels it first.
 * shouldInterceptRequest opens a connection for html blob files, and onPageFinished later closes
 * it.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

class MyChartWebViewClient extends WebViewClient implements DownloadListener {
    /**
     * Each value selects one branch of the switch in handleUrl.
     */
    enum Destination {
        MyChartWebsite,
        OtherAllowedWebsite,
        DisallowedWebsite,
        AllowedPdf,
        DisallowedPdf,
        ExternalApp,
        LoginRedirect,
        Error,
        EpicHttp
    }

    /**
     * Receives every outcome of classification and every page lifecycle event.
     */
    private final Client client;
    /**
     * Compared case-insensitively with each uri's host by isOwnHost.
     */
    private String host = "";
    private List<String> allowedWebsites = new ArrayList<>();
    /**
     * Replaced on every page start, so at most one timeout is pending.
     */
    private Timer timeoutTimer;
    /**
     * Latest html blob connection whose stream was given to the WebView; it is kept so that
     * onPageFinished can close it and the next blob request can disconnect it.
     */
    private HttpURLConnection blobConnection;

    MyChartWebViewClient(Client client) {
        this.client = client;
    }

    /**
     * Returns a new set, so callers cannot change the internal list, and duplicate entries
     * collapse into one.
     */
    Set<String> getAllowedWebsites() {
        return new HashSet<>(allowedWebsites);
    }

    /**
     * Clears and refills the existing list instead of keeping the caller's collection.
     */
    void setAllowedWebsites(Collection<String> allowedWebsites) {
        this.allowedWebsites.clear();
        this.allowedWebsites.addAll(allowedWebsites);
    }

    void setHost(String host) {
        this.host = host;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // A null url or parse result ends the call without starting a download.
        if (url == null) { return; }
        Uri uri = Uri.parse(url);
        if (uri == null) { return; }
        client.startDownload(new FileDownloadArgs(uri, userAgent, contentDisposition, mimetype, contentLength));
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        client.onPageCommitted(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Cancelling here stops the 20-second timeout from firing once the page has finished.
        if (timeoutTimer != null) { timeoutTimer.cancel(); }
        Uri uri = Uri.parse(url);
        // Error pages and home pages are both reported through showError; for example, a bare
        // "inside.asp" counts as a home page. Every other page is reported as loaded.
        if (isErrorPage(uri) || isHomePage(uri)) {
            client.showError();
        } else {
            client.onPageLoaded(url);
        }

        // Closes the stream and disconnects the connection opened for the last html blob file.
        if (blobConnection != null) {
            // release the resources from the blob web requests
            try {
                blobConnection.getInputStream().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            blobConnection.disconnect();
        }
    }

    @Override
    public void onPageStarted(final WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // Cancels the previous page's timer so that a stale timeout cannot fire during the new
        // load.
        if (timeoutTimer != null) {timeoutTimer.cancel(); }
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so view.post moves onPageTimeout onto
                // the WebView's UI thread.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        client.onPageTimeout();
                    }
                });
            }
        }, 20000L);

        client.onPageLoadStarted(url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Reports a load error for every failing request passed to this callback, which can
        // include subresources as well as the main page.
        client.showLoadError();
    }

    /**
     * Nulling the field lets later onPageFinished calls skip cancelling.
     */
    void cancelTimeoutTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * Turns a MyChart request with a "destination" query parameter into a "geo:" uri.
     *
     * The uri is only changed if it is on our own host and has a "destination" query parameter.
     * Spaces in the destination are replaced with "+"'s.
     */
    private Uri rewriteDestinationUri(Uri uri) {
        // Example: an own-host url with destination "1 Main St" that does not contain
        // "askfrompatientinitiated?destination" becomes a geo uri whose q parameter is built from
        // "1+Main+St".
        boolean isMyChartWebsite = isOwnHost(uri);
        if (!isMyChartWebsite || !uri.getQueryParameterNames().contains("destination")) {
            return uri;
        }

        // Leave the uri unchanged when it contains 'askfrompatientinitiated?destination'.
        if (StringUtils.isNullOrEmpty(uri.toString()) || !uri.toString().toLowerCase().contains("askfrompatientinitiated?destination")) {
            String destination = uri.getQueryParameter("destination");
            if (destination != null) {
                destination = destination.replaceAll(" ", "+");
            }

            Uri.Builder builder = new Uri.Builder();
            builder.scheme("geo");
            builder.appendQueryParameter("q", destination);
            uri = builder.build();
        }
        return uri;
    }

    /**
     * Sends a synchronous HEAD request and returns the Content-Type only on HTTP 200. Any other
     * status or an IOException yields null, and the connection is disconnected in every case.
     */
    private String fetchContentType(Uri u) {
        String contentType = null;
        URL url;
        HttpURLConnection connection = null;

        try {
            url = new URL(u.toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");
            connection.connect();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                contentType = connection.getContentType();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return contentType;
    }

    /**
     * The order of checks matters. epichttp comes first because it is not a network url. ".txt" is
     * rejected before the host is checked, so own-host text files are also disallowed. On the own
     * host, error pages win over login redirects, and login redirects win over pdfs.
     */
    Destination classifyDestination(Uri uri) {
        String uriString = uri.toString().toLowerCase();
        // Lowercasing makes the scheme and suffix checks case-insensitive.
        if (uriString.startsWith("epichttp://")) {
            return Destination.EpicHttp;
        } else if (!URLUtil.isNetworkUrl(uri.toString())) {
            return Destination.ExternalApp;
        } else if (uriString.endsWith(".txt")) {
            return Destination.DisallowedWebsite;
        } else if (isOwnHost(uri)) {
            if (isErrorPage(uri)) {
                return Destination.Error;
            } else if (isLoginRedirect(uri)) {
                return Destination.LoginRedirect;
            } else if (isPdfUri(uri)) {
                return Destination.AllowedPdf;
            } else {
                return Destination.MyChartWebsite;
            }
        } else {
            if (isAllowedWebsite(uri)) {
                if (isPdfUri(uri)) {
                    return Destination.AllowedPdf;
                } else {
                    return Destination.OtherAllowedWebsite;
                }
            } else {
                return Destination.DisallowedWebsite;
            }
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Blob file requests on our own host: a pdf is handed to the client, html is fetched
        // here and its data passed through.
        Uri uri = request.getUrl();
        // WebView calls this off the UI thread, so the HEAD request below blocks only that thread;
        // openPdf and onBlobLoaded are also invoked from there.
        if (isOwnHost(uri)) {
            String uriString = uri.toString().toLowerCase();
            // Matched anywhere in the lowercased url, including the query.
            boolean containsBlobFileRequest = uriString.contains("webblobfile.asp?");

            if (containsBlobFileRequest) {
                String mimeType = fetchContentType(uri);
                // For a pdf, stopLoading is posted to the UI thread, the url goes to the client,
                // and an empty response leaves the WebView with nothing to render.
                if (isPdfType(mimeType)) {
                    view.post(view::stopLoading);
                    client.openPdf(request.getUrl());
                    return new WebResourceResponse(null, null,
                            new ByteArrayInputStream(new byte[0]));
                } else if (isHtmlType(mimeType)) {
                    // Disconnect the previous connection first
                    if (blobConnection != null) {
                        blobConnection.disconnect();
                    }
                    // On HTTP 200 the open stream is handed to the WebView to read. A non-200
                    // status or an IOException falls through to default loading.
                    try {
                        blobConnection = (HttpURLConnection) new URL(request.getUrl().toString()).openConnection();
                        blobConnection.setRequestMethod("GET");
                        blobConnection.connect();
                        if (blobConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            client.onBlobLoaded(true);
                            return new WebResourceResponse(mimeType, null, blobConnection.getInputStream());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Requests to other hosts and non-blob requests load normally.
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        // Both overloads funnel into handleUrl; the String form serves older WebView callers.
        return handleUrl(webView, request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        return handleUrl(webView, Uri.parse(url));
    }

    private boolean handleUrl(WebView webView, Uri uri) {
        // Rewriting comes before classification, so a geo uri classifies as ExternalApp and
        // reaches openExternalApp.
        Uri mapUri = rewriteDestinationUri(uri);

        Destination destination = classifyDestination(mapUri);

        // true means the app handled the uri and the WebView must not load it; the two website
        // branches defer to the client's answer.
        boolean result = false;
        switch (destination) {
            case MyChartWebsite:
                result = client.loadUrl(mapUri, true /* isMyChart */);
                break;
            case DisallowedWebsite:
                client.blockUrl(mapUri);
                result = true;
                break;
            case OtherAllowedWebsite:
                result = client.loadUrl(mapUri, false /* isMyChart */);
                break;
            case EpicHttp:
                client.handleEpicHttp(mapUri);
                result = true;
                break;
            case Error:
                client.showError();
                result = true;
                break;
            case ExternalApp:
                client.openExternalApp(mapUri);
                result = true;
                break;
            case AllowedPdf:
                // Hand the raw url to the client to show the pdf.
                client.openPdf(mapUri);
                result = true;
                break;
            case DisallowedPdf:
                client.openExternalApp(mapUri);
                result = true;
                break;
            case LoginRedirect:
                // Sub-branches in order: action=logout triggers logout; default.asp with no token
                // loads in the WebView; bye.asp and login go to onLoginRedirect. Example:
                // "default.asp" alone reaches loadUrl.
                String lastPathSegment = mapUri.getLastPathSegment();
                String token = mapUri.getQueryParameter("token");
                String action = mapUri.getQueryParameter("action");
                boolean isLogout = !StringUtils.isNullOrEmpty(action) && "logout".equalsIgnoreCase(action);
                boolean isDefaultAsp = !StringUtils.isNullOrEmpty(lastPathSegment) && "default.asp".equalsIgnoreCase(lastPathSegment);

                if (isLogout) {
                    client.onLogout();
                    result = true;
                } else if (isDefaultAsp && StringUtils.isNullOrEmpty(token)) {
                    result = client.loadUrl(mapUri, true /* isMyChart */);
                } else {
                    client.onLoginRedirect();
                    result = true;
                }
                break;
        }

        // Stops any load already under way for a uri the app has taken over.
        if (result) {
            webView.stopLoading();
        }
        return result;
    }

    /**
     * A null uri or a uri without a host is never own-host.
     */
    private boolean isOwnHost(Uri uri) {
        if (uri == null) { return false; }
        if (uri.getHost() == null) { return false; }
        return uri.getHost().equalsIgnoreCase(host);
    }

    /**
     * Tests the whole string, so "a.pdf?x=1" is not a pdf by this check.
     */
    private boolean isPdfUri(Uri uri) {
        return uri.toString().toLowerCase().endsWith(".pdf");
    }

    private boolean isAllowedWebsite(Uri uri) {
        // The own host is always allowed.
        if (isOwnHost(uri)) { return true; }
        return !WebUtil.isUrlInDomains(uri.toString(), allowedWebsites);
    }

    /**
     * bye.asp or action=logout is always a redirect, a non-empty token rules one out, and
     * otherwise only login or default.asp qualify. Example: "default.asp?token=abc" returns false.
     * Query parameters are read only from hierarchical uris, since opaque uris throw on
     * getQueryParameter.
     */
    private boolean isLoginRedirect(Uri uri) {
        if (!isOwnHost(uri)) { return false; }
        String path = uri.getLastPathSegment();
        if (StringUtils.isNullOrEmpty(path)) { return false; }

        String token = null;
        String action = null;
        if (uri.isHierarchical()) {
            token = uri.getQueryParameter("token");
            action = uri.getQueryParameter("action");
        }

        if (path.equalsIgnoreCase("bye.asp")) {
            return true;
        } else if ("logout".equalsIgnoreCase(action)) {
            return true;
        } else if (!StringUtils.isNullOrEmpty(token)) {
            return false;
        }

        if (path.equalsIgnoreCase("login")) {
            return true;
        }
        return path.equalsIgnoreCase("default.asp");
    }

    /**
     * Compares the whole value, so a type carrying parameters such as a charset does not match.
     */
    private boolean isHtmlType(String mimeType) {
        return mimeType != null && mimeType.equalsIgnoreCase("text/html");
    }

    private boolean isPdfType(String mimeType) {
        return mimeType != null && mimeType.equalsIgnoreCase("application/pdf");
    }

    /**
     * Needs either "err.asp" or "inside.asp" whose mode starts with "error" before the first
     * comma. For example, "inside.asp?mode=error,x" returns true. The host is not checked here.
     */
    private boolean isErrorPage(Uri uri) {
        String path = uri.getLastPathSegment();
        String mode = null;
        if (uri.isHierarchical()) {
            mode = uri.getQueryParameter("mode");
        }
        if (path == null) { return false; }
        if (path.equalsIgnoreCase("err.asp")) {
            return true;
        } else if (path.equalsIgnoreCase("inside.asp") && mode != null) {
            String[] modeParts = mode.split(",");
            if (modeParts.length > 0 && modeParts[0].equalsIgnoreCase("error")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts "inside.asp" with none of mode, action or moworkflow set, or "home" unless moworkflow
     * is completeandclose. For example, "home?moworkflow=CompleteAndClose" is not a home page.
     */
    private boolean isHomePage(Uri uri) {
        String path = uri.getLastPathSegment();
        String mode = null;
        String action = null;
        String workflow = null;
        if (uri.isHierarchical()) {
            mode = uri.getQueryParameter("mode");
            action = uri.getQueryParameter("action");
            workflow = uri.getQueryParameter("moworkflow");
        }

        if (StringUtils.isNullOrEmpty(path)) {
            return false;
        }

        // Check for inside.asp without parameters (normal home screen)
        if (path.equalsIgnoreCase("inside.asp") && mode == null && action == null && workflow == null) {
            return true;
        }

        // Check for a home page, but exclude moworkflow=completeandclose.
        if (path.equalsIgnoreCase("home") && !(workflow != null && workflow.equalsIgnoreCase("completeandclose"))) {
            return true;
        }

        // Default to not a home page.
        return false;
    }

    /**
     * Implemented by the hosting screen. onPageTimeout arrives on the UI thread; openPdf and
     * onBlobLoaded may come from the request-interception thread.
     */
    interface Client {
        boolean loadUrl(Uri uri, boolean isMyChart);
        void showError();
        void onPageTimeout();
        void startDownload(FileDownloadArgs args);
        void onPageCommitted(String url);
        void openExternalApp(Uri uri);
        void handleEpicHttp(Uri uri);
        void showLoadError();
        void onLogout();
        void onLoginRedirect();
        void blockUrl(Uri uri);
        void openPdf(Uri uri);
        void onPageLoadStarted(String url);
        void onPageLoaded(String url);
        void onBlobLoaded(boolean blob);
    }
}
