package app.tasks.internal;

/**
 * Thrown when a task's result is read but the task failed; the cause is the task's exception.
 */
public class TaskExecutionException extends RuntimeException {
    /**
     * The cause is the failed task's exception, as passed to getResult.
     */
    public TaskExecutionException(Throwable cause) {
        super(cause);
    }
}
