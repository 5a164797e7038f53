/*
 * Receives replication traffic from remote sender hubs on a TCP NIO server and loads the carried
 * cache entries into local caches. onKernalStart registers the MBean and tries to bind the server;
 * if the bind fails, a Binder worker retries every REBIND_FREQ ms. Inbound byte arrays pass
 * through the server's filters to NioListener, which unmarshals them and dispatches handshake,
 * batch and ping requests. Batch entries go to a per-cache data loader, and an acknowledgement
 * follows when the load future completes, if the session asked for one. A read-write lock guards
 * the stopped flag: message handling, ack callbacks and rebinding hold the read lock, while start
 * and stop take the write lock.
 */
package org.renvano.grid.kernal.processors.dr.ent;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.JMException;
import javax.management.ObjectName;

import org.renvano.grid.GridException;
import org.renvano.grid.GridFuture;
import org.renvano.grid.GridInterruptedException;
import org.renvano.grid.dataload.GridDataLoader;
import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubConfiguration;
import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubInMetrics;
import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubMBean;
import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubOutMetrics;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.processors.dr.GridDrDataLoadCacheUpdater;
import org.renvano.grid.kernal.processors.dr.GridDrRawEntry;
import org.renvano.grid.kernal.processors.dr.GridDrUtils;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalBatchRequest;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalBatchResponse;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalHandshakeRequest;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalHandshakeResponse;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalPingRequest;
import org.renvano.grid.lang.GridInClosure;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.marshaller.GridMarshaller;
import org.renvano.grid.spi.GridPortProtocol;
import org.renvano.grid.thread.GridThread;
import org.renvano.grid.thread.GridThreadFactory;
import org.renvano.grid.util.nio.GridBufferedParser;
import org.renvano.grid.util.nio.GridConnectionBytesVerifyFilter;
import org.renvano.grid.util.nio.GridNioAsyncNotifyFilter;
import org.renvano.grid.util.nio.GridNioCodecFilter;
import org.renvano.grid.util.nio.GridNioFilter;
import org.renvano.grid.util.nio.GridNioMessageTracker;
import org.renvano.grid.util.nio.GridNioServer;
import org.renvano.grid.util.nio.GridNioServerListener;
import org.renvano.grid.util.nio.GridNioSession;
import org.renvano.grid.util.nio.GridNioSessionMetaKey;
import org.renvano.grid.util.typedef.X;
import org.renvano.grid.util.typedef.internal.CU;
import org.renvano.grid.util.typedef.internal.LT;
import org.renvano.grid.util.typedef.internal.U;
import org.renvano.grid.util.worker.GridWorker;
import org.jdk8.backport.ConcurrentHashMap8;
import org.jetbrains.annotations.Nullable;

/**
 * Data center receiver hub implementation.
 */
@SuppressWarnings({"IfMayBeConditional", "ExternalizableWithoutPublicNoArgConstructor"})
class GridDrReceiverHub<K, V> implements GridDrReceiverHubMBean {
    /** */
    public static final int META_DATA_CENTER_ID = GridNioSessionMetaKey.nextUniqueKey();

    /** */
    public static final int META_AWAIT_ACK = GridNioSessionMetaKey.nextUniqueKey();

    /** Binder thread rebind frequency. */
    public static final long REBIND_FREQ = 3000L;

    /** */
    private static final int TRACKER_META = GridNioSessionMetaKey.nextUniqueKey();

    /** DR processor. */
    private final GridEntDrProcessor<K, V> proc;

    /** Configuration. */
    private final GridDrReceiverHubConfiguration cfg;

    /** Logger. */
    private final GridLogger log;

    /** Marshaller. */
    private final GridMarshaller marsh;

    /** Data loaders. */
    private final ConcurrentMap<String, GridDataLoader<K, V>> ldrs = new ConcurrentHashMap8<>();

    /** State lock. */
    private final ReadWriteLock stateLock = new ReentrantReadWriteLock();

    /** Server. */
    private GridNioServer srvr;

    /** Executor service. */
    private ExecutorService execSvc;

    /** Binder thread. */
    private GridWorker binder;

    /** Receiver hub MBean. */
    private ObjectName rcvHubMBean;

