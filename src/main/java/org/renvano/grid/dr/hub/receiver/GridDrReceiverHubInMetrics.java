package org.renvano.grid.dr.hub.receiver;

import java.util.concurrent.atomic.LongAdder;

/**
 * Receiver hub metrics of the batches that remote sender hubs sent to it.
 */
public class GridDrReceiverHubInMetrics {
    /** Batches received. */
    private final LongAdder batches = new LongAdder();

    /** Entries received. */
    private final LongAdder entries = new LongAdder();

    /** Bytes received. */
    private final LongAdder bytes = new LongAdder();

    /**
     * @param entryCount Entry count of the batch.
     * @param dataSize Data size of the batch.
     */
    public void onBatchReceived(int entryCount, int dataSize) {
        batches.increment();
        entries.add(entryCount);
        bytes.add(dataSize);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return "In [batchesReceived=" + batches + ", entriesReceived=" + entries + ", bytesReceived=" + bytes + ']';
    }
}
