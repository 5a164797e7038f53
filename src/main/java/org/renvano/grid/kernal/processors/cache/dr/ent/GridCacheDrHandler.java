package org.renvano.grid.kernal.processors.cache.dr.ent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.renvano.grid.GridException;
import org.renvano.grid.GridFuture;
import org.renvano.grid.GridInterruptedException;
import org.renvano.grid.GridNode;
import org.renvano.grid.GridTopologyException;
import org.renvano.grid.dr.cache.sender.GridDrSenderCacheEntryFilter;
import org.renvano.grid.kernal.processors.cache.GridCacheContext;
import org.renvano.grid.kernal.processors.dr.GridDrRawEntry;
import org.renvano.grid.kernal.processors.dr.GridDrType;
import org.renvano.grid.kernal.processors.dr.GridDrUtils;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalBatchRequest;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalBatchResponse;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.thread.GridThread;
import org.renvano.grid.util.future.GridFutureAdapter;
import org.renvano.grid.util.typedef.F;
import org.renvano.grid.util.typedef.P2;
import org.renvano.grid.util.typedef.internal.CU;
import org.renvano.grid.util.typedef.internal.U;
import org.renvano.grid.util.worker.GridWorker;
import org.jetbrains.annotations.Nullable;

/**
 * Replication of a cache's updates on a data node: queues them, builds batches and sends each batch to a
 * sender hub until one acknowledges it.
 */
public class GridCacheDrHandler<K, V> {
    /** Maximum number of entries in a batch. */
    private static final int BATCH_SIZE = 512;

    /** How long the worker waits for an update before it retries waiting batches, in milliseconds. */
    private static final long RETRY_FREQ = 100;

    /** Cache context. */
    private final GridCacheContext<K, V> cctx;

    /** Manager. */
    private final GridEntCacheDrManager<K, V> mgr;

    /** Logger. */
    private final GridLogger log;

    /** Entry filter. */
    private final GridDrSenderCacheEntryFilter<K, V> filter;

    /** Topic of the sender hubs' responses. */
    private final String resTopic;

    /** Primary updates not batched yet. */
    private final BlockingQueue<GridDrRawEntry<K, V>> queue = new LinkedBlockingDeque<>();

    /** Backup updates by partition. */
    private final Map<Integer, Collection<GridDrRawEntry<K, V>>> bakQueue = new HashMap<>();

    /** Batches waiting to be sent, in order. */
    private final BlockingDeque<Batch> waitSend = new LinkedBlockingDeque<>();

    /** Batches waiting for acknowledgement, by request ID. */
    private final Map<Long, Batch> waitAck = new ConcurrentHashMap<>();

    /** Request ID generator. */
    private final AtomicLong reqIdGen = new AtomicLong();

    /** Response listener. */
    private final P2<UUID, Object> resLsnr = new P2<UUID, Object>() {
        @Override public boolean apply(UUID nodeId, Object msg) {
            GridDrExternalBatchResponse res = (GridDrExternalBatchResponse)msg;

            Batch batch = waitAck.remove(res.requestId());

            if (batch != null) {
                if (res.errorMessage() == null)
                    batch.onDone(null);
                else {
                    // The hub failed this batch: it goes to another hub.
                    batch.errs.put(nodeId, new GridException(res.errorMessage()));

                    waitSend.addFirst(batch);
                }
            }

            return true;
        }
    };

    /** Worker. */
    private final SendWorker worker;

    /**
     * @param cctx Cache context.
     * @param mgr Manager.
     */
    @SuppressWarnings("unchecked")
    public GridCacheDrHandler(GridCacheContext<K, V> cctx, GridEntCacheDrManager<K, V> mgr) {
        this.cctx = cctx;
        this.mgr = mgr;

        log = cctx.kernalContext().log(getClass());
        filter = (GridDrSenderCacheEntryFilter<K, V>)cctx.config().getDrSenderConfiguration().getEntryFilter();
        resTopic = GridDrUtils.TOPIC_SND_HUB + ':' + CU.mask(cctx.name());
        worker = new SendWorker();
    }

