/*
 * Relays a task's canceled outcome to an OnCanceledListener on a chosen executor. onComplete
 * ignores other outcomes and any listener already cleared by unregister. Otherwise it posts a
 * CancelRunnable, which checks the listener again under the same lock.
 */
package app.tasks.internal;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

final class CancelForwarder<TResult> implements TaskListener<TResult> {
    private final Executor executor;
    @GuardedBy("lock")
    OnCanceledListener listener;
    final Object lock = new Object();

    public CancelForwarder(Executor executor, OnCanceledListener onCanceledListener) {
        this.executor = executor;
        this.listener = onCanceledListener;
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        if (task.isCanceled()) {
            synchronized (this.lock) {
                if (this.listener == null) {
                    return;
                }
            }
            // The lock is released before posting, so unregister can still clear the listener
            // before the runnable runs; CancelRunnable's recheck covers that gap.
            this.executor.execute(new CancelRunnable(this));
        }
    }

    @Override
    public final void unregister() {
        synchronized (this.lock) {
            this.listener = null;
        }
    }
}
