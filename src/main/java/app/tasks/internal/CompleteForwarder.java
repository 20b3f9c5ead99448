/*
 * Relays every completed task, whatever its outcome, to an OnCompleteListener on a given executor.
 * onComplete does nothing once unregister has nulled the listener. Otherwise it posts a
 * CompleteRunnable carrying the task, which rechecks the listener under the shared lock because
 * unregister may run between the post and the run.
 */
package app.tasks.internal;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

final class CompleteForwarder<TResult> implements TaskListener<TResult> {
    private final Executor executor;
    @GuardedBy("lock")
    OnCompleteListener<TResult> listener;
    final Object lock = new Object();

    public CompleteForwarder(Executor executor, OnCompleteListener<TResult> onCompleteListener) {
        this.executor = executor;
        this.listener = onCompleteListener;
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        synchronized (this.lock) {
            if (this.listener == null) {
                return;
            }
        }
        this.executor.execute(new CompleteRunnable(this, task));
    }

    @Override
    public final void unregister() {
        synchronized (this.lock) {
            this.listener = null;
        }
    }
}
