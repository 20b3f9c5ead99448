/*
 * Runs the success step of a TaskContinuation. It passes the source task's result to the
 * continuation and chains the task that comes back into the same TaskContinuation. Unlike the
 * other continuation runnables, a CancellationException thrown here cancels the result instead of
 * failing it.
 */
package app.tasks.internal;

import java.util.concurrent.CancellationException;

final class ContinuationSuccessRunnable implements Runnable {
    private final TaskContinuation continuation;
    private final Task task;

    ContinuationSuccessRunnable(TaskContinuation taskContinuation, Task task) {
        this.continuation = taskContinuation;
        this.task = task;
    }

    @Override
    public final void run() {
        Task next;
        try {
            // getResult is inside the try, so any exception it throws is caught below just like
            // one from the continuation.
            next = this.continuation.continuation.apply(this.task.getResult());
        } catch (TaskExecutionException e) {
            if (e.getCause() instanceof Exception) {
                this.continuation.setException((Exception) e.getCause());
                return;
            } else {
                this.continuation.setException(e);
                return;
            }
        } catch (CancellationException e) {
            this.continuation.cancel();
            return;
        } catch (Exception e) {
            this.continuation.setException(e);
            return;
        }
        // A null task cannot be listened to, so it is reported as a NullPointerException.
        if (next == null) {
            this.continuation.setException(new NullPointerException("Continuation returned null"));
            return;
        }
        // The TaskContinuation is itself the cancel, failure and success listener, so the returned
        // task's outcome becomes the result of its completion source.
        next.addOnCanceledListener(TaskExecutors.MAIN_THREAD, this.continuation);
        next.addOnFailureListener(TaskExecutors.MAIN_THREAD, this.continuation);
        next.addOnSuccessListener(TaskExecutors.MAIN_THREAD, this.continuation);
    }
}
