package epic.mychart.android.library.idletimer;

import android.os.CountDownTimer;
import android.os.SystemClock;

import epic.mychart.android.library.api.timer.WPAPIIdleTimer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Idle timer for sessions.
 *
 * Runs a five minute countdown; when it finishes, the session ticket is refreshed and the
 * countdown is restarted.
 */
public final class SessionIdleTimer
{
    private static CountDownTimer timer = null;
    private static long idleStartTime = 0;
    private static long configuredTimeout = 0;
    /**
     * Stops a second ticket update from being requested while one is still in flight.
     */
    private static final AtomicBoolean callbackPending = new AtomicBoolean(false);

    /**
     * Private instance of the timer callback.
     */
    private static final TicketCallback ticketCallback = new TicketCallback()
    {
        @Override
        public void onComplete()
        {
            // Cleared before restarting so the next countdown can ask for another update.
            callbackPending.set(false);
            restartTimer();
        }
    };

    /**
     * Returns the refresh threshold: one minute before the configured timeout, but no less than
     * half of the configured timeout. Time is in milliseconds.
     */
    private static long getRefreshThreshold()
    {
        long refreshThreshold;
        final int SecBeforeTimeout = 60000;
        // Example: a 20 minute timeout gives max(19, 10) = 19 minutes; a 90 s timeout gives max(30
        // s, 45 s) = 45 s. With no timeout set it is 0, so isIdle fails as soon as any time
        // passes.
        refreshThreshold = Math.max(configuredTimeout - SecBeforeTimeout, configuredTimeout / 2);
        return refreshThreshold;
    }

    /**
     * Indicates if the timer is running
     */
    private static boolean isTimerRunning()
    {
        return timer != null && idleStartTime != 0;
    }

    /**
     * Indicates if the time since the countdown started is still within the refresh threshold
     *
     * @return True if no more than the refresh threshold has elapsed, false otherwise
     */
    public static boolean isIdle()
    {
        // Returns true while activity is recent, despite the name; notifyIfIdle reports a timeout
        // when this is false.
        return SystemClock.elapsedRealtime() - idleStartTime <= getRefreshThreshold();
    }

    /**
     * Performs an asynchronous call refresh the ticket's timeout Time.
     */
    private static void requestTicketUpdate()
    {
        // If there isn't already a callback pending, request one.
        if (!callbackPending.getAndSet(true))
        {
            TicketUpdater.updateTicket(ticketCallback);
        }
    }

    /**
     * Set the configured timeout for the session
     */
    public static void setConfiguredTimeout(long timeout)
    {
        configuredTimeout = (timeout <= 0) ? 0 : timeout;
    }

    /**
     * Notifies the listener once the refresh threshold has passed; otherwise continues the
     * countdown or refreshes the ticket.
     *
     * @param listener idle timer listener to notify
     */
    public static void notifyIfIdle(final WPAPIIdleTimer.IWPOnIdleTimeoutListener listener)
    {
        // If the timer isn't running, then leave
        if (!isTimerRunning())
        {
            return;
        }
        // Past the refresh threshold: notify the listener and clear the start time
        if (!isIdle())
        {
            listener.onIdleTimeout();
            // Zeroing the start time makes isTimerRunning false, so the timeout is reported only
            // once until the countdown restarts.
            idleStartTime = 0;
        }
        else
        {
            // Get a new timer
            long timeLeft = getDefaultTimeout() - (SystemClock.elapsedRealtime() - idleStartTime);
            if (timeLeft > 0)
            {
                startCountdown(timeLeft);
            }
            else
            {
                // If we are at or past the session timeout, we will need to do a ticket update
                requestTicketUpdate();
            }
        }
    }

    /**
     * Restarts the session timer
     */
    public static void restartTimer()
    {
        long timeout = getDefaultTimeout();
        startCountdown(timeout);
    }

    /**
     * Starts a new count down timer for the specified number of milliseconds
     * Once complete, a call to refresh the session will be made.
     *
     * @param millis number of milliseconds to set the next count down timer for
     */
    private static void startCountdown(long millis)
    {
        // Stop the current timer if running
        if (timer != null)
        {
            timer.cancel();
        }
        // Create a new timer
        timer = new CountDownTimer(millis, millis)
        {
            // Ignore ticks
            @Override
            public void onTick(long millisUntilFinished)
            {
            }

            // When we finish, we need to do a ticket update
            @Override
            public void onFinish()
            {
                requestTicketUpdate();
            }
        };
        timer.start();
        // Record the start time if this is the first count down
        if (millis == getDefaultTimeout())
        {
            idleStartTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Stops the session timer
     */
    public static void cancelTimer()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
            // A callback from an update already in flight still calls restartTimer and starts a
            // new timer.
            callbackPending.set(false);
        }
        idleStartTime = 0;
    }

    /**
     * Return the default timeout. It is always 5 minutes.
     *
     * @return Time of the default session timeout, in millisconds
     */
    private static long getDefaultTimeout()
    {
        long timeout = 5 * 60 * 1000;
        return timeout;
    }

    /**
     * Callback for when an async task is complete.
     */
    interface TicketCallback
    {
        /**
         * Called when the ticket update is complete.
         */
        void onComplete();
    }

    public static void start()
    {
        restartTimer();
    }

    public static void stop()
    {
        cancelTimer();
    }
}
