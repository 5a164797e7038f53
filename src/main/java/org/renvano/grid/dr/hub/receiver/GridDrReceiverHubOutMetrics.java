package org.renvano.grid.dr.hub.receiver;

import java.util.concurrent.atomic.LongAdder;

/**
 * Receiver hub metrics of the batches that it sent to the local caches and that they acknowledged.
 */
public class GridDrReceiverHubOutMetrics {
    /** Batches sent. */
    private final LongAdder sent = new LongAdder();

    /** Batches acknowledged. */
    private final LongAdder acked = new LongAdder();

    /** Total time from sending to acknowledgement in milliseconds. */
    private final LongAdder ackTime = new LongAdder();

    /** Counts a sent batch. */
    public void onBatchSent() {
        sent.increment();
    }

    /** @param millis Time from sending to acknowledgement. */
    public void onBatchAcked(long millis) {
        acked.increment();
        ackTime.add(millis);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        long n = acked.sum();

        return "Out [batchesSent=" + sent + ", batchesAcked=" + n + ", avgAckTime=" + (n > 0 ? ackTime.sum() / n : 0) +
            ']';
    }
}
