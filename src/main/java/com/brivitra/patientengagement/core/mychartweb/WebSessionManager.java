/*
 * Runs hidden-WebView sign-in, keep-alive and logout work through one lazily created instance that
 * every static method shares. enqueueEvent accepts only events whose user's organization supports
 * the direct-URL feature, and it runs them one at a time. processCurrentEvent sends each event to
 * its handler, and each handler reports back through a listener that calls onEventFinished.
 * onEventFinished starts the next queued event or, when the queue is empty, releases callers
 * waiting in awaitSession. A successful start stores the user and patient contexts, queues a
 * logout-URL fetch and arms a timer that queues a keep-alive every sessionTimeoutMillis.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static accessor for communicating with WebSession
 */

public class WebSessionManager {
    /**
     * When true, redirect URLs fetched in loadWebView are loaded but not stored on the mode, so
     * the next load of that mode calls the service again.
     */
    private static boolean skipDirectUrlCache = false;
    /**
     * Created on first use by getInstance and replaced by clearCookiesAndSession, which starts a
     * new instance with an empty queue and no listeners.
     */
    private static WebSessionManager instance = null;
    /**
     * Delay from a successful start, refresh or keep-alive to the next keep-alive attempt: 30 000
     * ms.
     */
    private static long sessionTimeoutMillis = 30_000L;
    /**
     * A non-null value here is the whole test for isSessionActive, whether or not a WebView still
     * exists.
     */
    private UserContext userContext = null;
    private PatientContext patientContext = null;
    /**
     * At most one WebView is kept; loadWebView destroys the previous one before it creates a new
     * one.
     */
    private WebView webView;
    /**
     * The event being handled; null means idle, so the next enqueueEvent runs its event at once
     * instead of queuing it.
     */
    private WebSessionEvent currentEvent = null;
    /**
     * Events waiting behind currentEvent, in first-in first-out order. A new SWITCH_CONTEXT
     * replaces a SWITCH_CONTEXT that sits at the tail.
     */
    private LinkedList<WebSessionEvent> eventQueue = new LinkedList<>();
    /**
     * Callers waiting for the queue to drain, held weakly. A listener that has been garbage
     * collected is dropped without a call.
     */
    private List<WeakReference<IWebSessionEventListener>> listeners = new ArrayList<>();
    /**
     * Keeps the 2-second listener timeout from being posted more than once at a time.
     */
    private boolean listenerTimeoutPending = false;
    /**
     * Set by endSession and cleared by logoutInternal or reactivateSession. While set, logout-URL
     * requests fail and loads without an override URL fail.
     */
    private boolean sessionEnded = false;
    /**
     * Once set, nothing in this class clears it, and every later load and logout-URL request
     * reports failure.
     */
    private AtomicBoolean shutdown = new AtomicBoolean(false);
    /**
     * Redirect URL returned by requestLogoutUrl. It is reset to null whenever contexts are cleared
     * or changed, and a null value makes startSessionIfActive queue a new fetch.
     */
    private String logoutUrl;
    /**
     * True from the start of clearCookiesAndSession until cookie removal calls back, so
     * registerListener does not report idle during that window.
     */
    private boolean clearingCookies = false;
    /**
     * Posted on the handler by scheduleSessionTimeout. It reads the context from contextRef
     * because the caller's context may be gone by then, and it queues a keep-alive only if a
     * session is active and the user has not suppressed keep-alive. It does not re-post itself;
     * only a successful keep-alive re-arms it, so suppression or a failure ends the chain.
     */
    private Runnable sessionTimeoutTask = new Runnable() {
        @Override
        public void run() {
            Context context = contextRef.get();
            IPEUser user = userContext != null ? userContext.getUser() : null;
            if (user != null) {
                if (context != null && isSessionActive() && !user.isKeepAliveSuppressed()) {
                    enqueueEvent(context, WebSessionEvent.keepAlive(userContext, patientContext));
                }
            }
        }
    };
    /**
     * Fires 2 s after a listener registered with a timeout, unless an event finishes first. It
     * wipes the whole session, and resetSession then reports success to every waiting listener.
     */
    private Runnable listenerTimeoutTask = new Runnable() {
        @Override
        public void run() {
            resetSession();
        }
    };
    /**
     * Weak reference to the application context, so the keep-alive timer does not keep a context
     * alive.
     */
    private WeakReference<Context> contextRef;
    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance, and
     * both timers run on that thread.
     */
    private Handler handler = new Handler();

