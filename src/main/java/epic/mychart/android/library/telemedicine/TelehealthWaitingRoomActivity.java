/*
 * Keeps the patient in a video visit waiting room until the provider connects, then hands off to
 * the video screen or to a contextual feature link. onCreate registers an idle-timeout listener,
 * fetches an extensible link for the waiting room web page and requests visit initialization; a
 * successful initialization reports waiting-room status to the server. onStart polls provider
 * status, with one follow-up check 3 seconds after each "not connected" answer. A connected
 * provider sets initReady, shows a connecting overlay and schedules a join 3 seconds later. The
 * shared fields initVideoResponse, initReady and videoLaunched decide whether joinVisit must first
 * initialize and whether finishing sends a hangup.
 */
package epic.mychart.android.library.telemedicine;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.timer.WPAPIIdleTimer;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServerResponse;
import epic.mychart.android.library.idletimer.IdleTimeoutManager;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.FeatureItem;
import epic.mychart.android.library.springboard.FeatureRequests;
import epic.mychart.android.library.springboard.GetExtensibleLinkResponse;
import epic.mychart.android.library.telemedicine.vidyo.VidyoVisitActivity;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.Session;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Telehealth (video visit) Waiting Room
 */
public class TelehealthWaitingRoomActivity extends TitledMyChartActivity {
    /**
     * Read from the "appointment" extra in onCreate; every request and the overlay text use it, so
     * it must be set before any other method runs.
     */
    private Appointment appointment;

    /**
     * Handles to in-flight requests, kept so they can be cancelled; a null handle means no request
     * of that kind is tracked.
     */
    private CustomAsyncTask<String> initVideoTask;
    private AsyncTask extensibleLinkTask;
    private CustomAsyncTask<String> providerStatusTask;
    /**
     * Set by the initialize callback; while it is null, joinVisit requests initialization instead
     * of launching, and notifyHangup sends nothing.
     */
    private InitVideoResponse initVideoResponse;

    /**
     * retryTimer drives provider polling and timeoutTimer the delayed join; both are cancelled and
     * nulled on stop and destroy.
     */
    private Timer retryTimer, timeoutTimer;
    /**
     * initReady turns true once the provider is connected or the waiting room link fails;
     * videoLaunched records a hand-off from joinVisit and stops onDestroy from sending a hangup.
     */
    private boolean initReady = false, videoLaunched = false;

    private final WPAPIIdleTimer.IWPOnIdleTimeoutListener idleTimeoutListener = new WPAPIIdleTimer.IWPOnIdleTimeoutListener() {
        @Override
        public void onIdleTimeout() {
            cancelVideoCallNotification();
            notifyHangup();
        }

        @Override
        public void onIdleTimeoutComplete() {
        }
    };

    /**
     * Launches the video visit, or requests initialization first if it has not completed yet
     */
    private void joinVisit() {
        // The video screen is built from the initialization data, so without it this requests
        // initialization; that callback calls joinVisit again once initReady is set.
        if (initVideoResponse == null) {
            requestInitVideo();
            return;
        }

        videoLaunched = true;
        // Launching another activity for video: don't send the hangup status when this activity is
        // finished.
        if (!appointment.getFdiId().equals("")) {
            // A non-empty FDI ID routes the visit through the contextual feature link instead of
            // the built-in video screen, and this path reports a hangup first.
            notifyHangup();
            TelemedicineUtil.launchContextualFdi(appointment, appointment.getFdiId(), this);
        }
        else {
            startActivity(VidyoVisitActivity.createVideoVisitIntent(this, appointment, initVideoResponse));
        }
        // Because videoLaunched is already true, the onDestroy that follows this finish sends no
        // second hangup.
        finish();
    }

