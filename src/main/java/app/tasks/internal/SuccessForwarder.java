/*
 * Relays successful tasks to an OnSuccessListener on a given executor and ignores failed or
 * canceled ones. Each success posts a SuccessRunnable unless unregister has already cleared the
 * listener. The runnable checks again under the same lock, since unregister can run after the
 * post.
 */
package app.tasks.internal;

import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

final class SuccessForwarder<TResult> implements TaskListener<TResult> {
    private final Executor executor;
    @GuardedBy("lock")
    OnSuccessListener<? super TResult> listener;
    final Object lock = new Object();

    /**
     * The listener accepts any supertype of TResult, so a listener written for a broader type can
     * consume this task's result.
     */
    public SuccessForwarder(Executor executor, OnSuccessListener<? super TResult> onSuccessListener) {
        this.executor = executor;
        this.listener = onSuccessListener;
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        if (task.isSuccessful()) {
            synchronized (this.lock) {
                if (this.listener == null) {
                    return;
                }
            }
            this.executor.execute(new SuccessRunnable(this, task));
        }
    }

    @Override
    public final void unregister() {
        synchronized (this.lock) {
            this.listener = null;
        }
    }
}
