package broadcast;

/**
 * Delivers the hub's queued broadcasts on the main thread.
 */
public final class PendingRunnable implements Runnable {
    public final BroadcastManager manager;

    public PendingRunnable(BroadcastManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        manager.sendPendingBroadcasts();
    }
}
