package epic.mychart.android.library.idletimer;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.SystemClock;

import com.brivitra.patientengagement.core.utilities.DeviceUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.timer.WPAPIIdleTimer;
import epic.mychart.android.library.springboard.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Internal class, used for idle timeout functionality.
 */
public final class IdleTimeoutManager
{
    /**
     * Set by setIdleTimeoutListener and cleared by clearIdleTimeoutListener; onFinish checks it
     * for null and otherwise leaves timeoutPending set so a later fireIdleTimeout can deliver the
     * timeout.
     */
    private static WPAPIIdleTimer.IWPOnIdleTimeoutListener idleTimeoutListener;
    private static final Object lock = new Object();
    private static final List<WPAPIIdleTimer.IWPOnIdleTimeoutListener> listeners = new ArrayList<>();
    /**
     * init only reads the branding flag once; later calls with another context keep the first
     * context and flag.
     */
    private static boolean initialized = false;
    /**
     * Every public method except init, isIdle and setTimeout returns early when this is false, so
     * a brand with the idle timer disabled ignores listener and timer calls.
     */
    private static boolean enabled = true;
    /**
     * Starts true so resetTimer does nothing until startTimer has run at least once.
     */
    private static boolean stopped = true;
    private static boolean timeoutPending = false;
    private static long timeoutMillis = 0;
    /**
     * Zero means the timer has never started; isIdle treats that as not idle. stopTimer does not
     * clear it.
     */
    private static long startTime = 0;
    private static CountDownTimer countDownTimer = null;
    /**
     * Used by onFinish to relaunch MainActivity, so init must run before a timer can finish.
     */
    private static Context context = null;

    /**
     * Adds a listener to be notified when an idle timeout occurs.
     *
     * @param listener The listener to be notified.
     * @return True if the listener was added successfully.
     */
    public static boolean addListener(final WPAPIIdleTimer.IWPOnIdleTimeoutListener listener)
    {
        boolean retVal = false;

        synchronized (lock)
        {
            // If the idle timer is not enabled for this brand, return false.
            if (!enabled)
            {
                return false;
            }

            // Duplicates are skipped, so a listener is notified once per timeout even if it is
            // added twice.
            if (!listeners.contains(listener))
            {
                retVal = listeners.add(listener);
            }
        }

        return retVal;
    }

    /**
     * Causes an idle timeout to immediately occur if idle timer is running
     *
     * @return True if an idle timeout occurred, False otherwise
     */
    public static boolean fireIdleTimeout()
    {
        synchronized (lock)
        {
            // If the idle timer is not enabled for this brand, don't do anything.
            if (!enabled)
            {
                return false;
            }
            // A timeout that fired while no listener was set is delivered here first; otherwise an
            // elapsed timer that is still running counts as a timeout.
            if (idleTimeoutListener != null && (timeoutPending || (!stopped && isIdle())))
            {
                timeoutPending = false;
                // With no listener set, a pending timeout stays pending and nothing is delivered.
                idleTimeoutListener.onIdleTimeout();
                return true;
            }
            return false;
        }
    }

    /**
     * Initializes the IdleTimeoutManager.
     *
     * @param context The context.
     */
    public static void init(final Context context)
    {
        // Not guarded by lock, so concurrent first calls may each run this block.
        if (!initialized)
        {
            enabled = context.getResources().getBoolean(R.bool.Branding_Enable_Idle_Timer);
            IdleTimeoutManager.context = context;
            initialized = true;
        }
    }

    /**
     * Indicates if the idle timer is idle
     */
    public static boolean isIdle()
    {
        // elapsedRealtime keeps counting while the device sleeps, so time spent asleep counts as
        // idle. Example: start at 10000, timeout 60000, now 70001 gives idle.
        return startTime != 0 && SystemClock.elapsedRealtime() - startTime > timeoutMillis;
    }

    /**
     * Sets the idle timeout listener.
     *
     * @param listener The listener to be notified.
     */
    public static void setIdleTimeoutListener(final WPAPIIdleTimer.IWPOnIdleTimeoutListener listener)
    {
        synchronized (lock)
        {
            // If the idle timer is not enabled for this brand, don't do anything.
            if (!enabled)
            {
                return;
            }

            idleTimeoutListener = listener;
        }
    }

