package org.renvano.grid.kernal.processors.dr.ent;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.GridKernalContext;

/**
 * DR processor: runs the node's receiver hub and sender hub where its configuration has them.
 */
public class GridEntDrProcessor<K, V> {
    /** Kernal context. */
    private final GridKernalContext ctx;

    /** Hub metrics. */
    private final GridDrHubMetricsAdapter metrics = new GridDrHubMetricsAdapter();

    /** Receiver hub, {@code null} if not configured. */
    private GridDrReceiverHub<K, V> rcvHub;

    /** Sender hub, {@code null} if not configured. */
    private GridDrSenderHub sndHub;

    /** @param ctx Kernal context. */
    public GridEntDrProcessor(GridKernalContext ctx) {
        this.ctx = ctx;
    }

    /** Creates the configured hubs; called before the node joins. */
    public void start() throws GridException {
        if (ctx.config().getDrReceiverHubConfiguration() != null) {
            rcvHub = new GridDrReceiverHub<>(this);

            rcvHub.start();
        }

        if (ctx.config().getDrSenderHubConfiguration() != null) {
            sndHub = new GridDrSenderHub(ctx);

            sndHub.start();
        }
    }

    /** @throws GridException If failed. */
    public void onKernalStart() throws GridException {
        if (rcvHub != null)
            rcvHub.onKernalStart();
    }

    /** @param cancel Cancellation flag. */
    public void onKernalStop(boolean cancel) {
        if (rcvHub != null)
            rcvHub.onKernalStop(cancel);
    }

    /** Stops the sender hub; called after the node left. */
    public void stop(boolean cancel) {
        if (sndHub != null)
            sndHub.stop();
    }

    /** @return Kernal context. */
    public GridKernalContext context() {
        return ctx;
    }

    /** @return Hub metrics. */
    public GridDrHubMetricsAdapter metrics() {
        return metrics;
    }

    /** @return Hub metrics to update. */
    GridDrHubMetricsAdapter metrics0() {
        return metrics;
    }

    /** Prints memory statistics of the receiver hub. */
    public void printMemoryStats() {
        if (rcvHub != null)
            rcvHub.printMemoryStats();
    }
}
