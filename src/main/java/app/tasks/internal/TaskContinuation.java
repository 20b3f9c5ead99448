/*
 * Links a source task to a continuation that returns a further task, and feeds that further task's
 * outcome into a completion source. When the source completes, onComplete posts a
 * ContinuationSuccessRunnable to the executor. That runnable calls the continuation, then
 * registers this object as the cancel, failure and success listener of the returned task, which
 * routes each outcome to the completion source.
 */
package app.tasks.internal;

import java.util.concurrent.Executor;

final class TaskContinuation<TResult, TContinuationResult> implements OnCanceledListener, OnFailureListener, OnSuccessListener<TContinuationResult>, TaskListener<TResult> {
    private final Executor executor;
    /**
     * Package-private so ContinuationSuccessRunnable can call the continuation directly.
     */
    final Continuation<TResult, TContinuationResult> continuation;
    private final TaskCompletionSource<TContinuationResult> completion;

    public TaskContinuation(Executor executor, Continuation<TResult, TContinuationResult> continuation, TaskCompletionSource<TContinuationResult> taskCompletionSource) {
        this.executor = executor;
        this.continuation = continuation;
        this.completion = taskCompletionSource;
    }

    @Override
    public final void cancel() {
        this.completion.setCanceled();
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        this.executor.execute(new ContinuationSuccessRunnable(this, task));
    }

    @Override
    public final void setException(Exception exc) {
        this.completion.setException(exc);
    }

    @Override
    public final void setResult(TContinuationResult result) {
        this.completion.setResult(result);
    }

    @Override
    public final void unregister() {
        // Always throws, so once this continuation is added to a task it cannot be detached.
        throw new UnsupportedOperationException();
    }
}
