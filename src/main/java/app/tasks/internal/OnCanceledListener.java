/*
 * Callback with no arguments, run when a task is canceled.
 */
package app.tasks.internal;

public interface OnCanceledListener {
    void cancel();
}
