package epic.mychart.android.library.pushnotifications;

import epic.mychart.android.library.utilities.StringUtilities;

/**
 * Process-wide singleton, not thread safe, holding pending push launch flags between activities.
 */
public final class PushNotificationState {

    private static PushNotificationState instance;

    // Get or create the Singleton instance of this class.
    public static PushNotificationState getInstance() {
        if (instance == null) {
            instance = new PushNotificationState();
        }
        return instance;
    }

    private PushNotificationState() {}

    private String pendingId = "";
    private boolean focusWpr = false;

    private boolean companionPending = false;
    private boolean arrivalPending = false;

    public void refreshPendingId() {
        pendingId = NotificationSession.getInstance().getPendingId();
    }

    public void clearPendingId() {
        pendingId = "";
    }

    public String getPendingId() {
        return pendingId;
    }

    /**
     * Passing true reads and clears the flag in one step, so a pending arrival is handled once.
     */
    public boolean consumeArrivalPending(boolean clearArrivalPending) {
        if (!clearArrivalPending) {
            return arrivalPending;
        }
        boolean result = arrivalPending;
        arrivalPending = false;
        return result;
    }

    public void setArrivalPending(boolean arrivalPending) {
        this.arrivalPending = arrivalPending;
    }

    public boolean consumeCompanionPending(boolean clearWestPending) {
        if (!clearWestPending) {
            return companionPending;
        }
        boolean result = companionPending;
        companionPending = false;
        return result;
    }

    public boolean isFocusWpr() {
        return focusWpr;
    }

    public void setFocusWpr(boolean focusWpr) {
        this.focusWpr = focusWpr;
    }

    /**
     * Sets the notification data for future use
     *
     * @param from Where the launch came from
     * @param notificationGUID The GUID of the Push Notification
     * @param orgId The tenant id of the current server
     */
    void setNotificationData(String from, String notificationGUID, String orgId) {
        NotificationSession.getInstance().setPendingId(notificationGUID);
        // The org id is kept only for launches from "PushNotifications"; any other source clears
        // it.
        if (from != null && from.equals("PushNotifications")) {
            NotificationSession.getInstance().setPendingSource(orgId);
        }
        else {
            NotificationSession.getInstance().clearPendingSource();
        }
        // The local pending id is then copied from the pending id in the session.
        refreshPendingId();
    }

    /**
     * Handles a pending launch if necessary.
     * @param shouldFocusWprOnMatch If this is true and the notification being handles is for the current server,
     *                              the WPR will be marked to be focused.
     */
    public void handlePendingLaunch(boolean shouldFocusWprOnMatch) {
        // If we do not have this information, we cannot process a pending launch.
        if (StringUtilities.isEmpty(NotificationSession.getInstance().getPendingSource())) {
            return;
        }

        // If this launch request is pointed at a different server, mark the companion launch as pending.
        if (!PushNotificationHelper.matchesServer(NotificationSession.getInstance().getPendingSource())) {
            // A different server leaves the launch pending for later; a matching server clears the
            // pending id.
            companionPending = true;
            refreshPendingId();
        }
        else {
            clearPendingId();
            if (shouldFocusWprOnMatch) {
                focusWpr = true;
            }
        }
    }
}