    /** Stopped flag. */
    private boolean stopped;

    /**
     * @param proc DR processor.
     */
    GridDrReceiverHub(GridEntDrProcessor<K, V> proc) throws GridException {
        assert proc != null;

        this.proc = proc;

        GridKernalContext ctx = proc.context();

        log = ctx.log(GridDrReceiverHub.class);

        cfg = ctx.config().getDrReceiverHubConfiguration();

        // Later methods read cfg without null checks, so a missing receiver hub configuration is
        // caught here when assertions are enabled.
        assert cfg != null;

        marsh = ctx.config().getMarshaller();
    }

    /**
     * @throws GridException If failed.
     */
    void start() throws GridException {
        // No-op.
    }

    /**
     * @throws GridException If failed.
     */
    void onKernalStart() throws GridException {
        if (log.isDebugEnabled())
            log.debug("Starting DR receiver hub: " + cfg);

        GridKernalContext ctx = proc.context();

        // The write lock is held for the whole start, so a concurrent onKernalStop cannot
        // interleave; if stop already ran, the check below makes start a no-op.
        stateLock.writeLock().lock();

        try {
            if (stopped)
                return;

            // Registering MBean for receiver hub.
            try {
                // A failed MBean registration is only logged; the hub still starts, and
                // rcvHubMBean stays null so stop skips unregistering it.
                rcvHubMBean = U.registerMBean(
                    ctx.config().getMBeanServer(),
                    ctx.gridName(),
                    "Data center replication",
                    "receiver hub",
                    this,
                    GridDrReceiverHubMBean.class);

                if (log.isDebugEnabled())
                    log.debug("Registered DR receiver hub MBean: " + rcvHubMBean);
            }
            catch (JMException e) {
                U.error(log, "Failed to register DR receiver hub MBean.", e);
            }

            int port = cfg.getLocalInboundPort();

            // Start server for external connections from data center replication.
            String hostStr = cfg.getLocalInboundHost();

            // The host falls back in order: the configured inbound host, then the grid's local
            // host, then U.getLocalHost() when both are null.
            if (hostStr == null)
                hostStr = ctx.config().getLocalHost();

            if (log.isDebugEnabled())
                log.debug("Starting DR receiver hub TCP server [host=" + cfg.getLocalInboundHost() +
                    ", port=" + cfg.getLocalInboundPort() + ']');

            InetAddress locHost;

            try {
                locHost = hostStr != null ? InetAddress.getByName(hostStr) : U.getLocalHost();
            }
            catch (IOException e) {
                throw new GridException("Failed to resolve DR receiver hub TCP server local inbound host: " +
                    hostStr, e);
            }

            // startServer returns false only when the bind failed; any other startup error
            // propagates out of onKernalStart.
            if (!startServer(locHost, port, cfg)) {
                U.warn(log, "Failed to start DR receiver hub TCP server (retrying every " + REBIND_FREQ +
                    " ms). Another node on this host? [host=" + locHost + ", port=" + port + ']');

                // The binder starts while this thread still holds the write lock, but its loop
                // sleeps first and then takes the read lock, so its first attempt waits until
                // start returns.
                binder = new Binder(ctx.gridName(), locHost, port);

                new GridThread(binder).start();
            }
        }
        finally {
            stateLock.writeLock().unlock();
        }
    }

