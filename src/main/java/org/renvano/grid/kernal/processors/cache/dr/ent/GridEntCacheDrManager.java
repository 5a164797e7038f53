/*
 * Runs data center replication for one cache on this node. It tracks which discovered nodes act as
 * sender hubs for the cache, keeps a cluster-wide pause state in a replicated system cache under
 * DR_GLOBAL_SYNC, and hands updates and full state transfers to two handler objects. Discovery
 * events and continuous-query callbacks on the system cache become tasks on a single DrWorker
 * thread, which runs each task inside a pessimistic system-cache transaction and then publishes
 * the resulting pause info; state transfer info changes go to a second worker. Replicate, pause,
 * resume and state transfer calls first block until the worker has loaded the hubs and the initial
 * pause state. start0 creates the objects, onKernalStart0 starts the query and both threads, and
 * onKernalStop0 blocks new transactions, stops the workers and fails queued tasks.
 */
package org.renvano.grid.kernal.processors.cache.dr.ent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.renvano.grid.GridException;
import org.renvano.grid.GridFuture;
import org.renvano.grid.GridInterruptedException;
import org.renvano.grid.GridNode;
import org.renvano.grid.GridTopologyException;
import org.renvano.grid.cache.GridCache;
import org.renvano.grid.cache.GridCacheConfiguration;
import org.renvano.grid.cache.GridCacheProjection;
import org.renvano.grid.cache.GridCacheTx;
import org.renvano.grid.cache.query.GridCacheContinuousQuery;
import org.renvano.grid.dr.cache.receiver.GridDrReceiverCacheConfiguration;
import org.renvano.grid.dr.cache.sender.GridDrPauseReason;
import org.renvano.grid.dr.cache.sender.GridDrSenderCacheConfiguration;
import org.renvano.grid.dr.cache.sender.GridDrStateTransferDescriptor;
import org.renvano.grid.dr.cache.sender.GridDrStatus;
import org.renvano.grid.events.GridDiscoveryEvent;
import org.renvano.grid.events.GridEvent;
import org.renvano.grid.kernal.managers.eventstorage.GridLocalEventListener;
import org.renvano.grid.kernal.processors.cache.GridCacheManagerAdapter;
import org.renvano.grid.kernal.processors.cache.GridCacheTxEx;
import org.renvano.grid.kernal.processors.cache.dr.GridCacheDrManager;
import org.renvano.grid.kernal.processors.dr.GridDrRawEntry;
import org.renvano.grid.kernal.processors.dr.GridDrType;
import org.renvano.grid.kernal.processors.dr.ent.GridDrSenderHubAttributes;
import org.renvano.grid.lang.GridBiTuple;
import org.renvano.grid.lang.GridInClosure;
import org.renvano.grid.thread.GridThread;
import org.renvano.grid.util.GridSpinBusyLock;
import org.renvano.grid.util.future.GridFinishedFuture;
import org.renvano.grid.util.future.GridFutureAdapter;
import org.renvano.grid.util.lang.GridTuple;
import org.renvano.grid.util.typedef.CIX1;
import org.renvano.grid.util.typedef.F;
import org.renvano.grid.util.typedef.P1;
import org.renvano.grid.util.typedef.P2;
import org.renvano.grid.util.typedef.internal.CU;
import org.renvano.grid.util.typedef.internal.U;
import org.renvano.grid.util.worker.GridWorker;
import org.jdk8.backport.ThreadLocalRandom8;
import org.jetbrains.annotations.Nullable;

import static org.renvano.grid.cache.GridCacheMode.REPLICATED;
import static org.renvano.grid.cache.GridCacheTxConcurrency.PESSIMISTIC;
import static org.renvano.grid.cache.GridCacheTxIsolation.REPEATABLE_READ;
import static org.renvano.grid.dr.hub.sender.GridDrSenderHubLoadBalancingMode.DR_RANDOM;
import static org.renvano.grid.dr.hub.sender.GridDrSenderHubLoadBalancingMode.DR_ROUND_ROBIN;
import static org.renvano.grid.events.GridEventType.EVT_NODE_FAILED;
import static org.renvano.grid.events.GridEventType.EVT_NODE_JOINED;
import static org.renvano.grid.events.GridEventType.EVT_NODE_LEFT;
import static org.renvano.grid.kernal.processors.dr.GridDrUtils.DR_GLOBAL_SYNC;

/**
 * Enterprise DR manager.
 */
