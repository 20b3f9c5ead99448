/*
 * Owns a single SourceTask and offers the only way to settle it: setResult, setException and
 * setCanceled each call complete once with the matching fields. The task keeps its state and
 * pending listeners under one lock. complete records the outcome and takes the listener list, then
 * notifies outside the lock. addListener either queues a listener or, when the task is already
 * done, notifies it at once. Each public add wraps the caller's listener together with its
 * executor in a forwarder object.
 */
package app.tasks.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Creates a task and settles it once: with a result, an exception, or as canceled. Listeners
 * added before or after that are run on their executors.
 */
public class TaskCompletionSource<TResult> {

    /**
     * Created together with the source, so getTask returns the same task every time.
     */
    private final SourceTask<TResult> task = new SourceTask<>();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.complete(result, null, false);
    }

    public void setException(Exception exception) {
        // A null exception here leaves the exception field null, so isSuccessful reports true and
        // getResult returns null.
        task.complete(null, exception, false);
    }

    public void setCanceled() {
        // Canceled takes precedence: isSuccessful is false and getResult throws
        // CancellationException.
        task.complete(null, null, true);
    }

    private static final class SourceTask<TResult> extends Task<TResult> {
        private final Object lock = new Object();
        /**
         * Listeners waiting for completion. The list is emptied when the task completes, and after
         * that new listeners are notified at once instead of being queued.
         */
        private final List<TaskListener<TResult>> listeners = new ArrayList<>();
        /**
         * These four fields are written only inside complete, under the lock, and read by the
         * getters under the same lock.
         */
        private boolean complete;
        private boolean canceled;
        private TResult result;
        private Exception exception;

        void complete(TResult result, Exception exception, boolean canceled) {
            List<TaskListener<TResult>> toNotify;
            synchronized (lock) {
                // A second settle throws whatever kind of outcome it carries, so each source is
                // settled exactly once.
                if (complete) {
                    throw new IllegalStateException("Task is already complete");
                }
                this.complete = true;
                this.result = result;
                this.exception = exception;
                this.canceled = canceled;
                // The snapshot is taken and the list cleared inside the lock, and the listeners
                // are called after the lock is released, so slow callbacks never hold it. A
                // listener added in the meantime sees complete as true and is run by addListener
                // instead of being lost.
                toNotify = new ArrayList<>(listeners);
                listeners.clear();
            }
            for (TaskListener<TResult> listener : toNotify) {
                // Called on the thread that settled the task.
                listener.onComplete(this);
            }
        }

        private Task<TResult> addListener(TaskListener<TResult> listener) {
            boolean notifyNow;
            synchronized (lock) {
                // Checking and adding in one locked block means a listener is either queued before
                // complete takes its snapshot or sees complete as true. It is never missed.
                notifyNow = complete;
                if (!complete) {
                    listeners.add(listener);
                }
            }
            if (notifyNow) {
                // Already settled, so the listener is notified straight away on the calling
                // thread.
                listener.onComplete(this);
            }
            return this;
        }

        @Override
        public boolean isComplete() {
            synchronized (lock) {
                return complete;
            }
        }

        @Override
        public boolean isSuccessful() {
            synchronized (lock) {
                // Example: setException(e) gives complete true, canceled false and exception e, so
                // the result is false. setResult(null) gives true.
                return complete && !canceled && exception == null;
            }
        }

        @Override
        public boolean isCanceled() {
            synchronized (lock) {
                // Can be read before completion; it stays false until setCanceled.
                return canceled;
            }
        }

        @Override
        public TResult getResult() {
            synchronized (lock) {
                // The checks run in a fixed order. A pending task throws IllegalStateException, a
                // canceled one throws CancellationException, and a failed one wraps its exception
                // in TaskExecutionException. Only a successful task returns.
                if (!complete) {
                    throw new IllegalStateException("Task is not yet complete");
                }
                if (canceled) {
                    throw new java.util.concurrent.CancellationException("Task is canceled");
                }
                if (exception != null) {
                    throw new TaskExecutionException(exception);
                }
                return result;
            }
        }

        @Override
        public Exception getException() {
            synchronized (lock) {
                // Null while pending, on success and on cancel.
                return exception;
            }
        }

        @Override
        public Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
            // Each add wraps the listener with its executor and returns this task, so calls can be
            // chained.
            return addListener(new CompleteForwarder<>(executor, listener));
        }

        @Override
        public Task<TResult> addOnCanceledListener(Executor executor, OnCanceledListener listener) {
            return addListener(new CancelForwarder<TResult>(executor, listener));
        }

        @Override
        public Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
            return addListener(new FailureForwarder<TResult>(executor, listener));
        }

        @Override
        public Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener) {
            return addListener(new SuccessForwarder<TResult>(executor, listener));
        }
    }
}