    private WebSessionManager() {
    }

    /**
     * Lazy creation without locking, so the singleton is only consistent when callers stay on one
     * thread.
     */
    private static WebSessionManager getInstance() {
        if (instance == null) {
            instance = new WebSessionManager();
        }

        return instance;
    }

    public static PatientContext getPatientContext() {
        return getInstance().patientContext;
    }

    public static UserContext getUserContext() {
        return getInstance().userContext;
    }

    public static boolean isSessionEnded() {
        return getInstance().sessionEnded;
    }

    /**
     * Retrieve status of current session
     *
     * @return boolean indicator of if a session exists
     */
    public static boolean isSessionActive() {
        return getInstance().userContext != null;
    }

    /**
     * Check organization to determine if Direct URL is supported
     *
     * @param organizationContext Organization context
     * @return Status of whether Direct URL is supported by the organization
     */
    public static boolean supportsDirectUrl(OrganizationContext organizationContext) {
        if(organizationContext == null) {
            return false;
        }

        IPEOrganization organization = organizationContext.getOrganization();
        if (organization != null) {
            // Returns true only when both the context and its organization are present and the
            // organization reports MO_DIRECT_URL; a missing organization gives false.
            return organization.supportsFeature(SupportedFeature.MO_DIRECT_URL);
        }

        return false;
    }

    private boolean matchesLastPathSegment(Uri uri, String segment) {
        String lastPathSegment = uri.getLastPathSegment();
        if (StringUtils.isBlank(lastPathSegment)) {
            return false;
        }

        return lastPathSegment.equalsIgnoreCase(segment);
    }

    /**
     * Check if stored context contains the paramater contexts. If the paramater contexts are null checks if the stored context is null.
     *
     * @param userContext    User context to check against the stored context
     * @param patientContext Patient context to check against the stored context
     * @return Boolean if the stored contexts do not match the parameter contexts
     */
    private boolean isContextChanged(UserContext userContext, PatientContext patientContext) {
        // Null means "expect none". With a null argument and a stored user the result is
        // "changed", and with null both here and in the stored field the result is "same".
        boolean sameUser = userContext == null ? this.userContext == null : userContext.isSameUser(this.userContext);
        boolean samePatient = patientContext == null ? this.patientContext == null : patientContext.matchesPatient(this.patientContext);
        return !sameUser || !samePatient;
    }

