/*
 * Hands the successful task's result to the forwarder's listener through setResult on the executor
 * thread, under the forwarder's lock and only while the listener is still registered.
 */
package app.tasks.internal;

final class SuccessRunnable implements Runnable {
    private final SuccessForwarder forwarder;
    private final Task task;

    SuccessRunnable(SuccessForwarder forwarder, Task task) {
        this.forwarder = forwarder;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (this.forwarder.lock) {
            if (this.forwarder.listener != null) {
                this.forwarder.listener.setResult(this.task.getResult());
            }
        }
    }
}
