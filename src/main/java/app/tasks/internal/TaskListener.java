package app.tasks.internal;

/**
 * Internal listener of a task's completion; unregister stops it from forwarding.
 */
interface TaskListener<TResult> {
    void onComplete(Task<TResult> task);

    /**
     * After this is called, later completions are no longer forwarded.
     */
    void unregister();
}
