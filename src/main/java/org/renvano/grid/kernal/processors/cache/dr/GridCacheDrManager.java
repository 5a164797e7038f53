package org.renvano.grid.kernal.processors.cache.dr;

import java.util.Collection;

import org.renvano.grid.GridException;
import org.renvano.grid.GridFuture;
import org.renvano.grid.dr.cache.sender.GridDrStateTransferDescriptor;
import org.renvano.grid.dr.cache.sender.GridDrStatus;
import org.renvano.grid.kernal.processors.dr.GridDrRawEntry;
import org.renvano.grid.kernal.processors.dr.GridDrType;

/**
 * Data center replication manager of a cache, as the cache calls it.
 */
public interface GridCacheDrManager<K, V> {
    /** Hands a cache update of the given type to replication. */
    void replicate(GridDrRawEntry<K, V> entry, GridDrType drType);

    /** @return Future of a transfer of the cache's entries to these data centers. */
    GridFuture<?> stateTransfer(Collection<Byte> dataCenterIds);

    /** @return State transfers in progress. */
    Collection<GridDrStateTransferDescriptor> listStateTransfers() throws GridException;

    /** Pauses replication by user request. */
    void pause() throws GridException;

    /** Resumes replication. */
    void resume() throws GridException;

    /** @return Pause state. */
    GridDrStatus drPauseState();

    /** Called before the exchange of topology version {@code topVer}; {@code left} if a node left. */
    void beforeExchange(long topVer, boolean left) throws GridException;

    /** Called when a partition is evicted from this node. */
    void partitionEvicted(int part);

    /** @return Number of keys waiting in the queue. */
    int queuedKeysCount();

    /** @return Number of entries in the backup queue. */
    int backupQueueSize();

    /** @return Number of batches waiting to be sent. */
    int batchWaitingSendCount();

    /** @return Number of batches sent and not yet acknowledged. */
    int batchWaitingAcknowledgeCount();

    /** @return Number of sender hubs. */
    int senderHubsCount();
}
