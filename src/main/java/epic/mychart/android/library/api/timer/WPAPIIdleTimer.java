package epic.mychart.android.library.api.timer;

import epic.mychart.android.library.idletimer.IdleTimeoutManager;

/**
 * Application class for controlling the idle timer.
 */
public final class WPAPIIdleTimer {

    /** Interface for the Idle Timer callbacks. */
    public interface IWPOnIdleTimeoutListener {

        /** Timer has expired. */
        void onIdleTimeout();

        /** Idle timeout handling has completed. */
        void onIdleTimeoutComplete();
    }

    /** {@hide} This is a collection of static use classes only. The constructor should never be called */
    private WPAPIIdleTimer() { }

    /**
     * Adds a listener to the timeout event of the Idle Timer.
     *
     * @param listener the listener to be notified.
     * @return true if the listener was successfully added, false otherwise
     */
    public static boolean addTimeoutListener(IWPOnIdleTimeoutListener listener) {
        // Pass-through to the idle timeout manager, whose result is returned unchanged.
        return IdleTimeoutManager.addListener(listener);
    }

    /**
     * Removes a timeout listener from the listener collection
     *
     * @param listener listener to be removed.
     * @return true if the listener was successfully removed, false otherwise.
     */
    public static boolean removeTimeoutListener(IWPOnIdleTimeoutListener listener) {
        // Returns the manager's result as is, so removing a listener that was never added reports
        // whatever the manager decides.
        return IdleTimeoutManager.removeListener(listener);
    }

    /**
     * Resets that timer.
     */
    public static void resetTimer() {
        // Each call delegates straight to the shared idle timeout manager; these wrappers keep no
        // state of their own.
        IdleTimeoutManager.resetTimer();
    }

    /**
     * Starts the idle timer.
     */
    public static void startTimer() {
        IdleTimeoutManager.startTimer();
    }

    /**
     * Stops the idle timer.
     */
    public static void stopTimer() {
        IdleTimeoutManager.stopTimer();
    }
}
