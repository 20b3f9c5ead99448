package epic.mychart.android.library.pushnotifications;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.user.WPAPIUserManager;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.StringUtilities;

/**
 * Activity that handles a launch from a push notification.
 */
public class NotificationActivity extends MyChartActivity {

    private boolean finishOnResume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_web_view);

        Intent startingIntent = getIntent();
        // The source of the launch decides below whether the org id is kept as the pending source.
        final String from = startingIntent.getStringExtra("epic.mychart.android.library.device.notificationactivity#from");
        final String notificationGUID = startingIntent.getStringExtra("epic.mychart.android.library.utilities.NotificationUtil#pnidserver");
        String orgId = startingIntent.getStringExtra("epic.mychart.android.library.utilities.NotificationUtil#orgid");
        String apptFriendlyId = startingIntent.getStringExtra("epic.mychart.android.library.device.notificationactivity#arrivedappt");

        // Do not bother to load this appointment if we do not have a friendly id.
        if (!StringUtilities.isEmpty(apptFriendlyId)) {
            AppointmentLocationManager.setMonitoredAppointment(new MonitoredForArrivalAppointment(apptFriendlyId));
        }

        // Set values in PushNotificationState for future use
        PushNotificationState.getInstance().setNotificationData(from, notificationGUID, orgId);
        boolean isForCurrentServer = PushNotificationHelper.matchesServer(NotificationSession.getInstance().getPendingSource());

        // Process this push notification if we are already logged in.
        if (SessionUtil.isLoggedIn()) {
            PushNotificationState.getInstance().handlePendingLaunch(true);
        }
        else {
            // Otherwise, mark the arrival as pending.
            PushNotificationState.getInstance().setArrivalPending(true);
        }
        // Runs after the pending state is set, so the launch sees the current session's view of
        // this notification.
        processLaunch(isForCurrentServer);
        // Check if this is coming from an async notification
        boolean isFromAsyncNotification = startingIntent.getBooleanExtra("H2GPPAsynNotifications",false);
        if (isFromAsyncNotification) {
            handleAsyncNotification(startingIntent.getStringExtra("epic.mychart.android.library.utilities.NotificationUtil#wprid"),
                    startingIntent.getStringExtra("epic.mychart.android.library.utilities.NotificationUtil#deeplinkurl"),
                    startingIntent.getStringExtra("customerID"));
        }
    }

    @Override
    protected void showSignIn() {

    }

    @Override
    protected boolean hasSession() {
        return false;
    }

    @Override
    protected boolean isSessionRequired() {
        return false;
    }

    @Override
    protected void saveState(Bundle outState) {

    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void prepareContent() {

    }

    @Override
    protected Object getActivityData() {
        return null;
    }

    @Override
    protected boolean handleRestoredData(Object o) {
        return false;
    }

    @Override
    protected void loadContent() {

    }

    @Override
    public void onResume() {
        super.onResume();

        // Finish this activity if it was marked to be finished once resumed.
        if (!isFinishing() && finishOnResume) {
            finish();
        }
    }

    /**
     * Queries WebService for URL from push notification GUID, and launches the DeepLink
     * if logged in and the notification is for the current server.
     *
     * @param isCurrentServer Whether the notification is for the current server.
     */
    private void processLaunch(final boolean isCurrentServer) {
        // If the app is not currently running, launch it using the getLaunchIntent method from here, then proceed on in this method
        if (isTaskRoot()){
            startActivity(MyChartManager.getLaunchIntent(this));
        }

        // Process this push notification if we are already logged in.
        if (SessionUtil.isLoggedIn()) {
            if (isCurrentServer) {
                PushNotificationHelper.fetchDetails(NotificationSession.getInstance().getPendingId(), new PushNotificationHelper.DetailsCallback() {
                    @Override
                    public void onDetailsReceived(PushNotificationDetails details) {
                        // This callback will be invoked after receiving response from WebService call
                        String url = "";
                        // A null result leaves the url empty, so no deep link is launched but the
                        // activity still finishes.
                        if (details == null) {

                        } else {
                            url = details.getDeepLinkUrl();
                        }
                        // The pending id is cleared before launching so the same notification is
                        // not fetched twice.
                        NotificationSession.getInstance().clearPendingId();
                        if (!StringUtilities.isEmpty(url)) {
                            NotificationSession.getInstance().setUrl(url);
                            if (!MyChartManager.isSelfSubmittedApp()) {
                                DeepLinkManager.launchDeepLink(NotificationActivity.this, false);
                            }
                            else {
                                Intent intent = new Intent("LAUNCH_EPIC_MYCHART_DEEP_LINK_ACTIVITY");
                                LocalBroadcastManager.getInstance(NotificationActivity.this).sendBroadcast(intent);
                            }
                        }
                        NotificationActivity.this.finish();
                    }
                });
            }
            // This push notification is for a different server, so mark this Activity to be finished onResume.
            else {
                finishOnResume = true;
            }
        } else {
            // Otherwise, mark this Activity to be finished onResume.
            finishOnResume = true;
        }
    }

    /**
     * Route a notification to handle a deeplink url based on its state, and the state of the patient.
     */
    public void handleAsyncNotification(String pn_wprid, String pn_deeplinkurl, String orgId) {
        // When signed out, the link and source are stored so they can be used after login.
        if(WPAPIUserManager.getAuthenticationStatus() == WPAPIUserManager.AuthenticationStatus.NOT_AUTHENTICATED) {
            // If not logged in, store the push notification values for later.
            NotificationSession.getInstance().setUrl(pn_deeplinkurl);
            NotificationSession.getInstance().setPendingSource(orgId);
            PushNotificationState.getInstance().refreshPendingId();
        } else if(WPAPIUserManager.getAuthenticationStatus() == WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED
                && Session.getCurrentPatientAccess() != null && pn_wprid != null && pn_wprid.equals(Session.getCurrentPatientAccess().getWPRID())) {
            if(pn_deeplinkurl != null) {
                NotificationSession.getInstance().setUrl(pn_deeplinkurl);
                DeepLinkManager.launchDeepLink(this, false);
            }
        }
    }
}