    /**
     * @param cancel Cancellation flag.
     */
    void onKernalStop(boolean cancel) {
        GridKernalContext ctx = proc.context();

        stateLock.writeLock().lock();

        try {
            // A second stop call returns here, so resources are torn down only once.
            if (stopped)
                return;

            if (log.isDebugEnabled())
                log.debug("Stopping DR receiver hub: " + cfg);

            // Once this is set, message handlers, ack callbacks and the binder, which all check it
            // under the read lock, stop doing work.
            stopped = true;
        }
        finally {
            // The lock is released before teardown because the binder takes the read lock; joining
            // it while holding the write lock could block forever.
            stateLock.writeLock().unlock();
        }

        // srvr is null when the bind never succeeded, and then there is no port to deregister
        // either.
        if (srvr != null) {
            srvr.stop();

            ctx.ports().deregisterPorts(getClass());
        }

        // shutdownNow drops messages still queued for the worker pool rather than processing them.
        if (execSvc != null)
            U.shutdownNow(GridDrReceiverHub.class, execSvc, log);

        if (binder != null) {
            // Cancel and join are paired, so the binder has exited and can no longer start a
            // server once this returns.
            U.cancel(binder);
            U.join(binder, log);
        }

        // A failure closing one loader is logged and does not prevent the remaining loaders from
        // closing.
        for (GridDataLoader<K,V> ldr : ldrs.values()) {
            try {
                ldr.close(cancel);
            }
            catch (GridException e) {
                U.error(log, "Failed to close DR data loader [cache=" + ldr.cacheName() + ']', e);
            }
        }

        // Unregistering MBean for rcv hub.
        if (rcvHubMBean != null) {
            try {
                ctx.config().getMBeanServer().unregisterMBean(rcvHubMBean);

                if (log.isDebugEnabled())
                    log.debug("Unregistered DR receiver hub MBean: " + rcvHubMBean);
            }
            catch (JMException e) {
                U.error(log, "Failed to unregister DR receiver hub MBean: " + rcvHubMBean, e);
            }
        }
    }

    /**
     * @param addr Address.
     * @param port Port.
     * @param cfg Config.
     * @return Whether server was started successfully.
     * @throws GridException In case of error.
     */
    private boolean startServer(InetAddress addr, int port, GridDrReceiverHubConfiguration cfg)
        throws GridException {
        GridKernalContext ctx = proc.context();

        try {
            // Each call builds a new pool, so every binder retry creates its own executor, and the
            // catch below shuts it down again on failure.
            execSvc = Executors.newFixedThreadPool(cfg.getWorkerThreads(), new GridThreadFactory(ctx.gridName(),
                "renvano-receive-hub"));

            // The async-notify filter is given execSvc, so listener work is handed to the worker
            // pool, and the codec filter frames raw bytes into byte[] messages in native byte
            // order.
            srvr = GridNioServer.builder()
                .address(addr)
                .port(port)
                .listener(new NioListener())
                .filters(
                    new GridNioAsyncNotifyFilter(ctx.gridName(), execSvc, log),
                    new GridNioCodecFilter(new GridBufferedParser(cfg.isDirectBuffer(), ByteOrder.nativeOrder()),
                        log, false),
                    new GridConnectionBytesVerifyFilter(log))
                .logger(log)
                .selectorCount(cfg.getSelectorCount())
                .sendQueueLimit(cfg.getMessageQueueLimit())
                .gridName(ctx.gridName())
                .byteOrder(ByteOrder.nativeOrder())
                .tcpNoDelay(cfg.isTcpNodelay())
                .directBuffer(cfg.isDirectBuffer())
                .idleTimeout(cfg.getIdleTimeout())
                .writeTimeout(cfg.getWriteTimeout())
                .build();

            srvr.start();

            // The port is registered only after a successful start, which matches the
            // deregistration in onKernalStop.
            ctx.ports().registerPort(port, GridPortProtocol.TCP, getClass());

            if (log.isDebugEnabled())
                log.debug("Started DR receiver hub TCP server [addr=" + addr + ", port=" + port + ']');

            return true;
        }
        catch (GridException e) {
            // The pool from this failed attempt is shut down so retries do not leave idle threads
            // behind.
            U.shutdownNow(GridDrReceiverHub.class, execSvc, log);

            // A bind failure wrapped anywhere in the cause chain means the port is busy, so the
            // caller retries; any other error is rethrown.
            if (e.hasCause(BindException.class))
                return false;
            else
                throw e;
        }
    }

    /**
     * Print memory statistics.
     */
    @SuppressWarnings("ConstantExpression")
    void printMemoryStats() {
        X.println(">>>");
        X.println(">>> DR receiver hub memory stats [grid=" + proc.context().gridName() + ']');
        X.println(">>>   dataLoadersSize: " + ldrs.size());
        // The cast relies on execSvc coming from Executors.newFixedThreadPool; the queue size
        // counts messages handed to workers but not yet picked up.
        X.println(">>>   pendingMessagesCount: " + ((ThreadPoolExecutor)execSvc).getQueue().size());
    }