    /**
     * Removes the video call notification if it exists
     */
    private void cancelVideoCallNotification() {
        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nManager != null)
            nManager.cancel(R.id.wp_VideoCallNotification);
    }

    /**
     * Cancels any async activities in progress
     */
    private void cancelPendingTasks() {
        if (initVideoTask != null) {
            initVideoTask.cancel(true);
            initVideoTask = null;
        }
        if (extensibleLinkTask != null) {
            extensibleLinkTask.cancel(true);
            extensibleLinkTask = null;
        }
        if (providerStatusTask != null) {
            providerStatusTask.cancel(true);
            providerStatusTask = null;
        }
    }

    /**
     * Cancels any timers in progress
     */
    private void cancelTimers() {
        if (retryTimer != null) {
            // cancel stops the timer, purge drops its cancelled tasks, and nulling lets
            // scheduleProviderStatusCheck create a new Timer, since a cancelled Timer cannot
            // schedule again.
            retryTimer.cancel();
            retryTimer.purge();
            retryTimer = null;
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
            timeoutTimer = null;
        }
    }

    /**
     * Sends a hang-up status for the initialized video visit, if there is one.
     */
    private void notifyHangup() {
        if (initVideoResponse != null)
            TelemedicineUtil.sendHangupStatus(appointment, initVideoResponse.getVideoVisitKey(), null);
    }

    /**
     * Initializes the video visit
     */
    private void requestInitVideo() {
        // The task is stored so onDestroy can cancel it.
        initVideoTask = TelemedicineUtil.initializeVideoVisit(appointment, new TelemedicineUtil.InitVideoListener() {
            @Override
            public void onSuccess(InitVideoResponse initVideoResponse) {
                TelehealthWaitingRoomActivity.this.initVideoResponse = initVideoResponse;
                if (initReady) { // Data may come in after the provider becomes available.
                    joinVisit();
                } else {
                    sendWaitRoomStatus();
                }
            }

            @Override
            public void onError(ServerResponse serverResponse) {
                handleErrorResult(serverResponse, true);
            }
        });
    }

    private void loadWaitRoomPage(String url) {
        // Setting a WebViewClient keeps pages the waiting room navigates to inside this WebView
        // instead of handing them to another app.
        WebView authWebView = findViewById(R.id.WP_WaitRoom_WebView);
        WebViewClient client = new WebViewClient();
        authWebView.setWebViewClient(client);
        authWebView.getSettings().setJavaScriptEnabled(true);
        authWebView.loadUrl(url);
    }

    private void fetchExtensibleLink() {
        // The waiting room feature ID plus the visit identifiers form the link request, scoped to
        // the appointment's primary organization.
        String feature = appointment.getWaitingRoomFdiid();
        List<FeatureItem> visitIdentifiers = TelemedicineUtil.buildVisitIdentifiers(appointment);
        CustomFeature waitingRoomFdi = CustomFeature.createSimple(feature, false);

        extensibleLinkTask = FeatureRequests.createExtensibleLinkTask(this, Session.getCurrentPatientAccess(),
                waitingRoomFdi, visitIdentifiers, new FeatureRequests.ExtensibleLinkCallback() {
            @Override
            public void onFailGetExtensibleLink(ServerResponse serverResponse) {
                // Without a waiting room page, go on to join the visit.
                initReady = true;
                // initReady is set first so that joinVisit, if it has to initialize, is called
                // again by the initialize callback.
                joinVisit();
            }

            @Override
            public void onGetExtensibleLink(GetExtensibleLinkResponse extensibleLinkResponse) {
                // The URL is loaded as returned, keeping the case of any path or query values.
                String url = extensibleLinkResponse.getUrl();
                loadWaitRoomPage(url);
            }
        }, appointment.getPrimaryOrgInfo());
    }

    public static Intent createIntent(Context context, Appointment appointment) {
        Intent intent = new Intent(context, TelehealthWaitingRoomActivity.class);
        intent.putExtra("appointment", appointment);
        // If a waiting room is already in the task, FLAG_ACTIVITY_CLEAR_TOP closes the activities
        // above it instead of adding another copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Runs when polling sees the provider connected.
     */
    private void onProviderAvailable() {
        notifyHangup();
        if (appointment.getFdiId().equals("")) {
            if (initVideoResponse == null) {
                if (initVideoTask != null) {
                    initVideoTask.cancel(true);
                } else {
                    initVideoResponse = null;
                }
            } else {
                initVideoResponse = null;
            }
        }

        // From here on, onStart and the initialize callback join the visit instead of polling or
        // reporting waiting-room status.
        initReady = true;
        showConnectingOverlay();
        scheduleJoinTimeout();
        if (appointment.getFdiId().equals("")) {
            System.gc();
        }
    }

    /**
     * Each check schedules exactly one follow-up, so polling continues only while answers say "not
     * connected"; an error response schedules none.
     */
    private void scheduleProviderStatusCheck() {
        if (retryTimer == null)
            retryTimer = new Timer();

        TimerTask checkProviderStatusTask = new TimerTask() {
            @Override
            public void run() {
                checkProviderStatus();
            }
        };

        // 3 * 1000 ms is a 3-second delay; the task runs on the Timer's own thread, not the UI
        // thread.
        retryTimer.schedule(checkProviderStatusTask, 3 * 1000);
    }

    private void handleProviderStatus(GetProviderStatusResponse providerStatus) {
        if (providerStatus.isConnected()) {
            onProviderAvailable();
        } else {
            scheduleProviderStatusCheck();
        }
    }

    private void checkProviderStatus() {
        // The task is kept so onStop can cancel a check still in flight.
        this.providerStatusTask = TelemedicineUtil.getProviderStatus(appointment, new TelemedicineUtil.ProviderStatusListener() {
            @Override
            public void onSuccess(GetProviderStatusResponse response) {
                handleProviderStatus(response);
            }

            @Override
            public void onError(ServerResponse serverResponse) {
                handleErrorResult(serverResponse, true);
            }
        });
    }

    private void sendWaitRoomStatus() {
        // The status needs the video visit key, so nothing is reported before initialization
        // succeeds.
        if (initVideoResponse == null)
            return;

        // Success needs no action; only errors are passed on.
        TelemedicineUtil.sendWaitRoomStatus(appointment, initVideoResponse.getVideoVisitKey(), new TelemedicineUtil.WaitRoomStatusListener() {
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onError(ServerResponse serverResponse) {
                handleErrorResult(serverResponse, true);
            }
        });
    }

    private void showConnectingOverlay() {
        FrameLayout overlay = findViewById(R.id.WP_WaitRoom_Overlay);
        overlay.setVisibility(View.VISIBLE);
        TextView overlayTV = findViewById(R.id.WP_WaitRoom_Overlay_Text);
        // The overlay text names the appointment's primary provider.
        overlayTV.setText(getString(R.string.wp_appointment_wait_room_provider_connecting, appointment.getPrimaryProvider().getName()));
    }

    /**
     * Fires once after 3 seconds: with no FDI ID it initializes again, and that callback joins
     * because initReady is set; with an FDI ID it joins directly.
     */
    private void scheduleJoinTimeout() {
        timeoutTimer = new Timer();
        TimerTask timeoutTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (appointment.getFdiId().equals(""))
                    requestInitVideo();
                else
                    joinVisit();
            }
        };
        timeoutTimer.schedule(timeoutTimerTask, 3 * 1000);
    }

    /*
     * Overrides
     */

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_apt_wait_room;
    }

    @Override
    protected boolean isSessionRequired() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // createIntent puts the appointment under this key; a missing extra leaves appointment
        // null.
        appointment = extras.getParcelable("appointment");

        // The listener is added before any request starts, so an idle timeout during start-up is
        // still handled.
        IdleTimeoutManager.addListener(idleTimeoutListener);
        // Both requests start at once and finish independently.
        fetchExtensibleLink();
        requestInitVideo();
    }

    @Override
    protected void onDestroy() {
        cancelTimers();
        cancelPendingTasks();

        // Each instance registers its own listener in onCreate, so it is always removed here.
        IdleTimeoutManager.removeListener(idleTimeoutListener);

        // Only a real finish ends the visit; a destroy for a configuration change sends no
        // hangup.
        if (isFinishing()) {
            cancelVideoCallNotification();
            // joinVisit sets videoLaunched before it finishes, so a hand-off skips this hangup.
            if (!videoLaunched)
                notifyHangup();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only when the activity leaves the foreground without finishing does it post a
        // notification for the waiting visit; onResume removes it.
        if (!isFinishing()) {
            NotificationUtil.showVideoWaitingRoomNotification(this, appointment);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        cancelVideoCallNotification();
    }

    @Override
    protected void onStart() {
        // Each return to the foreground either joins, if the provider was already found, or
        // restarts polling, which onStop halted.
        if (initReady)
            joinVisit();
        else
            checkProviderStatus();
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Polling and the join timer stop whenever the activity is hidden; onStart picks up again
        // from initReady.
        cancelTimers();
        if (providerStatusTask != null)
            providerStatusTask.cancel(true);
        super.onStop();
    }

    /**
     * These overrides do nothing; no state is saved or restored across recreation, so onCreate
     * restarts the flow from the intent.
     */
    @Override
    protected void loadContent() {
    }

    @Override
    protected void showSignIn() {

    }

    @Override
    protected boolean hasSession() {
        return false;
    }

    @Override
    protected void saveState(Bundle outState) {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected Object getActivityData() {
        return null;
    }

    @Override
    protected boolean handleRestoredData(Object dataToRestore) {
        return false;
    }

    @Override
    protected void prepareContent() {

    }
}