    /**
     * Keep-alive is two loads in sequence, KEEP_ALIVE and then KEEP_ALIVE_ASP. The timeout is
     * rescheduled only after both succeed. If the first load fails, the outer listener is called
     * with failure.
     */
    private void keepAlive(final Context context, final UserContext userContext, final PatientContext patientContext, final IWebSessionEventListener listener) {
        // With no active session nothing is loaded and the listener still gets true, so a stale
        // keep-alive event completes quietly.
        if (isSessionActive()) {
            loadWebViewWithMode(context, userContext, patientContext, WebSessionModeEnum.KEEP_ALIVE, true, new IWebSessionEventListener() {
                @Override
                public void onComplete(boolean success) {
                    if (success) {
                        loadWebViewWithMode(context, userContext, patientContext, WebSessionModeEnum.KEEP_ALIVE_ASP, true, new IWebSessionEventListener() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    // Re-arms through contextRef rather than the context
                                    // parameter, so the next keep-alive uses the same application
                                    // context the timer already held.
                                    scheduleSessionTimeout(contextRef.get());
                                }

                                if (listener != null) {
                                    listener.onComplete(success);
                                }
                            }
                        });
                    } else if (listener != null) {
                        listener.onComplete(false);
                    }
                }
            });
        } else if (listener != null) {
            listener.onComplete(true);
        }
    }

    /**
     * Call to continue an active Direct URL web session with the given contexts
     *
     * @param context        Context to be passed to the web services
     * @param userContext    UserContext to validate user session
     * @param patientContext PatientContext to validate user and patient session
     */
    public static void startSession(Context context, UserContext userContext, PatientContext patientContext) {
        getInstance().startSessionIfActive(context, userContext, patientContext);
    }

    /**
     * Only refreshes a session that already exists and never starts one. setContexts clears
     * logoutUrl when the contexts differ, and the check below then queues a new logout-URL fetch.
     */
    private synchronized void startSessionIfActive(Context context, final UserContext userContext, final PatientContext patientContext) {
        if (!isSessionActive()) {
            return;
        }
        setContexts(userContext, patientContext);
        if (logoutUrl == null) {
            enqueueEvent(context, WebSessionEvent.setUpLogout(userContext, patientContext));
        }
        scheduleSessionTimeout(context);
    }

    // Checks the by- reference set of listeners for active listeners and will notify each one and decouple.
    private void notifyListeners() {
        // Walks backwards so remove(i) does not shift entries not yet visited. Every entry is
        // removed, and each live listener gets true however the events ended.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            WeakReference<IWebSessionEventListener> currentListenerRef = listeners.get(i);
            IWebSessionEventListener currentListener = currentListenerRef.get();
            listeners.remove(i);
            if (currentListener != null) {
                currentListener.onComplete(true);
            }
        }
    }

    /**
     * Call to disable the Direct URL session manager
     */
    public static void shutdownSessions() {
        getInstance().setShutdown();
    }

    /**
     * Call to queue a switch of the web session to the given contexts
     *
     * @param context        Context to be passed to the web services
     * @param userContext    UserContext to switch to
     * @param patientContext PatientContext to switch to
     */
    public static void queueContextUpdate(Context context, UserContext userContext, PatientContext patientContext) {
        getInstance().enqueueEvent(context, WebSessionEvent.switchContext(userContext, patientContext));
    }

    /**
     * @param context        Context to be passed to the web services
     * @param userContext    Context of new user context
     * @param patientContext Context of new patient context
     */
    public static void queueContextChange(Context context, UserContext userContext, PatientContext patientContext) {
        // When a session is active and the contexts differ, this queues a cleanup of the stored
        // session rather than a switch; the new contexts are not stored.
        getInstance().queueIfContextChanged(context, userContext, patientContext);
    }

    /**
     * Destroying the WebView and clearing it here makes any web-service reply that arrives later
     * skip its load, because those callbacks check webView for null.
     */
    private synchronized void resetSession() {
        if (this.webView != null) {
            this.webView.stopLoading();
            this.webView.destroy();
            this.webView = null;
        }
        setContexts(null, null);
        this.handler.removeCallbacks(this.sessionTimeoutTask);
        this.currentEvent = null;
        this.eventQueue.clear();
        // Listeners are released before the timeout flag is cleared and the timeout is removed, so
        // a listener that registers again from inside its callback sees the pending flag still
        // set.
        notifyListeners();
        this.listenerTimeoutPending = false;
        this.handler.removeCallbacks(this.listenerTimeoutTask);

    }

    /**
     * If the contexts differ and a session exists, this logs out with skipCommunityLogout and then
     * starts the new session whatever the logout result was. With no session it starts directly;
     * with unchanged contexts it reports success without loading.
     */
    private void handleSwitchContext(final Context context, final UserContext userContext, final PatientContext patientContext, final IWebSessionEventListener listener) {
        if (isContextChanged(userContext, patientContext)) {
            if (this.userContext != null) {
                logoutInternal(context, this.userContext, this.patientContext, new IWebSessionEventListener() {
                    @Override
                    public void onComplete(boolean success) {
                        startNewSession(context, userContext, patientContext, new IWebSessionEventListener() {
                            @Override
                            public void onComplete(boolean success) {
                                if (listener != null) {
                                    listener.onComplete(success);
                                }
                            }
                        });
                    }
                }, true);
            } else {
                startNewSession(context, userContext, patientContext, new IWebSessionEventListener() {
                    @Override
                    public void onComplete(boolean success) {
                        if (listener != null) {
                            listener.onComplete(success);
                        }
                    }
                });
            }
        } else {
            if (listener != null) {
                listener.onComplete(true);
            }
        }
    }

    /**
     * Call to clear cookies and logout of the current session
     *
     * @param context        Context to be passed to the web services
     * @param userContext    UserContext for the new session
     * @param patientContext PatientContext for the new session
     */
    public static void clearCookiesAndSession(final Context context, final UserContext userContext, final PatientContext patientContext) {
        // Drops the old instance, so its queue, waiting listeners and WebView reference are
        // abandoned, and later calls use a fresh instance.
        instance = null;
        instance = getInstance();
        instance.clearingCookies = true;

        // The INIT_SESSION event is queued only after cookie removal completes, so sign-in does
        // not run with the old cookies. The callback calls getInstance again and acts on whichever
        // instance is current at that moment.
        CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean aBoolean) {
                getInstance().enqueueEvent(context, WebSessionEvent.initSession(userContext, patientContext));
                getInstance().clearingCookies = false;
            }
        });
    }


    /**
     * Call to queue a cleanup of the current session
     *
     * @param context Context to be passed to the web services
     */
    public static void queueSessionCleanup(Context context) {
        if(isSessionActive()) {
            // The cleanup event carries the stored contexts, so logout runs for the session now
            // held.
            getInstance().enqueueEvent(context, WebSessionEvent.cleanupSession(getInstance().userContext, getInstance().patientContext));
        }

    }

    private synchronized void queueIfContextChanged(Context context, UserContext userContext, PatientContext patientContext) {
        if (isSessionActive()) {
            if (isContextChanged(userContext, patientContext)) {
                enqueueEvent(context, WebSessionEvent.cleanupSession(this.userContext, this.patientContext));
            }
        }
    }

    public static void waitForSessionWithTimeout(IWebSessionEventListener listener) {
        getInstance().registerListener(listener, true);
    }

    private synchronized void enqueueEvent(Context context, WebSessionEvent event) {
        // Events for users whose organization lacks direct-URL support are dropped: they are
        // neither queued nor answered. The UserContext is passed here as the organization context.
        if (!supportsDirectUrl(event.getUserContext())) {
            return;
        }

        // When idle, the event runs at once on the caller's thread while this lock is held.
        if (this.currentEvent == null) {
            this.currentEvent = event;
            processCurrentEvent(context);
        } else {
            // Only the tail is compared. A queue of [CLEANUP, SWITCH(A)] plus SWITCH(B) becomes
            // [CLEANUP, SWITCH(B)], but [SWITCH(A), KEEP_ALIVE] plus SWITCH(B) keeps all three.
            if (eventQueue.size() > 0 && eventQueue.getLast().getType() == WebSessionEvent.SessionEventType.SWITCH_CONTEXT && event.getType() == WebSessionEvent.SessionEventType.SWITCH_CONTEXT) {
                eventQueue.removeLast();
            }
            eventQueue.addLast(event);
        }
    }

    /**
     * Each handler must call this listener once, or currentEvent stays set and every later event
     * waits in the queue.
     */
    private void processCurrentEvent(final Context context) {
        // The success flag is ignored, so the queue advances after failures as well as successes.
        IWebSessionEventListener listener = new IWebSessionEventListener() {
            @Override
            public void onComplete(boolean success) {
                onEventFinished(context);
            }
        };

        final UserContext userContext = currentEvent.getUserContext();
        final PatientContext patientContext = currentEvent.getPatientContext();

        switch (currentEvent.getType()) {
            case INIT_SESSION:
                startNewSession(context, userContext, patientContext, listener);
                break;
            case SWITCH_CONTEXT:
                handleSwitchContext(context, userContext, patientContext, listener);
                break;
            case CLEANUP_SESSION:
                logoutInternal(context, userContext, patientContext, listener, false);
                break;
            case KEEP_ALIVE:
                keepAlive(context, userContext, patientContext, listener);
                break;
            case SET_UP_LOGOUT:
                requestLogoutUrl(userContext, patientContext, listener);
                break;
        }
    }

    private void setContexts(final UserContext userContext, final PatientContext patientContext) {
        // Clearing, or changing to different contexts, also drops logoutUrl and every cached
        // direct URL. Setting the same contexts again keeps them.
        if (userContext == null || isContextChanged(userContext, patientContext)) {
            this.userContext = null;
            this.patientContext = null;
            this.logoutUrl = null;
            WebSessionModeEnum.clearCachedDirectUrls();
        }

        this.userContext = userContext;
        this.patientContext = patientContext;
    }

    /**
     * The listener must be non-null, because every path calls it. Success means the service
     * returned a non-blank redirect URL, which is stored in logoutUrl; a session that has ended, a
     * failed gate, a null service, an error or a blank URL all give false.
     */
    private void requestLogoutUrl(final UserContext userContext, final PatientContext patientContext, final IWebSessionEventListener listener) {
        if (this.sessionEnded) {
            listener.onComplete(false);
            return;
        }
        IApplicationComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);

        // Goes ahead only when the application component API exists, reports isOfflineMode as true
        // and shutdown is not set; loadWebView uses the same gate.
        if (api != null && api.isOfflineMode() && !shutdown.get()) {
            IWebService<GetMyChartUrlResponse> service = WebSessionWebServiceAPIHelper.createMyChartUrlService(new MyChartWebArgs(userContext, patientContext, WebSessionModeEnum.LOGOUT.getMode(), new ArrayList<Parameter>()));
            if (service != null) {
                service.setCompleteListener(new OnWebServiceCompleteListener<GetMyChartUrlResponse>() {
                    @Override
                    public void onWebServiceComplete(GetMyChartUrlResponse myChartUrlResponse) {
                        if (!StringUtils.isBlank(myChartUrlResponse.getRedirectUrl())) {
                            logoutUrl = myChartUrlResponse.getRedirectUrl();
                            listener.onComplete(true);
                        } else {
                            listener.onComplete(false);
                        }
                    }
                }).setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException wsfe) {
                        listener.onComplete(false);
                    }
                }).run();
            } else {
                listener.onComplete(false);
            }
        } else {
            listener.onComplete(false);
        }
    }

    /**
     * Replaces the WebView and loads one of three sources: an override URL, a direct URL for the
     * mode, or a login-token redirect. Web-service callbacks only start the load. The
     * WebViewClient reports the result through notifyOnce, or a failure is reported directly when
     * there is no URL to load.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebView(Context context, final UserContext userContext, final PatientContext patientContext, final WebSessionModeEnum mode, boolean requiredDirectURLForMode,
                             final IWebSessionEventListener listener, String overrideUrl, ArrayList<Parameter> webViewParameters) {

        IApplicationComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (api == null || !api.isOfflineMode() || shutdown.get()) {
            listener.onComplete(false);
            return;
        }

        // Teardown failures are swallowed so that a broken old view does not stop the new load.
        if (this.webView != null) {
            try {
                this.webView.stopLoading();
                this.webView.destroy();
            } catch (Exception ex) {
                // failures while tearing down the previous web view are ignored
            }
            this.webView = null;
        }

        // Built on the application context, so the hidden view never holds an Activity.
        this.webView = new WebView(context.getApplicationContext());
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        this.webView.setWebChromeClient(new WebChromeClient());
        this.webView.setWebViewClient(new WebViewClient() {
            // The listener fires at most once per load, even though redirects raise several
            // onPageFinished calls and the HTTP-error callback can also fire.
            private boolean notified = false;
            private String startedUrl = null;

            private void notifyOnce(boolean success) {
                if (!notified && listener != null) {
                    notified = true;
                    listener.onComplete(success);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A finished page whose last path segment is in the mode's ignore list is treated
                // as a step along the way, and the code waits for the next page. Any other page
                // ends the load: it succeeds when its last segment is one of the mode's expected
                // segments and fails otherwise. For example, with expected "home", ".../Home"
                // succeeds and ".../Error" fails.
                Uri finalUri = Uri.parse(url);
                if (finalUri != null) {
                    boolean firstRun = false;

                    if (mode.getLastPathSegments() != null) {
                        for (String segment : mode.getLastPathSegments()) {
                            if (matchesLastPathSegment(finalUri, segment)) {
                                firstRun = true;
                            }
                        }
                    }
                    boolean ignorePage = false;
                    if (mode.getIgnorePathSegments() != null) {
                        for (String segment : mode.getIgnorePathSegments()) {
                            if (matchesLastPathSegment(finalUri, segment)) {
                                ignorePage = true;
                                break;
                            }
                        }
                    }

                    if (!ignorePage) {
                        notifyOnce(firstRun);

                        view.destroy();
                    }
                } else {
                    notifyOnce(false);
                    view.destroy();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Records the latest started URL, which a redirect overwrites, for the path
                // comparison in onReceivedHttpError.
                this.startedUrl = url;
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                super.onReceivedHttpError(view, request, response);
                // Only 404 and 500 responses whose path equals the started URL's path fail the load;
                // other errors wait for the page to finish.
                if (startedUrl != null && request.getUrl() != null && request.getUrl().getPath() != null && request.getUrl().getPath().equalsIgnoreCase(Uri.parse(startedUrl).getPath())) {
                    // Statuses other than 404 and 500, for example 403, fall through and leave the
                    // result to onPageFinished.
                    switch (response.getStatusCode()) {
                        case 404:
                        case 500:
                            notifyOnce(false);
                            break;
                    }
                }
            }
        });

        if (!StringUtils.isBlank(overrideUrl)) {
            // An override URL skips the sessionEnded check and both web services.
            this.webView.loadUrl(overrideUrl, HttpHeaderFieldsManager.getInstance().getHeaders());
        } else {

            // early out here for "end_session"
            if (this.sessionEnded) {
                listener.onComplete(false);
                return;
            }

            // if we should use a direct URL, we should either load the cached url if we have it OR load the token page so we can get it
            if (requiredDirectURLForMode) {
                // Direct URLs are cached per mode and are dropped by setContexts on a context
                // change and by startNewSession.
                if (mode.hasCachedDirectUrl()) {
                    String url = mode.getCachedRedirectURL();
                    this.webView.loadUrl(url, HttpHeaderFieldsManager.getInstance().getHeaders());
                } else {
                    // logoutInternal passes its parameter list here, so skipCommunityLogout
                    // reaches the redirect-URL request.
                    ArrayList<Parameter> parameters = webViewParameters;
                    if (parameters == null) {
                        parameters = new ArrayList<Parameter>();
                    }

                    IWebService<GetMyChartUrlResponse> service = WebSessionWebServiceAPIHelper.createMyChartUrlService(new MyChartWebArgs(userContext, patientContext, mode.getMode(), parameters));
                    if (service != null) {
                        service.setCompleteListener(new OnWebServiceCompleteListener<GetMyChartUrlResponse>() {
                            @Override
                            public void onWebServiceComplete(GetMyChartUrlResponse myChartUrlResponse) {
                                // A blank redirect fails at once. Otherwise the listener is not
                                // called here, and the page load decides the result.
                                if (StringUtils.isBlank(myChartUrlResponse.getRedirectUrl())) {
                                    listener.onComplete(false);
                                } else {
                                    if (!skipDirectUrlCache) {
                                        mode.cacheDirectUrl(myChartUrlResponse.getRedirectUrl());
                                    }

                                    // Skipped when resetSession has cleared the WebView while the
                                    // service call was running.
                                    if (webView != null) {
                                        webView.loadUrl(myChartUrlResponse.getRedirectUrl(), HttpHeaderFieldsManager.getInstance().getHeaders());
                                    }
                                }
                            }
                        }).setErrorListener(new OnWebServiceErrorListener() {
                            @Override
                            public void onWebServiceError(WebServiceFailedException wsfe) {
                                listener.onComplete(false);
                            }
                        }).run();
                    } else {
                        listener.onComplete(false);
                    }
                }
            } else {
                // The login-token path always uses the INIT-style token service. If the service
                // cannot be built, the listener is called with failure.
                IWebService<GetLoginTokenResponse> service = WebSessionWebServiceAPIHelper.createLoginTokenService(new MyChartWebArgs(userContext, patientContext, mode.getMode(), new ArrayList<Parameter>()));
                if (service != null) {
                    service.setCompleteListener(new OnWebServiceCompleteListener<GetLoginTokenResponse>() {
                        @Override
                        public void onWebServiceComplete(GetLoginTokenResponse loginTokenResponse) {
                            if (webView != null) {
                                // An SSO response is sent as a POST of the SSO query bytes,
                                // encoded with the platform's default charset, to the redirect
                                // URL; any other response is a GET with the shared headers.
                                if (loginTokenResponse.isSsoPost()) {
                                    webView.postUrl(loginTokenResponse.getRedirectUrl(), loginTokenResponse.getSsoQuery().getBytes());
                                } else {
                                    webView.loadUrl(loginTokenResponse.getRedirectUrl(), HttpHeaderFieldsManager.getInstance().getHeaders());
                                }
                            }
                        }
                    }).setErrorListener(new OnWebServiceErrorListener() {
                        @Override
                        public void onWebServiceError(WebServiceFailedException wsfe) {
                            listener.onComplete(false);
                        }
                    }).run();
                } else {
                    listener.onComplete(false);
                }
            }
        }

    }

    /**
     * Drops logoutUrl and every cached direct URL first, so nothing from the previous session is
     * reused. The INIT_MODE load then goes through the login-token path.
     */
    private void startNewSession(final Context context, final UserContext userContext, final PatientContext patientContext, final IWebSessionEventListener listener) {
        this.logoutUrl = null;
        WebSessionModeEnum.clearCachedDirectUrls();
        loadWebViewWithMode(context, userContext, patientContext, WebSessionModeEnum.INIT_MODE, false, new IWebSessionEventListener() {
            @Override
            public void onComplete(boolean success) {
                // The pending keep-alive is cancelled in both outcomes, and only success re-arms
                // it below.
                handler.removeCallbacks(sessionTimeoutTask);
                if (success) {
                    setContexts(userContext, patientContext);
                    // When this runs inside the INIT_SESSION event, currentEvent is still set, so
                    // the logout fetch is added to the queue and runs after this event finishes.
                    enqueueEvent(context, WebSessionEvent.setUpLogout(WebSessionManager.this.userContext, WebSessionManager.this.patientContext));
                    scheduleSessionTimeout(context);
                } else {
                    // A failed start leaves no active session, even if one existed before.
                    setContexts(null, null);
                }

                if (listener != null) {
                    listener.onComplete(success);
                }
            }
        });
    }

    public static void endSession() {
        getInstance().markSessionEnded();
    }

    /**
     * Stops keep-alive but leaves the contexts, so isSessionActive stays true while loads without
     * an override URL fail.
     */
    private synchronized void markSessionEnded() {
        this.sessionEnded = true;
        this.handler.removeCallbacks(this.sessionTimeoutTask);
    }

    /**
     * A null context cancels the timer without re-arming it. An Activity is converted to its
     * application context before being held weakly.
     */
    private void scheduleSessionTimeout(Context context) {
        this.handler.removeCallbacks(this.sessionTimeoutTask);
        if (context != null) {
            if (context instanceof Activity) {
                context = context.getApplicationContext();
            }
            this.contextRef = new WeakReference<>(context);
            this.handler.postDelayed(this.sessionTimeoutTask, sessionTimeoutMillis);
        }
    }

    public static void awaitSession(IWebSessionEventListener listener) {
        awaitSessionWithOption(listener, false);
    }

    public static void awaitSessionWithOption(IWebSessionEventListener listener, boolean handleTimeout) {
        getInstance().registerListener(listener, handleTimeout);
    }

    /**
     * Reports true at once when there is no current event, the queue is empty and cookies are not
     * being cleared. Otherwise the listener is stored weakly, so the caller must keep its own
     * reference or it may never be called.
     */
    private synchronized void registerListener(IWebSessionEventListener listener, boolean handleTimeout) {
        if (this.currentEvent == null && this.eventQueue.size() == 0 && !this.clearingCookies) {
            listener.onComplete(true);
        } else {
            this.listeners.add(new WeakReference<>(listener));
            if (!this.listenerTimeoutPending && handleTimeout) {
                long listenerTimeoutMillis = 2_000;
                this.listenerTimeoutPending = true;
                this.handler.postDelayed(this.listenerTimeoutTask, listenerTimeoutMillis);
            }
        }
    }


    /**
     * True only when this is not a server switch, the organization supports direct URLs, a session
     * is active and the contexts match it.
     */
    static boolean canReuseSession(UserContext userContext, PatientContext patientContext, boolean isServerSwitch) {
        if (isServerSwitch) {
            return false;
        }

        if (!supportsDirectUrl(userContext)) {
            return false;
        }

        if (!isSessionActive()) {
            return false;
        }

        return !getInstance().isContextChanged(userContext, patientContext);
    }

    /**
     * Cancels keep-alive and clears sessionEnded so the end-session early return in loadWebView
     * does not block the logout. With switchOrganizations set, it adds skipCommunityLogout=1 to
     * the LOGOUT direct-URL request.
     */
    private void logoutInternal(final Context context, final UserContext userContext, final PatientContext patientContext, final IWebSessionEventListener listener, boolean switchOrganizations) {
        this.handler.removeCallbacks(this.sessionTimeoutTask);
        ArrayList<Parameter> params = new ArrayList<Parameter>();
        if (switchOrganizations) {
            params.add(new Parameter("skipCommunityLogout", "1"));
        }

        clearSessionEnded();

        loadWebView(context, userContext, patientContext, WebSessionModeEnum.LOGOUT, true, new IWebSessionEventListener() {
            @Override
            public void onComplete(boolean success) {
                if (listener != null) {
                    listener.onComplete(success);
                }
            }
        }, null, params);

        // The contexts are cleared right after the load starts, before the logout page finishes,
        // so isSessionActive is already false while the logout is still loading.
        setContexts(null, null);
    }

    private synchronized void setShutdown() {
        // The flag only goes one way; calling this again changes nothing.
        if (!shutdown.get()) {
            shutdown.set(true);
        }
    }

    private synchronized void onEventFinished(Context context) {
        this.currentEvent = null;
        // Finishing any event cancels the listener timeout. The 2-second limit therefore covers
        // only the event that was running when the listener registered; after that, listeners wait
        // out the rest of the queue with no timeout.
        this.handler.removeCallbacks(this.listenerTimeoutTask);
        this.listenerTimeoutPending = false;
        if (this.eventQueue.size() > 0) {
            this.currentEvent = this.eventQueue.removeFirst();
            processCurrentEvent(context);
        } else {
            notifyListeners();
        }
    }

    public static void reactivateSession() {
        getInstance().clearSessionEnded();
    }

    private synchronized void clearSessionEnded() {
        this.sessionEnded = false;
    }

    /**
     * The same as loadWebView with no override URL and no extra parameters.
     */
    private void loadWebViewWithMode(Context context, UserContext userContext, PatientContext patientContext, WebSessionModeEnum wsme, boolean requiredDirectURLForMode, IWebSessionEventListener listener) {
        loadWebView(context, userContext, patientContext, wsme, requiredDirectURLForMode, listener, null, null);
    }

    public interface IWebSessionEventListener {
        void onComplete(boolean success);
    }

    public static boolean isSessionAlive() {
        return isSessionActive();
    }

    public static void addSessionEventListener(IWebSessionEventListener listener) {
        awaitSession(listener);
    }
}
