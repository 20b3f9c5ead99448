/*
 * Runs on the forwarder's executor and calls cancel on the listener only if it is still set,
 * holding the forwarder's lock while it calls.
 */
package app.tasks.internal;

final class CancelRunnable implements Runnable {
    private final CancelForwarder forwarder;

    CancelRunnable(CancelForwarder forwarder) {
        this.forwarder = forwarder;
    }

    @Override
    public final void run() {
        synchronized (this.forwarder.lock) {
            if (this.forwarder.listener != null) {
                this.forwarder.listener.cancel();
            }
        }
    }
}
