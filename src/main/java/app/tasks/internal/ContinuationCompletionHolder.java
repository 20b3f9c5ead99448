/*
 * Forwards a task's outcome into a TaskCompletionSource: cancel, setException and setResult each
 * settle the source in the matching way. The source can be settled only once, so at most one of
 * the three may be called per holder; a second call throws IllegalStateException.
 */
package app.tasks.internal;

/**
 * Holds a continuation that returns a task, and settles the completion source with the outcome
 * of that task.
 */
final class ContinuationCompletionHolder<TResult, TContinuationResult> implements OnCanceledListener, OnFailureListener, OnSuccessListener<TContinuationResult> {
    final Continuation<Task<TResult>, TContinuationResult> continuation;
    final TaskCompletionSource<TContinuationResult> completion;

    ContinuationCompletionHolder(Continuation<Task<TResult>, TContinuationResult> continuation, TaskCompletionSource<TContinuationResult> completion) {
        this.continuation = continuation;
        this.completion = completion;
    }

    @Override
    public void cancel() {
        completion.setCanceled();
    }

    @Override
    public void setException(Exception exception) {
        completion.setException(exception);
    }

    @Override
    public void setResult(TContinuationResult result) {
        completion.setResult(result);
    }
}
