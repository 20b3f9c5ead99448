/*
 * Passes the failed task's exception to the forwarder's listener through setException on the
 * executor thread, holding the forwarder's lock and skipping the call if unregister has cleared
 * the listener.
 */
package app.tasks.internal;

final class FailureRunnable implements Runnable {
    private final FailureForwarder forwarder;
    private final Task task;

    FailureRunnable(FailureForwarder forwarder, Task task) {
        this.forwarder = forwarder;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (this.forwarder.lock) {
            if (this.forwarder.listener != null) {
                this.forwarder.listener.setException(this.task.getException());
            }
        }
    }
}