    /**
     * Removes a listener from reactive sets for idle timeout.
     *
     * @param listener The listener to remove.
     * @return True if the listener was removed successfully.
     */
    public static boolean removeListener(final WPAPIIdleTimer.IWPOnIdleTimeoutListener listener)
    {
        synchronized (lock)
        {
            // If the idle timer is not enabled for this brand, return false.
            if (!enabled)
            {
                return false;
            }

            return listeners.remove(listener);
        }
    }

    /**
     * Resets the idle timer with the configured duration.  If the idle timer is currently running, the
     * timer is cancelled and restarted.  If the idle timer is not currently running, no action is
     * performed.
     */
    public static void resetTimer()
    {
        // If the idle timer is not enabled for this brand, don't do anything.
        synchronized (lock)
        {
            if (!enabled)
            {
                return;
            }
            // When stopped nothing is restarted, so user activity cannot start a timer that was
            // never started.
            if (!stopped)
            {
                if (countDownTimer != null)
                {
                    countDownTimer.cancel();
                }
                // Setting stopped first makes startTimer reuse this cancelled timer object instead
                // of nulling it, and it is then started again.
                stopped = true;
                startTimer();
            }
        }
    }

    /**
     * Sets the timeout.
     *
     * @param time time to wait before timeout, in milliseconds.
     */
    public static void setTimeout(final long time)
    {
        // Negative values become 0, which makes the CountDownTimer finish almost at once. Not
        // locked and only read when a timer is built, so a timer that already exists keeps its old
        // duration.
        timeoutMillis = (time <= 0) ? 0 : time;
    }

    /**
     * Starts the idle timer using the configured duration.  If the timer is currently running,
     * it is cancelled and restarted.
     */
    public static void startTimer()
    {
        // If the idle timer is not enabled for this brand, don't do anything.
        synchronized (lock)
        {
            if (!enabled)
            {
                return;
            }
            // If we are not currently stopped, cancel the timer.
            if (!stopped && countDownTimer != null)
            {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            // If our timer isn't created, then create a new one.
            if (countDownTimer == null)
            {
                // The interval equals the duration, so onTick is not used to count down; only
                // onFinish matters.
                countDownTimer = new CountDownTimer(timeoutMillis, timeoutMillis)
                {
                    /**
                     * We don't care about ticks.
                     *
                     * @param millisUntilFinished Not used.
                     */
                    @Override
                    public void onTick(final long millisUntilFinished)
                    {

                    }

                    /**
                     * When the idle timer has finished, notifies the listener of a timeout.
                     */
                    @Override
                    public void onFinish()
                    {
                        // If the app needs to be relaunched, bring the main activity back up.
                        if (DeviceUtil.getOverrideFlag())
                        {
                            DeviceUtil.setOverrideFlag(false);

                            Intent intent = new Intent(context, MainActivity.class);

                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                            // context that may not be an Activity.
                            context.startActivity(intent);
                        }

                        // Listeners see onIdleTimeout before the main listener and
                        // onIdleTimeoutComplete after it. A listener that calls add/remove inside
                        // the loop causes ConcurrentModificationException.
                        for (WPAPIIdleTimer.IWPOnIdleTimeoutListener listener : listeners)
                        {
                            listener.onIdleTimeout();
                        }

                        // Notify the current idle timeout listener.
                        if (idleTimeoutListener != null)
                        {
                            idleTimeoutListener.onIdleTimeout();
                        }
                        else
                        {
                            timeoutPending = true;
                        }

                        for (WPAPIIdleTimer.IWPOnIdleTimeoutListener listener : listeners)
                        {
                            listener.onIdleTimeoutComplete();
                        }
                    }
                };
            }
            // Start the timer.
            stopped = false;
            startTime = SystemClock.elapsedRealtime();
            countDownTimer.start();
        }
    }

    /**
     * Stops the idle timer.  If the timer is currently running, it is cancelled.
     */
    public static void stopTimer()
    {
        // If the idle timer is not enabled for this brand, don't do anything.
        synchronized (lock)
        {
            if (!enabled)
            {
                return;
            }
            // Cancel our timer.
            stopped = true;
            if (countDownTimer != null)
            {
                countDownTimer.cancel();
                // Nulled so the next startTimer builds a fresh timer with the current timeout.
                countDownTimer = null;
            }
        }
    }

    public static void clearIdleTimeoutListener()
    {
        synchronized (lock)
        {
            // If the idle timer is not enabled for this brand, don't do anything.
            if (!enabled)
            {
                return;
            }

            idleTimeoutListener = null;
        }
    }

    public static void start()
    {
        startTimer();
    }

    public static void stop()
    {
        stopTimer();
    }
}
