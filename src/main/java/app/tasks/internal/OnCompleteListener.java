/*
 * Callback that receives a task once it has completed.
 */
package app.tasks.internal;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
