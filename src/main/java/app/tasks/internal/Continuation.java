package app.tasks.internal;

/**
 * A step run after a task: given the task (or its result), returns the task of the next step.
 */
public interface Continuation<TResult, TContinuationResult> {
    /**
     * Throwing here is allowed; how the exception is handled depends on the code running the step.
     */
    Task<TContinuationResult> apply(TResult input) throws Exception;
}
