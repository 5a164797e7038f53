package org.renvano.grid.kernal.processors.cache.dr.ent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.renvano.grid.GridException;
import org.renvano.grid.GridFuture;
import org.renvano.grid.GridNode;
import org.renvano.grid.cache.GridCache;
import org.renvano.grid.cache.GridCacheProjection;
import org.renvano.grid.dr.cache.sender.GridDrStateTransferDescriptor;
import org.renvano.grid.kernal.processors.cache.GridCacheContext;
import org.renvano.grid.kernal.processors.dr.GridDrRawEntry;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.marshaller.GridMarshaller;
import org.renvano.grid.util.future.GridFutureAdapter;
import org.renvano.grid.util.typedef.CIX1;
import org.renvano.grid.util.typedef.internal.CU;
import org.renvano.grid.util.typedef.internal.U;
import org.jetbrains.annotations.Nullable;

/**
 * Full state transfers of a cache: a transfer and its result are records of the DR system cache, every
 * data node sends its entries and takes itself off the result's pending nodes.
 */
public class GridDrStateTransferHandler<K, V> {
    /** Cache context. */
    private final GridCacheContext<K, V> cctx;

    /** Manager. */
    private final GridEntCacheDrManager<K, V> mgr;

    /** Logger. */
    private final GridLogger log;

    /** System cache. */
    private GridCache<Object, Object> sysCache;

    /** State transfer records. */
    private GridCacheProjection<GridDrStateTransferKey, GridDrStateTransferInfo> infoPrj;

    /** State transfer result records. */
    private GridCacheProjection<GridDrStateTransferResultKey, GridDrStateTransferResultInfo> resPrj;

    /** Futures of the state transfers that the local node waits for, by ID. */
    private final Map<UUID, GridFutureAdapter<?>> futs = new ConcurrentHashMap<>();

    /**
     * @param cctx Cache context.
     * @param mgr Manager.
     */
    public GridDrStateTransferHandler(GridCacheContext<K, V> cctx, GridEntCacheDrManager<K, V> mgr) {
        this.cctx = cctx;
        this.mgr = mgr;

        log = cctx.kernalContext().log(getClass());
    }

    /** Starts the handler. */
    void onStart() {
        // No-op: the system cache comes at kernal start.
    }

    /** @param sysCache System cache. */
    void onKernalStart(GridCache<Object, Object> sysCache) {
        this.sysCache = sysCache;

        infoPrj = sysCache.projection(GridDrStateTransferKey.class, GridDrStateTransferInfo.class);
        resPrj = sysCache.projection(GridDrStateTransferResultKey.class, GridDrStateTransferResultInfo.class);
    }

    /** Fails the state transfers that the local node waits for. */
    void onKernalStop(boolean cancel) {
        for (UUID id : futs.keySet()) {
            GridFutureAdapter<?> fut = futs.remove(id);

            if (fut != null)
                fut.onDone(new GridException("Failed to finish state transfer because grid is stopping."));
        }
    }

    /** Starts a state transfer; runs in the DR worker's system cache transaction. */
    GridFuture<?> stateTransfer(Collection<Byte> dataCenterIds) throws GridException {
        UUID id = UUID.randomUUID();

        Collection<UUID> dataNodes = new ArrayList<>();

        for (GridNode node : cctx.discovery().allNodes()) {
            if (CU.cacheNode(cctx.name(), node))
                dataNodes.add(node.id());
        }

        GridFutureAdapter<?> fut = new GridFutureAdapter<>(cctx.kernalContext());

        futs.put(id, fut);

        sysCache.putx(new GridDrStateTransferKey(id), new GridDrStateTransferInfo(new ArrayList<>(dataCenterIds)));
        sysCache.putx(new GridDrStateTransferResultKey(id),
            new GridDrStateTransferResultInfo(Collections.singletonList(cctx.localNodeId()), dataNodes, null));

        if (log.isDebugEnabled())
            log.debug("Started state transfer [id=" + id + ", dataCenterIds=" + dataCenterIds + ']');

        return fut;
    }