    /**
     * Gets data loader for given cache.
     *
     * @param cacheName Cache name.
     * @return Data loader.
     */
    private GridDataLoader<K, V> loader(String cacheName) {
        // The map is keyed by the masked name, while the loader itself is created for the raw
        // cache name.
        String cacheName0 = CU.mask(cacheName);

        GridDataLoader<K, V> ldr = ldrs.get(cacheName0);

        // Two threads can both miss here and each build a loader; putIfAbsent below keeps exactly
        // one per cache.
        if (ldr == null) {
            ldr = proc.context().dataLoad().dataLoader(cacheName, false);

            ldr.perNodeBufferSize(cfg.getPerNodeBufferSize());

            ldr.updater(new GridDrDataLoadCacheUpdater<K, V>());

            ldr.perNodeParallelLoadOperations(cfg.getPerNodeParallelLoadOperations());

            // A flush frequency of zero or less leaves the loader's own auto-flush setting
            // untouched.
            if (cfg.getFlushFrequency() > 0)
                ldr.autoFlushFrequency(cfg.getFlushFrequency());

            GridDataLoader<K, V> old = ldrs.putIfAbsent(cacheName0, ldr);

            // This thread lost the race, so its loader is closed unused and the one already in the
            // map is returned.
            if (old != null) {
                try {
                    ldr.close();
                }
                catch (GridException e) {
                    // The discarded loader never received data, so closing it is not expected to
                    // fail.
                    assert false : "Exception should not be thrown on empty data loader closing: " + e;
                }

                ldr = old;
            }
        }

        return ldr;
    }

    /** {@inheritDoc} */
    @Override public String metricsFormatted() {
        // Both inbound and outbound receiver metrics come from the processor's shared metrics
        // adapter.
        GridDrHubMetricsAdapter m = proc.metrics();

        GridDrReceiverHubInMetrics in = m.receiverHubInMetrics();
        GridDrReceiverHubOutMetrics out = m.receiverHubOutMetrics();

        assert in != null;
        assert out != null;

        return "Metrics [" + in + ", " + out + ']';
    }

    /** {@inheritDoc} */
    @Override public String getLocalInboundHost() {
        // The MBean getters report configured values, so this can be null even when the server
        // bound to a fallback host.
        return cfg.getLocalInboundHost();
    }

    /** {@inheritDoc} */
    @Override public int getLocalInboundPort() {
        return cfg.getLocalInboundPort();
    }

    /** {@inheritDoc} */
    @Override public int getSelectorCount() {
        return cfg.getSelectorCount();
    }

    /** {@inheritDoc} */
    @Override public int getWorkerThreads() {
        return cfg.getWorkerThreads();
    }

    /** {@inheritDoc} */
    @Override public int getMessageQueueLimit() {
        return cfg.getMessageQueueLimit();
    }

    /** {@inheritDoc} */
    @Override public boolean isTcpNodelay() {
        return cfg.isTcpNodelay();
    }

    /** {@inheritDoc} */
    @Override public boolean isDirectBuffer() {
        return cfg.isDirectBuffer();
    }

    /** {@inheritDoc} */
    @Override public long getIdleTimeout() {
        return cfg.getIdleTimeout();
    }

    /** {@inheritDoc} */
    @Override public long getWriteTimeout() {
        return cfg.getWriteTimeout();
    }

    /** {@inheritDoc} */
    @Override public long getFlushFrequency() {
        return cfg.getFlushFrequency();
    }

    /** {@inheritDoc} */
    @Override public int getPerNodeBufferSize() {
        return cfg.getPerNodeBufferSize();
    }

    /** {@inheritDoc} */
    @Override public int getPerNodeParallelLoadOperations() {
        return cfg.getPerNodeParallelLoadOperations();
    }

    /**
     * NIO server listener.
     */
    private class NioListener implements GridNioServerListener<byte[]> {
        /** {@inheritDoc} */
        @Override public void onConnected(GridNioSession ses) {
            if (log.isDebugEnabled())
                log.debug("Remote DR sender hub connected [remoteAddr=" + ses.remoteAddress() + "]");

            // A tracker is attached only when a positive queue limit is configured; with zero or
            // less, messages are not tracked per session.
            if (cfg.getMessageQueueLimit() > 0) {
                GridNioMessageTracker tracker = ses.meta(TRACKER_META);

                if (tracker == null) {
                    GridNioMessageTracker old = ses.addMeta(TRACKER_META,
                        new GridNioMessageTracker(ses, cfg.getMessageQueueLimit()));

                    // onConnected runs once per session, so no tracker can already be attached.
                    assert old == null;
                }
            }
        }

