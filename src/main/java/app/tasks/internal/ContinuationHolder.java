/*
 * Pairs a continuation with the completion source its result is meant to settle; the pair is only
 * stored here and has no behavior of its own.
 */
package app.tasks.internal;

/**
 * Holds a continuation whose result settles the completion source.
 */
final class ContinuationHolder<TResult, TContinuationResult> {
    final Continuation<Task<TResult>, TContinuationResult> continuation;
    final TaskCompletionSource<TContinuationResult> completion;

    ContinuationHolder(Continuation<Task<TResult>, TContinuationResult> continuation, TaskCompletionSource<TContinuationResult> completion) {
        this.continuation = continuation;
        this.completion = completion;
    }
}
