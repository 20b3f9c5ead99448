/*
 * Callback that receives the result of a successful task.
 */
package app.tasks.internal;

public interface OnSuccessListener<TResult> {
    void setResult(TResult result);
}