        /** {@inheritDoc} */
        @Override public void onDisconnected(GridNioSession ses, @Nullable Exception e) {
            // dataCenterId is null here when the session disconnected before a successful
            // handshake.
            if (log.isDebugEnabled())
                log.debug("Remote DR sender hub disconnected [remoteAddr=" + ses.remoteAddress() +
                    ", dataCenterId=" + ses.meta(META_DATA_CENTER_ID) + ", e=" + e + ']');
        }

        /** {@inheritDoc} */
        @Override public void onMessage(GridNioSession ses, byte[] msg) {
            // Holding the read lock for the whole message means onKernalStop's write lock waits
            // for in-flight messages to finish before marking the hub stopped.
            stateLock.readLock().lock();

            try {
                if (stopped) {
                    if (log.isDebugEnabled())
                        log.debug("Ignoring DR message (grid is stopping): " + ses);

                    return;
                }

                GridNioMessageTracker tracker = ses.meta(TRACKER_META);

                // onMessageReceived is paired with run() in the finally block, so the tracker
                // stays balanced even when onMessage0 throws.
                if (tracker != null)
                    tracker.onMessageReceived();

                try {
                    onMessage0(ses, msg);
                }
                finally {
                    if (tracker != null)
                        tracker.run();
                }
            }
            finally {
                stateLock.readLock().unlock();
            }
        }

