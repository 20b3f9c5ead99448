/*
 * Callback that receives the exception a task failed with.
 */
package app.tasks.internal;

public interface OnFailureListener {
    void setException(Exception exception);
}
