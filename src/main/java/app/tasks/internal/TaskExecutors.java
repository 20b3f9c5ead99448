package app.tasks.internal;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Executors for task listeners.
 */
final class TaskExecutors {
    /**
     * Runs commands on the main thread.
     */
    static final Executor MAIN_THREAD = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            // The command is always queued to run later on the main looper, even when the caller
            // is already on the main thread.
            handler.post(command);
        }
    };

    private TaskExecutors() {
    }
}