    /** Sends the local entries of a new state transfer, then takes the local node off its pending nodes. */
    void onStateTransferInfoChanged(final GridDrStateTransferKey key, @Nullable GridDrStateTransferInfo info) {
        if (info == null)
            return;

        String err = null;

        try {
            GridMarshaller marsh = cctx.gridConfig().getMarshaller();

            Collection<GridDrRawEntry<K, V>> entries = new ArrayList<>();

            for (K k : cctx.cache().keySet())
                entries.add(new GridDrRawEntry<>(k, marsh.marshal(k), cctx.cache().get(k)));

            mgr.fullStateTransferReplicate(info.dataCenterIds(), entries).get();
        }
        catch (GridException e) {
            err = "Failed to send entries [nodeId=" + cctx.localNodeId() + ", err=" + e.getMessage() + ']';
        }

        final String err0 = err;

        try {
            mgr.txOp(new CIX1<GridDrPauseInfo>() {
                @Override public void applyx(GridDrPauseInfo ignored) throws GridException {
                    updateResult(new GridDrStateTransferResultKey(key.id()), cctx.localNodeId(), err0);
                }
            }, false);
        }
        catch (GridException e) {
            U.error(log, "Failed to update state transfer result.", e);
        }
    }

    /**
     * Ends the transfer that the local node waits for when no node is pending or one failed, and removes
     * its records; runs in the DR worker's system cache transaction.
     *
     * @param key Key.
     * @param info Result.
     * @throws GridException If failed.
     */
    void onStateTransferResultChanged(GridDrStateTransferResultKey key, GridDrStateTransferResultInfo info)
        throws GridException {
        if (!info.listeners().contains(cctx.localNodeId()) || !info.pendingNodes().isEmpty() && info.error() == null)
            return;

        sysCache.remove(new GridDrStateTransferKey(key.id()));
        sysCache.remove(key);

        GridFutureAdapter<?> fut = futs.remove(key.id());

        if (fut != null) {
            if (info.error() != null)
                fut.onDone(new GridException(info.error()));
            else
                fut.onDone();
        }
    }

    /** Fails every state transfer; runs in the DR worker's system cache transaction. */
    void onReplicationPause(GridDrPauseInfo pauseInfo) throws GridException {
        for (GridDrStateTransferResultKey key : resPrj.keySet())
            updateResult(key, null, "Data center replication is paused: " + pauseInfo);
    }

    /** Fails the state transfers that wait for the node; runs in the DR worker's system cache transaction. */
    void onDataNodeLeft(long topVer, UUID nodeId) throws GridException {
        for (GridDrStateTransferResultKey key : resPrj.keySet())
            updateResult(key, nodeId, "Data node left before sending its entries: " + nodeId);
    }

    /** @return State transfers in progress. */
    Collection<GridDrStateTransferDescriptor> listStateTransfers() throws GridException {
        Collection<GridDrStateTransferDescriptor> res = new ArrayList<>();

        for (GridDrStateTransferKey key : infoPrj.keySet()) {
            GridDrStateTransferInfo info = infoPrj.get(key);

            if (info != null && resPrj.get(new GridDrStateTransferResultKey(key.id())) != null)
                res.add(new GridDrStateTransferDescriptor(key.id(), info.dataCenterIds()));
        }

        return res;
    }

    /** Takes a node off the result's pending nodes and sets the first error; in a system cache transaction. */
    private void updateResult(GridDrStateTransferResultKey key, @Nullable UUID nodeId, @Nullable String err)
        throws GridException {
        GridDrStateTransferResultInfo res = resPrj.get(key);

        if (res == null || nodeId != null && !res.pendingNodes().contains(nodeId))
            return;

        Collection<UUID> pending = new ArrayList<>(res.pendingNodes());

        pending.remove(nodeId);

        sysCache.putx(key, new GridDrStateTransferResultInfo(res.listeners(), pending,
            res.error() != null ? res.error() : err));
    }
}
