/*
 * Applies a continuation that returns another task and wires that task's outcome into the holder.
 * If the continuation throws, the holder's completion source gets the exception instead. Otherwise
 * the returned task's cancel, failure and success callbacks go to the holder on the main-thread
 * executor.
 */
package app.tasks.internal;

final class ContinuationChainRunnable implements Runnable {
    private final ContinuationCompletionHolder holder;
    private final Task task;

    ContinuationChainRunnable(ContinuationCompletionHolder holder, Task task) {
        this.holder = holder;
        this.task = task;
    }

    @Override
    public final void run() {
        Task next;
        try {
            next = (Task) this.holder.continuation.apply(this.task);
        } catch (TaskExecutionException e) {
            // TaskExecutionException is unwrapped so listeners see the underlying Exception; if
            // its cause is null or an Error, the wrapper itself is stored.
            if (e.getCause() instanceof Exception) {
                this.holder.completion.setException((Exception) e.getCause());
                return;
            } else {
                this.holder.completion.setException(e);
                return;
            }
        } catch (Exception e) {
            this.holder.completion.setException(e);
            return;
        }
        // A null task cannot be listened to, so it is reported as a NullPointerException rather
        // than left pending.
        if (next == null) {
            this.holder.setException(new NullPointerException("Continuation returned null"));
            return;
        }
        // The holder gets the cancel, failure and success callbacks from the next task,
        // delivered on the main thread.
        next.addOnCanceledListener(TaskExecutors.MAIN_THREAD, this.holder);
        next.addOnFailureListener(TaskExecutors.MAIN_THREAD, this.holder);
        next.addOnSuccessListener(TaskExecutors.MAIN_THREAD, this.holder);
    }
}
