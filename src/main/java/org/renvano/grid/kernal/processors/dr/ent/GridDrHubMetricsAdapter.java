package org.renvano.grid.kernal.processors.dr.ent;

import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubInMetrics;
import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubOutMetrics;

/**
 * DR hub metrics of a node.
 */
public class GridDrHubMetricsAdapter {
    /** Receiver hub in metrics. */
    private final GridDrReceiverHubInMetrics rcvIn = new GridDrReceiverHubInMetrics();

    /** Receiver hub out metrics. */
    private final GridDrReceiverHubOutMetrics rcvOut = new GridDrReceiverHubOutMetrics();

    /** Counts a batch that the receiver hub got from a remote sender hub. */
    public void onReceiverHubBatchReceived(byte dataCenterId, String cacheName, int entryCount, int dataSize) {
        rcvIn.onBatchReceived(entryCount, dataSize);
    }

    /** Counts a batch that the receiver hub sent to its cache. */
    public void onReceiverHubBatchSent(String cacheName, int entryCount, int dataSize) {
        rcvOut.onBatchSent();
    }

    /** Counts a batch that the receiver hub's cache acknowledged after {@code millis}. */
    public void onReceiverHubBatchAcked(String cacheName, int entryCount, int dataSize, long millis) {
        rcvOut.onBatchAcked(millis);
    }

    /** @return Receiver hub in metrics. */
    public GridDrReceiverHubInMetrics receiverHubInMetrics() {
        return rcvIn;
    }

    /** @return Receiver hub out metrics. */
    public GridDrReceiverHubOutMetrics receiverHubOutMetrics() {
        return rcvOut;
    }
}
