/*
 * Delivers the finished task to the forwarder's OnCompleteListener on the executor thread, calling
 * it only if the listener is still set while holding the forwarder's lock.
 */
package app.tasks.internal;

final class CompleteRunnable implements Runnable {
    private final CompleteForwarder forwarder;
    private final Task task;

    CompleteRunnable(CompleteForwarder forwarder, Task task) {
        this.forwarder = forwarder;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (this.forwarder.lock) {
            if (this.forwarder.listener != null) {
                this.forwarder.listener.onComplete(this.task);
            }
        }
    }
}