    /** Starts listening to the sender hubs and the worker. */
    void onStart() {
        cctx.kernalContext().io().addMessageListener(resTopic, resLsnr);

        new GridThread(worker).start();
    }

    /** Stops the worker and fails the state transfers waiting for batches. */
    void onKernalStop(boolean cancel) {
        cctx.kernalContext().io().removeMessageListener(resTopic, resLsnr);

        U.cancel(worker);
        U.join(worker, log);

        GridException err = new GridException("Failed to replicate batch because grid is stopping.");

        for (Batch batch : waitSend)
            batch.onDone(err);

        for (Batch batch : waitAck.values())
            batch.onDone(err);
    }

    /**
     * @param entry Entry.
     * @param drType Type.
     */
    void onReplicate(GridDrRawEntry<K, V> entry, GridDrType drType) {
        if (filter != null && !filter.accept(entry))
            return;

        if (drType == GridDrType.DR_PRIMARY)
            queue.add(entry);
        else {
            synchronized (bakQueue) {
                int part = cctx.partition(entry.getKey());

                Collection<GridDrRawEntry<K, V>> entries = bakQueue.get(part);

                if (entries == null)
                    bakQueue.put(part, entries = new ArrayList<>());

                entries.add(entry);
            }
        }
    }

    /** Sends the batches that the hubs hold to other hubs. */
    void onSenderHubsLeave(Collection<UUID> hubIds) {
        for (Batch batch : waitAck.values()) {
            if (hubIds.contains(batch.hubId) && waitAck.remove(batch.req.requestId()) != null)
                waitSend.addFirst(batch);
        }
    }

    /** Sends the backup updates after a node left, then forgets them. */
    void onBeforeExchange(long topVer, boolean left, boolean stopped) {
        synchronized (bakQueue) {
            if (left && !stopped) {
                for (Collection<GridDrRawEntry<K, V>> entries : bakQueue.values())
                    queue.addAll(entries);
            }

            bakQueue.clear();
        }
    }

    /** @param part Evicted partition. */
    void onPartitionEvicted(int part) {
        synchronized (bakQueue) {
            bakQueue.remove(part);
        }
    }

    /** @return Future that ends when every batch is acknowledged. */
    GridFuture<GridCacheDrResultType> fullStateTransferReplicate(Collection<Byte> dataCenterIds,
        Collection<GridDrRawEntry<K, V>> entries) throws GridException {
        GridFutureAdapter<GridCacheDrResultType> fut = new GridFutureAdapter<>(cctx.kernalContext());

        List<GridDrRawEntry<K, V>> list = new ArrayList<>(entries);

        if (list.isEmpty())
            fut.onDone(GridCacheDrResultType.SUCCESS);

        AtomicInteger left = new AtomicInteger((list.size() + BATCH_SIZE - 1) / BATCH_SIZE);

        for (int i = 0; i < list.size(); i += BATCH_SIZE) {
            waitSend.add(new Batch(list.subList(i, Math.min(i + BATCH_SIZE, list.size())),
                new ArrayList<>(dataCenterIds), fut, left));
        }

        return fut;
    }

    /** @return Number of queued keys not batched yet. */
    int queuedKeysCount() {
        return queue.size();
    }

    /** @return Number of backup updates kept. */
    int backupQueueSize() {
        synchronized (bakQueue) {
            int size = 0;

            for (Collection<GridDrRawEntry<K, V>> entries : bakQueue.values())
                size += entries.size();

            return size;
        }
    }

    /** @return Number of batches waiting to be sent. */
    int batchWaitingSendCount() {
        return waitSend.size();
    }

    /** @return Number of batches sent and not acknowledged yet. */
    int batchWaitingAcknowledgeCount() {
        return waitAck.size();
    }

