/*
 * Relays only failed tasks, those neither successful nor canceled, to an OnFailureListener on a
 * given executor. onComplete ignores other outcomes and a listener already cleared by unregister.
 * Otherwise it posts a FailureRunnable, which rechecks the listener under the shared lock before
 * passing on the task's exception.
 */
package app.tasks.internal;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

final class FailureForwarder<TResult> implements TaskListener<TResult> {
    private final Executor executor;
    @GuardedBy("lock")
    OnFailureListener listener;
    final Object lock = new Object();

    public FailureForwarder(Executor executor, OnFailureListener onFailureListener) {
        this.executor = executor;
        this.listener = onFailureListener;
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        // A canceled task is not successful either, so isCanceled is checked too to keep
        // cancellation out of the failure path.
        if (!task.isSuccessful() && !task.isCanceled()) {
            synchronized (this.lock) {
                if (this.listener == null) {
                    return;
                }
            }
            this.executor.execute(new FailureRunnable(this, task));
        }
    }

    @Override
    public final void unregister() {
        synchronized (this.lock) {
            this.listener = null;
        }
    }
}