        /**
         * Handles message after checks and convertion.
         *
         * @param ses Session.
         * @param msg Message.
         */
        @SuppressWarnings("ConstantConditions")
        private void onMessage0(GridNioSession ses, byte[] msg) {
            // The data center ID is set only by a successful handshake, so it is null for a
            // session that has not completed one.
            Byte dataCenterId = ses.meta(META_DATA_CENTER_ID);

            Object msg0;

            try {
                // A message that cannot be unmarshalled is logged and dropped without any reply to
                // the sender.
                msg0 = GridDrUtils.unmarshal(msg);
            }
            catch (GridException e) {
                U.error(log,
                    "Failed to unmarshal DR sender hub message with default class loader [remoteAddr=" +
                    ses.remoteAddress() + ']' , e);

                return;
            }

            if (msg0 instanceof GridDrExternalBatchRequest) {
                // Batches assume a completed handshake; without assertions a null ID would reach
                // the metrics call below.
                assert dataCenterId != null;

                final GridDrExternalBatchRequest<K, V> req = (GridDrExternalBatchRequest<K, V>)msg0;

                if (log.isDebugEnabled())
                    log.debug("Incoming DR sender hub batch request [remoteAddr=" +
                        ses.remoteAddress() + ", dataCenterId=" + dataCenterId + ", reqId=" + req.requestId() +
                        ", cacheName=" + req.cacheName() + ", entryCount=" + req.entryCount() + ", dataSize=" +
                        req.dataSize() + ']');

                try {
                    // Preparing the request and unmarshalling every key happen before any data
                    // reaches the loader, so a bad batch loads nothing.
                    req.prepare();

                    for (GridDrRawEntry<K, V> entry : req.data())
                        entry.unmarshalKey(marsh);
                }
                catch (GridException e) {
                    U.error(log, "Failed to prepare DR sender hub batch request [remoteAddr=" + ses.remoteAddress() +
                        ", dataCenterId=" + dataCenterId + ", reqId=" + req.requestId() + ']', e);

                    // Respond with failure code.
                    try {
                        // The failure response carries the error text under the same request ID,
                        // and it is sent whether or not the session asked for acknowledgements.
                        byte[] resp = GridDrUtils.marshal(new GridDrExternalBatchResponse(req.requestId(),
                            "Failed to prepare DR sender hub batch request: " + e.getMessage()));

                        ses.send(resp);
                    }
                    catch (GridException e1) {
                        U.error(log, e1);
                    }

                    return;
                }

                // The batch is counted as received only after it was prepared successfully.
                proc.metrics0().onReceiverHubBatchReceived(
                    dataCenterId, req.cacheName(), req.entryCount(), req.dataSize());

                GridDataLoader<K, V> ldr = loader(req.cacheName());

                // sndTime is taken just before addData so the acked metric measures only the
                // loading time.
                final long sndTime = System.nanoTime();

                // addData returns a future that completes once the loader has applied the entries,
                // or that fails with the load error.
                GridFuture<?> f = ldr.addData(req.data());

                // The listener may run on another thread after onMessage has returned, so it takes
                // the read lock itself.
                f.listenAsync(new GridInClosure<GridFuture<?>>() {
                    @Override public void apply(GridFuture<?> t) {
                        stateLock.readLock().lock();

                        try {
                            // After stop, completed loads are neither recorded nor acknowledged.
                            if (stopped)
                                return;

                            String errMsg = null;

                            try {
                                // get() rethrows a failed load as GridException, which turns into
                                // the error text of the acknowledgement.
                                t.get();

                                long spentTime = System.nanoTime() - sndTime;

                                // Nanoseconds become whole milliseconds by integer division: a
                                // spentTime of 2,500,000 ns is reported as 2 ms.
                                proc.metrics0().onReceiverHubBatchAcked(
                                    req.cacheName(), req.entryCount(), req.dataSize(), spentTime / 1_000_000L);
                            }
                            catch (GridException e) {
                                U.error(log, "Failed to process DR sender hub batch request [remoteAddr=" +
                                    ses.remoteAddress() + ", reqId=" + req.requestId() + ']', e);

                                errMsg = e.getMessage();
                            }
                            finally {
                                // META_AWAIT_ACK is set only by a successful handshake, which a
                                // batch from this session implies.
                                Boolean awaitAck = ses.meta(META_AWAIT_ACK);

                                assert awaitAck != null;

                                // A null errMsg in the response means the batch loaded
                                // successfully.
                                if (awaitAck) {
                                    try {
                                        byte[] resp = GridDrUtils.marshal(new GridDrExternalBatchResponse(
                                            req.requestId(), errMsg));

                                        ses.send(resp);
                                    }
                                    catch (GridException e) {
                                        U.error(log, e);
                                    }
                                }
                            }
                        }
                        finally {
                            stateLock.readLock().unlock();
                        }
                    }
                });

                // The sent metric is recorded as soon as the batch is handed to the loader, before
                // its acknowledgement goes out.
                proc.metrics0().onReceiverHubBatchSent(req.cacheName(), req.entryCount(), req.dataSize());
            }
            else if (msg0 instanceof GridDrExternalHandshakeRequest) {
                GridDrExternalHandshakeRequest req = (GridDrExternalHandshakeRequest)msg0;

                if (log.isDebugEnabled())
                    log.debug("Incoming DR sender hub handshake request [remoteAddr=" +
                        ses.remoteAddress() + ", dataCenterId=" + dataCenterId + "]");

                String errMsg = null;

                // The protocol version must match exactly; a mismatch stops the marshaller check
                // below from running.
                if (!GridDrUtils.PROTO_VER.equals(req.protocolVersion())) {
                    errMsg = "DR handshake failed because of different protocol versions [addr=" +
                        ses.remoteAddress() + ", sndDataCenterId=" + dataCenterId + ", sndProtoVer=" +
                        req.protocolVersion() + ", rcvProtocolVer=" + GridDrUtils.PROTO_VER + ']';
                }
                else if (!marsh.getClass().getName().equals(req.marshallerClassName())) {
                    errMsg = "DR handshake failed because of different marshaller implementations " +
                        "(please fix configuration and restart) [addr=" + ses.remoteAddress() + ", " +
                        "sndDataCenterId=" + dataCenterId + ", sndMarsh=" + req.marshallerClassName() +
                        ", rcvMarsh=" + marsh.getClass().getName() + ']';
                }
                else {
                    // Session metadata is set only on success, so a rejected sender's session
                    // keeps no data center ID or ack flag.
                    ses.addMeta(META_DATA_CENTER_ID, req.dataCenterId());

                    ses.addMeta(META_AWAIT_ACK, req.awaitAcknowledge());
                }

                if (errMsg != null)
                    LT.error(log, null, errMsg);

                try {
                    // A response is always sent; a null errMsg tells the sender that the handshake
                    // was accepted.
                    byte[] resp = GridDrUtils.marshal(new GridDrExternalHandshakeResponse(errMsg));

                    ses.send(resp);
                }
                catch (GridException e) {
                    U.error(log, e);
                }
            }
            else if (msg0 instanceof GridDrExternalPingRequest) {
                // Pings need no handshake and get pre-marshalled response bytes; any message type
                // not matched in this chain gets no reply at all.
                if (log.isTraceEnabled())
                    log.trace("Incoming DR sender hub ping request [remoteAddr=" +
                        ses.remoteAddress() + ", dataCenterId=" + dataCenterId + "]");

                ses.send(GridDrUtils.PING_RESP_BYTES);
            }
        }