public class GridEntCacheDrManager<K, V> extends GridCacheManagerAdapter<K, V>
    implements GridCacheDrManager<K, V> {
    /**
     * Sender configuration of this cache, set in start0 only when replication is enabled; nextHub
     * reads its load balancing mode.
     */
    private GridDrSenderCacheConfiguration cfg;

    /** System cache. */
    private GridCache<Object, Object> sysCache;

    /** Sender hub stop info manager. */
    private GridCacheProjection<GridDrSenderHubStopKey, GridDrSenderHubStopInfo> stopPrj;

    /** State transfer result manager. */
    private GridCacheProjection<GridDrStateTransferResultKey, GridDrStateTransferResultInfo> fstResPrj;

    /** System cache query. */
    private GridCacheContinuousQuery<Object, Object> sysCacheQry;

    /**
     * Handler that receives replicated entries, exchange and eviction callbacks and notices of
     * departed sender hubs; it exists only when replication is enabled.
     */
    private GridCacheDrHandler<K, V> drHnd;

    /**
     * Full state transfer handler; it is given the system cache in onKernalStart0 and is told of
     * pauses, departed data nodes and changed transfer info or results.
     */
    private GridDrStateTransferHandler<K, V> fstHnd;

    /**
     * Single worker that applies every change to the hub list and pause info in order; listeners
     * and callers on other threads submit tasks to it.
     */
    private volatile DrWorker worker;

    /** Whether data center replication is enabled for this cache. */
    private boolean enabled;

    /** Topology listener. */
    private final GridLocalEventListener discoLsnr = new DiscoveryListener();

    /**
     * Pause state last applied on this node, written only by the worker after a committed
     * transaction and read without locks; a null reason means replication is running, and null
     * before initialization counts as running.
     */
    private volatile GridDrPauseInfo pauseInfo;

    /**
     * Set once by onKernalStop0; from then on stopped() is true whatever the pause info says.
     */
    private volatile boolean stopping;

    /** Sender hubs. */
    private final CopyOnWriteArrayList<GridNode> sndHubs = new CopyOnWriteArrayList<>();

    /**
     * Random source used by nextHub in DR_RANDOM mode.
     */
    private final ThreadLocalRandom8 sndHubsRnd = ThreadLocalRandom8.current();

    /**
     * Round robin counter, incremented once per nextHub call in DR_ROUND_ROBIN mode.
     */
    private final AtomicLong sndHubIdx = new AtomicLong();

    /**
     * Its write lock is held while initializeSenderHubs fills the hub list from discovery.
     */
    private final ReadWriteLock sndHubLock = new ReentrantReadWriteLock();

    /**
     * Set by the worker after the initial hubs and pause state are in place, so
     * awaitSenderHubsInitialization can skip the future.
     */
    private volatile boolean sndHubInit;

    /**
     * Completed when initialization ends, with an error if it failed or the grid began stopping;
     * callers block on it until then.
     */
    private final GridFutureAdapter<?> sndHubInitFut = new GridFutureAdapter<>();

    /**
     * Attributes of one sender hub: the most recently added hub, or the last one left in the list
     * after a removal, and null when no hubs remain.
     */
    private volatile GridDrSenderHubAttributes sndHubAttrs;

    /**
     * txOp enters this lock; onKernalStop0 blocks it, after which no new system cache transaction
     * starts and txOp returns false.
     */
    private final GridSpinBusyLock busyLock = new GridSpinBusyLock();

    /**
     * Worker that feeds state transfer info changes from the system cache query to fstHnd.
     */
    private StateChangedWorker stateChangedWrk;

    /**
     * Callback for {@link GridCache} start routine.
     *
     * @throws GridException If failed.
     */
    @Override protected void start0() throws GridException {
        // The data center ID is only checked for range here.
        byte dataCenterId = cctx.gridConfig().getDataCenterId();

        assert dataCenterId >= 0;

        // Every other callback tests this flag; when it is false none of the fields below are
        // created and the counters report zero.
        enabled = cctx.isDrEnabled();

        if (enabled) {
            cfg = cctx.config().getDrSenderConfiguration();

            assert cfg != null;

            // Starts the entry filter and conflict resolver when configured; the list handed over
            // may hold nulls for the missing ones.
            U.startLifecycleAware(lifecycleAwares(cctx.config()));

            // Both workers are built here but their threads start only in onKernalStart0, so tasks
            // submitted earlier wait in their queues.
            worker = new DrWorker();

            stateChangedWrk = new StateChangedWorker();

            // Discovery events may arrive before the worker runs; their tasks simply queue until
            // it does.
            cctx.events().addListener(discoLsnr, EVT_NODE_JOINED, EVT_NODE_LEFT, EVT_NODE_FAILED);

            // Create handlers.
            drHnd = new GridCacheDrHandler<>(cctx, this);

            // Handlers are started in creation order; both receive this manager to call back into
            // it.
            drHnd.onStart();

            fstHnd = new GridDrStateTransferHandler<>(cctx, this);

            fstHnd.onStart();

            if (log.isDebugEnabled())
                log.debug("Started cache data center replication manager [cache=" + cctx.name() + ", configuration=" +
                    cfg + ']');
        }
    }

    /**
     * Callback for {@link GridCache} start routine.
     *
     * @throws GridException If failed.
     */
    @Override protected void onKernalStart0() throws GridException {
        if (enabled) {
            // The system cache name is derived from this cache's name; the cache must exist and be
            // replicated so every node reads and writes the same pause state.
            sysCache = cctx.kernalContext().cache().cache(CU.cacheNameForDrSystemCache(cctx.name()));

            if (sysCache == null)
                throw new GridException("Data center replication system cache is not configured for cache " + cctx.name());

            assert sysCache.configuration().getCacheMode() == REPLICATED;

            // The transfer handler gets the cache before the query below starts delivering
            // changes.
            fstHnd.onKernalStart(sysCache);

            // Start sender hub info manager.
            stopPrj = sysCache.projection(GridDrSenderHubStopKey.class, GridDrSenderHubStopInfo.class);

            // Start state transfer result manager.
            fstResPrj = sysCache.projection(GridDrStateTransferResultKey.class, GridDrStateTransferResultInfo.class);

            // Replication system cache query.
            sysCacheQry = sysCache.queries().createContinuousQuery();

            // Dispatches each changed entry by key type: transfer info goes to the state worker,
            // while results, hub stops and the global pause key become DR worker tasks. Returning
            // true keeps the query listening.
            sysCacheQry.callback(new P2<UUID, Collection<Map.Entry<Object, Object>>>() {
                @Override public boolean apply(UUID nodeId, Collection<Map.Entry<Object, Object>> entries) {
                    for (Map.Entry<Object, Object> e : entries) {
                        Object key = e.getKey();

                        if (key instanceof GridDrStateTransferKey)
                            stateChangedWrk.submit((GridDrStateTransferKey)key, (GridDrStateTransferInfo)e.getValue());
                        else if (key instanceof GridDrStateTransferResultKey)
                            worker.submit(new StateTransferResultTask((GridDrStateTransferResultKey)key));
                        else if (key instanceof GridDrSenderHubStopKey) {
                            // A removed stop entry arrives with a null value and is ignored.
                            GridDrSenderHubStopInfo stopInfo = (GridDrSenderHubStopInfo)e.getValue();

                            if (stopInfo != null) {
                                GridDrSenderHubStopKey stopKey = (GridDrSenderHubStopKey)key;

                                // A hub that published stop info is removed as if it left; if that
                                // empties the list, replication pauses with NO_SND_HUBS and the
                                // hub's error message, if any.
                                worker.submit(new SenderHubStopTask(Collections.singleton(stopKey.nodeId()),
                                    GridDrPauseReason.NO_SND_HUBS,
                                    stopInfo.error() != null ? stopInfo.error().getMessage() : null));
                            }
                        }
                        else {
                            // Any other key must be the global sync key holding the cluster pause
                            // info.
                            assert DR_GLOBAL_SYNC.equals(key) : key;

                            GridDrPauseInfo info = (GridDrPauseInfo)e.getValue();

                            assert info != null;

                            // Updates written by this node are skipped since its worker already
                            // applied them. A PauseTask carrying remote info changes nothing
                            // itself; it only checks whether this node has no hubs while
                            // replication runs.
                            if (!F.eq(cctx.localNodeId(), info.nodeId()))
                                worker.submit(new PauseTask(null, null, info));
                        }
                    }

                    return true;
                }
            });

            // The query is running before either worker thread starts.
            sysCacheQry.execute();

            // The worker first loads sender hubs and the pause state, then takes tasks from its
            // queue.
            new GridThread(worker).start();
            new GridThread(stateChangedWrk).start();
        }
    }

    /**
     * Callback for {@link GridCache} stop routine.
     *
     * @param cancel Cancel flag.
     */
    @Override protected void onKernalStop0(boolean cancel) {
        if (enabled) {
            // Set first so stopped() already holds for replicate calls made during the rest of
            // shutdown.
            stopping = true;

            cctx.events().removeListener(discoLsnr);

            try {
                if (sysCacheQry != null)
                    sysCacheQry.close();
            }
            catch (GridException e) {
                U.warn(log, "Failed to cancel system cache query.", e);
            }

            // Block processor to submit new updates.
            busyLock.block();

            fstHnd.onKernalStop(cancel);

            drHnd.onKernalStop(cancel);

            // Releases callers blocked in awaitSenderHubsInitialization with an error, so they
            // return false instead of waiting forever.
            if (!sndHubInitFut.isDone())
                sndHubInitFut.onDone(new GridException("Failed to initialize send hubs because grid is stopping."));

            // Cancel, then join: after the join the worker takes no more tasks, so the queue read
            // below holds exactly what was never run.
            U.cancel(Arrays.asList(worker, stateChangedWrk));
            U.join(Arrays.asList(worker, stateChangedWrk), log);

            // Fails the leftover tasks so callers waiting on their futures, such as pause, resume
            // and state transfer, are released.
            for (DrTask task : worker.tasks)
                task.onError(new GridException("Failed to perform DR task because grid is stopping."));

            if (log.isDebugEnabled())
                log.debug("Stopped cache replication manager.");
        }
    }

    /**
     * Callback for {@link GridCache} stop routine.
     *
     * @param cancel Cancel flag.
     */
    @Override protected void stop0(boolean cancel) {
        // Stops the same entry filter and conflict resolver that start0 started.
        if (enabled)
            U.stopLifecycleAware(log, lifecycleAwares(cctx.config()));
    }

    /**
     * @param entry Entry.
     * @param drType Type.
     */
    @Override public void replicate(GridDrRawEntry<K, V> entry, GridDrType drType) {
        assert enabled;

        // Blocks until the initial state is known; the entry is dropped if initialization failed
        // or the grid is stopping.
        if (!awaitSenderHubsInitialization())
            return;

        // Entries are also dropped while replication is paused or stopping.
        if (!stopped())
            drHnd.onReplicate(entry, drType);
    }

    /** {@inheritDoc} */
    @Override public GridFuture<?> stateTransfer(Collection<Byte> dataCenterIds) {
        if (!enabled)
            return new GridFinishedFuture<>(cctx.kernalContext(),
                new GridException("Failed to initiate state transfer because data center replication is disabled in " +
                    "cache: " + cctx.name()));

        if (!awaitSenderHubsInitialization()) {
            return new GridFinishedFuture<>(cctx.kernalContext(),
                new GridException("Failed to initiate state transfer because grid is stopping."));
        }

        // The outer future resolves to the task's inner future: the task's onDone passes innerFut
        // after commit, and onError fails the outer future.
        GridFutureAdapter<GridFutureAdapter<?>> fut = new GridFutureAdapter<>();

        worker.submit(new StateTransferTask(fut, dataCenterIds));

        try {
            // Waits only until the worker has run the task; the returned inner future completes
            // when the transfer itself ends or fails.
            return fut.get();
        }
        catch (GridException ignored) {
            // Any failure of the outer future, including an error thrown while the task ran,
            // surfaces here as this unchecked exception.
            throw new IllegalStateException("Failed to initiate state transfer because Grid is stopping.");
        }
    }

    /** {@inheritDoc} */
    @Override public Collection<GridDrStateTransferDescriptor> listStateTransfers() throws GridException {
        return fstHnd.listStateTransfers();
    }

    /** {@inheritDoc} */
    @Override public void pause() throws GridException {
        userStateChange(true);
    }

    /** {@inheritDoc} */
    @Override public void resume() throws GridException {
        userStateChange(false);
    }

    /** {@inheritDoc} */
    @Override public GridDrStatus drPauseState() {
        // Its result is ignored, so on failed initialization the null pauseInfo yields NOT_PAUSED
        // below.
        awaitSenderHubsInitialization();

        GridDrPauseInfo pauseInfo0 = pauseInfo;

        // A missing info and an info with a null reason both map to NOT_PAUSED.
        return pauseInfo0 != null && pauseInfo0.reason() != null ?
            new GridDrStatus(pauseInfo0.reason(), pauseInfo0.error()) : GridDrStatus.NOT_PAUSED;
    }

    /** {@inheritDoc} */
    @Override public void beforeExchange(long topVer, boolean left) throws GridException {
        assert cctx.isDrEnabled();

        // Wait for all local transactions on previous topology to finish.
        for (GridCacheTxEx<K, V> tx : cctx.tm().<K, V>txs()) {
            // Checked on every iteration so a pause or stop ends the waiting early.
            if (stopped())
                return;

            if (tx.local() && tx.topologyVersion() > 0 && tx.topologyVersion() < topVer)
                tx.finishFuture().get();
        }

        // The handler is told whether replication is stopped at this moment.
        drHnd.onBeforeExchange(topVer, left, stopped());
    }

    /** {@inheritDoc} */
    @Override public void partitionEvicted(int part) {
        assert cctx.isDrEnabled();
        assert part >= 0;

        // Eviction notices are ignored while paused or stopping.
        if (!stopped())
            drHnd.onPartitionEvicted(part);
    }

    /**
     * @param paused Pause flag.
     * @throws GridException If failed.
     */
    private void userStateChange(boolean paused) throws GridException {
        if (!enabled)
            throw new GridException("Failed to initiate state transfer because data center replication is disabled " +
                "in cache: " + cctx.name());

        if (!awaitSenderHubsInitialization())
            throw new GridException("Failed to change pause/resume DR because grid is stopping.");

        // Pause uses USER_REQUEST; resume passes a null reason, which pauseReplication treats as
        // resuming.
        PauseTask task = new PauseTask(paused ? GridDrPauseReason.USER_REQUEST : null, null, null);

        worker.submit(task);

        // Blocks until the worker has run the task; its failure, such as resuming with no sender
        // hubs, is thrown here.
        task.fut.get();
    }

    /**
     * @param errs Errors
     */
    void onBatchFailed(Map<UUID, Throwable> errs) {
        assert !F.isEmpty(errs);

        // Queues a BATCH_FAILED pause; if replication is already paused for any reason,
        // pauseReplication keeps the old state.
        worker.submit(new PauseTask(GridDrPauseReason.BATCH_FAILED,
            "All available sender hubs failed to process data center replication batch.", null));
    }

    /**
     * @param dataCenterIds Data center IDs.
     * @param entries Entries.
     * @return Future.
     * @throws GridException If failed.
     */
    GridFuture<GridCacheDrResultType> fullStateTransferReplicate(Collection<Byte> dataCenterIds,
        Collection<GridDrRawEntry<K, V>> entries) throws GridException {
        // Its result is ignored; stopped() below decides whether the entries are sent.
        awaitSenderHubsInitialization();

        if (stopped()) {
            if (log.isDebugEnabled())
                log.debug("Data center replication is paused, ignoring full state transfer [cache=" + cctx.name() + ']');

            // While paused or stopping, returns an already finished future with no result and
            // sends nothing.
            return new GridFinishedFuture<>(cctx.kernalContext());
        }

        return drHnd.fullStateTransferReplicate(dataCenterIds, entries);
    }

    /**
     * @param oldPauseInfo Old pause info
     * @param reason Reason. If {@code null}, then replication is resumed.
     * @param errMsg Error message.
     * @return New pause info.
     * @throws GridException If failed.
     */
    private GridDrPauseInfo pauseReplication(@Nullable GridDrPauseInfo oldPauseInfo,
        @Nullable GridDrPauseReason reason, @Nullable String errMsg) throws GridException {
        // Writes a new info only when none exists yet or when the reason crosses between null and
        // non-null. Example: old USER_REQUEST and new NO_SND_HUBS keeps the old info, so the first
        // pause reason stays until a resume; resuming while running writes nothing.
        boolean save = oldPauseInfo == null;

        if (!save) {
            GridDrPauseReason oldReason = oldPauseInfo.reason();

            save = oldReason == null && reason != null ||
                oldReason != null && reason == null;
        }

        if (save) {
            GridDrPauseInfo newPauseInfo = new GridDrPauseInfo(cctx.localNodeId(), reason, errMsg);

            // Every caller in this class runs inside txOp, so this put commits with the caller's
            // transaction; other nodes see it through their continuous query.
            sysCache.putx(DR_GLOBAL_SYNC, newPauseInfo);

            if (reason != null) {
                // The transfer handler learns of a pause as soon as the new info is written.
                fstHnd.onReplicationPause(newPauseInfo);

                if (log.isDebugEnabled())
                    log.debug("Data center replication is paused [cache=" + cctx.name() + ", info=" + newPauseInfo + ']');
            }
            else {
                // Thrown out of the transaction before commit is reached, so the resumed info is
                // not committed and the caller's task fails.
                if (sndHubs.isEmpty())
                    throw new GridException("Failed to resume replication because there are no sender hubs available.");

                if (log.isDebugEnabled())
                    log.debug("Data center replication is resumed [cache=" + cctx.name() + ']');
            }

            return newPauseInfo;
        }

        // Unchanged info is returned as is, so the worker sees no change and leaves metrics alone.
        return oldPauseInfo;
    }

    /**
     * @param clo Closure.
     * @param globalSync Global sync flag.
     * @return Success flag.
     * @throws GridException If failed.
     */
    boolean txOp(final CIX1<GridDrPauseInfo> clo, boolean globalSync) throws GridException {
        // Returns false without running the closure once onKernalStop0 has blocked the lock.
        if (busyLock.enterBusy()) {
            try {
                // A topology exception repeats the whole transaction, including the closure, which
                // can therefore run more than once; any other exception leaves the method.
                while (true) {
                    try {
                        try (GridCacheTx tx = sysCache.txStart(PESSIMISTIC, REPEATABLE_READ)) {
                            // With PESSIMISTIC and REPEATABLE_READ the get locks the global sync
                            // key for the transaction, so workers on different nodes update the
                            // pause state one at a time.
                            GridDrPauseInfo info = globalSync ?
                                (GridDrPauseInfo)sysCache.get(DR_GLOBAL_SYNC) : null;

                            clo.applyx(info);

                            // The closure's writes become visible only on commit; leaving the
                            // block without it, through an exception, commits nothing.
                            tx.commit();
                        }

                        return true;
                    }
                    catch (GridTopologyException e) {
                        U.warn(log, "Failed to execute transaction on system cache, will repeat: " + e);
                    }
                }
            }
            finally {
                busyLock.leaveBusy();
            }
        }

        return false;
    }

    /**
     * @param ccfg Cache configuration.
     * @return Objects which should be started/stopped with cache.
     */
    private Iterable<Object> lifecycleAwares(GridCacheConfiguration ccfg) {
        GridDrSenderCacheConfiguration sndCfg = ccfg.getDrSenderConfiguration();
        GridDrReceiverCacheConfiguration rcvCfg = ccfg.getDrReceiverConfiguration();

        // Missing configurations contribute null entries to the list.
        return F.asList(
            sndCfg != null ? sndCfg.getEntryFilter() : null,
            rcvCfg != null ? rcvCfg.getConflictResolver() : null
        );
    }

    /** {@inheritDoc} */
    @Override public int queuedKeysCount() {
        // These counters return zero when replication is disabled, since drHnd is then never
        // created.
        return enabled ? drHnd.queuedKeysCount() : 0;
    }

    /** {@inheritDoc} */
    @Override public int backupQueueSize() {
        return enabled ? drHnd.backupQueueSize() : 0;
    }

    /** {@inheritDoc} */
    @Override public int batchWaitingSendCount() {
        return enabled ? drHnd.batchWaitingSendCount() : 0;
    }

    /** {@inheritDoc} */
    @Override public int batchWaitingAcknowledgeCount() {
        return enabled ? drHnd.batchWaitingAcknowledgeCount() : 0;
    }

    /** {@inheritDoc} */
    @Override public int senderHubsCount() {
        // Safe-to-call list size; reflects hubs added or removed by the worker so far, and zero
        // before initialization.
        return sndHubs.size();
    }

    /**
     * @return {@code True} if replication has no sender hubs.
     */
    private boolean initializeSenderHubs() {
        boolean empty = true;

        // Runs inside the worker's first transaction, before sndHubInit is set.
        sndHubLock.writeLock().lock();

        try {
            assert !sndHubInit;

            for (GridNode node : cctx.discovery().allNodes()) {
                if (isSenderHub(node)) {
                    sndHubs.add(node);

                    // With several hubs, the attributes end up from the last matching node in
                    // discovery order.
                    sndHubAttrs = node.attribute("org.renvano.replication.snd.hub");

                    empty = false;
                }
            }
        }
        finally {
            sndHubLock.writeLock().unlock();
        }

        // True when discovery shows no sender hub for this cache.
        return empty;
    }

    /**
     * @return {@code True} if succeeded.
     */
    private boolean awaitSenderHubsInitialization() {
        // After initialization the flag gives a fast path; before it, every caller blocks on the
        // future.
        if (!sndHubInit) {
            try {
                sndHubInitFut.get();
            }
            catch (GridException e) {
                U.error(log, "Failed to wait for sender hubs initialization.", e);

                // False when initialization failed or the grid is stopping.
                return false;
            }
        }

        return true;
    }

    /**
     * @param sndHub Sender hub node.
     */
    private void addHub(GridNode sndHub) {
        // A node already in the list is ignored and the attributes stay as they were.
        if (sndHubs.addIfAbsent(sndHub))
            sndHubAttrs = sndHub.attribute("org.renvano.replication.snd.hub");
    }

    /**
     * @param nodeId Node ID.
     * @return {@code True} if there are no more sender hubs.
     */
    private boolean removeHub(UUID nodeId) {
        GridNode rmv = null;

        // Linear search by node ID; an unknown ID leaves the list and attributes untouched and
        // returns false.
        for (GridNode sndHub : sndHubs) {
            if (sndHub.id().equals(nodeId)) {
                rmv = sndHub;

                break;
            }
        }

        if (rmv != null) {
            sndHubs.remove(rmv);

            if (sndHubs.isEmpty()) {
                sndHubAttrs = null;

                return true;
            }
            else {
                // The attributes switch to the last hub remaining in the list.
                GridNode lastSndHub = sndHubs.get(sndHubs.size() - 1);

                sndHubAttrs = lastSndHub.attribute("org.renvano.replication.snd.hub");

                assert sndHubAttrs != null;
            }
        }

        return false;
    }

    /**
     * @param failedHubs Failed hubs.
     * @return Sender hub node.
     */
    @Nullable GridNode nextHub(Collection<UUID> failedHubs) {
        if (!awaitSenderHubsInitialization())
            return null;

        // A snapshot copy keeps the size and index stable even if the worker changes the hub list
        // meanwhile.
        List<GridNode> sndHubs0 = new ArrayList<>(sndHubs);

        // Hubs that already failed for this batch are excluded; if that leaves none, null is
        // returned.
        sndHubs0 = F.isEmpty(failedHubs) ? sndHubs0 :
            F.filterList(sndHubs0, false, new P1<GridNode>() {
                @Override public boolean apply(GridNode node) {
                    return !failedHubs.contains(node.id());
                }
            });

        if (sndHubs0.isEmpty())
            return null;

        assert cfg.getSenderHubLoadBalancingMode() != null;

        int idx;

        if (cfg.getSenderHubLoadBalancingMode() == DR_RANDOM)
            idx = sndHubsRnd.nextInt(sndHubs0.size());
        else {
            assert cfg.getSenderHubLoadBalancingMode() == DR_ROUND_ROBIN;

            // The mask keeps the value non-negative after the counter wraps. Example: counter 7
            // with 3 hubs gives 7 % 3 = 1, the second hub; at Long.MIN_VALUE the mask gives 0, the
            // first hub.
            idx = (int)((sndHubIdx.incrementAndGet() & Long.MAX_VALUE) % sndHubs0.size());
        }

        return sndHubs0.get(idx);
    }

    /**
     * @param node Node.
     * @return {@code True} if node is a sender hub.
     */
    boolean isSenderHub(GridNode node) {
        // Nodes without the sender hub attribute are never hubs.
        GridDrSenderHubAttributes attr = node.attribute("org.renvano.replication.snd.hub");

        return isSenderHubAttribute(attr);
    }

    /**
     * @param attr Attributes.
     * @return {@code True} if the attributes name a sender hub for this cache.
     */
    private boolean isSenderHubAttribute(@Nullable GridDrSenderHubAttributes attr) {
        if (attr != null) {
            assert attr.cacheNames() != null;

            for (String cacheName : attr.cacheNames()) {
                // A node counts as a hub for this cache when any name in its attribute list equals
                // the masked name of this cache.
                if (F.eq(CU.mask(cctx.name()), cacheName))
                    return true;
            }
        }

        return false;
    }

    /**
     * @return {@code True} if replication is stopped.
     */
    boolean stopped() {
        // True while stopping or while the current pause info carries a reason.
        return stopping || pauseInfo != null && pauseInfo.reason() != null;
    }

    /**
     * @return Sender hub attributes.
     */
    GridDrSenderHubAttributes sendHubAttributes() {
        return sndHubAttrs;
    }

    /** Discovery listener. */
    private class DiscoveryListener implements GridLocalEventListener {
        /** {@inheritDoc} */
        @Override public void onEvent(GridEvent evt) {
            // The cast holds because the listener is registered only for join, leave and failure
            // events.
            GridDiscoveryEvent evt0 = (GridDiscoveryEvent)evt;

            switch (evt0.type()) {
                case EVT_NODE_FAILED:
                case EVT_NODE_LEFT:
                    // The departed node object taken from the event.
                    GridNode shadow = evt0.eventNode();

                    boolean cacheNode = CU.cacheNode(cctx.name(), shadow);

                    boolean sndHubNode = isSenderHub(shadow);

                    // Nodes that neither hold this cache nor act as hubs are ignored.
                    if (cacheNode || sndHubNode)
                        worker.submit(new NodeLeaveTask(evt0.topologyVersion(), shadow.id(), cacheNode, sndHubNode));

                    break;

                default:
                    assert evt0.type() == EVT_NODE_JOINED;

                    // The joined node is looked up again in discovery; null means it has already
                    // gone, so it is skipped.
                    GridNode node = cctx.discovery().node(evt0.eventNode().id());

                    if (node == null)
                        return;

                    if (isSenderHub(node))
                        worker.submit(new SenderHubStartTask(node));
            }
        }
    }

    /** Worker passing state transfer info changes to the state transfer handler. */
    private class StateChangedWorker extends GridWorker {
        /**
         * Unbounded queue of key and info pairs; the info may be null.
         */
        private final BlockingQueue<GridBiTuple<GridDrStateTransferKey, GridDrStateTransferInfo>> queue =
            new LinkedBlockingDeque<>();

        private StateChangedWorker() {
            super(cctx.gridName(), "dr-state-changed-worker", log);
        }

        /** {@inheritDoc} */
        @Override protected void body() throws InterruptedException, GridInterruptedException {
            // The one-second poll timeout lets the loop see cancellation at least once a second.
            while (!isCancelled()) {
                GridBiTuple<GridDrStateTransferKey, GridDrStateTransferInfo> t =
                    queue.poll(1000, TimeUnit.MILLISECONDS);

                if (t != null)
                    fstHnd.onStateTransferInfoChanged(t.get1(), t.get2());
            }
        }

        /**
         * @param key Key.
         * @param info New info value.
         */
        private void submit(GridDrStateTransferKey key, @Nullable GridDrStateTransferInfo info) {
            assert key != null;

            queue.add(F.t(key, info));
        }
    }

    /** Worker running DR tasks one by one, each in a system cache transaction. */
    private class DrWorker extends GridWorker {
        /**
         * Unbounded task queue; onKernalStop0 also reads it to fail tasks that never ran.
         */
        private final BlockingQueue<DrTask> tasks = new LinkedBlockingDeque<>();

        private DrWorker() {
            super(cctx.gridName(), "dr-node-leave-worker", log);
        }

        /** {@inheritDoc} */
        @Override protected void body() throws InterruptedException, GridInterruptedException {
            // Initialize DR pause info.
            try {
                // A holder is needed because the anonymous closure cannot assign a local variable.
                final GridTuple<GridDrPauseInfo> newPauseInfo = F.t(null);

                boolean res = txOp(new CIX1<GridDrPauseInfo>() {
                    @Override public void applyx(GridDrPauseInfo oldPauseInfo) throws GridException {
                        // The hub list is filled inside the same transaction that reads the stored
                        // pause info.
                        boolean noSndHubs = initializeSenderHubs();

                        // No hubs pauses with NO_SND_HUBS; hubs with no stored info writes a
                        // running state; otherwise the stored cluster state is kept, so an earlier
                        // user pause on another node still holds here.
                        newPauseInfo.set(noSndHubs ?
                            pauseReplication(oldPauseInfo, GridDrPauseReason.NO_SND_HUBS, null) :
                            oldPauseInfo == null ? pauseReplication(null, null, null) : oldPauseInfo);
                    }
                }, true);

                // False means the grid began stopping; onKernalStop0 completes the future with an
                // error.
                if (!res)
                    return;

                pauseInfo = newPauseInfo.get();

                assert pauseInfo != null;

                // Waiters are released before sndHubInit is set; either way they proceed only
                // after pauseInfo is assigned.
                sndHubInitFut.onDone();

                cctx.cache().metrics0().onPauseStateChanged(pauseInfo.reason(), pauseInfo.error());

                sndHubInit = true;
            }
            catch (Throwable e) {
                U.error(log, "Failed to initialize data center replication state.", e);

                // Waiters get the failure, so awaitSenderHubsInitialization returns false, and the
                // worker exits without processing any task.
                sndHubInitFut.onDone(e);

                return;
            }

            while (!isCancelled()) {
                // The one-second poll timeout lets the loop see cancellation at least once a
                // second.
                final DrTask task = tasks.poll(1000, TimeUnit.MILLISECONDS);

                if (task != null) {
                    try {
                        final GridTuple<GridDrPauseInfo> newPauseInfo = F.t(null);

                        boolean res = txOp(new CIX1<GridDrPauseInfo>() {
                            @Override public void applyx(GridDrPauseInfo pauseInfo) throws GridException {
                                // Each task receives the pause info read inside its own
                                // transaction and returns the info to keep.
                                newPauseInfo.set(task.run(pauseInfo));
                            }
                        }, true);

                        if (res) {
                            GridDrPauseInfo newInfo = newPauseInfo.get();

                            // Metrics are updated only when the returned info differs from the
                            // current one.
                            if (!F.eq(pauseInfo, newInfo)) {
                                pauseInfo = newInfo;

                                if (newInfo != null)
                                    cctx.cache().metrics0().onPauseStateChanged(newInfo.reason(), newInfo.error());
                                else
                                    cctx.cache().metrics0().onPauseStateChanged(null, null);
                            }

                            // A task is completed only after its transaction committed.
                            task.onDone();
                        }
                        else {
                            // The task has left the queue, so it is failed here and not by stop.
                            task.onError(new GridException("Failed to perform DR task because grid is stopping."));

                            return;
                        }
                    }
                    catch (Throwable e) {
                        U.error(log, "An exception occurred during DR task processing.", e);

                        // An exception fails only this task; the worker keeps taking the next
                        // ones.
                        task.onError(e);
                    }
                }
            }
        }

        /**
         * @param task Task.
         */
        private void submit(DrTask task) {
            tasks.add(task);
        }
    }

    /** Task executed by the DR worker. */
    private abstract static class DrTask {
        /**
         * @param oldPauseInfo Old pause info.
         * @return New pause info.
         * @throws GridException If failed.
         */
        @Nullable public abstract GridDrPauseInfo run(@Nullable GridDrPauseInfo oldPauseInfo) throws GridException;

        /**
         * Called by the worker after the task's transaction committed.
         */
        public void onDone() {
            // No-op.
        }

        /**
         * @param err Error.
         */
        public void onError(Throwable err) {
            // No-op.
        }
    }

    /** Task pausing or resuming replication. */
    private class PauseTask extends DrTask {
        /**
         * A null reason means resume.
         */
        private final GridDrPauseReason reason;

        private final String errMsg;

        /**
         * Pause info written by another node; when set, the task only checks this node's hubs and
         * changes nothing.
         */
        private final GridDrPauseInfo rmtPauseInfo;

        /**
         * Completed by onDone or onError; userStateChange blocks on it.
         */
        private final GridFutureAdapter<?> fut = new GridFutureAdapter<>(cctx.kernalContext());

        /**
         * @param reason Reason.
         * @param errMsg Error message.
         * @param rmtPauseInfo Remote pause info.
         */
        private PauseTask(@Nullable GridDrPauseReason reason, @Nullable String errMsg,
            @Nullable GridDrPauseInfo rmtPauseInfo) {
            this.reason = reason;
            this.errMsg = errMsg;
            this.rmtPauseInfo = rmtPauseInfo;
        }

        /**
         * @param oldPauseInfo Pause info.
         * @return Pause info.
         */
        @Nullable @Override public GridDrPauseInfo run(@Nullable GridDrPauseInfo oldPauseInfo) throws GridException {
            // Local requests go through pauseReplication, so a request that does not cross between
            // paused and running leaves the state as it was.
            if (rmtPauseInfo == null)
                return pauseReplication(oldPauseInfo, reason, errMsg);
            else {
                assert oldPauseInfo != null;

                // If another node's info says running but this node has no hubs, a local
                // NO_SND_HUBS pause is queued to run later as its own task and transaction.
                if (oldPauseInfo.reason() == null && sndHubs.isEmpty())
                    worker.submit(new PauseTask(GridDrPauseReason.NO_SND_HUBS, null, null));

                return oldPauseInfo;
            }
        }

        /** {@inheritDoc} */
        @Override public void onDone() {
            fut.onDone();
        }

        /** {@inheritDoc} */
        @Override public void onError(Throwable err) {
            fut.onDone(err);
        }
    }

    /** Task initiating state transfer. */
    private class StateTransferTask extends DrTask {
        /**
         * Outer future handed back to stateTransfer; it receives innerFut once the task commits.
         */
        private final GridFutureAdapter<GridFutureAdapter<?>> fut;

        /**
         * Completes when the transfer ends, or fails at once when replication is paused.
         */
        private final GridFutureAdapter<?> innerFut = new GridFutureAdapter<>(cctx.kernalContext());

        private final Collection<Byte> dataCenterIds;

        /**
         * @param fut Future.
         * @param dataCenterIds Data center IDs.
         */
        private StateTransferTask(GridFutureAdapter<GridFutureAdapter<?>> fut, Collection<Byte> dataCenterIds) {
            this.fut = fut;
            this.dataCenterIds = dataCenterIds;
        }

        /**
         * @param oldPauseInfo Pause info.
         * @return Pause info.
         * @throws GridException If failed.
         */
        @Nullable @Override public GridDrPauseInfo run(@Nullable GridDrPauseInfo oldPauseInfo) throws GridException {
            assert oldPauseInfo != null;

            // A paused state fails only the inner future; the task still succeeds, so the caller
            // gets a failed inner future rather than an exception.
            if (oldPauseInfo.reason() != null) {
                innerFut.onDone(new GridException("Failed to initiate state transfer because data center " +
                    "replication is paused: " + oldPauseInfo));
            }
            else {
                // The listener completes innerFut with the transfer's outcome.
                fstHnd.stateTransfer(dataCenterIds).listenAsync(new GridInClosure<GridFuture<?>>() {
                    @Override public void apply(GridFuture<?> transferFut) {
                        try {
                            transferFut.get();

                            innerFut.onDone();
                        }
                        catch (GridException e) {
                            innerFut.onDone(e);
                        }
                    }
                });
            }

            // The pause state is never changed by this task.
            return oldPauseInfo;
        }

        /** {@inheritDoc} */
        @Override public void onDone() {
            // Called after commit; the caller then waits on innerFut for the transfer itself.
            fut.onDone(innerFut);
        }

        /** {@inheritDoc} */
        @Override public void onError(@Nullable Throwable err) {
            // The worker's error fails the outer future, which stateTransfer turns into an
            // IllegalStateException.
            fut.onDone(err);
        }
    }

    /** Task handling a changed state transfer result. */
    private class StateTransferResultTask extends DrTask {
        private final GridDrStateTransferResultKey key;

        /**
         * @param key Key.
         */
        private StateTransferResultTask(GridDrStateTransferResultKey key) {
            this.key = key;
        }

        /**
         * @param oldPauseInfo Pause info.
         * @return Pause info.
         * @throws GridException If failed.
         */
        @Nullable @Override public GridDrPauseInfo run(@Nullable GridDrPauseInfo oldPauseInfo) throws GridException {
            // The callback passes only the key, so the current value is read inside the
            // transaction; a null value, such as after removal, is ignored.
            Object info = sysCache.get(key);

            if (info != null)
                fstHnd.onStateTransferResultChanged(key, (GridDrStateTransferResultInfo)info);

            return oldPauseInfo;
        }
    }

    /** Task handling a node leaving the topology. */
    private class NodeLeaveTask extends DrTask {
        private final long topVer;

        private final UUID nodeId;

        private final boolean dataNode;

        private final boolean sndHubNode;

        /**
         * @param topVer Topology version.
         * @param nodeId Node id.
         * @param dataNode Data node flag.
         * @param sndHubNode Sender hub node flag.
         */
        private NodeLeaveTask(long topVer, UUID nodeId, boolean dataNode, boolean sndHubNode) {
            this.topVer = topVer;
            this.nodeId = nodeId;
            this.dataNode = dataNode;
            this.sndHubNode = sndHubNode;
        }

        /**
         * @param oldPauseInfo Pause info.
         * @return Pause info.
         * @throws GridException If failed.
         */
        @Nullable @Override public GridDrPauseInfo run(@Nullable GridDrPauseInfo oldPauseInfo) throws GridException {
            assert oldPauseInfo != null;

            boolean noHubs = false;

            if (sndHubNode) {
                // True when the departed hub was the last one.
                noHubs = removeHub(nodeId);

                // The handler is told of the departed hub whether or not hubs remain.
                drHnd.onSenderHubsLeave(Collections.singleton(nodeId));
            }

            // Only the oldest node of that topology version does the cleanup below, so one node
            // removes stale entries for the cluster.
            if (F.eq(cctx.localNode(), CU.oldest(cctx, topVer))) {
                // Remove sender hubs stop info for all failed nodes.
                Collection<GridDrSenderHubStopKey> stopKeys = new HashSet<>();

                for (GridDrSenderHubStopKey stopKey : stopPrj.keySet()) {
                    // Entries of live nodes are kept, except the entry of the node now leaving,
                    // which is removed even if discovery still reports it alive.
                    if (cctx.discovery().alive(stopKey.nodeId()) && !F.eq(nodeId, stopKey.nodeId()))
                        continue;

                    stopKeys.add(stopKey);
                }

                stopPrj.removeAll(stopKeys);

                // Remove state transfer results for all failed state transfer listeners.
                Collection<GridDrStateTransferResultKey> resKeys = new HashSet<>();

                for (GridDrStateTransferResultKey resKey : fstResPrj.keySet()) {
                    GridDrStateTransferResultInfo resInfo = fstResPrj.get(resKey);

                    // A result is orphaned when none of its listeners is alive; an empty listener
                    // list also counts as orphaned.
                    boolean orphan = true;

                    for (UUID nodeId : resInfo.listeners()) {
                        if (cctx.discovery().alive(nodeId)) {
                            orphan = false;

                            break;
                        }
                    }

                    if (orphan)
                        resKeys.add(resKey);
                }

                fstResPrj.removeAll(resKeys);
            }

            // When the last hub has gone, the task pauses and returns here, so the data node
            // notice below is skipped in that case.
            if (noHubs)
                return pauseReplication(oldPauseInfo, GridDrPauseReason.NO_SND_HUBS, null);

            // The transfer handler learns which data node left at which topology version.
            if (dataNode)
                fstHnd.onDataNodeLeft(topVer, this.nodeId);

            return oldPauseInfo;
        }
    }

    /** Task registering a started sender hub. */
    private class SenderHubStartTask extends DrTask {
        private final GridNode sndHubNode;

        /**
         * @param sndHubNode Sender hub node.
         */
        private SenderHubStartTask(GridNode sndHubNode) {
            this.sndHubNode = sndHubNode;
        }

        /**
         * @param oldPauseInfo Pause info.
         * @return Pause info.
         */
        @Nullable @Override public GridDrPauseInfo run(@Nullable GridDrPauseInfo oldPauseInfo) {
            assert oldPauseInfo != null;

            // A hub joining does not resume a paused replication; resuming takes an explicit
            // resume call.
            addHub(sndHubNode);

            return oldPauseInfo;
        }
    }

    /** Task handling stopped sender hubs. */
    private class SenderHubStopTask extends DrTask {
        private final Collection<UUID> sndHubIds;

        private final GridDrPauseReason reason;

        private final String errMsg;

        /**
         * @param sndHubIds Sender hub IDs.
         * @param reason Reason.
         * @param errMsg Error message.
         */
        private SenderHubStopTask(Collection<UUID> sndHubIds, GridDrPauseReason reason, @Nullable String errMsg) {
            this.sndHubIds = sndHubIds;
            this.reason = reason;
            this.errMsg = errMsg;
        }

        /**
         * @param oldPauseInfo Pause info.
         * @return Pause info.
         * @throws GridException If failed.
         */
        @Nullable @Override public GridDrPauseInfo run(@Nullable GridDrPauseInfo oldPauseInfo) throws GridException {
            assert oldPauseInfo != null;

            boolean noHubs = false;

            for (UUID sndHubId : sndHubIds) {
                // Every ID is processed; noHubs is set if any removal empties the list.
                if (removeHub(sndHubId))
                    noHubs = true;
            }

            // The handler receives all given IDs, including ones that were not in the list.
            drHnd.onSenderHubsLeave(sndHubIds);

            // Pauses with the given reason and message only when no hubs remain; otherwise the
            // state is kept.
            return noHubs ? pauseReplication(oldPauseInfo, reason, errMsg) : oldPauseInfo;
        }
    }
}