    /** Sends a batch to the next sender hub that has not failed it. */
    private boolean send(Batch batch) {
        while (true) {
            GridNode hub = mgr.nextHub(batch.errs.keySet());

            if (hub == null) {
                if (batch.errs.isEmpty())
                    return false;

                // Every hub failed the batch: replication pauses and the batch is dropped.
                mgr.onBatchFailed(batch.errs);

                batch.onDone(new GridException("All available sender hubs failed to process data center " +
                    "replication batch."));

                return true;
            }

            batch.hubId = hub.id();

            waitAck.put(batch.req.requestId(), batch);

            try {
                cctx.kernalContext().io().send(hub.id(), GridDrUtils.TOPIC_SND_HUB,
                    F.t(batch.dataCenterIds, batch.req));

                return true;
            }
            catch (GridTopologyException e) {
                // The hub has left: the batch waits until the hub is dropped or another joins.
                waitAck.remove(batch.req.requestId());

                return false;
            }
            catch (GridException e) {
                waitAck.remove(batch.req.requestId());

                batch.errs.put(hub.id(), e);
            }
        }
    }

    /** Batch of updates. */
    private class Batch {
        /** Request. */
        private final GridDrExternalBatchRequest<K, V> req;

        /** Target data center IDs, {@code null} for every remote data center. */
        private final ArrayList<Byte> dataCenterIds;

        /** State transfer future. */
        private final GridFutureAdapter<GridCacheDrResultType> fut;

        /** Number of the state transfer's batches not acknowledged yet. */
        private final AtomicInteger left;

        /** Errors of the hubs that failed the batch. */
        private final Map<UUID, Throwable> errs = new ConcurrentHashMap<>();

        /** Hub the batch was sent to. */
        private volatile UUID hubId;

        /**
         * @param entries Entries.
         * @param dataCenterIds Target data center IDs, {@code null} for every remote data center.
         * @param fut State transfer future.
         * @param left Number of the state transfer's batches not acknowledged yet.
         */
        private Batch(List<GridDrRawEntry<K, V>> entries, @Nullable ArrayList<Byte> dataCenterIds,
            @Nullable GridFutureAdapter<GridCacheDrResultType> fut, @Nullable AtomicInteger left) throws GridException {
            req = new GridDrExternalBatchRequest<>(reqIdGen.incrementAndGet(), cctx.name(), entries.size(),
                GridDrUtils.marshal(new ArrayList<>(entries)));

            this.dataCenterIds = dataCenterIds;
            this.fut = fut;
            this.left = left;
        }

        /** @param err Error, {@code null} when acknowledged. */
        private void onDone(@Nullable Throwable err) {
            if (fut == null)
                return;

            if (err != null)
                fut.onDone(err);
            else if (left.decrementAndGet() == 0)
                fut.onDone(GridCacheDrResultType.SUCCESS);
        }
    }

    /** Worker building batches of the queued updates and sending them. */
    private class SendWorker extends GridWorker {
        /** */
        private SendWorker() {
            super(cctx.gridName(), "dr-send-worker", log);
        }

        /** {@inheritDoc} */
        @Override protected void body() throws InterruptedException, GridInterruptedException {
            List<GridDrRawEntry<K, V>> entries = new ArrayList<>();

            while (!isCancelled()) {
                // Waiting batches go first, in order, until one finds no sender hub.
                for (Batch batch; (batch = waitSend.peek()) != null && send(batch); )
                    waitSend.remove(batch);

                GridDrRawEntry<K, V> entry = queue.poll(RETRY_FREQ, TimeUnit.MILLISECONDS);

                if (entry != null) {
                    entries.add(entry);

                    queue.drainTo(entries, BATCH_SIZE - 1);

                    try {
                        waitSend.add(new Batch(entries, null, null, null));
                    }
                    catch (GridException e) {
                        U.error(log, "Failed to build data center replication batch.", e);
                    }

                    entries.clear();
                }
            }
        }
    }
}