        /** {@inheritDoc} */
        @Override public void onSessionWriteTimeout(GridNioSession ses) {
            // The data center ID is read only for the log messages and is null for a session that
            // never completed a handshake.
            Byte dataCenterId = ses.meta(META_DATA_CENTER_ID);

            LT.warn(log, null, "DR sender hub session write timed out (consider increasing " +
                "'writeTimeout' configuration property) [remoteAddr=" + ses.remoteAddress() +
                ", dataCenterId=" + dataCenterId + ", writeTimeout=" + cfg.getWriteTimeout() + ']');

            if (log.isDebugEnabled())
                log.debug("Closing DR sender hub session on write timeout [remoteAddr=" +
                    ses.remoteAddress() + ", dataCenterId=" + dataCenterId + ", writeTimeout=" +
                    cfg.getWriteTimeout() + ']');

            // A session whose writes time out is closed; it is not retried.
            ses.close();
        }

        /** {@inheritDoc} */
        @Override public void onSessionIdleTimeout(GridNioSession ses) {
            if (log.isDebugEnabled())
                log.debug("Closing DR sender hub session on idle timeout [remoteAddr=" +
                    ses.remoteAddress() + ", dataCenterId=" + ses.meta(META_DATA_CENTER_ID) +
                    ", idleTimeout=" + cfg.getIdleTimeout() + ']');

            // Idle sessions are closed after the configured idle timeout.
            ses.close();
        }
    }

    /**
     * Server binder.
     */
    @SuppressWarnings("TooBroadScope")
    private class Binder extends GridWorker {
        /** Host. */
        private final InetAddress host;

        /** Port. */
        private final int port;

        /**
         * @param gridName Grid name.
         * @param host Host.
         * @param port Port.
         */
        private Binder(String gridName, InetAddress host, int port) {
            // The worker runs under the given grid name as "rcv-hub-binder" and shares the hub's
            // logger.
            super(gridName, "rcv-hub-binder", log);

            this.host = host;
            this.port = port;
        }

        /** {@inheritDoc} */
        @Override protected void body() throws InterruptedException, GridInterruptedException {
            // The sleep comes first, so the first retry happens REBIND_FREQ ms (3000) after the
            // failed bind in onKernalStart.
            while (!isCancelled()) {
                try {
                    U.sleep(REBIND_FREQ);
                }
                catch (GridInterruptedException ignore) {
                    if (log.isDebugEnabled())
                        log.debug("DR receiver hub TCP server binder thread was interrupted.");

                    // An interrupt during the sleep ends the retries for good.
                    break;
                }

                // Holding the read lock means each bind attempt either finishes before stop sets
                // the flag or sees the flag and quits, so onKernalStop always sees a server this
                // thread started.
                stateLock.readLock().lock();

                try {
                    if (stopped)
                        break;

                    try {
                        // A true result ends the loop; false means the port is still busy, and the
                        // loop tries again after the next sleep.
                        if (startServer(host, port, cfg))
                            break;
                    }
                    catch (GridException e) {
                        // A non-bind startup error ends the retries, leaving the hub without a
                        // running server.
                        U.error(log, "Failed to start DR receiver hub TCP server.", e);

                        break;
                    }
                }
                finally {
                    stateLock.readLock().unlock();
                }
            }
        }
    }
}
